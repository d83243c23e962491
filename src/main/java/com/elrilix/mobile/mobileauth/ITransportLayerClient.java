/*
 * Transport for the client side: it adds connecting to a server and port, and isClient always
 * returns true.
 */
package com.elrilix.mobile.mobileauth;

public abstract class ITransportLayerClient
	extends ITransportLayer
{
	public abstract void connect(String sServer, int nServerPort)
			throws NetworkException;
	@Override
	public boolean isClient()
	{
		return true;
	}
	/**
	 * getTarget is abstract; each subclass reports its own connected endpoint.
	 */
	public abstract String getTarget();
}
