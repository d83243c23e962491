/*
 * Builds the test QR links the app scans. links() wraps an operation's bytes in the inner frame,
 * encrypts it with gKey, splits the ciphertext into outer frames and Base64-encodes each one after
 * PREFIX. The other builders make the operation data that links() wraps, along with the RSA key
 * layouts they embed. Every builder sizes its Blob up front from the same fields it then writes,
 * so a field added on one side must also be added on the other.
 */
package com.elrilix.mobile.mobileauth;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

/**
 * Builds the QR codes the app scans (formats of its Operation_* classes), as the server or a computer
 * makes them: inner frame [version][DWORD size][type][blob operation data], encrypted with the QR-code
 * key, cut into outer frames [version][count][index][0][part], each a link "...qrentry?<base64>".
 */
final class QrCodes {

    /**
     * Every link starts with this prefix; the tests also append hand-written payloads to it or
     * scan it bare.
     */
    static final String PREFIX = "http://qr.test/qrentry?";

    /**
     * Returns the links in index order, all with the same count, and their parts joined in that
     * order are exactly the ciphertext. A parts value of zero throws ArithmeticException at the
     * size division.
     */
    static String[] links(int type, Blob operationData, int parts) throws Exception {
        byte[] data = operationData.getBytes();
        // Capacity is one byte each for version and type, four for the size DWORD, and the blob
        // length Blob reports for the operation data; the writes below fill it in this order.
        Blob inner = new Blob(1 + 4 + 1 + Blob.getBlobLengthForBlob(data));
        inner.writeByte(1);
        // The size field is taken from the Blob's own GetLength before anything else is written,
        // so it carries the length the Blob was created with.
        inner.writeDWORD(inner.GetLength());
        inner.writeByte(type);
        inner.writeBlob(data);
        // Only the inner frame is encrypted; the outer headers below are written in the clear
        // around slices of this ciphertext.
        byte[] cipher = new CommonSymetricKey(ICommonSymetricKey.gKey).encrypt(inner.getBytes());
        String[] links = new String[parts];
        // Ceiling division makes the parts cover the whole ciphertext: 100 bytes in 3 parts gives
        // size 34 and slices 0-34, 34-68 and 68-100, the last one 32 bytes long.
        int size = (cipher.length + parts - 1) / parts;
        for (int i = 0; i < parts; i++) {
            // Both ends are clamped to the ciphertext length, so when parts outnumber bytes the
            // trailing slices are empty rather than out of range: 2 bytes in 4 parts gives slices
            // of 1, 1, 0 and 0 bytes.
            byte[] part = Arrays.copyOfRange(cipher, Math.min(i * size, cipher.length), Math.min((i + 1) * size, cipher.length));
            Blob outer = new Blob(4 + part.length);
            outer.writeByte(1);
            outer.writeByte(parts);
            // The part index is zero-based and, like the count, takes a single byte.
            outer.writeByte(i);
            outer.writeByte(0);
            outer.writeBytes(part);
            // Standard Base64 with + and / and padding, appended without URL encoding.
            links[i] = PREFIX + Base64.getEncoder().encodeToString(outer.getBytes());
        }
        return links;
    }

    static String link(int type, Blob operationData) throws Exception {
        return links(type, operationData, 1)[0];
    }

    /**
     * Right-aligns the big-endian bytes of value in exactly length bytes. toByteArray may add a
     * leading zero sign byte, which is dropped when it does not fit, and a shorter value is padded
     * with leading zeros: a 2048-bit modulus gives 257 bytes and keeps the last 256.
     */
    private static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    /** A private key as the app stores it: [version 1][key type 2][WORD n][modulus][private exponent]. */
    static Blob privateKeyBlob(KeyPair pair) throws Exception {
        RSAPrivateKey key = (RSAPrivateKey) pair.getPrivate();
        // Byte length of the modulus, rounded up: 2048 bits gives 256. The private exponent is
        // padded to this same width.
        int n = (key.getModulus().bitLength() + 7) / 8;
        // Two header bytes, a two-byte length, then n bytes each of modulus and private exponent;
        // no other key values are stored.
        Blob blob = new Blob(2 + 2 + 2 * n);
        blob.writeByte(1);
        blob.writeByte(2);
        blob.writeWORD(n);
        blob.writeBytes(fixed(key.getModulus(), n));
        blob.writeBytes(fixed(key.getPrivateExponent(), n));
        return blob;
    }

    static byte[] modulus(KeyPair pair) {
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        // Only the public modulus at its rounded-up byte length; the computer key in ScanTest puts
        // it after its own two header bytes.
        return fixed(key.getModulus(), (key.getModulus().bitLength() + 7) / 8);
    }

    /** Type 0, version 1: enrols the user's personal key (usage 1) with the given protection. */
    static Blob enrollment(String userId, String prettyName, String keyId, KeyPair pair, int protection, String controlCode) throws Exception {
        return enrollment(userId, prettyName, keyId, pair, protection, controlCode, 1);
    }

    /** Usage 1 is the personal key, another usage an additional key. */
    static Blob enrollment(String userId, String prettyName, String keyId, KeyPair pair, int protection, String controlCode, int usage) throws Exception {
        byte[] key = privateKeyBlob(pair).getBytes();
        // Capacity counts three bytes for version, device check flag and empty list, one each for
        // protection and usage, and the Blob lengths of the strings and the key blob.
        Blob blob = new Blob(2 + 1 + Blob.getBlobLengthForString(controlCode) + 1 + Blob.getBlobLengthForString(keyId)
                + Blob.getBlobLengthForString("") + Blob.getBlobLengthForString(userId) + Blob.getBlobLengthForString(prettyName)
                + 1 + Blob.getBlobLengthForBlob(key));
        blob.writeByte(1);          // version
        blob.writeByte(0);          // no device id check
        blob.writeByte(0);          // empty device id list
        blob.writeString(controlCode);
        blob.writeByte(protection);
        blob.writeString(keyId);
        blob.writeString("");       // no personal key to unwrap with
        blob.writeString(userId);
        blob.writeString(prettyName);
        blob.writeByte(usage);
        blob.writeBlob(key);
        return blob;
    }

    /**
     * Type 4, version 3: enrolment for push. The mobile makes its key and sends the reply upstream to
     * the Firebase sender; protections: low nibble app/admin, high nibble auth/ESSO.
     */
    static Blob pushEnrollment(String userId, String userName, String keyId, String sender, byte[] sessionKey, int protection1, int protection2) throws Exception {
        String[] texts = {"VM-" + userId, keyId, userId, userName, "Phone", sender, "1:" + sender + ":android:5e1f0c", "AIzaTestKey-standin", "", "", "controller-1"};
        // One byte each for version and key length, the session key itself, three for the flag
        // byte and the two protections, and one for the empty device id list; the string lengths
        // are added next.
        int length = 1 + 1 + sessionKey.length + 3 + 1;
        for (String text : texts) length += Blob.getBlobLengthForString(text);
        Blob blob = new Blob(length);
        blob.writeByte(3);
        // The strings go out in the array's order, straight after the version byte.
        for (String text : texts) blob.writeString(text);
        // The session key's length is written as one byte.
        blob.writeByte(sessionKey.length);
        blob.writeBytes(sessionKey);
        blob.writeByte(0);          // no device id check, no remote control
        blob.writeByte(protection1);
        blob.writeByte(protection2);
        blob.writeByte(0);          // empty device id list
        return blob;
    }

    /**
     * Type 1: an OTP encrypted (RSA PKCS#1) with the user's enrolled key; version 2 adds the computer
     * address (and its session id when the address is not empty) the OTP is sent to.
     */
    static Blob otp(String keyId, String userId, KeyPair pair, String otp, String computerIp, int sessionId) throws Exception {
        return otp(keyId, userId, pair, otp, computerIp, sessionId, null);
    }

    /** With a server OTP session, the confounder carries the session id and the computer's session id is -1. */
    static Blob otp(String keyId, String userId, KeyPair pair, String otp, String computerIp, int sessionId, String soapSession) throws Exception {
        // Without a server session the confounder is these four fixed bytes.
        byte[] confounder = { 9, 8, 7, 6 };
        if (soapSession != null) {
            // The session id is serialised as a Blob string and those bytes become the confounder,
            // so the length byte counts the whole serialised string.
            Blob session = new Blob(Blob.getBlobLengthForString(soapSession));
            session.writeString(soapSession);
            confounder = session.getBytes();
        }
        Blob clear = new Blob(1 + confounder.length + Blob.getBlobLengthForString(otp));
        clear.writeByte(confounder.length);
        clear.writeBytes(confounder);
        clear.writeString(otp);
        // PKCS#1 v1.5 padding limits the clear text to the modulus size minus 11 bytes (245 for a
        // 2048-bit key), and the ciphertext always has the modulus size.
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] cipher = rsa.doFinal(clear.getBytes());
        // A non-null address, even an empty one, selects version 2; null keeps version 1.
        boolean v2 = computerIp != null;
        Blob blob = new Blob(1 + Blob.getBlobLengthForString(keyId) + Blob.getBlobLengthForString(userId) + 1
                + (v2 ? Blob.getBlobLengthForBlob(cipher) + Blob.getBlobLengthForString(computerIp) + 4 : cipher.length));
        blob.writeByte(v2 ? 2 : 1);
        blob.writeString(keyId);
        blob.writeString(userId);
        blob.writeByte(0);          // no obfuscation bytes
        if (v2) {
            blob.writeBlob(cipher);
            blob.writeString(computerIp);
            if (!computerIp.isEmpty()) {
                blob.writeDWORD(sessionId);
            }
        } else {
            // Version 1 writes the ciphertext without a length prefix, so the frame's end marks
            // its end.
            blob.writeBytes(cipher);
        }
        // Rebuilt from the written bytes and the offset reached, which links() then reads through
        // getBytes().
        return new Blob(blob.getBytes(), blob.getOffset());
    }
}
