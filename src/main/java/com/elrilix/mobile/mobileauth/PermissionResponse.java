/*
 * Wraps a request code with parallel arrays of permission names and grant results, and answers
 * per-permission questions by scanning them index by index. Scans stop at the shorter array, so a
 * name without a matching result is ignored. Both arrays are kept by reference and must be
 * non-null, because their lengths are read without a check.
 */
package com.elrilix.mobile.mobileauth;

import android.content.pm.PackageManager;

/**
 * Response to permission request
 */
class PermissionResponse
{
    private int mRequestCode = -1;
    String[]  mPermissions = null;
    int[]     mResults = null;
    
    PermissionResponse(int requestCode,
                       String[]  permissions, 
                       int[]      grantResults) {
        mRequestCode = requestCode;
        mPermissions = permissions; 
        mResults = grantResults;
    }
    
    int getRequestCode() {
        return mRequestCode;
    }
    
    
    /**
     * True when the permission appears at any index covered by both arrays; a null argument gives
     * false.
     */
    boolean isUses(String permisssion) {
        boolean bReferenced = false;
        
        if (permisssion != null) {
            for (int i = 0; 
                    (i < mPermissions.length) && (i < mResults.length); 
                    i++) {
                if (permisssion.equals(mPermissions[i])) {
                    bReferenced = true;
                }
            }
        }
        return bReferenced;
    }
    
    /**
     * When a permission appears more than once, the last occurrence decides, because each match
     * overwrites bGranted; a missing or null permission gives false.
     */
    boolean isGranted(String permisssion) {
        boolean bGranted = false;
        
        if (permisssion != null) {
            for (int i = 0; 
                    (i < mPermissions.length) && (i < mResults.length); 
                    i++) {
                if (permisssion.equals(mPermissions[i])) {
                    if (PackageManager.PERMISSION_GRANTED == mResults[i]) {
                        bGranted = true;
                    }
                    else {
                        bGranted = false;
                    }

                }
            }
            
        } // if
        
        return bGranted;
    }
    
}
