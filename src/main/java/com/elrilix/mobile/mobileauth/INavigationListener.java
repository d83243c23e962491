/*
 * Single-method callback that receives the integer index of the selected fragment.
 */
package com.elrilix.mobile.mobileauth;

public interface INavigationListener
{
	public void onItemSelected(int fragmentIndex);
}
