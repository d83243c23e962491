/*
 * Subclasses HttpClient's SSLSocketFactory so that both socket-creating methods draw their sockets
 * from its own TLS SSLContext. That context is initialised with the single trust manager given at
 * construction. The KeyStore still goes to the superclass constructor, but the sockets these
 * methods return come from mSslContext, so their certificate check is that trust manager.
 */
package com.elrilix.mobile.mobileauth;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An HttpClient SSL socket factory whose sockets check the server with the given trust manager; with
 * the KeyStore constructor alone it trusts every server (used once the user chose to trust it).
 */
public class mSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Its two check methods return without throwing for any chain, and it names no accepted
	 * issuers.
	 */
	private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	private final SSLContext mSslContext;

	public mSSLSocketFactory(KeyStore _trustStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// Delegates with TRUST_ALL, so the KeyStore is the only thing this caller supplies.
		this(_trustStore, TRUST_ALL);
	}

	public mSSLSocketFactory(KeyStore _trustStore, X509TrustManager _trustManager) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(_trustStore);
		mSslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		// Null key managers leave the choice to the provider's defaults; each factory makes one
		// SecureRandom.
		mSslContext.init(null, new TrustManager[] { _trustManager }, new SecureRandom());
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// Wraps a socket that is already connected, for example one tunnelled through a proxy;
		// autoClose decides whether closing the TLS socket also closes that one.
		return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket for the caller to connect later.
		return mSslContext.getSocketFactory().createSocket();
	}
}
