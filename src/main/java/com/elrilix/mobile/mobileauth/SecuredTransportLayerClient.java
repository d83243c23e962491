/*
 * Request/response client layered over a transport connection and a TransportSecurityClient.
 * connect runs the security handshake, reads a header to get the session ID, and only then records
 * the transport. Every other method therefore treats "both mTransportLayer and
 * mTransportSecurityClient are non-null" as the connected state. Requests are framed here as code,
 * length and payload, then handed to the security client with a security level. getResponse reads
 * one message back as a result code, a size and a payload. connect must succeed before any send or
 * receive, and disconnect clears both fields so connect can be called again.
 */
package com.elrilix.mobile.mobileauth;

/**
 * Secured transport layer client.
 */
public class SecuredTransportLayerClient
{
	/** Transport layer. */
	protected ITransportLayerClient mTransportLayer = null;
	/** Transport layer security client. */
	protected TransportSecurityClient mTransportSecurityClient = null;
	/** Session ID. */
	protected int mSessionID = 0;

	/**
	 * Establish a connection to the server.
	 *
	 * @param _transportClient Transport layer.
	 * @param _cryptoManager Crypto manager for the pinning key.
	 * @param _serverPubKeyToCheck Public key of the server.
	 *
	 * @throws NetworkException Error at network level.
	 * @throws GenericErrorException Generic error.
	 * @throws InternalErrorException Internal error.
	 */
	public void connect(ITransportLayerClient _transportClient, CryptoManager _cryptoManager, ICommonPublicKey _serverPubKeyToCheck) throws NetworkException, GenericErrorException, InternalErrorException
	{
		// Either field being set means a connection, or a half-finished one, already exists; a
		// second connect is refused rather than replacing it.
		if (mTransportLayer != null || mTransportSecurityClient != null)
		{
			throw new NetworkException(-2130636793);
		}
		if (_transportClient == null)
		{
			throw new NetworkException(-2130636791);
		}

		// Connect to the server
		int iConnexionReq = 0;

		TransportSecurityClient securityClient = new TransportSecurityClient(_cryptoManager);
		// If the handshake throws, nothing has been assigned yet, so the object stays
		// disconnected.
		securityClient.connectClient(_transportClient, iConnexionReq, _serverPubKeyToCheck);
		// Stored before the header read so that disconnect() after a header failure can release
		// the security client; mTransportLayer is still null at this point.
		mTransportSecurityClient = securityClient;

		// Get the session ID
		TransportSecurityHeader header = new TransportSecurityHeader();

		try
		{
			header.receiveHeader(_transportClient);
		}
		catch (NetworkException e)
		{
			// Tears down the half-open security session before the original exception is rethrown
			// to the caller.
			disconnect();
			throw e;
		}
		catch (InternalErrorException e)
		{
			disconnect();
			throw e;
		}

		mSessionID = header.mSessionID;
		// The session ID reaches the security client before the transport is recorded, so the send
		// and receive guards pass only once setup is complete.
		mTransportSecurityClient.setSession(mSessionID);
		mTransportLayer = _transportClient;
	}

	/**
	 * Disconnect from the mobile authentication server.
	 *
	 * @throws GenericErrorException
	 */
	public void disconnect() throws GenericErrorException
	{
		// When not connected, both blocks are skipped and the call does nothing.
		if (mTransportSecurityClient != null)
		{
			// Close the connection
			mTransportSecurityClient.disconnectClient(mTransportLayer);
			mTransportSecurityClient = null;
			mSessionID = 0;
		}

		if (mTransportLayer != null)
		{
			// Reset the object
			mTransportLayer = null;
		}
	}

	/**
	 * Test the connection to the server.
	 * @return true if the connection is correctly established or false otherwise.
	 */
	public boolean testConnection()
	{
		if (mTransportLayer != null && mTransportSecurityClient != null)
		{
			// Being connected is necessary but not sufficient; the transport's own checkConnection
			// decides the result.
			return mTransportLayer.checkConnection(false);
		}

		return false;
	}

	/**
	 * Send a request to the mobile authentication server.
	 *
	 * @param _requestCode Request ID to send.
	 * @param _requestData Request to send to the mobile authentication server.
	 * @param _securityLevel Security level to apply.
	 *
	 * @throws NetworkException Error at network level.
	 * @throws GenericErrorException Generic error.
	 * @throws InternalErrorException Internal error.
	 */
	public void sendRequest(int _requestCode, GenericBlobRequestData _requestData, int _securityLevel) throws NetworkException, GenericErrorException, InternalErrorException
	{
		// Because -1 is the client-side marker in internalSendRequest, a request code of -1 passed
		// here would be framed as a client-side response.
		internalSendRequest(_requestCode, _requestData, _securityLevel, -1);
	}

	/**
	 * Send the result of a client-side request to the mobile authentication server.
	 *
	 * @param _requestResponseData Request to send to the mobile authentication server.
	 * @param _returnCode Request return code.
	 *
	 * @throws NetworkException Error at network level.
	 * @throws GenericErrorException Generic error.
	 * @throws InternalErrorException Internal error.
	 */
	public void sendClientSideRequestResponse(GenericBlobRequestData _requestResponseData, int _returnCode) throws NetworkException, GenericErrorException, InternalErrorException
	{
		// The -1 request code selects the client-side response framing; the security level is
		// always 2 for these responses.
		internalSendRequest(-1, _requestResponseData, 2, _returnCode);
	}

	/**
	 * Send a request to the mobile authentication server.
	 *
	 * @param _requestCode Request ID to send or -1 in case of a client-side request result.
	 * @param _requestData Request to send to the mobile authentication server.
	 * @param _securityLevel Security level to apply.
	 * @param _returnCode Request return code if _requestCode == -1.
	 *
	 * @throws NetworkException Error at network level.
	 * @throws GenericErrorException Generic error.
	 * @throws InternalErrorException Internal error.
	 */
	public void internalSendRequest(int _requestCode, GenericBlobRequestData _requestData, int _securityLevel, int _returnCode) throws NetworkException, GenericErrorException, InternalErrorException
	{
		boolean bIsClientSideResponse = false;
		// -1 marks a client-side response, so it can never serve as an ordinary request code.
		if (_requestCode == -1)
		{
			bIsClientSideResponse = true;
		}

		if (mTransportLayer == null || mTransportSecurityClient == null)
		{
			throw new NetworkException(-2130636791);
		}

		// _requestData itself must be non-null; only a null data blob inside it is turned into
		// GenericErrorException.
		Blob blobData = _requestData.getData();
		if (blobData == null)
		{
			throw new GenericErrorException(-2130640892);
		}

		Blob blobSendBuffer = null;

		// The buffer size is exact: 4 bytes per header field plus the payload. For example, a
		// 20-byte payload becomes 28 bytes (code, length, data) for a request, or 32 bytes (-1
		// marker, return code, length, data) for a client-side response.
		if (bIsClientSideResponse)
		{
			blobSendBuffer = new Blob(blobData.GetLength() + 12);
		}
		else
		{
			blobSendBuffer = new Blob(blobData.GetLength() + 8);
		}

		try
		{
			if (bIsClientSideResponse)
			{
				// Adds client-side request return code flag
				blobSendBuffer.writeDWORD(-1);
				// Adds client-side request return code + data
				blobSendBuffer.writeDWORD(_returnCode);
			}
			else
			{
				// Adds request code
				blobSendBuffer.writeDWORD(_requestCode);
			}
			// Adds data
			blobSendBuffer.writeDWORD(blobData.GetLength());
			blobSendBuffer.writeBytes(blobData.getBytes());
		}
		catch (BlobException e)
		{ throw new GenericErrorException(-2130640892); }

		// The security client protects the whole framed buffer, headers included, at the requested
		// level.
		mTransportSecurityClient.send(mTransportLayer, blobSendBuffer, _securityLevel);
	}

	/**
	 * Receive a request from the mobile authentication server.
	 *
	 * @param _blobResponseData Response from the mobile authentication server.
	 *
	 * @return The mobile authentication server response code.
	 *
	 * @throws NetworkException Error at network level.
	 * @throws InternalErrorException Internal error.
	 * @throws GenericErrorException Generic error.
	 * @throws RequestException Error related to the request.
	 */
	public int getResponse(Blob _blobResponseData) throws NetworkException, InternalErrorException, GenericErrorException, RequestException
	{
		if (mTransportLayer == null || mTransportSecurityClient == null)
		{
			throw new NetworkException(-2130636791);
		}

		Blob blobBuffer = new Blob();
		// One message is received into blobBuffer and then parsed from its start.
		mTransportSecurityClient.receive(mTransportLayer, blobBuffer);

		int iRequestResult;
		try
		{
			// The first DWORD is the server's result code; it is returned to the caller rather
			// than thrown, even when it is an E_ code.
			iRequestResult = blobBuffer.readDWORD();
		}
		catch (BlobException e)
		{
			CommonTools.Log(6, "Invalid request response len.");
			throw new NetworkException(-2130636798);
		}

		//we never care for RequestException.E_REQUEST_INVALIDCLIENTSIDEREQUESTDATA because logically we can
		//only ever have one in-flight client-side request that was sent by the server
		if (iRequestResult == RequestException.E_REQUEST_INVALIDCLIENTSIDEREQUESTDATA)
		{
			// Callers of this method therefore see E_REQUEST_INVALIDDATA and never
			// E_REQUEST_INVALIDCLIENTSIDEREQUESTDATA.
			iRequestResult = RequestException.E_REQUEST_INVALIDDATA;
		}

		int iSize = 0;
		try
		{
			iSize = blobBuffer.readDWORD();
		}
		catch (BlobException e)
		{
			CommonTools.Log(6, "Invalid request response len.");
			throw new NetworkException(-2130636798);
		}

		// A size of 0 means no payload, and _blobResponseData is then left untouched.
		if (iSize != 0)
		{
			if (iSize < 0)
			{
				CommonTools.Log(6, "Invalid request format (negative parameter list size).");
				throw new NetworkException(-2130636798);
			}
			try
			{
				// A declared size that checkOffset rejects against the buffer is refused before
				// anything is copied.
				blobBuffer.checkOffset(iSize);
			}
			catch (BlobException e)
			{
				CommonTools.Log(6, "Invalid request format (parameter list too long).");
				throw new NetworkException(-2130636798);
			}

			// Attaches the bytes returned by readLastBytes, read after the size field, to the
			// caller's blob.
			_blobResponseData.attachBytes(blobBuffer.readLastBytes());
		}

		return iRequestResult;
	}
}
