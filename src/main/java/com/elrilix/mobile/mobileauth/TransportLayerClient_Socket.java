/*
 * Client transport over one ISmartSocket. connect opens a SmartSocket to a server and port using
 * the timeout set by init. send and receive pass whole buffers through the socket under a mutex,
 * and disconnect closes it, then waits for any transfer in progress. checkConnection reports
 * whether a socket exists and is still open, and can reconnect to the last server and port.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

/**  
 * Mobile transport layer
 */
public class TransportLayerClient_Socket extends ITransportLayerClient
{
	protected ISmartSocket mSocket = null;  // Smart Socket
	protected String mServer = "";
	protected int mServerPort = 3644;
	/**
	 * Defaults to 30*1000 unless init overrides it. It is read only when connect creates the
	 * socket, so init must come before connect to take effect.
	 */
	protected int mSocTimeout = 30*1000;

  /** Syncronisation mutex */
  private final CommonMutex mMutex = new CommonMutex();
	
  @Override
	public void finalize()
	{
		CommonTools.Log( 2, "TransportLayer_Socket finalize" );
	}
	
  @Override
	public void init( final int _socTimeout )
	{
		this.mSocTimeout = _socTimeout;
	}
	
  @Override
	public void connect( final String _server, final int _serverPort ) throws NetworkException
	{
		this.mServer = _server;
		this.mServerPort = _serverPort;

        // Create the socket connection to the specified server
        try
        {
			this.mSocket = new SmartSocket( mServer, mServerPort, this.mSocTimeout );
        } 
        catch (IOException e)
        {
        	throw new NetworkException(-2130636800);
        }
	}
	
  @Override
	public void disconnect()
	{
    	// The socket is closed before the mutex is taken, and the lock/unlock pair then returns
    	// only once no send or receive holds it. mSocket is not reset, so a later checkConnection
    	// relies on the socket's own validity checks.
    	if (this.mSocket != null)
    	{
    		this.mSocket.close();
    	}
        // Attend la fin d'un envoi ou d'une réception en cours
        this.mMutex.lock();
        this.mMutex.unlock();
  	}
	
  @Override
	public boolean checkConnection( final boolean _forceConnexionIfDown )
	{
		// Returns false when connect was never called; a failed reconnect is swallowed and also
		// yields false.
		boolean result = false;
    	if (this.mSocket != null)
    	{
    		result = true;
    		if ( this.mSocket.isValid() == false || this.mSocket.checkForClosure() == true )
    		{
    			result = false;
    			if ( _forceConnexionIfDown == true )
    			{
    				try
					{
						connect( mServer, mServerPort );
						result = true;
					}
					catch ( final NetworkException ne )
					{
					}
    			}
    		}
    	}
    	
    	return result;
	}

  @Override
	public void send( final byte[] _buffer ) throws NetworkException
	{
      // Each exit path unlocks the mutex before throwing, so a failed send does not block later
      // transfers or disconnect.
      this.mMutex.lock();
      if (this.mSocket == null)
      {
          this.mMutex.unlock();
          throw new NetworkException( -2130636791 );
      }
      
      try 
      {
		this.mSocket.write( _buffer );
      }
      catch ( final IOException e )
      {
          this.mMutex.unlock();
          throw new NetworkException( -2130636799 );
      }
      this.mMutex.unlock();
  }
	
  @Override
	public void receive( final byte[] _buffer ) throws NetworkException
	{
      // Same locking as send: the mutex is released on every exit path.
      this.mMutex.lock();
      if (this.mSocket == null)
      {
          this.mMutex.unlock();
          throw new NetworkException( -2130636791 );
      }
      
      try 
      {
		this.mSocket.read( _buffer );
      }
      catch ( final IOException e )
      {
          this.mMutex.unlock();
          throw new NetworkException( -2130636799 );
      }
      this.mMutex.unlock();
  }
	
  @Override
	public String getTarget()
	{
		return this.mServer;
	}
}
