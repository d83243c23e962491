/*
 * Pins down the smartcard library's rules with JUnit tests: APDU encoding and the GET RESPONSE
 * loop of ApduStack, TLV length forms, PKCS#1 padding, digest sequences and certificate
 * containers, then the SEAuthProvider path from KeyStore key to card signature over TestCard. The
 * static helpers chain in that order: provider makes the card the only reader and answers PIN
 * prompts from a shared StringBuilder, store loads the provider's KeyStore, sign runs
 * SHA256withRSA through the card, and verifies checks the result against a certificate. PIV
 * key-reference matching and ISO 19794-5 facial records come last.
 */
package com.brilavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brilavio.data.nist.Certificate;
import com.brilavio.exception.DataException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;
import com.brilavio.smartcardio.ResponseAPDU;
import com.brilavio.smartcardio.stack.ApduStack;
import com.brilavio.utils.DigestSequence;
import com.brilavio.utils.HexUtils;
import com.brilavio.utils.PadderUtils;
import com.brilavio.utils.TLVUtils;

import com.brilavio.provider.SEAuthProvider;
import com.brilavio.security.parameters.SmartCardSecurityParameters;
import com.brilavio.smartcardio.ICardTerminal;

import org.junit.Test;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collections;
import javax.security.auth.callback.PasswordCallback;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** The rules of the smartcard library that the OT card job rests on. */
public class SmartcardLibraryTest {

    /**
     * Turns a hex string into bytes after dropping spaces, two digits per byte; hex("0102 6103")
     * gives the four bytes 01 02 61 03. An odd trailing digit is ignored because the length is
     * halved with integer division, and a non-hex pair throws NumberFormatException.
     */
    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Checks the bytes CommandAPDU produces for each constructor shape; a header-only command is
     * exactly CLA INS P1 P2, and an Ne of 16 appends the single Le byte 10.
     */
    @Test
    public void commandApduCases() {
        assertEquals("00C00000", HexUtils.byte2HexString(new CommandAPDU(0x00, 0xC0, 0, 0).getBytes()));
        assertEquals("00C0000010", HexUtils.byte2HexString(new CommandAPDU(0x00, 0xC0, 0, 0, 16).getBytes()));
        // Case 3: no Le; the header keeps the low 8 bits of sign-extended bytes.
        assertEquals("00200080023132", HexUtils.byte2HexString(new CommandAPDU(0, 0x20, 0, (byte) 0x80, hex("3132")).getBytes()));
        // Case 4 with Ne 0 still sends Le 00 (the maximum).
        assertEquals("00CB3FFF035C017E00", HexUtils.byte2HexString(new CommandAPDU(0, (byte) 0xCB, 0x3F, (byte) 0xFF, hex("5C017E"), 0).getBytes()));
    }

    /**
     * Drives ApduStack against a proxied channel whose first answer asks for more data, checking
     * that the stack fetches the rest with GET RESPONSE and joins both data parts under the final
     * status.
     */
    @Test
    public void apduStackFollowsGetResponse() throws Exception {
        // Each command the stack transmits, as hex, in send order.
        final List<String> sent = new ArrayList<>();
        // Answers are consumed one per transmit; the first carries data 01 02 with status 61 03,
        // saying three more bytes wait, and the second carries 03 04 05 with 90 00.
        final List<byte[]> answers = new ArrayList<>(Arrays.asList(hex("0102 6103"), hex("030405 9000")));
        // The card proxy answers every call with null; getCard on the channel just needs an object
        // to return.
        final ICard card = (ICard) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICard.class }, (p, m, a) -> null);
        // Every method other than getCard is taken to be a transmit whose first argument is a
        // CommandAPDU; a call of another shape would fail the cast.
        ICardChannel channel = (ICardChannel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICardChannel.class }, (p, m, a) -> {
            if (m.getName().equals("getCard")) return card;
            sent.add(HexUtils.byte2HexString(((CommandAPDU) a[0]).getBytes()));
            return new ResponseAPDU(answers.remove(0));
        });
        // With no data and Ne 0 the command goes out as the bare four-byte header 00CA0000, unlike
        // the data-carrying case where Ne 0 still adds Le 00.
        ResponseAPDU response = new ApduStack(channel).transmit(new CommandAPDU(0, 0xCA, 0, 0, 0));
        // The second command is GET RESPONSE with Le 03, the low byte of the 61 03 status.
        assertEquals(Arrays.asList("00CA0000", "00C0000003"), sent);
        assertArrayEquals(hex("0102030405"), response.getData());
        assertEquals(0x9000, response.getSW());
    }

    @Test
    public void tlvLengthForms() {
        // 0x7F bytes still fit the one-byte short length, so the result is tag plus one length
        // byte plus data.
        assertEquals(2 + 0x7F, TLVUtils.wrapDataObject((byte) 0x81, new byte[0x7F]).length);
        // From 0x80 the length needs the 81 prefix and one length byte, giving 81 81 80.
        assertEquals("818180", HexUtils.byte2HexString(Arrays.copyOf(TLVUtils.wrapDataObject((byte) 0x81, new byte[0x80]), 3)));
        // 0x100 needs two length bytes after 82, giving 7C 82 01 00.
        assertEquals("7C820100", HexUtils.byte2HexString(Arrays.copyOf(TLVUtils.wrapDataObject((byte) 0x7C, new byte[0x100]), 4)));
    }

    @Test
    public void pkcs1Padding() throws Exception {
        // For a 16-byte block and two data bytes the layout is 00 01, then 16 - 3 - 2 = 11 bytes
        // of FF, then 00 and the data.
        byte[] padded = PadderUtils.addRsaPkcs1Signature(hex("AABB"), (short) 16);
        assertEquals("0001FFFFFFFFFFFFFFFFFFFFFF00AABB", HexUtils.byte2HexString(padded));
        // Eight data bytes would leave only 5 FF bytes in a 16-byte block, and the padder rejects
        // that with DataException.
        assertThrows(DataException.class, () -> PadderUtils.addRsaPkcs1Signature(new byte[8], (short) 16));
        // Unpadding a type-02 block returns the bytes after the 00 that ends the nonzero filler.
        assertArrayEquals(hex("AABB"), PadderUtils.removeRsaPkcs1Ciphering(hex("0002112233445566778899 00 AABB")));
    }

    @Test
    public void digestSequenceByAlgorithm() throws Exception {
        byte[] data = "data".getBytes();
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(data);
        byte[] rsa = DigestSequence.getValue(CryptographicConstants.SignAlgo.RSA, CryptographicConstants.hash.SHA256, data);
        // For RSA the SHA-256 hash is wrapped in its DER DigestInfo header, ready for PKCS#1
        // padding.
        assertEquals("3031300D060960864801650304020105000420" + HexUtils.byte2HexString(sha256), HexUtils.byte2HexString(rsa));
        // ECDSA gets the bare hash with no DigestInfo.
        assertArrayEquals(sha256, DigestSequence.getValue(CryptographicConstants.SignAlgo.ECDSA, CryptographicConstants.hash.SHA256, data));
        // A null hash passes the data through unchanged, as does the NONEwithRSA name.
        assertArrayEquals(data, DigestSequence.getValue(CryptographicConstants.SignAlgo.RSA, null, data));
        assertArrayEquals(data, DigestSequence.getValue("NONEwithRSA", data));
        // The algorithm-name form resolves to the same bytes as the enum form.
        assertArrayEquals(rsa, DigestSequence.getValue("SHA256withRSA", data));
    }

    @Test
    public void certificateContainerInflatesAGzipCertificate() throws Exception {
        KeyPair pair = TestCard.rsaKeyPair();
        X509Certificate cert = TestCard.selfSigned(pair);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(cert.getEncoded());
        }
        // The body holds tag 70 with the gzip stream, tag 71 with the single byte 01, and an empty
        // FE element; wrapping it in tag 53 gives the object as a card would return it.
        byte[] content = TestCard.concat(TLVUtils.wrapDataObject((byte) 0x70, gz.toByteArray()), hex("7101 01 FE00"));
        Certificate container = new Certificate(TLVUtils.wrapDataObject((byte) 0x53, content));
        // Equal encodings show the container inflated the stream back to the original DER
        // certificate.
        assertArrayEquals(cert.getEncoded(), container.getX509Certificate().getEncoded());
    }

    /** The library's provider over the test card, answering its PIN prompt with what pin holds then. */
    static SEAuthProvider provider(TestCard card, StringBuilder pin) {
        SmartCardSecurityParameters params = new SmartCardSecurityParameters();
        // The test card is the only reader the provider can pick.
        params.setReadersList(Collections.<ICardTerminal>singletonList(card));
        SEAuthProvider provider = new SEAuthProvider("OTTEST", 1.0, "test card", params);
        // The handler takes the first callback to be a PasswordCallback and reads pin at prompt
        // time, so a test can change the StringBuilder between signatures.
        provider.setCallbackHandler(callbacks -> ((PasswordCallback) callbacks[0]).setPassword(pin.toString().toCharArray()));
        return provider;
    }

    static KeyStore store(SEAuthProvider provider) throws Exception {
        KeyStore store = KeyStore.getInstance("SEKEYSTORE", provider);
        // A KeyStore throws on getKey until it is loaded, so load(null) runs first with no
        // parameter.
        store.load(null);
        return store;
    }

    static boolean verifies(X509Certificate certificate, byte[] signature, String data) throws Exception {
        // Asks for SHA256withRSA without naming a provider, unlike sign, so the check against the
        // certificate does not go through the SEAuthProvider instance.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(data.getBytes());
        return verifier.verify(signature);
    }

    static byte[] sign(SEAuthProvider provider, PrivateKey key, String data) throws Exception {
        // The card provider is named explicitly so the signature is made by the card.
        Signature signer = Signature.getInstance("SHA256withRSA", provider);
        signer.initSign(key);
        signer.update(data.getBytes());
        return signer.sign();
    }

    /** The card signs all that the updates gave, after the PIN. */
    @Test
    public void providerSignsWithTheCardKey() throws Exception {
        TestCard card = new TestCard("1234");
        SEAuthProvider provider = provider(card, new StringBuilder("1234"));
        Signature signer = Signature.getInstance("SHA256withRSA", provider);
        // The alias is the certificate's label; the password is null because the PIN comes from
        // the callback handler.
        signer.initSign((PrivateKey) store(provider).getKey("X.509 Certificate for PIV Authentication", null));
        signer.update("transfer ".getBytes());
        signer.update("250 EUR".getBytes());
        // sign covers everything from both updates, so the verified text is their concatenation.
        byte[] signature = signer.sign();

        assertTrue(verifies(card.certificate, signature, "transfer 250 EUR"));
        // A fresh instance of the provider's signature takes a public key to verify with.
        Signature.getInstance("SHA256withRSA", provider).initVerify(card.certificate.getPublicKey());
        // The VERIFY command carries the PIN's ASCII bytes 31 32 33 34 padded with FF to eight
        // bytes.
        assertTrue(card.commands.toString(), card.commands.contains("002000800831323334FFFFFFFF"));
        // The signing command starts with the chained class byte 10, and its 7C template holds an
        // empty 82 and an 81 element of 0x100 bytes, in the long length forms checked by
        // tlvLengthForms.
        assertTrue(card.commands.toString(), card.commands.stream().anyMatch(c -> c.startsWith("1087079AE07C820106820081820100")));
    }

    /** Each key object signs with its own key reference, whichever was made last. */
    @Test
    public void eachKeyObjectSignsWithItsOwnKey() throws Exception {
        TestCard card = new TestCard("1234");
        SEAuthProvider provider = provider(card, new StringBuilder("1234"));
        KeyStore store = store(provider);
        // Both key objects are taken before either signs, so signing with whichever key reference
        // was made last would fail one of the two checks below.
        PrivateKey authentication = (PrivateKey) store.getKey("X.509 Certificate for PIV Authentication", null);
        PrivateKey keyManagement = (PrivateKey) store.getKey("X.509 Certificate for Key Management", null);
        assertTrue(verifies(card.certificate, sign(provider, authentication, "data"), "data"));
        // Each signature checks only against its own certificate's public key.
        assertTrue(verifies(card.keyManagementCertificate, sign(provider, keyManagement, "data"), "data"));
    }

    /** A wrong PIN gives no signature and uses a try; once none are left the card is blocked, even for the right PIN. */
    @Test
    public void wrongPinsGiveNoSignatureThenBlockTheCard() throws Exception {
        TestCard card = new TestCard("1234");
        // The handler reads this builder at each prompt, so the later replace changes the PIN the
        // card receives.
        StringBuilder pin = new StringBuilder("9999");
        SEAuthProvider provider = provider(card, pin);
        PrivateKey key = (PrivateKey) store(provider).getKey("X.509 Certificate for PIV Authentication", null);
        // Three wrong PINs each end in SignatureException rather than a signature.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertThrows(SignatureException.class, () -> sign(provider, key, "data"));
        }
        // With the right PIN in place the card still refuses, since the tries are used up.
        pin.replace(0, 4, "1234");
        SignatureException blocked = assertThrows(SignatureException.class, () -> sign(provider, key, "data"));
        assertTrue(blocked.getMessage(), blocked.getMessage().startsWith("Credential locked"));
    }

    @Test
    public void certificatesPairWithTheirKeyReferences() throws Exception {
        // The TestCard serves directly as the channel under the ApduStack, with no provider
        // involved.
        com.brilavio.smartcards.piv.PIVSmartcard card = new com.brilavio.smartcards.piv.PIVSmartcard(new ApduStack(new TestCard("1234")));
        // isMatching pairs each certificate container id with one key reference: 5FC105 with 9A,
        // 5FC10A with 9C, 5FC10B with 9D and 5FC101 with 9E; crossed pairs are false.
        assertTrue(card.isMatching(hex("5FC105"), (byte) 0x9A));
        assertTrue(card.isMatching(hex("5FC10A"), (byte) 0x9C));
        assertTrue(card.isMatching(hex("5FC10B"), (byte) 0x9D));
        assertTrue(card.isMatching(hex("5FC101"), (byte) 0x9E));
        assertFalse(card.isMatching(hex("5FC105"), (byte) 0x9C));
        assertFalse(card.isMatching(hex("5FC10A"), (byte) 0x9A));
        // initialize runs before the certificate list is read; this card yields two certificates.
        card.initialize();
        assertEquals(2, card.getCertificateList().size());
        // Certificates already read are listed again.
        assertEquals(2, card.getCertificateList().size());
    }

    /** A facial record's header names its biometric type, and its pose angles read as unsigned bytes. */
    @Test
    public void facialRecordTypeAndPose() {
        // Tag 81 with the three value bytes 00 00 02 is read as the facial type.
        assertEquals(com.brilavio.iso.iso_19794_5.CBEFF.BiometricType.FACIAL, new com.brilavio.iso.iso_19794_5.CBEFF(hex("81 03 000002")).biometricType());
        com.brilavio.iso.iso_19794_5.FacialInformationV1 face = new com.brilavio.iso.iso_19794_5.FacialInformationV1(hex("0000 0040 0000 01 01 01 000000 0000 82 01 5B 96 00 00"));
        // The yaw, pitch and roll bytes are 82, 01, 5B and the yaw uncertainty byte is 96; 0x82
        // and 0x96 are negative as Java bytes, so these results hold only if they are read
        // unsigned, 0x96 giving 150.
        assertEquals(258, face.poseYaw());
        assertEquals(180, face.poseRoll());
        assertEquals(150, face.poseYawUncertainty());
    }
}
