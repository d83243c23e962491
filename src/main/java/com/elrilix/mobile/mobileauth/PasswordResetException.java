/*
 * A checked exception with just the two standard constructors and no extra fields or logic.
 */
package com.elrilix.mobile.mobileauth;

public class PasswordResetException extends Exception {

    private static final long serialVersionUID = -85091724402345248L;

    public PasswordResetException(){
        super();
    }

    public PasswordResetException(String detailMessage) {
        super(detailMessage);
    }
}
