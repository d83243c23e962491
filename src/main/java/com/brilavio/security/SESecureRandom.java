/*
 * A SecureRandom engine that takes its bytes from smartcards. engineGenerateSeed lists the cards
 * from the provider's context and returns the first non-empty random block any card produces, or
 * null. engineNextBytes calls it repeatedly until the caller's buffer is full, and fails if no
 * card gives data.
 */
package com.brilavio.security;

import com.brilavio.exception.GenericServiceException;
import com.brilavio.provider.SEAuthProvider;
import com.brilavio.provider.SEProvider;
import com.brilavio.security.parameters.SmartCardSecurityParameters;
import com.brilavio.smartcards.ISmartcard;
import com.brilavio.smartcards.SmartcardFactory;

import java.io.Serializable;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandomSpi;

/**
 * Generate Secure Random using smart cards
 *
 */
public class SESecureRandom extends SecureRandomSpi implements Serializable  {

	private static final long serialVersionUID = 4226951237103773127L;
	private String size;
	private Provider provider;
	
	public SESecureRandom(Provider provider, String algorithm) {
		this.provider = provider;
		this.size = algorithm;
	}
	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		// Only these two provider types carry card parameters; for any other provider the method
		// returns null.
		if (provider instanceof SEProvider) {
			SEProvider tmpprovider = (SEProvider) provider;
			SmartCardSecurityParameters scSecurityParameters = tmpprovider.getScSecurityParameters();
			try {
				// Cards are tried in order and the first non-empty block is returned whatever
				// numBytes asked for, so it can be shorter or longer than requested.
				Iterable<ISmartcard> iterable = SmartcardFactory.getSmartcardsByFactory(scSecurityParameters.getContext());
				for (ISmartcard tmpSmartcard : iterable) {
					byte[] rdm = tmpSmartcard.generateRandom();
					if (rdm.length != 0 ) 
						return rdm;
				} 
			} catch (GenericServiceException e1) { //smartcardbyfactory
				// A failure to list cards is printed and the method then returns null.
				e1.printStackTrace();
			}
		}
		else if (provider instanceof SEAuthProvider) {
			SEAuthProvider tmpprovider = (SEAuthProvider) provider;
			SmartCardSecurityParameters scSecurityParameters = tmpprovider.getScSecurityParameters();
			try {
				Iterable<ISmartcard> iterable = SmartcardFactory.getSmartcardsByFactory(scSecurityParameters.getContext());
				for (ISmartcard tmpSmartcard : iterable) {
					byte[] rdm = tmpSmartcard.generateRandom();
					if (rdm.length != 0) 
						return rdm;
				} 
			} catch (GenericServiceException e1) { //smartcardbyfactory
				e1.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		int offset = 0;
		while (offset < bytes.length) {
			// Worked case: for 40 bytes and a card giving 32 per call, the first pass copies 32,
			// the second copies the first 8 of a new block, and the loop ends at offset 40.
			byte[] rdm = engineGenerateSeed(bytes.length - offset);
			// Without this check, an empty block would leave the offset unchanged and the loop
			// would never end.
			if (rdm == null || rdm.length == 0) {
				throw new ProviderException("No random data available from smart card");
			}
			int count = Math.min(rdm.length, bytes.length - offset);
			System.arraycopy(rdm, 0, bytes, offset, count);
			offset += count;
		}
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		
	}

}
