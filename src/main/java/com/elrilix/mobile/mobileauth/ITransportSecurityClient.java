/*
 * Client handshake contract: connectClient sets up security over a client transport for the
 * desired layer ID and received public key. getTransportSecurityInterface exposes the resulting
 * layer.
 */
package com.elrilix.mobile.mobileauth;

public interface ITransportSecurityClient
{
	public void connectClient(
			ITransportLayerClient transportLayer,
			int iDesiredTSLID, ICommonPublicKey receivedPubKey)
		throws GenericErrorException, CryptoException, NetworkException, InternalErrorException;
	public ITransportSecurity getTransportSecurityInterface();
}
