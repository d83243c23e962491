/*
 * Implements terminal, card and channel in one object, so every call the library makes ends in
 * process. process logs each command in hex and answers it from a small state machine. The state
 * kept between commands is the PIN result and the tries left, the GENERAL AUTHENTICATE data
 * gathered across chained commands, and the bytes still pending for GET RESPONSE. Keys and
 * certificates are generated fresh for each instance. Tests read commands, challenges and the
 * public certificates to check what happened.
 */
package com.brilavio;

import com.brilavio.smartcardio.AID;
import com.brilavio.smartcardio.ATR;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;
import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.ResponseAPDU;
import com.brilavio.smartcardio.enumeration.TerminalType;
import com.brilavio.utils.TLVUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A software PIV card for the tests (the device a run or test supplies): its PIV Authentication key
 * (9A, RSA-2048) with a self-signed certificate in 5FC105, its Key Management key (9D) with one in
 * 5FC10B, an application PIN with three tries, and the APDUs of the card flow: SELECT, GET DATA of the
 * CHV management (3FF3), key container (3FF7), container discovery (3FF6) and certificate objects,
 * VERIFY, chained GENERAL AUTHENTICATE with the key its reference names, and the challenge of
 * reference 9B (random bytes), answered in 256-byte parts with 61 xx.
 */
public class TestCard implements ICardTerminal, ICard, ICardChannel {

    /**
     * 2048-bit keys give the 256-byte modulus that process slices and pads to.
     */
    public final KeyPair keyPair = rsaKeyPair();
    public final X509Certificate certificate = selfSigned(keyPair);
    public final KeyPair keyManagementPair = rsaKeyPair();
    public final X509Certificate keyManagementCertificate = selfSigned(keyManagementPair);
    /** Every random byte the card has given, in order. */
    public final ByteArrayOutputStream challenges = new ByteArrayOutputStream();
    /**
     * Hex of every command in arrival order, including the SELECT sent by getBasicChannel(AID).
     */
    public final List<String> commands = new ArrayList<>();
    /** Without it the card lists no certificate object. */
    public boolean withCertificate = true;
    /**
     * Always eight bytes, FF-padded, so VERIFY data compares with Arrays.equals.
     */
    private final byte[] pin;
    /**
     * Set only by a matching VERIFY and cleared by a wrong one; signing requires it.
     */
    private boolean verified;
    private int tries = 3;
    /**
     * Collects the data of chained GENERAL AUTHENTICATE parts until the last one.
     */
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();
    /**
     * What GET RESPONSE returns next; empty when nothing is waiting.
     */
    private byte[] pending = new byte[0];

    public TestCard(String pin) {
        // copyOf pads with zeros, then fill overwrites from the PIN's length: "1234" becomes 31 32
        // 33 34 FF FF FF FF. This assumes at most eight ASCII characters.
        this.pin = Arrays.copyOf(pin.getBytes(), 8);
        Arrays.fill(this.pin, pin.length(), 8, (byte) 0xFF);
    }

    public static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Checked failures are rethrown unchecked so field initializers can call this.
            throw new IllegalStateException(e);
        }
    }

    public static X509Certificate selfSigned(KeyPair pair) {
        try {
            X500Name name = new X500Name("CN=Test Card");
            Date now = new Date();
            // Issuer and subject are the same name, the serial is 1, and validity runs from now
            // for 86400000 ms, one day.
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    now, new Date(now.getTime() + 86400000L), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] sw(int sw) {
        // Splits a status word into two bytes: 0x63C2 gives 63 C2.
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    /** The card's answer to one command APDU. */
    public byte[] process(byte[] apdu) {
        StringBuilder hex = new StringBuilder();
        for (byte b : apdu) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        commands.add(hex.toString());
        // Masked so that instructions above 7F compare as unsigned case labels.
        int ins = apdu[1] & 0xFF;
        // Takes the Lc bytes after the 5-byte header, so a trailing Le is excluded. A bare header
        // gives no data, and only one-byte Lc is read.
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        switch (ins) {
        // SELECT succeeds for any AID.
        case 0xA4:
            return sw(0x9000);
        // Serves the rest saved by respond, which may split it again.
        case 0xC0:
            return respond(pending);
        case 0xCB:
            return getData(data);
        case 0x20:
            // Once no tries are left, the card refuses before it compares anything.
            if (tries == 0) {
                return sw(0x6983);
            }
            // VERIFY with no data only reports the state: 9000 when verified, else 63C0 ORed with
            // the tries left.
            if (data.length == 0) {
                return sw(verified ? 0x9000 : 0x63C0 | tries);
            }
            verified = Arrays.equals(data, pin);
            // A right PIN restores three tries, and a wrong one costs one: from 3, a wrong PIN
            // gives 63C2.
            tries = verified ? 3 : tries - 1;
            return sw(verified ? 0x9000 : 0x63C0 | tries);
        case 0x87:
            // Reference 9B returns an 8-byte random challenge without any PIN check: 7C 0A 81 08
            // and the bytes, 12 in all.
            if (apdu[3] == (byte) 0x9B) {
                byte[] challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                challenges.write(challenge, 0, challenge.length);
                return respond(TLVUtils.wrapDataObject((byte) 0x7C, TLVUtils.wrapDataObject((byte) 0x81, challenge)));
            }
            chain.write(data, 0, data.length);
            // CLA bit 10 marks a chained part: the data is kept and the card waits for more.
            if ((apdu[0] & 0x10) != 0) {
                return sw(0x9000);
            }
            byte[] template = chain.toByteArray();
            // The chain is emptied before the PIN check, so a refused attempt does not leak into
            // the next one.
            chain.reset();
            if (!verified) {
                return sw(0x6982);
            }
            // 7C L 82 00 81 82 01 00 <padded block>
            byte[] block = Arrays.copyOfRange(template, template.length - 256, template.length);
            // The last 256 bytes of the template are the padded block whatever its header. P2 9D
            // picks the key management pair, and any other reference signs with the 9A pair.
            RSAPrivateKey key = (RSAPrivateKey) (apdu[3] == (byte) 0x9D ? keyManagementPair : keyPair).getPrivate();
            // BigInteger(1, …) reads the block unsigned. The raw RSA result can come back as 257
            // bytes with a sign byte, or shorter when small.
            byte[] value = new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
            int length = Math.min(value.length, 256);
            byte[] signature = new byte[256];
            // Right-aligns into 256 bytes: a 255-byte value lands at index 1 with a leading zero,
            // and a 257-byte value loses its sign byte.
            System.arraycopy(value, value.length - length, signature, 256 - length, length);
            // 82 82 01 00 + 256 = 260 inner bytes, and 7C 82 01 04 makes 264. respond sends 256 of
            // them with 61 08.
            return respond(TLVUtils.wrapDataObject((byte) 0x7C, TLVUtils.wrapDataObject((byte) 0x82, signature)));
        default:
            // Any instruction not handled above gets 6D00.
            return sw(0x6D00);
        }
    }

    private byte[] getData(byte[] tagList) {
        // Drops the 5C tag and its length byte: 5C 03 5F C1 05 leaves 5F C1 05.
        byte[] tag = Arrays.copyOfRange(tagList, 2, tagList.length);
        byte[] value;
        if (Arrays.equals(tag, new byte[] { 0x3F, (byte) 0xF3 })) {
            value = new byte[21];
            Arrays.fill(value, 1, 6, (byte) 0xFF);
            value[0] = 0x14; // application PIN, ASCII digits, 4 at least
        } else if (Arrays.equals(tag, new byte[] { 0x3F, (byte) 0xF7 })) {
            value = new byte[] { (byte) 0x9A, 0x07, 0x00, 0, 0, 0, 0, 0x01, 0, 0, 0, 0, (byte) 0x9D, 0x07, 0x00, 0, 0, 0, 0, 0x01, 0, 0, 0, 0 };
        } else if (Arrays.equals(tag, new byte[] { 0x3F, (byte) 0xF6 })) {
            // With withCertificate off, discovery is empty and the certificate objects below are
            // not found.
            value = withCertificate ? new byte[] { 0x5F, (byte) 0xC1, 0x05, 0x08, 0x00, 0, 0, 0, 0, 0x5F, (byte) 0xC1, 0x0B, 0x08, 0x00, 0, 0, 0, 0 } : new byte[0];
        } else if ((Arrays.equals(tag, new byte[] { 0x5F, (byte) 0xC1, 0x05 }) || Arrays.equals(tag, new byte[] { 0x5F, (byte) 0xC1, 0x0B })) && withCertificate) {
            try {
                // Tag byte 0B picks the key management certificate, and 05 the authentication one.
                X509Certificate stored = tag[2] == 0x0B ? keyManagementCertificate : certificate;
                // The 71 object is 00 here, with the DER certificate stored uncompressed under 70.
                value = concat(TLVUtils.wrapDataObject((byte) 0x70, stored.getEncoded()), new byte[] { 0x71, 0x01, 0x00 });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            return sw(0x6A82);
        }
        // Every object found is wrapped in 53 and goes through respond, so a certificate longer
        // than 256 bytes comes back in 61 xx parts.
        return respond(TLVUtils.wrapDataObject((byte) 0x53, value));
    }

    /** At most 256 bytes of the response, then 61 xx for the rest. */
    private byte[] respond(byte[] response) {
        // Fits in one answer: it is sent whole with 9000, and nothing is left pending.
        if (response.length <= 256) {
            pending = new byte[0];
            return concat(response, sw(0x9000));
        }
        pending = Arrays.copyOfRange(response, 256, response.length);
        // & binds tighter than |, so xx is min(rest, 256) & 0xFF: exactly 256 left gives 61 00,
        // and 8 left gives 61 08.
        return concat(Arrays.copyOf(response, 256), sw(0x6100 | Math.min(pending.length, 256) & 0xFF));
    }

    // ICardChannel
    @Override public ResponseAPDU transmit(CommandAPDU apdu) { return new ResponseAPDU(process(apdu.getBytes())); }
    /**
     * Drains the input buffer, answers it through process, and writes the whole answer, returning
     * its length.
     */
    @Override public int transmit(ByteBuffer in, ByteBuffer out) { byte[] a = new byte[in.remaining()]; in.get(a); byte[] r = process(a); out.put(r); return r.length; }
    @Override public void close() { }
    @Override public ICard getCard() { return this; }
    @Override public int getChannelNumber() { return 0; }

    // ICard
    @Override public void beginExclusive() { }
    @Override public void disconnect(boolean reset) { }
    @Override public void endExclusive() { }
    @Override public ATR getATR() { return new ATR(new byte[] { 0x3B, 0x00 }); }
    /**
     * The SELECT goes through process, so it is logged in commands like any other APDU.
     */
    @Override public ICardChannel getBasicChannel(AID aid) { process(concat(new byte[] { 0, (byte) 0xA4, 4, 0, (byte) aid.getAid().length }, aid.getAid())); return this; }
    @Override public ICardChannel getBasicChannel() { return this; }
    @Override public String getProtocol() { return "T=CL"; }
    @Override public ICardChannel openLogicalChannel(AID aid) { return this; }
    @Override public ICardChannel openLogicalChannel() { return this; }
    /**
     * Every control command fails.
     */
    @Override public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException { throw new CardException("no control commands"); }

    // ICardTerminal
    @Override public ICard connect(String protocol) { return this; }
    @Override public String getName() { return "Test card"; }
    @Override public boolean isCardPresent() { return true; }
    /**
     * The card is always present, so waits end at once.
     */
    @Override public boolean waitForCardAbsent(long timeout) { return false; }
    @Override public boolean waitForCardPresent(long timeout) { return true; }
    @Override public TerminalType getType() { return TerminalType.NFC; }
    /**
     * process parses only one-byte Lc, and the terminal reports no extended-length support to
     * match.
     */
    @Override public boolean isExtendedLengthSupported() { return false; }
}
