/*
 * Static helpers around runtime permissions. isHavePermission asks ContextCompat whether a
 * permission is currently granted. requestPermissions first writes a persistent
 * "<permission>:requested" marker into the default SharedPreferences for each permission not yet
 * marked, then issues the platform request. isPermissionRequested reads that marker back. As a
 * result, it tells whether this code has ever asked for a permission, across app restarts and
 * whatever the user answered.
 */
package com.elrilix.mobile.mobileauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

class PermissionManager
{
    
    /**
     * Appended to the permission name to form the SharedPreferences key, so it must stay identical
     * in requestPermissions and isPermissionRequested.
     */
    private static final String mRequestedSuffix = ":requested";
    
    static boolean isHavePermission(Context context, String permission)
    {
        int iPermission = (ContextCompat.checkSelfPermission(context, permission));
        return iPermission == PackageManager.PERMISSION_GRANTED;
    }
    
    static void requestPermission(Activity activity, 
                                  String permission,
                                  int requestCode)
    {
        requestPermissions(activity, new String[] { permission }, requestCode);
    }
    
    static void requestPermissions(Activity activity,
                                   String[] permissions,
                                   int requestCode)
    {
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                activity.getApplicationContext());
        SharedPreferences.Editor editor = null;
        if (sharedPrefs != null) {
            // Only permissions without a stored marker are written; an existing marker is left as
            // it is.
            for (int i = 0; i < permissions.length; i++) {
                String key = permissions[i]  + mRequestedSuffix;
                String value = sharedPrefs.getString(key, null);
                if (value == null) {
                    value = Boolean.TRUE.toString();
                    // Example: "android.permission.CALL_PHONE:requested" -> "true" 
                    if (editor == null) {
                        // The editor is created lazily, so an editor is only created and applied
                        // when at least one new marker is added.
                        editor = sharedPrefs.edit();
                    }
                    editor.putString(key, value);
                }
            }
        }
        if (editor != null) {
            // Applies all new markers in one batch with apply, which commits asynchronously rather
            // than blocking the UI thread.
            editor.apply();
        }
        
        
        // The platform request is issued even when preferences could not be read, so only the
        // marker bookkeeping is skipped in that case.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    } // requestPermissions
    
    static boolean isPermissionRequested(Activity activity, String permisssion) {
        boolean isRequested = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                activity.getApplicationContext());
        if (sharedPrefs != null) {
            // Example: key = "android.permission.CALL_PHONE:requested"
            isRequested = Boolean.TRUE.toString().equals(
                    sharedPrefs.getString(permisssion + mRequestedSuffix, null));
        }
        return isRequested;
    }
    
    
}
