/*
 * Builds and parses the 16-byte frame header. frame writes the four fields and the payload into
 * one blob, and receiveHeader reads one header into the public fields, rejecting a wrong magic or
 * an out-of-range length. The caller then reads the payload itself, using mPayloadLength.
 */
package com.elrilix.mobile.mobileauth;

/**
 * The header of every frame on the computer link (TCP 3644), all DWORDs big-endian:
 *   DWORD magic 0x51524531 | DWORD security layer id (0 = clear) | DWORD session id | DWORD payload length
 * followed by the payload. After the handshake the computer sends one header alone (no payload) that
 * carries the new session id.
 */
public class TransportSecurityHeader
{
	public static final int MAGIC = 0x51524531;
	public static final int SIZE = 16;
	/**
	 * 0x100000 is 1,048,576 bytes, the largest payload that receiveHeader accepts.
	 */
	public static final int MAX_PAYLOAD = 0x100000;

	public int mSessionID = 0;
	public int mSecLayerID = 0;
	public int mPayloadLength = 0;

	public void receiveHeader(ITransportLayerClient _transportLayer) throws NetworkException, InternalErrorException
	{
		if (_transportLayer == null)
			throw new NetworkException(NetworkException.E_NETWORK_DISCONNECTED);
		byte[] bytes = new byte[SIZE];
		_transportLayer.receive(bytes);
		Blob blob = new Blob(bytes);
		int magic;
		try
		{
			magic = blob.readDWORD();
			mSecLayerID = blob.readDWORD();
			mSessionID = blob.readDWORD();
			mPayloadLength = blob.readDWORD();
		}
		catch (BlobException e)
		{
			throw new InternalErrorException();
		}
		// The magic is tested only after all four fields are read, so on a bad magic the fields
		// still hold that header's values.
		if (magic != MAGIC)
			throw new NetworkException(NetworkException.E_NETWORK_PROTOCOL);
		// A length with its top bit set reads as a negative int, so both bounds are needed.
		if (mPayloadLength < 0 || mPayloadLength > MAX_PAYLOAD)
			throw new NetworkException(NetworkException.E_NETWORK_OVERSIZEDBUFFER);
	}

	public static Blob frame(int _secLayerID, int _sessionID, byte[] _payload) throws InternalErrorException
	{
		// Sized exactly: a 32-byte challenge gives a 48-byte frame.
		Blob blob = new Blob(SIZE + _payload.length);
		try
		{
			blob.writeDWORD(MAGIC);
			blob.writeDWORD(_secLayerID);
			blob.writeDWORD(_sessionID);
			blob.writeDWORD(_payload.length);
			blob.writeBytes(_payload);
		}
		catch (BlobException e)
		{
			throw new InternalErrorException();
		}
		return blob;
	}
}
