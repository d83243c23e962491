/*
 * A checked exception that holds only an optional detail message and adds nothing to Exception.
 */
package com.elrilix.mobile.mobileauth;

public class PasswordRequiredException extends Exception {

    private static final long serialVersionUID = -4326783300574754994L;

    public PasswordRequiredException(){
        super();
    }

    public PasswordRequiredException(String detailMessage) {
        super(detailMessage);
    }
}
