/*
 * Base for a socket to a server host and port. Subclasses implement connect, close, byte-array
 * read and write, timeouts and validity checks.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

public abstract class ISmartSocket
{
	protected String mServer		= "";
	/**
	 * Both constructors overwrite this value, so the initializer never survives construction.
	 */
	protected int    mServerPort	= 3644; // Default server port
	/**
	 * Stays 30000 unless the three-argument constructor supplies another value.
	 */
	protected int    mSocTimeout	= 30000;

	public ISmartSocket(
			String _server,
			int _serverPort)
	{
		mServer    = _server;
		mServerPort	= _serverPort;
	}
	public ISmartSocket(
			String _server,
			int _serverPort,
			int _socTimeout)
	{
		mServer    = _server;
		mServerPort = _serverPort;
		mSocTimeout = _socTimeout;
	}
	
	public abstract void connect()
			throws IOException;

	public abstract void close();

	public abstract void write(byte[] bytes) throws IOException;
	public abstract void read(byte[] bytes) throws IOException;	
	public abstract void setTimeouts(int timeouts) throws IOException;
	
	public abstract boolean isValid();
	public abstract boolean checkForClosure();
}
