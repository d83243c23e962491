/*
 * Groups three immutable strings fixed at construction. None of them is checked, so any may be
 * null.
 */
package com.elrilix.mobile.mobileauth;

/**
 * A user's login, password and server, handed to a configuration request.
 */
public class XmlCredentialConfiguration extends XmlConfiguration
{
	public final String mLogin;
	public final String mPwd;
	public final String mServer;

	public XmlCredentialConfiguration(String _login, String _pwd, String _server)
	{
		mLogin = _login;
		mPwd = _pwd;
		mServer = _server;
	}
}
