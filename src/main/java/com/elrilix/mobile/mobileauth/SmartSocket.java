/*
 * Plain TCP implementation of ISmartSocket. The constructors open the connection at once and wrap
 * the socket streams in DataInputStream and DataOutputStream, giving exact-length reads and raw
 * writes. The timeout is kept in a field, so setTimeouts works both before and after connect.
 * close releases the socket and both streams and nulls every field.
 */
package com.elrilix.mobile.mobileauth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Socket that will connect itself to the server and
 * gives the interfaces to read(byte[] buffer) and write(byte[] buffer).
 */
public class SmartSocket extends ISmartSocket
{
	protected Socket mSocket = null;
	protected DataOutputStream mDataOutputStream = null;
	protected DataInputStream mDataInputStream = null;

	/**
	 * SmartSocket constructor.
	 *
	 * @param _server Name of the server to connect to.
	 * @param _serverPort Port of the server to connect to.
	 *
	 * @throws IOException Error at IO level.
	 */
	public SmartSocket(String _server, int _serverPort) throws IOException
	{
		super(_server, _serverPort);

		// A constructed object is therefore already connected; any failure surfaces as IOException
		// from the constructor.
		connect();
	}

	/**
	 * SmartSocket constructor.
	 *
	 * @param _server Name of the server to connect to.
	 * @param _serverPort Port of the server to connect to.
	 * @param _socTimeout Socket timeout.
	 *
	 * @throws IOException Error at IO level.
	 */
	public SmartSocket(String _server, int _serverPort, int _socTimeout) throws IOException
	{
		super(_server, _serverPort, _socTimeout);

		connect();
	}

	/**
	 * SmartSocket destructor.
	 */
	@Override
	public void finalize()
	{
		CommonTools.Log(2, "SmartSocket finalize");
	}

	/**
	 * Set the socket timeout.
	 *
	 * @param _socTimeout Socket timeout.
	 *
	 * @throws IOException Error at IO level.
	 */
	@Override
	public void setTimeouts(int _socTimeout) throws IOException
	{
		// Stored even when there is no socket, so a later connect applies it.
		mSocTimeout = _socTimeout;

		if (mSocket != null)
		{
			mSocket.setSoTimeout(mSocTimeout);
		}
	}

	/**
	 * Create the connection to the server with the parameters previously defined.
	 *
	 * @throws IOException Error at IO level.
	 */
	@Override
	public void connect() throws IOException
	{
		// Uses the server, port and timeout fields held by the superclass, filled from the
		// constructor arguments.
		CommonTools.Log(2, "Connecting to " + mServer + ":" + mServerPort);

		mSocket = new Socket(mServer, mServerPort);

		// Blocked reads then fail with SocketTimeoutException once the timeout passes; 0 means
		// wait forever.
		mSocket.setSoTimeout(mSocTimeout);

		mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
		mDataInputStream = new DataInputStream(mSocket.getInputStream());

		CommonTools.Log(2, "done.");
	}

	/**
	 * Close the connection to the server.
	 */
	@Override
	public void close()
	{
		CommonTools.Log(2, "SmartSocket closing...");

		if (mSocket != null)
		{
			// Each close has its own catch, so a failure on one still lets the others run, and
			// each field is nulled whatever happens.
			try
			{
				mSocket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		mSocket = null;

		if (mDataOutputStream != null)
		{
			try
			{
				mDataOutputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		mDataOutputStream = null;

		if (mDataInputStream != null)
		{
			try
			{
				mDataInputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		mDataInputStream = null;

		CommonTools.Log(2, "SmartSocket closing done.");
	}

	/**
	 * Read data from the socket.
	 *
	 * @param _buffer Read data.
	 *
	 * @throws IOException Error at IO level.
	 */
	@Override
	public void read(byte[] _buffer) throws IOException
	{
		// readFully blocks until the whole buffer is filled, and a stream that ends first gives
		// EOFException. Requires an open connection, since close sets the stream field to null.
		mDataInputStream.readFully(_buffer);
	}

	/**
	 * Write data to the socket.
	 *
	 * @param _buffer Data to write to the socket.
	 *
	 * @throws IOException Error at IO level.
	 */
	@Override
	public void write(byte[] _buffer) throws IOException
	{
		mDataOutputStream.write(_buffer);
	}

	/**
	 * Check if the socket is still open.
	 * @return true if the socket is still open.
	 */
	@Override
	public boolean checkForClosure()
	{
		// Always reports that no closure was detected.
		return false;
	}

	/**
	 * Check if the socket is valid (always true).
	 * @return true if the socket is still open.
	 */
	@Override
	public boolean isValid()
	{
		return true;
	}
}
