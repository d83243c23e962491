/*
 * Holds one menu entry whose menu, id, order and title are fixed at construction. Only the icon
 * resource can change later, and setIcon returns the item so calls can chain.
 */
package com.elrilix.mobile.mobileauth;

/**
 * One item of a SimpleMenu: its id, order, title and icon.
 */
public class SimpleMenuItem {

	final SimpleMenu mMenu;
	final int mId;
	final int mOrder;
	final CharSequence mTitle;
	int mIconRes = 0;

	public SimpleMenuItem(SimpleMenu _menu, int _id, int _order, CharSequence _title) {
		mMenu = _menu;
		mId = _id;
		mOrder = _order;
		mTitle = _title;
	}

	public SimpleMenuItem setIcon(int _iconRes) {
		mIconRes = _iconRes;
		return this;
	}
}
