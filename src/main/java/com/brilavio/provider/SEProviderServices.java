/*
 * Lists, in order, the service type, algorithm name and implementing class that both providers
 * register.
 */
package com.brilavio.provider;

import com.brilavio.security.SECipher;
import com.brilavio.security.SESecureRandom;
import com.brilavio.security.SESignature;
import com.brilavio.security.SHA224;

import java.util.ArrayList;

public class SEProviderServices {

	/**
	 * Builds a new list on each call, so changes made by a caller never reach the next call; it
	 * holds fourteen entries.
	 */
	public static ArrayList<SEService> getServices() {
		ArrayList<SEService> services = new ArrayList<SEService>();

		// The algorithm name becomes the mode passed to MyService and then to the SESecureRandom
		// constructor.
		services.add(new SEService("SecureRandom", "OT-PRNG", SESecureRandom.class.getName()));
		// These ten Signature names all map to SESignature, which receives the requested name at
		// construction.
		services.add(new SEService("Signature", "NONEwithRSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA1withRSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA224withRSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA256withRSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA384withRSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA512withRSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA224withECDSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA256withECDSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA384withECDSA", SESignature.class.getName()));
		services.add(new SEService("Signature", "SHA512withECDSA", SESignature.class.getName()));
		// Both padding modes share SECipher, which is told the full transformation string.
		services.add(new SEService("Cipher", "RSA/None/PKCS1Padding", SECipher.class.getName()));
		services.add(new SEService("Cipher", "RSA/None/NoPadding", SECipher.class.getName()));
		// The only MessageDigest service.
		services.add(new SEService("MessageDigest", "SHA-224", SHA224.class.getName()));

		return services;
	}

}
