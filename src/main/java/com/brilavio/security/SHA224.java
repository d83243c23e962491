/*
 * Serves SHA-224 through the JCA MessageDigest SPI by passing every update, digest and reset to
 * one Bouncy Castle SHA224Digest, which holds the running state. doFinal in engineDigest also
 * resets that digest, so the next update starts a new hash.
 */
package com.brilavio.security;

import org.bouncycastle.crypto.digests.SHA224Digest;

import java.security.MessageDigestSpi;
import java.security.Provider;

/**
 * SHA-224 for the card provider, computed by Bouncy Castle's digest.
 */
public class SHA224 extends MessageDigestSpi {

	private final SHA224Digest digest = new SHA224Digest();

	public SHA224(Provider provider, String algorithm) {
	}

	@Override
	protected void engineUpdate(byte input) {
		digest.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		digest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	@Override
	protected void engineReset() {
		digest.reset();
	}

	@Override
	protected int engineGetDigestLength() {
		return digest.getDigestSize();
	}
}
