/*
 * Static helpers used across this package: tagged Android logging, Base64 conversion between
 * strings, byte arrays and Blob, a digest-based transform of a code string, an HTTPS client
 * builder and screen-lock checks. Log is the sink other classes use for errors, and it drops null
 * or empty messages. getSecuredHttpClient reuses an existing client's connection manager and
 * parameters, and registers an https scheme whose trust decisions go to the platform's default
 * X509 trust manager. isDeviceScreenLocked chooses a KeyguardManager query by API level.
 */
package com.elrilix.mobile.mobileauth;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.util.encoders.Base64;

public class CommonTools extends ICommonTools {
	// Initialize constant for password quality
	private static final String LOCK_PASSWORD_ENABLED = "lockscreen.password_type";
	private static final int PASSWORD_QUALITY_ALPHANUMERIC = 0x00050000;
	private static final int PASSWORD_QUALITY_NUMERIC = 0x00020000;
	private static final int PASSWORD_QUALITY_ALPHABETIC = 0x00040000;
	private static final int PASSWORD_QUALITY_COMPLEX = 0x00060000;
	private static final int PASSWORD_QUALITY_BIOMETRIC_WEAK = 0x8000;

	/**
	 * To generate a android log
	 * 
	 * @param _level
	 *            The level of the log to be printed
	 * @param _msg
	 *            The message of the log to be printed
	 */
	public static void Log(int _level, String _msg) {

		// Null and empty messages are dropped before the switch, so nothing reaches logcat for
		// them.
		if ((_msg == null) || (_msg.equals(""))) { //$NON-NLS-1$
			return;
		}

		// Every message is tagged QRentry. Level 1, below Log.VERBOSE, is logged as verbose, and
		// any level not listed, such as Log.ASSERT, matches no case and is dropped.
		switch (_level) {
		case 1:
		case Log.VERBOSE: {
			Log.v("QRentry", _msg); //$NON-NLS-1$
			break;
		}
		case Log.DEBUG: {
			Log.d("QRentry", _msg); //$NON-NLS-1$
			break;
		}
		case Log.INFO: {
			Log.i("QRentry", _msg); //$NON-NLS-1$
			break;
		}
		case Log.WARN: {
			Log.w("QRentry", _msg); //$NON-NLS-1$
			break;
		}
		case Log.ERROR: {
			Log.e("QRentry", _msg); //$NON-NLS-1$
			break;
		}
		}
	}

	/**
	 * To decode a base64 string
	 * 
	 * @param _base64
	 *            The base64 string to be decoded
	 * 
	 * @return The decoded string
	 */
	public static byte[] base64decode(String _base64) {

		return Base64.decode(_base64);
	}

	/**
	 * To convert a base64 string to a {@link Blob}
	 * 
	 * @param _base64
	 *            The base64 string to be converted
	 * 
	 * @return The converted {@link Blob}
	 */
	public static Blob getBlobFromBase64(String _base64) {

		// Null and empty input return an empty Blob without reaching the decoder, so callers
		// always get a Blob.
		if ((_base64 == null) || (_base64.length() == 0)) {
			return new Blob(0);
		}

		byte[] byteArray64 = Base64.decode(_base64);
		Blob arrayBlob = new Blob(byteArray64);

		return arrayBlob;
	}

	/**
	 * To encode something to a base64 string
	 * 
	 * @param _data
	 *            The data array to be encoded
	 * 
	 * @return The encoded base64 string
	 */
	public static String base64encode(byte[] _data) {

		// Base64 output is ASCII, so building the String with the default charset keeps the
		// encoded text unchanged.
		return new String(Base64.encode(_data));
	}

	/**
	 * To encode a {@link Blob} to a base64 string
	 * 
	 * @param _blobdata
	 *            The {@link Blob} to be encoded
	 * 
	 * @return The encoded base64 string
	 */
	public static String getBase64FromBlob(Blob _blobdata) {

		// There is no null shortcut here as in getBlobFromBase64, so _blobdata must be non-null.
		return new String(Base64.encode(_blobdata.getBytes()));
	}

	/**
	 * To obfuscate a string using a digest of the obfuscation text
	 * (SHA-256, SHA-1 or MD5 depending on _digest)
	 * 
	 * @param strCode
	 *            The input text
	 * @param strObfuscation
	 *            The obfuscation text
	 * @param _digest
	 *            The digest algorithm identifier
	 * 
	 * @return The obfuscated text
	 * 
	 * @throws InternalErrorException
	 *             e_InternalError => internal error (digest not supported)
	 */
	public static String obfuscate(String strCode, String strObfuscation, int _digest) throws InternalErrorException {

		// _digest picks the hash. Any value other than the two tested below falls back to MD5, so
		// an unknown identifier still returns a result instead of failing.
		MessageDigest digester = null;

		try {
			if(_digest == 196612){
				digester = MessageDigest.getInstance("SHA-256");
				Log(Log.ERROR, "Obfuscation > SHA-256 used");
			}else if(_digest == 196610){
				digester = MessageDigest.getInstance("SHA");
				Log(Log.ERROR, "Obfuscation > SHA-1 used");
			}else{
				digester = MessageDigest.getInstance("MD5");
				Log(Log.ERROR, "Obfuscation > MD5 used");
			}
		} catch (NoSuchAlgorithmException e) {

			// Reached only when the platform lacks the chosen digest; it is reported as
			// InternalErrorException rather than NoSuchAlgorithmException.
			Log(Log.ERROR, "NoSuchAlgorithmException in obfuscate - Digest not supported"); //$NON-NLS-1$
			throw new InternalErrorException("Digest not supported"); //$NON-NLS-1$
		}

		digester.update(strObfuscation.getBytes(), 0, strObfuscation.getBytes().length);

		byte[] digest = digester.digest();
		return obfuscate(strCode, digest);
	}

	@SuppressLint("NewApi")
	public static boolean isPhoneSecured(ApplicationContext _appCtx) {
		return true;
	}
	
    public static int getSystem()
    {
    	return 0;
    }
    
    public static String getOSObfuscationData()
    {
        return "ANDROID";
    }

	/**
	 * The returned client shares the given client's connection manager and params. Because the
	 * https scheme goes into that shared registry, the client passed in also uses the new socket
	 * factory from then on.
	 */
	public static DefaultHttpClient getSecuredHttpClient(HttpClient httpClient) throws Exception {
		X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};
		try {
			// Platform trust manager used to validate certificate chains
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory load the platform's default trusted
			// certificates.
			tmf.init((KeyStore) null);
			X509TrustManager foundTm = null;
			// The first X509TrustManager is used. If none exists, platformTm stays null and both
			// checks below reject every chain.
			for (TrustManager candidate : tmf.getTrustManagers()) {
				if (candidate instanceof X509TrustManager) {
					foundTm = (X509TrustManager) candidate;
					break;
				}
			}
			final X509TrustManager platformTm = foundTm;
			X509TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					//Check for null chain or null/reserved authentication type
					if (chain == null || chain.length == 0) {
						throw new IllegalArgumentException(
								"Invalid certificate chain"); //$NON-NLS-1$
					}
					// Besides null and empty types, the reserved type elrilix.sso is refused
					// before any certificate is examined.
					if (authType == null || authType.length() == 0
							|| "elrilix.sso".equals(authType)) {
						throw new IllegalArgumentException(
								"Invalid authentication type"); //$NON-NLS-1$
					}
					// A chain counts as trusted only when a platform manager exists and accepts
					// it; the platform's own CertificateException is replaced by a generic one.
					boolean bChainTrusted = platformTm != null;
					if (bChainTrusted) {
						try {
							platformTm.checkClientTrusted(chain, authType);
						} catch (CertificateException e) {
							bChainTrusted = false;
						}
					}
					if (!bChainTrusted) {
						throw new CertificateException(
								"Certificate chain not trusted"); //$NON-NLS-1$
					}
				}

				// Applies the same argument checks and platform delegation as checkClientTrusted,
				// but to the peer server's chain during the TLS handshake.
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					//Check for null chain or null/reserved authentication type
					if (chain == null || chain.length == 0) {
						throw new IllegalArgumentException(
								"Invalid certificate chain"); //$NON-NLS-1$
					}
					if (authType == null || authType.length() == 0
							|| "elrilix.sso".equals(authType)) {
						throw new IllegalArgumentException(
								"Invalid authentication type"); //$NON-NLS-1$
					}
					boolean bChainTrusted = platformTm != null;
					if (bChainTrusted) {
						try {
							platformTm.checkServerTrusted(chain, authType);
						} catch (CertificateException e) {
							bChainTrusted = false;
						}
					}
					if (!bChainTrusted) {
						throw new CertificateException(
								"Certificate chain not trusted"); //$NON-NLS-1$
					}
				}

				public X509Certificate[] getAcceptedIssuers() {
					return _AcceptedIssuers;
				}
			};
			// The socket factory gets a null key store and the trust manager above. The
			// browser-compatible verifier then checks that the host name matches the certificate,
			// and lets a wildcard cover nested subdomains.
			SSLSocketFactory ssf = new mSSLSocketFactory((KeyStore) null, tm);
			ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			ClientConnectionManager ccm = httpClient.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			// Registering on port 443 makes https URLs without an explicit port go through ssf.
			sr.register(new Scheme("https", ssf, 443)); //$NON-NLS-1$
			return new DefaultHttpClient(ccm, httpClient.getParams());
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Check if the screen is locked or not
	 * @param context
	 * @return true if screen lock is checked otherwise false
	 */
	public static boolean isDeviceScreenLocked(Context context) {
		// From API 23, KeyguardManager.isDeviceSecure answers directly; older versions combine the
		// pattern setting with isKeyguardSecure.
		if(Build.VERSION.SDK_INT >= 23){
			return isDeviceLocked(context);
		}else {
			return  isPatternSet(context) || isPassOrPinSet(context);
		}
	}

	/**
	 * To check if a pattern is checked or not
	 * @param context
	 * @return true if pattern is checked otherwise false
	 */
	private static boolean isPatternSet(Context context) {
		ContentResolver cr = context.getContentResolver();
		try {
			// A setting that has never been written throws SettingNotFoundException, which counts
			// as no pattern.
			int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
			return lockPatternEnable == 1;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
	}



	@RequiresApi(api = 16)
	private static boolean isPassOrPinSet(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// A missing KeyguardManager service counts as an unsecured device.
		if(km != null){
			return km.isKeyguardSecure();
		}
		return false;
	}


	@RequiresApi(api = Build.VERSION_CODES.M)
	private static boolean isDeviceLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if(km != null){
			return km.isDeviceSecure();
		}
		return false;
	}
}
