/*
 * Contract for a smart card: PIN credential lookup, verification and change, card-manager
 * selection, signing, deciphering, random generation and certificate record listing. IsoSmartcard
 * implements all of it except getInfo and getVersion, sending command APDUs through an ApduStack
 * and mapping failing status words to the declared exceptions.
 */
package com.brilavio.smartcards;

import com.brilavio.CryptographicConstants;
import com.brilavio.credential.Credential;
import com.brilavio.exception.CredentialUnknown;
import com.brilavio.exception.CredentialValueException;
import com.brilavio.exception.CryptographicException;
import com.brilavio.exception.DataException;
import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.RandomException;
import com.brilavio.exception.SWException;
import com.brilavio.exception.SmartCardException;
import com.brilavio.security.CertificateKeyRecord;
import com.brilavio.security.KeyRecord;

import java.util.concurrent.ConcurrentHashMap;

public interface ISmartcard {

	Credential getCredential() throws CredentialUnknown;
	
	/**
	 * The one-argument authenticate and changePin use the default credential; in IsoSmartcard they
	 * throw CredentialUnknown when its label is absent from the card's credential list.
	 */
	boolean authenticate(byte[] pinValue) throws CredentialUnknown, CredentialValueException, SWException;

	boolean authenticate(Credential pin, byte[] pinValue) throws CredentialValueException, SWException;

	/**
	 * In IsoSmartcard this returns false, not an exception, while the card still reports remaining
	 * tries.
	 */
	boolean isAuthenticate(Credential pin) throws SWException, CredentialValueException;
	
	boolean changePin(byte[] oldPinValue, byte[] newPinValue) throws CredentialUnknown, CredentialValueException, SWException ;

	boolean changePin(Credential pin, byte[] oldPinValue, byte[] newPinValue) throws CredentialValueException, SWException;

	boolean selectCM();


	byte[] sign(CryptographicConstants.SignAlgo algo, CryptographicConstants.hash hash, KeyRecord keyRef, byte[] dataToSign) throws DataException, GenericServiceException;


	byte[] decipher(CryptographicConstants.CipherAlgo algo, CryptographicConstants.mode mode, CryptographicConstants.padding padding, KeyRecord keyRef, byte[] dataToDecipher) throws GenericServiceException;



	byte[] generateRandom() throws RandomException, SmartCardException;


	byte[] ___sign(String algorithm, KeyRecord keyRef, byte[] data) throws DataException, CryptographicException, GenericServiceException;
	
	
	/**
	 * In IsoSmartcard each call re-extracts the certificates and rebuilds the map.
	 */
	public ConcurrentHashMap<String, CertificateKeyRecord> getCertificateRecordList();
	
	public String getInfo();

	public Credential getCredential(String pinLabel) throws CredentialUnknown;
	
	public String getVersion() throws GenericServiceException;

}
