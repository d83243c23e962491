/*
 * Collects certificate records from a list of smart cards into one map, and can probe a card stack
 * with a PIV application SELECT. Each non-null card first runs its content discovery and then
 * contributes its records.
 */
package com.brilavio.smartcards;

import com.brilavio.Constants;
import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.SmartCardException;
import com.brilavio.security.CertificateKeyRecord;
import com.brilavio.smartcardio.ApduBuilder;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.stack.ApduStack;
import com.brilavio.smartcards.piv.PIVSmartcard;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateKeyRecordsFactory {

	static Logger LOG = null;


	/**
	 * Returns a PIVSmartcard when the SELECT answers with success, null for any other status; a
	 * CardException is printed and rethrown as SmartCardException.
	 */
	private static IsoSmartcard getSmartcard(ApduStack stack) throws SmartCardException {
		LOG = LoggerFactory.getLogger(CertificateKeyRecordsFactory.class);
		IsoSmartcard newCard = null;
		try {
 
			CommandAPDU ca = ApduBuilder.selectAID(Constants.PIV_AID);
			if (stack.transmit(ca).isOk()) {
				newCard = new PIVSmartcard(stack);
				LOG.debug("New PIVSmartcard has been found");
			}

		} catch (CardException e) {
			e.printStackTrace();
			throw new SmartCardException(e.getMessage(), e);
		}

		return newCard;
	}

	public static ConcurrentHashMap<String, CertificateKeyRecord> getInstances() throws GenericServiceException {
		return getInstances(null);
	}

	public static ConcurrentHashMap<String, CertificateKeyRecord> getInstances(ArrayList<ISmartcard> smartcards)
			throws GenericServiceException {

		ConcurrentHashMap<String, CertificateKeyRecord> certificates = new ConcurrentHashMap<String, CertificateKeyRecord>();
		
			LOG = LoggerFactory.getLogger(CertificateKeyRecordsFactory.class);
		// A null list, like the no-argument overload, gives an empty map.
		if (smartcards == null) {
			return certificates;
		}
		for (ISmartcard smartcard : smartcards) {
			
			if (smartcard != null) {
				((IsoSmartcard) smartcard).discoveryCardContent();
				// On a duplicate key the later card's record replaces the earlier one.
				certificates.putAll(smartcard.getCertificateRecordList());

			}
		}

		return certificates;
	}

}
