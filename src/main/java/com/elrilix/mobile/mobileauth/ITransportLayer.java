/*
 * Abstract byte transport. The Blob overloads of send and receive forward the Blob's bytes to the
 * byte-array versions, which subclasses implement along with init, the connection check and
 * disconnect.
 */
package com.elrilix.mobile.mobileauth;

public abstract class ITransportLayer
{
	public abstract void init(int _type);
	public abstract boolean isClient();
	public void send(final Blob _blob)
			throws NetworkException
	{
		send(_blob.getBytes());
	}
	public abstract void send(final byte[] bytes)
			throws NetworkException;
	public void receive(final Blob _blob)
			throws NetworkException
	{
		receive(_blob.getBytes());
	}
	public abstract void receive(final byte[] bytes)
			throws NetworkException;
	/**
	 * The flag chooses between throwing on a bad connection and only returning false.
	 */
	public abstract boolean checkConnection(final boolean bThrowException);
	public abstract void disconnect();
	/**
	 * Defaults to false; only a subclass that overrides it reports a local transport.
	 */
	public boolean isLocal()
	{
		return false;
	}
}
