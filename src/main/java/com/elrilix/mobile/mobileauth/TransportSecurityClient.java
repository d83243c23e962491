/*
 * Drives the client end of the link. connectClient sends a hello frame and checks the computer's
 * answer, and after that send and receive put each message into one frame through
 * TransportSecurityHeader. Three pieces of state are shared across calls: the connected layer, the
 * security layer id chosen at connect, and the session id, which init and disconnectClient reset
 * to 0. connectClient must come first, because send uses the layer id it stores. disconnectClient
 * closes either the layer passed in or the remembered one.
 */
package com.elrilix.mobile.mobileauth;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The client side of the computer link's security layer (frames of TransportSecurityHeader).
 * Handshake: the client sends a hello frame whose payload is a random 32-byte challenge encrypted
 * (RSA PKCS#1) with the computer's public key when one is known from its enrolment, else empty; the
 * computer answers a frame with the decrypted challenge (empty for an empty hello), then the session
 * header. A computer that does not give the challenge back does not hold the key and is refused.
 * Then each request and each response is one frame whose payload is the clear message (layer 0).
 */
public class TransportSecurityClient extends ITransportSecurity implements ITransportSecurityClient
{
	private static final int CHALLENGE_SIZE = 32;

	private ITransportLayerClient mConnectedLayer = null;

	public TransportSecurityClient(CryptoManager _cryptoManager)
	{
		// Construction only resets the two ids through init.
		init();
	}

	@Override
	public void init()
	{
		mSessionID = 0;
		mSecLayerID = 0;
	}

	@Override
	public void connectClient(ITransportLayerClient _transportLayer, int _desiredTSLID, ICommonPublicKey _keyToCheck)
			throws NetworkException, GenericErrorException, InternalErrorException
	{
		// A null layer fails before any field changes, so the state of an earlier connection is
		// left as it was.
		if (_transportLayer == null)
			throw new NetworkException(NetworkException.E_NETWORK_DISCONNECTED);
		// Kept so that disconnectClient(null) can still close this layer.
		mConnectedLayer = _transportLayer;
		mSecLayerID = _desiredTSLID;

		byte[] challenge = new byte[CHALLENGE_SIZE];
		// Without a key the hello stays empty and the answer is never compared, so any computer is
		// accepted.
		byte[] hello = new byte[0];
		if (_keyToCheck != null)
		{
			// A new random challenge on every connect means an answer from an earlier handshake
			// does not match.
			new SecureRandom().nextBytes(challenge);
			try
			{
				hello = _keyToCheck.encrypt(challenge);
			}
			catch (CryptoException | DeviceUncompatibilityException | RequiredKeyNotReadableException e)
			{
				// Any failure of the key to encrypt becomes a generic internal error before
				// anything is sent.
				throw new GenericErrorException(GenericErrorException.E_INTERNAL);
			}
		}
		// The session id is 0 because no session exists yet; the chosen layer id already goes into
		// this first frame.
		_transportLayer.send(TransportSecurityHeader.frame(mSecLayerID, 0, hello));

		byte[] answer = receivePayload(_transportLayer);
		// Arrays.equals compares the length and every byte, so a short, long or altered answer all
		// count as a mismatch.
		if (_keyToCheck != null && !Arrays.equals(answer, challenge))
		{
			CommonTools.Log(6, "The computer does not hold its enrolled key.");
			// The link is closed before throwing, so a refused computer leaves no open connection.
			disconnectClient(_transportLayer);
			throw new NetworkException(NetworkException.E_NETWORK_CONNECTIONREFUSED);
		}
	}

	public void disconnectClient(ITransportLayerClient _transportLayer)
	{
		ITransportLayerClient layer = _transportLayer != null ? _transportLayer : mConnectedLayer;
		if (layer != null)
			layer.disconnect();
		mConnectedLayer = null;
		// Reset to 0, as init does, so a later connect starts with no session.
		mSessionID = 0;
	}

	public void send(ITransportLayerClient _transportLayer, Blob _clearMessage, int _securityLevel)
			throws NetworkException, GenericErrorException, InternalErrorException
	{
		// The frame carries this object's layer and session ids; the payload is what
		// encryptMessage returns, which for layer 0 is the message itself.
		_transportLayer.send(TransportSecurityHeader.frame(mSecLayerID, mSessionID, encryptMessage(_clearMessage).getBytes()));
	}

	public void receive(ITransportLayerClient _transportLayer, Blob _clearMessage)
			throws NetworkException, GenericErrorException, InternalErrorException
	{
		_clearMessage.attachBytes(decryptMessage(new Blob(receivePayload(_transportLayer))).getBytes());
	}

	private byte[] receivePayload(ITransportLayerClient _transportLayer) throws NetworkException, InternalErrorException
	{
		TransportSecurityHeader header = new TransportSecurityHeader();
		header.receiveHeader(_transportLayer);
		// receiveHeader already bounds mPayloadLength to 0..MAX_PAYLOAD, so this allocation is at
		// most 1 MiB.
		byte[] payload = new byte[header.mPayloadLength];
		// A frame that is a header alone, such as the answer to an empty hello, reads nothing
		// more.
		if (payload.length > 0)
			_transportLayer.receive(payload);
		return payload;
	}

	/** Layer 0 carries the message in clear. */
	@Override
	public Blob decryptMessage(Blob _encryptedMessage)
	{
		return _encryptedMessage;
	}

	@Override
	public Blob encryptMessage(Blob _clearMessage)
	{
		return _clearMessage;
	}

	@Override
	public Blob signMessage(Blob _clearMessage) throws GenericErrorException
	{
		// Both signature operations always throw E_NOTIMPLEMENTED.
		throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
	}

	@Override
	public void verifyMessage(Blob _clearMessage, Blob _signature) throws GenericErrorException
	{
		throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
	}

	@Override
	public ITransportSecurity getTransportSecurityInterface()
	{
		return this;
	}
}
