/*
 * Row model that pairs a StoredKey with a flag marking the first row of its usage section, where
 * getView shows the header.
 */
package com.elrilix.mobile.mobileauth;

/**
 * This class is just a simple model for the Key Adapter.<br>
 * It represents a single key
 * So if you want to change what a key contains, you should modify this class
 *
 */
public class KeyListItem
{
	public StoredKey mKey = null;
	public boolean	mIsFirst = false;
}
