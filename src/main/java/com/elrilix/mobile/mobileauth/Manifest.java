/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.elrilix.mobile.mobileauth;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.elrilix.mobile.mobileauth.permission.C2D_MESSAGE";
    } 
}
