package com.elrilix.mobile.mobileauth;

import android.util.Log;

/**
 * Wraps one secured transport connection; connect, disconnect and requests are serialised by
 * mMutex.
 */
public class NetworkClient {
	SecuredTransportLayerClient mSTLClient = null;
	CryptoManager mCryptoManager = null;
	private final CommonMutex mMutex = new CommonMutex();
	
	public NetworkClient(CryptoManager _cryptoManager) {
		mCryptoManager = _cryptoManager;
	}

	@Override
	public void finalize() {
		 CommonTools.Log(Log.VERBOSE, "NetworkClient finalize");
	}
	
	public void connect(String _server, int _serverPort, int _socTimeout, ICommonPublicKey _serverPubKeyToCheck) throws NetworkException, GenericErrorException, InternalErrorException{
		// The secured client is created once and reused; only the socket layer is new on each
		// connect.
		if (mSTLClient == null) {
			mSTLClient = new SecuredTransportLayerClient();	
		}
		// The lock is held through the socket connect and handshake, so no request can interleave
		// with them.
		mMutex.lock();
		try {
			TransportLayerClient_Socket transportLayerClient = new TransportLayerClient_Socket();
			transportLayerClient.init(_socTimeout);
			transportLayerClient.connect(_server, _serverPort);
			mSTLClient.connect(transportLayerClient, mCryptoManager, _serverPubKeyToCheck);
		} finally {
			mMutex.unlock();
		}
	}
	
	public void disconnect() {
		if (mSTLClient != null){
			mMutex.lock();
			try{
				mSTLClient.disconnect();
			} catch (GenericErrorException e) {
				 //disconnection failed, we do nothing
			}
			mMutex.unlock();
		}
	}
	
	/**
	 * Sends a request and waits for its response.
	 * The server may need some information from the client in order to handle the request;
	 * in that case it answers with a client side request status. The client then executes
	 * the client side request, sends a ClientSideRequestResponse to the server and waits again,
	 * until the server sends a normal response.
	 * 
	 * @param _requestData
	 * @param _securityMode
	 * @param _responseData receives the response data, may be null
	 * @return the result code of the sent request
	 * @throws RequestException, NetworkException
	 */
	public int executeRequest(GenericBlobRequestData _requestData, int _securityMode, GenericBlobRequestData _responseData) throws RequestException, NetworkException, GenericErrorException, InternalErrorException {
		CommonTools.Log(Log.VERBOSE, "NetworkClient executeRequest");
		
		// Without a prior connect() there is no transport, so this fails before taking the lock.
		if (this.mSTLClient == null)
			/* If nobody creates a connection
			 * mSTLClient remains equal to null; obviously we cannot do anything */
			throw new NetworkException(NetworkException.E_NETWORK_DISCONNECTED);
		
		mMutex.lock();
		
		//this method is defined on the abstract class GenericBlobRequestData, but specialized on the specific derived class
		try {
			mSTLClient.sendRequest(_requestData.getRequestCode(), _requestData, _securityMode);
		} catch (Exception e) {
			mMutex.unlock();
			throw e;
		}
		
		Blob blobResponseData = new Blob();

		// The lock stays held for the whole exchange; every exit below must unlock first. Each
		// client side request costs one more round trip.
		while (true) {
			int iRequestResult;
			try{
				iRequestResult = mSTLClient.getResponse(blobResponseData);
			}catch (RequestException e){
				iRequestResult = e.getErrorCode();
				// This status, when thrown, ends the exchange at once; when returned it is handled
				// like 16859137 below.
				if (iRequestResult == -2130624502) {
					mMutex.unlock();
					throw e;
				}
			} catch (Exception e) {
				mMutex.unlock();
				throw e;
			}
			
			// 16859137 is a client side request; any status other than 16859137 and -2130624502 ends the exchange
			if ((iRequestResult != 16859137) && (iRequestResult != -2130624502)) {
				mMutex.unlock();
				
				// A null holder means the caller discards the response data.
				if (_responseData != null){
					_responseData.attachData(blobResponseData);
					_responseData.setIsResponseData(true);
				}
				
				return iRequestResult;
			}
			
			GenericBlobRequestData clientSideRequestData;
			try{
				clientSideRequestData = GenericBlobRequestData.createRequestDataFromBlob(blobResponseData); 
			} catch(RequestException e){
				//The unlock takes place here too
				mMutex.unlock();
				throw e;
			}
			
			// Status 0 tells the server the client side request ran; a failure sends its error
			// code back instead of throwing. For -2130624502 the status is echoed unchanged.
			if (iRequestResult == 16859137) {
				try{
					//Execution of the client side request
					clientSideRequestData.executeClientSideRequest();
					iRequestResult = 0;
				} catch (RequestException e){
					iRequestResult = e.getErrorCode();
				} catch (GenericErrorException eg){
					iRequestResult = eg.getErrorCode();
				}
			}
			
			try {
				mSTLClient.sendClientSideRequestResponse(clientSideRequestData, iRequestResult);
			} catch (Exception e) {
				mMutex.unlock();
				throw e;
			}
		}
	}
}
