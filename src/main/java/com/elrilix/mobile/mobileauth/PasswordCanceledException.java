/*
 * A checked exception that adds no state or behavior beyond Exception and an optional detail
 * message.
 */
package com.elrilix.mobile.mobileauth;

public class PasswordCanceledException extends Exception {

    private static final long serialVersionUID = 7515049048319669158L;

    public PasswordCanceledException(){
        super();
    }

    public PasswordCanceledException(String detailMessage) {
        super(detailMessage);
    }
}
