/*
 * Checked exception with no extra state; both constructors only defer to Exception, and the second
 * sets the detail message.
 */
package com.elrilix.mobile.mobileauth;

public class IMEINotFoundException extends Exception {
    private static final long serialVersionUID = 8518344700873300095L;

    public IMEINotFoundException() {
	}

    public IMEINotFoundException(String detailMessage) {
        super(detailMessage);
    }

}
