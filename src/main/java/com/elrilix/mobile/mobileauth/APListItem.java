/*
 * Holds one list row's stored AP, its first and favorite flags, and its last reported status.
 */
package com.elrilix.mobile.mobileauth;

public class APListItem {
        public StoredAP    mStoredAP = null;
        public boolean    mIsFirst = false;
        public int    mStatus = 0;
        public boolean    mIsFavorite = false;
}
