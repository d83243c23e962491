/*
 * Represents a PIV card reached through an ApduStack and fills the generic smartcard model from
 * the card's containers. The fill methods send get-data commands built by PIVCommandServices and
 * parse the replies into key records, credentials, and a name-to-data-object map. Certificates are
 * loaded lazily from that map and paired with keys by id in initCertificateRecordList. Signing,
 * deciphering and random generation build general-authenticate commands whose data is a 0x7C
 * template holding an empty 0x82 element and a 0x81 element. dataObjectMap is shared by discovery,
 * certificate extraction and association, so it must be filled before the last two yield anything.
 */
package com.brilavio.smartcards.piv;

import com.brilavio.CryptographicConstants;
import com.brilavio.credential.Credential;
import com.brilavio.credential.piv.PIVCredential;
import com.brilavio.data.nist.CHUID;
import com.brilavio.data.nist.CardCapability;
import com.brilavio.data.nist.CardholderFacialImage;
import com.brilavio.data.nist.PrintedInformation;
import com.brilavio.exception.DataException;
import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.SmartCardException;
import com.brilavio.icc.asn1.type.ConstructedSequence;
import com.brilavio.icc.asn1.type.DataElement;
import com.brilavio.icc.util.ByteArrays;
import com.brilavio.piv.PIVConstants;
import com.brilavio.piv.PIVDataObject;
import com.brilavio.piv.PIVKeyFactory;
import com.brilavio.piv.PIVUtils;
import com.brilavio.security.CertificateKeyRecord;
import com.brilavio.security.KeyRecord;
import com.brilavio.security.piv.PivPrivateKey;
import com.brilavio.smartcardio.APDUException;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ResponseAPDU;
import com.brilavio.smartcardio.stack.ApduStack;
import com.brilavio.smartcards.CommandServices;
import com.brilavio.smartcards.IsoSmartcard;
import com.brilavio.utils.ByteArrayUtils;
import com.brilavio.utils.HexUtils;
import com.brilavio.utils.PadderUtils;
import com.brilavio.utils.TLVUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PIVSmartcard extends IsoSmartcard {

    @SuppressWarnings("unused")
    private static final String TAG = PIVSmartcard.class.getSimpleName();

    /**
     * Set by every constructor call and shared by all instances, so instance methods always find
     * it non-null.
     */
    static Logger LOG = null;

    protected String appletVersion;
    /**
     * Maps names to discovery data objects. buildDataObjectMap fills it, and a repeated name
     * replaces the earlier entry. extractCertificateList and initCertificateRecordList both read
     * it.
     */
    protected ConcurrentHashMap<String, PIVDataObject> dataObjectMap;

    public PIVSmartcard(ApduStack stack) throws SmartCardException {
        super(stack);
        LOG = LoggerFactory.getLogger(PIVSmartcard.class);
        LOG.debug("Constructeur PIVSmartcard");
        dataObjectMap = new ConcurrentHashMap<String, PIVDataObject>();
    }


    /**
     * SmartcardFactory.getSmartcard calls this right after construction. A DataException from the
     * discovery pass is rewrapped as GenericServiceException.
     */
    @Override
    public void initialize() throws GenericServiceException {
        try {
            discoveryCardContent();
        } catch (DataException e) {
            throw new GenericServiceException("fails to int PIVSmartcard", e);
        }
    }


    @Override
    protected String getDefaultPinLabel() {
        return "APPLICATION PIN";
    }

    @Override
    protected final Credential getDefaultCredential() {
        PIVCredential credential = new PIVCredential();
        return credential;
    }

    /**
     * Returns false both for a non-OK status and for a transmission failure; the failure is
     * printed, not thrown.
     */
    public boolean selectApplet() {

        boolean result = false;
        CommandAPDU apdu = PIVCommandServices.selectApplet();
        try {
            ResponseAPDU resp = stack.transmit(apdu);
            result = resp.isOk();
        } catch (CardException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for a non-OK status or a transmission failure, with no exception. The facial
     * image, CHUID and printed information readers instead throw APDUException on a bad status.
     */
    public CardCapability getCardCapabilitiesContainer() {

        CardCapability capability = null;
        CommandAPDU capap = PIVCommandServices.getCardCapabilities();
        try {
            ResponseAPDU rapdu = stack.transmit(capap);
            if (rapdu.isOk()) {
                capability = new CardCapability(rapdu.getData());
            }
        } catch (CardException e) {
            e.printStackTrace();
        }
        return capability;
    }

    /**
     * A non-OK status raises APDUException carrying the status word. A CardException is printed
     * and null is returned.
     */
    public CardholderFacialImage getCardholderFacialImage() throws APDUException {

        CardholderFacialImage image = null;
        CommandAPDU capap = PIVCommandServices.getCardholderFacialImage();
        try {
            ResponseAPDU rapdu = stack.transmit(capap);
            if (rapdu.isOk()) {
                LOG.debug("Constructing CardHFI : " + ByteArrays.toHexString(rapdu.getData()));
                image = new CardholderFacialImage(rapdu.getData());
            } else {
                throw new APDUException(rapdu.getSW());
            }
        } catch (CardException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Returns null on a non-OK status. A transmission failure becomes GenericServiceException.
     */
    @Override
    public String getVersion() throws GenericServiceException {

        String s = null;
        CommandAPDU capap = PIVCommandServices.getAppletVersion();
        try {

            ResponseAPDU rapdu = stack.transmit(capap);
            if (!rapdu.isOk()) {
                s = null;
            } else {
                String version = HexUtils.byte2HexString(rapdu.getData());
                // The hex form of the reply is cut by position: character 7, a dot, then
                // characters 9 and 10. For a hex string with '2' at index 7 and '05' at indexes
                // 9-10, the result is "2.05". Fewer than 11 hex characters makes substring throw
                // StringIndexOutOfBoundsException.
                s = version.substring(7, 8) + "." + version.substring(9, 11);
            }
            return s;
        } catch (CardException e) {
            throw new GenericServiceException("fails to send getVersion", e);
        }
    }

    public String getAppletVersion() {
        return appletVersion;
    }


    public CHUID getCHUID() throws APDUException {

        CHUID chuid = null;
        CommandAPDU capap = PIVCommandServices.getCardHolderUniqueIdentifier();
        try {
            ResponseAPDU rapdu = stack.transmit(capap);
            if (rapdu.isOk()) {
                chuid = new CHUID(rapdu.getData());
            } else {
                throw new APDUException(rapdu.getSW());
            }
        } catch (CardException e) {
            e.printStackTrace();
        }
        return chuid;
    }

    public PrintedInformation getPrintedInformation() throws APDUException {

        PrintedInformation information = null;
        CommandAPDU capap = PIVCommandServices.getPrintedInformation();
        try {
            ResponseAPDU rapdu = stack.transmit(capap);
            if (rapdu.isOk()) {
                information = new PrintedInformation(rapdu.getData());
            } else {
                throw new APDUException(rapdu.getSW());
            }
        } catch (CardException e) {
            e.printStackTrace();
        }
        return information;
    }


    /**
     * Replaces keyList with the records that PIVKeyFactory parses from the key container data,
     * passing this card along.
     */
    @Override
    protected void fillKeysList() throws DataException {

        ResponseAPDU keyContainer = getKeyContainer();
        keyList = parseKeyContainer(keyContainer.getData());
        LOG.debug("keylist: " + keyList.size());

    }


    /**
     * Fills only dataObjectMap. The certificates themselves are read later, by
     * extractCertificateList or initCertificateRecordList.
     */
    @Override
    protected void fillCertificatesList() throws DataException {
    	LOG.debug("fill certificate from PIVSmartcard");
        ResponseAPDU discoveryContainer = getNistContainer();
        parseDiscoveryContainer(discoveryContainer.getData());
    }


    /**
     * Replaces credentialList with the credentials parsed from the CHV management container.
     */
    @Override
    protected void fillCredentialsList() throws DataException {
        ResponseAPDU chvManagement = getCHVManagement();
        parseChvManagement(chvManagement.getData());
    }

    /**
     * A CardException becomes a DataException naming the tag in hex, without the original cause.
     * The key and discovery container getters below do the same.
     */
    private ResponseAPDU getCHVManagement() throws DataException {
        try {
            return stack.transmit(PIVCommandServices.getData(PIVCommandServices.CHVManagementTag));
        } catch (CardException e) {
            throw new DataException(
                    "fail to get CHV management container. Tag : " + HexUtils.byte2HexString(PIVCommandServices.CHVManagementTag));
        }
    }


    /**
     * Strips the outer TLV header, then lets the length of the value choose which credential
     * factory parses it.
     */
    private void parseChvManagement(byte[] ChvManagementContainer) {
        byte[] chvMgtContainerValue = PIVUtils.extractValue(ChvManagementContainer);
        credentialList =  PIVCredential.getFactory(chvMgtContainerValue.length).getCredentialList(chvMgtContainerValue);
    }


    private ResponseAPDU getKeyContainer() throws DataException {
        try {
            return stack.transmit(PIVCommandServices.getData(PIVCommandServices.KeyContainerTag));
        } catch (CardException e) {
            throw new DataException(
                    "fail to get Key container. Tag : " + HexUtils.byte2HexString(PIVCommandServices.KeyContainerTag));
        }
    }


    private ArrayList<KeyRecord> parseKeyContainer(byte[] keyContainer) {
        LOG.debug("KeyContainer: " + HexUtils.byte2HexString(keyContainer));
        return PIVKeyFactory.getInstances(keyContainer, this);
    }

    public ResponseAPDU getNistContainer() throws DataException {
        try {
            return stack.transmit(PIVCommandServices.getData(PIVCommandServices.ContainerDiscoveryTag));
        } catch (CardException e) {
            throw new DataException(
                    "fail to get Nist container. Tag : " + HexUtils.byte2HexString(PIVCommandServices.ContainerDiscoveryTag));
        }
    }


    /**
     * The value is read as back-to-back descriptors of PIVConstants.CONTAINER_SIZE bytes each, and
     * the count is the length divided by that size. With a size of n and a value of 2n+3 bytes,
     * two descriptors are read and the last 3 bytes are ignored.
     */
    private void buildDataObjectMap(byte[] discoveryContainer) {
        ByteArrayInputStream dis = new ByteArrayInputStream(discoveryContainer);
        byte[] dataObjectDesc = new byte[PIVConstants.CONTAINER_SIZE];
        int nbDataObject = discoveryContainer.length / PIVConstants.CONTAINER_SIZE;
        PIVDataObject pivDataObject;
        for (byte i = 0; i < nbDataObject; i++) {
            dis.read(dataObjectDesc, 0, PIVConstants.CONTAINER_SIZE);
            pivDataObject = new PIVDataObject(dataObjectDesc);
            dataObjectMap.put(pivDataObject.getName(), pivDataObject);
        }

    }

    /**
     * Collects the certificate of every certificate data object in the map and reads from the card
     * those not yet loaded. An object whose read still gives no certificate is left out, so the
     * list can be shorter than the number of certificate objects.
     */
    @Override
    protected ArrayList<X509Certificate> extractCertificateList() {
        ArrayList<X509Certificate> x509CertifList = new ArrayList<X509Certificate>();
        Enumeration<String> keyEnumeration = dataObjectMap.keys();
        while (keyEnumeration.hasMoreElements()) {
        	String key = keyEnumeration.nextElement();
            PIVDataObject pivDataObject = dataObjectMap.get(key);
            if (pivDataObject.isCertificateDataObject()) {
                // TODO : A tester dans tous les cas d'ecriture (apres ecriture ?)
                X509Certificate cert = pivDataObject.getX509Certificate();
                // A certificate that still has to be read is read from the card first.
                if (cert == null) {
                    readPivDataObjectContent(pivDataObject);
                    cert = pivDataObject.getX509Certificate();
                    if (cert != null) {
                        x509CertifList.add(cert);
                        System.out.println("cert" + pivDataObject.getName());
                    }
                    else
                    {
                    	System.out.println("cert is null (ANABUG)");
                    }
                } else {
                    x509CertifList.add(cert);
                }
            }
        }
        return x509CertifList;
    }


    /**
     * Stores the reply through setValue only when the status is OK and the data is non-empty;
     * otherwise the object stays unloaded. Every exception is printed and swallowed, so callers
     * see a failure only as a certificate that is still null.
     */
    private void readPivDataObjectContent(PIVDataObject pivDataObject) {
        try {
            ResponseAPDU response = stack.transmit(PIVCommandServices.getData(pivDataObject.getId()));
            if (response.isOk()) {
                if (response.getData().length != 0) {
                    pivDataObject.setValue(response.getData());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseDiscoveryContainer(byte[] discoveryContainer) {
        // The outer TLV header is stripped before the value is split into descriptors.
        byte[] discoveryContainerValue = PIVUtils.extractValue(discoveryContainer);
        buildDataObjectMap(discoveryContainerValue);
    }

    /**
     * Variant that takes the algorithm by name: a name ending in "ECDSA" sends the data as is,
     * while any other name first gets RSA PKCS#1 signature padding to the key length.
     */
    @Override
    protected ArrayList<CommandAPDU> ___signCommand(String algorithm, KeyRecord keyRef, byte[] data)
            throws DataException {

        byte[] tlv82 = new byte[] {(byte)0x82, (byte)0x00};
        byte[] tlv81Value, tlv81;
        if (algorithm.endsWith("ECDSA")) {
            tlv81Value = data;
        } else {
            tlv81Value = PadderUtils.addRsaPkcs1Signature(data, keyRef.getLength());
        }
        tlv81 = TLVUtils.wrapDataObject((byte)0x81, tlv81Value);
        // The two elements are joined and wrapped in 0x7C. For input D this gives 7C len 82 00 81
        // len(D) D.
        byte[] dataToSign = TLVUtils.wrapDataObject((byte)0x7C, ByteArrayUtils.concatByteArrays(tlv82, tlv81));
        // The key record must be a PivPrivateKey, or the cast throws ClassCastException. Both the
        // key algorithm type and the key id come from that record.
        return CommandServices.generalAuthenticate(((PivPrivateKey) keyRef).getKeyAlgoType(), keyRef.getKeyID(), dataToSign,
                false);
    }

    /**
     * Uses the same command layout as ___signCommand, but the SignAlgo enum makes the choice: only
     * ECDSA skips the padding.
     */
    @Override
    protected ArrayList<CommandAPDU> signCommand(
    		CryptographicConstants.SignAlgo algo,
    		CryptographicConstants.hash hash,
    		KeyRecord keyRef, byte[] data) throws DataException {

        byte[] tlv82 = new byte[] {(byte)0x82, (byte)0x00};
        byte[] tlv81Value, tlv81;
        if (CryptographicConstants.SignAlgo.ECDSA == algo) {
            tlv81Value = data;
        } else {
            tlv81Value = PadderUtils.addRsaPkcs1Signature(data, keyRef.getLength());
        }
        tlv81 = TLVUtils.wrapDataObject((byte)0x81, tlv81Value);
        byte[] dataToSign = TLVUtils.wrapDataObject((byte)0x7C, ByteArrayUtils.concatByteArrays(tlv82, tlv81));
        return CommandServices.generalAuthenticate(((PivPrivateKey) keyRef).getKeyAlgoType(), keyRef.getKeyID(), dataToSign,
                false);
    }


    /**
     * Peels off two nested BER layers, each time keeping the first element's value. For a reply
     * shaped T1 L1 T2 L2 V, it returns V. An empty sequence at either level makes get(0) throw.
     */
    @Override
    protected byte[] extractData(byte[] dataEncapsulated) {

        ConstructedSequence seq = new ConstructedSequence(dataEncapsulated, 0, dataEncapsulated.length);
        DataElement elt = (DataElement) seq.getDataElements().get(0);
        byte[] tmp = elt.getBerValue();
        ConstructedSequence seq1 = new ConstructedSequence(tmp, 0, tmp.length);
        DataElement elt1 = (DataElement) seq1.getDataElements().get(0);
        return elt1.getBerValue();
    }


    /**
     * The ciphertext goes unpadded into 0x81, inside the same 7C template with an empty 82 as
     * signing. removePaddingDecipher strips the RSA PKCS#1 padding from the result afterwards.
     */
    @Override
    protected ArrayList<CommandAPDU> decipherCommand(KeyRecord keyRef, byte[] data) {

        byte[] tlv81 = TLVUtils.wrapDataObject((byte)0x81, data);
        byte[] dataToDecipher =
                TLVUtils.wrapDataObject((byte)0x7C,
                        ByteArrayUtils.concatByteArrays(new byte[] {(byte)0x82, (byte)0x00}, tlv81));
        return CommandServices.generalAuthenticate(((PivPrivateKey) keyRef).getKeyAlgoType(), keyRef.getKeyID(),
                dataToDecipher, false);
    }


    @Override
    protected byte[] removePaddingDecipher(byte[] dataPadded) {
        return PadderUtils.removeRsaPkcs1Ciphering(dataPadded);
    }


    /**
     * Pairs each certificate data object with every key record that isMatching accepts and stores
     * the pair in certificatRecordList under the object's name. A later match for the same name
     * overwrites the earlier one. If the read fails, the record is built with a null certificate.
     * keyList must already be filled, or the loop throws NullPointerException.
     */
    @Override
    protected ConcurrentHashMap<String, CertificateKeyRecord> initCertificateRecordList() {
        // Association Certificate/Clef
    	System.out.println("start association");
        Enumeration<String> keyEnumeration = dataObjectMap.keys();
        PIVDataObject pivDataObject;
        while (keyEnumeration.hasMoreElements()) {
        	String entry = keyEnumeration.nextElement();
            pivDataObject = dataObjectMap.get(entry);
            if (pivDataObject.isCertificateDataObject()) {
                for (KeyRecord key : keyList) {
                    if (isMatching(pivDataObject.getId(), key.getID())) {
                        if (pivDataObject.getX509Certificate() == null) {
                            // TODO : A tester dans tous les cas d'ecriture (apres ecriture
							// ? )
                            readPivDataObjectContent(pivDataObject);
                        }
                        certificatRecordList.put(
                        		pivDataObject.getName(),
                        		new CertificateKeyRecord(pivDataObject.getX509Certificate(), key, this));
                        System.out.println("assocation cert/key : " + pivDataObject.getName() + "  / " + key.getAlias());
                    }
                }
            }
        }
        
        System.out.println("end association");
        return certificatRecordList;
    }


    public boolean isMatching(byte[] dataId, byte keyId) {
        // Pairs the four fixed certificate id constants with their key bytes: authentication with
        // 0x9A, DS with 0x9C, key management with 0x9D, card authentication with 0x9E. Any other
        // pair falls through to the retired-key search.
        return (Arrays.equals(dataId, PIVConstants.CertificateForPIVAuthenticationId) && keyId == (byte)0x9A)
                || (Arrays.equals(dataId, PIVConstants.CertificateForDSId) && keyId == (byte)0x9C)
                || (Arrays.equals(dataId, PIVConstants.CertificateForKeyManagementId) && keyId == (byte)0x9D)
                || (Arrays.equals(dataId, PIVConstants.CertificateForCardAuthenticationId) && keyId == (byte)0x9E) ? true
                : isMatchingRetired(dataId, keyId);
    }


    // Retired key references start at 0x82; each one pairs with the retired certificate id whose third byte is incremented in step
    protected boolean isMatchingRetired(byte[] dataId, byte keyId) {
        // Cloned because the loop increments the third byte in place; without the clone the shared
        // constant would change for every later call.
        byte[] dataIdTmp = PIVConstants.RetiredCertificateForKeyManagementId.clone();
        byte keIdTmp = (byte)0x82;
        // Twenty steps cover key bytes 0x82 through 0x95. For example, key 0x84 matches only the
        // id whose third byte is the constant's value plus 2.
        for (int i = 0; i < 20; i++) {
            if (Arrays.equals(dataIdTmp, dataId) && keIdTmp == keyId) {
                return true;
            }
            dataIdTmp[2]++;
            keIdTmp++;

        }
        return false;
    }


    @Override
    protected ArrayList<CommandAPDU> generateRandomCommand() {
        // Sends an empty 0x81 element inside a 7C template of length 2, with key 0x9B and
        // algorithm byte 0x03.
        byte[] data = {(byte)0x7C, (byte)0x02, (byte)0x81, (byte)0x00};
        return CommandServices.generalAuthenticate((byte)0x03, (byte)0x9B, data, false);
    }

	@Override
	public String getInfo()
	{
		// Provides no information string for this card type.
		return null;
	}
}
