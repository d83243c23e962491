/*
 * Provides a JCA signature engine that signs on a smartcard and verifies in software through
 * another Signature instance. The constructor splits the algorithm name into a hash part and a
 * signature part. Init stores the key and empties the data buffer, each update appends bytes to
 * it, and sign or verify uses the buffer and then clears it. Signing takes the card from the
 * private key, authenticates through SEPinManagement, and then has the card sign the buffered
 * bytes. Card and credential exceptions are rethrown as SignatureException with only their message
 * kept.
 */
package com.brilavio.security;

import com.brilavio.CryptographicConstants;
import com.brilavio.exception.CredentialUnknown;
import com.brilavio.exception.CredentialValueException;
import com.brilavio.exception.CryptographicException;
import com.brilavio.exception.DataException;
import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.SWException;
import com.brilavio.provider.SEPinManagement;
import com.brilavio.smartcards.ISmartcard;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Signature.
 */
public class SESignature extends SignatureSpi {

    /** LOG. */
    private static Logger LOG = null;

    /**
     * Data to operate.
     */
    private byte[] dataToOperate;

    /** Params for the Signature. */
    private AlgorithmParameters algo;

    /**
     * The full name as passed in, for example "SHA256withRSA"; engineVerify uses it again to get a
     * software Signature.
     */
    private String algorithm;

    /** Private Key detail. */
    private SEPrivateKey prKey;

    /** Provider de l'applet.*/
    private Provider provider;

    /** SmartCard used. */
    private ISmartcard smartcard;

    /**
     * Set only by engineInitVerify and used only by engineVerify.
     */
    private PublicKey pubKey;

    /**
     * Filled through engineSetParameter with a name containing "Set pin".
     */
    private String pin = null;

    /**
     * Signature part of the name, for example "RSA"; engineSign maps it through
     * CryptographicConstants.getSignAlgo.
     */
    private String parameterAlgo = null;

    private String parameterHash = null;

    /** SESignature Constructor.
     * @param prov the provider
     * @param signalgo the signature algorithm name, in the form hash "with" algorithm
     **/
    public SESignature(Provider prov, String signalgo) {
        super();
        provider = prov;
        algorithm = signalgo;
        // LOG is static, so each construction assigns the same class logger again.
        LOG = LoggerFactory.getLogger(SESignature.class);
        LOG.debug("SESignatureSPI constructor, algo: " + signalgo.toString());
        // The split has to happen here because engineSign reads both parts and does not parse the
        // name itself.
        parsing(signalgo);
    }

    private void parsing(String parameter) {

        // Splits e.g. "SHA256withRSA" into the hash part and the signature algorithm part
        String delims = "with";
        // The split is case-sensitive. A name written as "SHA256WithRSA" gives a single token, and
        // tokens[1] then throws ArrayIndexOutOfBoundsException.
        String[] tokens = parameter.split(delims);
        parameterAlgo = tokens[1];
        parameterHash = tokens[0];
    }

    /** {@inheritDoc} **/
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {

        LOG.debug("engineGetParameter: " + param);
        // Any parameter name gives null.
        return null;
    }

    /** {@inheritDoc} **/
    @Override
    protected void engineInitSign(java.security.PrivateKey key0) throws InvalidKeyException {

        LOG.debug("engineInitSign: " + key0);
        // A key of any other class fails this cast with ClassCastException before the null check
        // runs.
        prKey = (SEPrivateKey) key0;
        dataToOperate = null;
        if (prKey == null) { throw new InvalidKeyException("Key value is null"); }
    }

    /** {@inheritDoc} **/
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {

        LOG.debug("engineInitVerify: " + publicKey);
        this.pubKey = publicKey;
        dataToOperate = null;
        // This checks the public key just stored.
        if (pubKey == null) { throw new InvalidKeyException("Key value is null"); }
    }

    /** {@inheritDoc} **/
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {

        LOG.debug("engineSetParameter: " + param);
        // Any name containing "Set pin" is logged as "****", so the PIN never reaches the log.
        LOG.debug("engineSetParameter: " + (param.contains("Set pin") ? "****" : value.toString()));
        // Callback parameters are accepted and ignored.
        if (param.contains("Pin callback")) {
            return;

        }

        if (param.contains("Set pin")) {
            // The value must be a String, or the cast throws ClassCastException.
            pin = (String) value;
        }
    }

    protected void engineSetParameter(AlgorithmParameters params) {

        algo = params;
        LOG = LoggerFactory.getLogger(SESignature.class);
        LOG.debug("engineSetParameter: " + algo.getAlgorithm());
    }

    private boolean isAuthenticate() throws CredentialUnknown, CredentialValueException, SWException {

        // This reads the smartcard field, so engineSign must set it before calling here.
        return SEPinManagement.authenticate(provider, smartcard, prKey);
    }

    /** {@inheritDoc} **/
    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
        	// The card comes from the key on each call, so a later init with another key signs on
        	// that key's card.
        	smartcard = prKey.getSmartCard();
            byte[] dataSigned = null;
            // When authentication returns false no signing happens and a SignatureException is
            // thrown.
            if (isAuthenticate()) {
                try {
                    // Sends the card's algorithm and hash identifiers, the key reference and every
                    // byte buffered since init.
                    dataSigned = smartcard.sign(CryptographicConstants.getSignAlgo(parameterAlgo),
                            CryptographicConstants.getHash(parameterHash),
                            prKey.getKey(), dataToOperate);
                    // The buffer is cleared only when signing succeeds; after an exception it
                    // still holds the data.
                    dataToOperate = null;
                } catch (DataException e) {
                    throw new SignatureException(e.getMessage());
                } catch (CryptographicException e) {
                    throw new SignatureException(e.getMessage());
                } catch (GenericServiceException e) {
                    throw new SignatureException(e.getMessage());
                }

            } else {
                throw new SignatureException("Authentication failed");
            }
            return dataSigned;
        } catch (CredentialUnknown e) {
            throw new SignatureException(e.getMessage());
        } catch (CredentialValueException e) {
            throw new SignatureException(e.getMessage());
        } catch (SWException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    /** {@inheritDoc} **/
    @Override
    protected void engineUpdate(byte b) throws SignatureException {

        LOG.debug("engineUpdate: " + b);
        // A single byte goes through the array overload, so both paths share one buffer.
        engineUpdate(new byte[] {b}, 0, 1);
    }

    /** {@inheritDoc} **/
    @Override
    protected void engineUpdate(byte[] data, int off, int len) throws SignatureException {

        LOG.debug("engineUpdate: " + data);
        // Appended to the data of the earlier updates since init or the last sign or verify.
        byte[] earlier = dataToOperate == null ? new byte[0] : dataToOperate;
        // The array grows to the old length plus len. With 3 bytes held and len 2, a 5-byte array
        // results and indexes 3 to 4 receive the new bytes.
        dataToOperate = Arrays.copyOf(earlier, earlier.length + len);
        System.arraycopy(data, off, dataToOperate, earlier.length, len);
        if (dataToOperate == null) { throw new SignatureException("Copy of the data failed"); }

    }

    /** {@inheritDoc} **/
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        LOG.debug("engineVerify: " + sigBytes);
        try {
            // The JCA picks the provider for this name, so the key is checked in software and not
            // on the card.
            Signature signer = Signature.getInstance(algorithm);
            LOG.debug("provider utilisé pour le verify: " + signer.getProvider());
            signer.initVerify(pubKey);
            signer.update(dataToOperate);
            // The buffer is cleared before verify runs, so the next operation starts empty even if
            // verify throws.
            dataToOperate = null;

            return signer.verify(sigBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Only lookup and key errors are wrapped here; a SignatureException from update or
            // verify passes through unchanged.
            throw new SignatureException(e.getMessage());
        }

    }
}
