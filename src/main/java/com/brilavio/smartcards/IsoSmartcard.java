/*
 * Keeps credential, key and certificate collections filled by subclass hooks, and runs PIN and
 * cryptographic operations by sending subclass-built command lists through a shared ApduStack.
 * Discovery must run before credential lookups, since getCredential reads only the map filled
 * during discovery. PIN operations map failing status words to exceptions in
 * executeCredentialOperationSW, while sign and decipher return null on a non-success status.
 * Subclasses supply the command formats, response data extraction and padding removal.
 */
package com.brilavio.smartcards;

import com.brilavio.CryptographicConstants;
import com.brilavio.credential.Credential;
import com.brilavio.exception.CredentialLockedException;
import com.brilavio.exception.CredentialUnknown;
import com.brilavio.exception.CredentialValueException;
import com.brilavio.exception.DataException;
import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.InvalidDataException;
import com.brilavio.exception.RandomException;
import com.brilavio.exception.RemainingTriesException;
import com.brilavio.exception.SWException;
import com.brilavio.exception.SmartCardException;
import com.brilavio.security.CertificateKeyRecord;
import com.brilavio.security.KeyRecord;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ResponseAPDU;
import com.brilavio.smartcardio.stack.ApduStack;
import com.brilavio.utils.DigestSequence;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IsoSmartcard implements ISmartcard {

	/**
	 * Shared by all instances and assigned in the constructor, so it stays null until a card
	 * object exists.
	 */
	static Logger LOG=null;
	
	
	protected ApduStack stack;
	/**
	 * Credentials keyed by PIN label; getCredential(String) reads only this map.
	 */
	protected  ConcurrentHashMap<String,Credential> credentialList;
	/**
	 * Cleared and refilled by initKeysList; getKeyList hands out this list itself.
	 */
	protected ArrayList<KeyRecord> keyList=null;
	
	protected ArrayList<X509Certificate> certificateList=null;
	/**
	 * Rebuilt on each getCertificateRecordList call; purgeCertificatesList does not clear it.
	 */
	protected ConcurrentHashMap<String, CertificateKeyRecord>certificatRecordList=null;
	protected boolean canSelect = true;
	
	
    /**
     * This method should send the select AID for each Slot type we want to manage.
     * 
     * @throws GenericServiceException
     *             If an error has occurred sending commands
     */
    protected abstract void initialize() throws GenericServiceException;

    /**
     * Creates empty collections and sends nothing to the card; discoveryCardContent fills them.
     */
    public IsoSmartcard (ApduStack stack){
    	LOG = LoggerFactory.getLogger(IsoSmartcard.class);
    	LOG.debug("IsoSmartcardConstructor");
    this.stack=stack;
    this.credentialList=new ConcurrentHashMap<String,Credential>();
    this.certificateList=new ArrayList<X509Certificate>();
    this.keyList=new ArrayList<KeyRecord>();
    this.certificatRecordList=new ConcurrentHashMap<String, CertificateKeyRecord>();

    }
	
	/**
	 * Order is credentials, keys, then certificates; each step purges its collection before the
	 * subclass refills it, so a repeated discovery replaces rather than appends. A DataException
	 * from any step stops the later ones.
	 */
	public void discoveryCardContent() throws DataException{
		LOG.debug("discoveryCardContent de IsoSmartCard");
			LOG.debug("discovery card content");
		
			this.initCredentialsList();
			LOG.debug("credentials list ok");
			this.initKeysList();
			LOG.debug("keys list ok");
			this.initCertificateList();
			LOG.debug("certificates list ok");

	}
	
	
	protected void purgeCredentialsList() {
		this.credentialList.clear();
	}
	
	/**
	 * Public, so credentials can be refreshed alone without touching keys or certificates.
	 */
	public void initCredentialsList() throws DataException {
		purgeCredentialsList();
		fillCredentialsList();
	}
	
	protected void purgeCertificatesList() {
		LOG.debug("purge (ANABUG)");
		this.certificateList.clear();
	}

	protected void initCertificateList() throws DataException {
		purgeCertificatesList();
		fillCertificatesList();
	}
	
	protected void purgeKeysList() {
		this.keyList.clear();
	}

	protected void initKeysList() throws DataException {
		purgeKeysList();
		fillKeysList();
	}
	
    /**
     * Get the default PIN label
     * 
     * @return the default PIN label
     */
    protected abstract String getDefaultPinLabel();

    /**
     * Get the default PIN
     * 
     * @return the default PIN
     */
    protected abstract Credential getDefaultCredential();

    protected abstract void fillCredentialsList() throws DataException;


	protected abstract void fillKeysList() throws DataException;

	protected abstract void fillCertificatesList() throws DataException;

	protected abstract ArrayList<X509Certificate> extractCertificateList();
	protected abstract ConcurrentHashMap<String, CertificateKeyRecord> initCertificateRecordList() ;

    /**
     * Returns the commands to send in order; sign passes the digest sequence, not the raw data, as
     * data.
     */
    protected abstract ArrayList<CommandAPDU> signCommand(CryptographicConstants.SignAlgo algoId, CryptographicConstants.hash hash, KeyRecord kr, byte[] data) throws DataException;

    protected abstract ArrayList<CommandAPDU> ___signCommand(String algoId, KeyRecord kr, byte[] data) throws DataException;

    /**
     * Receives the caller's data unchanged; its response goes through extractData before
     * removePaddingDecipher.
     */
    protected abstract ArrayList<CommandAPDU> decipherCommand(KeyRecord kr, byte[] data);


	/**
	 * The final response's data, after extractData, is returned as the random value.
	 */
	protected abstract ArrayList<CommandAPDU> generateRandomCommand();
    
    /**
     * Remove specific padding to this Smartcard
     * 
     * @param data
     *            the data with padding
     * @return the data without padding
     */
    protected abstract byte[] removePaddingDecipher(byte[] data);

    /**
     * Extract data from the response APDU
     * 
     * @param data
     *            the data (with SW)
     * @return the data
     */
    protected abstract byte[] extractData(byte[] data);

    /**
     * @param data
     *            the data to transform
     * @return the digest sequence to sign
     */
    protected final byte[] dataToSign(CryptographicConstants.SignAlgo algo, CryptographicConstants.hash hash, byte[] data) {
    	byte ds[]=DigestSequence.getValue(algo, hash, data);
    	return ds;
	}

    /**
     * Same as dataToSign, but the digest sequence is chosen by an algorithm name string.
     */
    protected final byte[] ___dataToSign(String algorithm, byte[] data) {
    	byte ds[]=DigestSequence.getValue(algorithm, data);
    	return ds;
	}

	/**
	 * The default label must be in credentialList or the lookup throws CredentialUnknown; the
	 * returned object comes from getDefaultCredential, not from that map entry.
	 */
	public final Credential getCredential() throws CredentialUnknown{
		String pinLabel=getDefaultPinLabel();
		if(getCredential(pinLabel)==null )
		{
			throw new CredentialUnknown("fail to finde credential \""+pinLabel+"\"");
		}
		return getDefaultCredential();
	}
	
	/**
	 * Throws CredentialUnknown instead of returning null for an absent label; a null label makes
	 * ConcurrentHashMap.get throw NullPointerException.
	 */
	public final Credential getCredential(String pinLabel) throws CredentialUnknown{
		Credential cred=this.credentialList.get(pinLabel);
		if(cred==null)
		{
			throw new CredentialUnknown("fail to finde credential \""+pinLabel+"\"");
		}
		return cred;
	}
	
    /**
     * {@inheritDoc}
     * 
     * @see com.brilavio.smartcards.ISmartcard#selectCM()
     */
    public final boolean selectCM() {
        // A CardException is printed and reported as false, the same as a non-success status.
        boolean result = false;
        CommandAPDU apdu = CommandServices.selectCM();
        try {
            ResponseAPDU resp = this.stack.transmit(apdu);
            result = resp.isOk();
        }
        catch (CardException e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws GenericServiceException
     */
    public final byte[] sign(CryptographicConstants.SignAlgo algo, CryptographicConstants.hash hash, KeyRecord kr, byte[] data) throws GenericServiceException {
        // Returns null when the card answers with a status other than success; a null response
        // or a card error raises an exception.
        byte[] signedData = null;
        ResponseAPDU resp = null;
        // The raw data is first turned into a digest sequence by DigestSequence, and only that
        // sequence reaches signCommand.
        byte[] dataToSign=dataToSign(algo,hash,data);
        // Several commands may result; ApduStack sends them in order and returns the first
        // non-0x9000 response or the last one.
        ArrayList<CommandAPDU> apdu = signCommand(algo, hash, kr, dataToSign);
		try {
			resp = this.stack.transmit(apdu);
			

            if (resp == null) {
                throw new GenericServiceException("Signature cryptographic operation failed. APDU response null");
            }

            if (resp.isOk()) {

				 signedData =extractData(resp.getData());
				

			}
		} catch (CardException e) {
			// resp is still null when transmit itself throws, so there is no status word to report.
			throw new GenericServiceException("Signature cryptographic operation failed. " + e.getMessage());
		}
        return signedData;
    }

    /**
     * Same flow as sign, but the digest sequence is chosen by an algorithm name string rather than
     * the algorithm and hash enums.
     */
    public final byte[] ___sign(String algorithm, KeyRecord kr, byte[] data) throws GenericServiceException {
        byte[] signedData = null;
        ResponseAPDU resp = null; 
        
        byte[] dataToSign=___dataToSign(algorithm,data);
        
       ArrayList<CommandAPDU>apdu = ___signCommand(algorithm, kr, dataToSign);
		try { 
			resp = this.stack.transmit(apdu);

            if (resp == null) {
                throw new GenericServiceException("Signature cryptographic operation failed. APDU response null");
            }

            if (resp.isOk()) { 
            	signedData =extractData(resp.getData());

			}
		} catch (CardException e) {
			throw new GenericServiceException("Signature cryptographic operation failed. " + e.getMessage());
		}
        return signedData;
    }
    
    

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte[] decipher(CryptographicConstants.CipherAlgo algo, CryptographicConstants.mode mode, CryptographicConstants.padding padding, KeyRecord kr, byte[] data)
            throws GenericServiceException {
       
    	 byte[] dataDeciphered = null;
         ResponseAPDU resp = null;
    	ArrayList<CommandAPDU> apdu = decipherCommand(kr, data);
    	try {
			resp  = this.stack.transmit(apdu);

            if (resp == null) {
                throw new GenericServiceException("decipher cryptographic operation failed. APDU response null");
            }

            // On success the response data goes through extractData and then
            // removePaddingDecipher; a non-success status returns null, while a null response or a
            // CardException raises GenericServiceException.
            if (resp.isOk()) { 
            	 dataDeciphered = removePaddingDecipher(extractData(resp.getData()));
			}
		} catch (CardException e) {
			throw new GenericServiceException("decipher cryptographic operation failed. " + e.getMessage());
		} 
    	
        return dataDeciphered;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.brilavio.smartcards.ISmartcard#changePin(byte[], byte[])
     */
    public final boolean changePin(byte[] oldPinValue, byte[] newPinValue) throws CredentialUnknown, CredentialValueException, SWException {
        // Resolves the default credential first, so a missing label throws CredentialUnknown
        // before any command is sent.
        return changePin(getCredential(), oldPinValue, newPinValue);
    }

    
    /**
     * Sends one command and returns true on success. Failing statuses become exceptions: 63 with
     * non-zero SW2 gives RemainingTriesException carrying SW2, 63 00 and 69 83 give
     * CredentialLockedException, 6A 80 gives InvalidDataException, anything else SWException. A
     * CardException is printed and yields false.
     */
    protected boolean executeCredentialOperationSW(CommandAPDU apdu) throws SWException, CredentialValueException{
        boolean ok = false;
        try {
			ResponseAPDU resp = this.stack.transmit(apdu);
			final short sw = (short) resp.getSW();
			if (!resp.isOk() )
			{
				if ((byte) resp.getSW1() == 0x63 )
				{
					// Casting the whole status word to byte keeps its low byte, SW2; e.g. 63 C2
					// gives 0xC2 and throws RemainingTriesException, while 63 00 falls through to
					// CredentialLockedException.
					if( (byte) resp.getSW() != 0)
					{
						throw new RemainingTriesException((byte) resp.getSW2());
						
					}
					throw new CredentialLockedException(sw);
				}

				// 0x6983: the credential is blocked.
				if (sw == (short) 0x6983)
				{
					throw new CredentialLockedException(sw);
				}

				if (sw == (short) 0x6a80)
				{
					throw new InvalidDataException(sw);
				}
				throw new SWException(sw);
	        }
            ok = true;
		} catch (CardException e) {
			e.printStackTrace();
		}

        return ok;
    }


	
    /**
     * {@inheritDoc}
     * 
     * @see com.brilavio.smartcards.ISmartcard#changePin(com.brilavio.credential.Credential, byte[], byte[])
     */
    public final boolean changePin(Credential pin, byte[] oldPinValue, byte[] newPinValue) throws CredentialValueException, SWException {
        // If the credential or either PIN is null, CommandServices returns a null command, which
        // is passed on as is.
        CommandAPDU apdu = CommandServices.changePin(pin, oldPinValue, newPinValue);
    	
        return executeCredentialOperationSW(apdu);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.brilavio.smartcards.ISmartcard#isAuthenticate(com.brilavio.credential.Credential)
     */
    public final boolean isAuthenticate(Credential pin) throws SWException, CredentialValueException {
        // Sends verify with no PIN data; a remaining-tries answer means not yet verified and gives
        // false, while a locked credential or any other failing status still throws.
        CommandAPDU apdu = CommandServices.isVerify(pin);

    	boolean result=false;
    	try {
			result=executeCredentialOperationSW(apdu);
		} catch (RemainingTriesException ts) {
			// remaining tries reported: credential not verified yet
		} 
    	return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.brilavio.smartcards.ISmartcard#authenticate(byte[])
     */
    public final boolean authenticate(byte[] pinValue) throws CredentialUnknown, CredentialValueException, SWException{
        // The default credential is looked up before the verify command is built.
        return authenticate(getCredential(), pinValue);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.brilavio.smartcards.ISmartcard#authenticate(com.brilavio.credential.Credential, byte[])
     */
    public final boolean authenticate(Credential pin, byte[] pinValue) throws CredentialValueException, SWException {
        CommandAPDU apdu = CommandServices.verifyPin(pin, pinValue);
        return  executeCredentialOperationSW(apdu);
    }

	public final  ArrayList<KeyRecord> getKeyList() {
		return keyList;
	}
	
	public final ArrayList<X509Certificate> getCertificateList(){
		certificateList = extractCertificateList();
		return certificateList;
	}

	/**
	 * getCertificateList runs first so certificateList is current before initCertificateRecordList
	 * builds the map; both fields are replaced on every call.
	 */
	public ConcurrentHashMap<String, CertificateKeyRecord> getCertificateRecordList(){
		getCertificateList();
		certificatRecordList=initCertificateRecordList();
		return certificatRecordList;
	}
	

    /**
     * {@inheritDoc}
     * 
     * @see com.brilavio.smartcards.ISmartcard#generateRandom()
     */
	public final byte[] generateRandom() throws RandomException, SmartCardException {
		
		// A non-success status becomes RandomException with the status word and a CardException
		// becomes SmartCardException; on success extractData gives the bytes.
		ArrayList<CommandAPDU> apdu=generateRandomCommand();

		ResponseAPDU resp;
		try {
			resp = this.stack.transmit(apdu);
			if (resp.isOk())
				return extractData(resp.getData());

			throw new RandomException(resp.getSW());
		} catch (CardException e) {
			throw new SmartCardException("generate random fail",e);
		}
	}
}
