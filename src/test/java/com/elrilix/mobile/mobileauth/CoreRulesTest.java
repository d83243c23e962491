/*
 * Checks the lowest layers the app's jobs use, each test building its own objects so none depends
 * on another. A Storage_File wired like the app's saves, lists, reads and refuses audit events; a
 * Blob reads a one-byte length prefix; CryptoManager's paired encrypt and decrypt calls round-trip
 * under one key and fail under another; the SOAP tokens are opened byte by byte with the shared
 * SOAP key; and CommonPrivateKey decrypts a payload split between an RSA block and AES-CBC.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;

/** The core rules the jobs rest on: stored audit events, CryptoManager's pairs and the SOAP tokens. */
@RunWith(AppTestRunner.class)
public class CoreRulesTest {

    /**
     * One DeviceIDManager is handed to both the CryptoManager and the Storage_File, matching how
     * the application wires them.
     */
    private static Storage_File storage() throws Exception {
        ApplicationContext app = new ApplicationContext(RuntimeEnvironment.getApplication());
        DeviceIDManager ids = new DeviceIDManager(app);
        return new Storage_File(new CryptoManager(ids), ids, app);
    }

    @Test
    public void auditEventIsStoredAndReadBackOrRefused() throws Exception {
        Storage_File storage = storage();
        AuditEvent event = new AuditEvent(0x0300000BL, 1700000000L, "VID", "user1", "app1", "login1", "", false);
        // Besides writing the file, saving adds the event's id to the user's "auditReferences"
        // list.
        assertTrue(event.saveToFile("user1", storage));
        assertTrue(storage.getIdsList("auditReferences", "user1").contains(event.getAuditId()));

        AuditEvent read = new AuditEvent("user1", event.getAuditId(), storage);
        assertEquals(0x0300000BL, read.getType());
        assertEquals(1700000000L, read.getDate());
        assertEquals("login1", read.getLogin());

        // The same id under another user is not found: the constructor throws
        // GenericErrorException with this code instead of returning an empty event.
        GenericErrorException missing = assertThrows(GenericErrorException.class, () -> new AuditEvent("user2", event.getAuditId(), storage));
        assertEquals(-2130640887, missing.mErrorCode);

        // The stored file sits under getParentDir("audit_", user) and is named "audit_" plus the
        // id; overwriting it with three bytes makes parsing fail with BlobException, an error
        // distinct from the missing-file case above.
        File file = new File(storage.getParentDir("audit_", "user1"), "audit_" + event.getAuditId());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 0, 1, 0 });
        }
        assertThrows(BlobException.class, () -> new AuditEvent("user1", event.getAuditId(), storage));
    }

    /** A one-byte length prefix counts up to 255: a code's mini blob of 200 bytes reads back whole. */
    @Test
    public void miniBlobOfMoreThan127BytesIsRead() throws Exception {
        // 201 bytes hold one length byte followed by 200 data bytes. As a signed byte 200 is -56,
        // so the prefix has to be read unsigned to give back all 200.
        Blob blob = new Blob(201);
        blob.writeByte(200);
        blob.writeBytes(new byte[200]);
        blob.reinitOffset();
        assertEquals(200, blob.readMiniBytes().length);
    }

    @Test
    public void cryptoPairsRoundTripAndRefuseAnotherKey() throws Exception {
        ICommonSymetricKey key = new CommonSymetricKey(new byte[16]);
        ICommonSymetricKey other = new CommonSymetricKey(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
        assertEquals("pa55-w0rd", CryptoManager.decryptSSOPwd(key, CryptoManager.encryptSSOPwd(key, "pa55-w0rd")));
        Blob note = new Blob("note".getBytes());
        assertArrayEquals(note.getBytes(), CryptoManager.decryptNoteContent(key, CryptoManager.encryptNoteContent(key, note)).getBytes());
        // A different key does not yield garbage: the decryption throws CryptoException.
        assertThrows(CryptoException.class, () -> CryptoManager.decryptSSOPwd(other, CryptoManager.encryptSSOPwd(key, "pa55-w0rd")));

        // A key-table key wrapped by another key is unwrapped by it.
        byte[] raw = new byte[32];
        raw[0] = 7;
        // The 32-byte key is wrapped with other's encrypt, so importing it with the same key must
        // yield the same raw bytes.
        ICommonSymetricKey imported = CryptoManager.importWGSSSymetricKey(other.encrypt(new Blob(raw)), other);
        assertArrayEquals(raw, imported.getKeyBytes());

        // Data bound to a card key opens only with the same key's signature.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        CommonPrivateKey cardKey = new CommonPrivateKey(generator.generateKeyPair().getPrivate());
        CommonPrivateKey otherCard = new CommonPrivateKey(generator.generateKeyPair().getPrivate());
        // The seal is bound to cardKey's signature; the other card's private key, of the same
        // size, must fail with CryptoException.
        Blob sealed = CryptoManager.encryptUsingSignature(cardKey, new Blob("secret".getBytes()), "");
        assertEquals("secret", new String(CryptoManager.decryptUsingSignature(cardKey, sealed, "").getBytes()));
        assertThrows(CryptoException.class, () -> CryptoManager.decryptUsingSignature(otherCard, sealed, ""));
    }

    @Test
    public void passwordAndOtpTokensCarryTheirFields() throws Exception {
        ICommonSymetricKey soapKey = new CommonSymetricKey(ICommonSymetricKey.gSoapXmlKey);

        // Password token: a leading version byte of 1, then, under the SOAP key, a DWORD id type
        // of email, the email and the password.
        Blob token = CommonTools.getBlobFromBase64(CryptoManager.generateSoapXmlAuthenticationToken(null, "a@b.c", "pwd"));
        assertEquals(1, token.readByte());
        Blob clear = soapKey.decrypt(new Blob(token.readRestOfBlob()));
        assertEquals(CryptoManager.USERID_TYPE_EMAIL, clear.readDWORD());
        assertEquals("a@b.c", clear.readString());
        assertEquals("pwd", clear.readString());

        // The four-argument overload makes the OTP token: leading byte 2, then under the same key
        // the email, the "S1" value and the OTP, with no id-type DWORD.
        token = CommonTools.getBlobFromBase64(CryptoManager.generateSoapXmlAuthenticationToken(null, "a@b.c", "S1", "123456"));
        assertEquals(2, token.readByte());
        clear = soapKey.decrypt(new Blob(token.readRestOfBlob()));
        assertEquals("a@b.c", clear.readString());
        assertEquals("S1", clear.readString());
        assertEquals("123456", clear.readString());
    }

    /** A long OTP payload: the RSA block holds an AES-256 key and the head, AES-CBC the rest. */
    @Test
    public void hybridRsaAesPayloadIsDecrypted() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair pair = generator.generateKeyPair();
        byte[] aesKey = new byte[32];
        aesKey[5] = 42;
        byte[] head = "head-of-payload".getBytes();
        byte[] tail = new byte[300];
        java.util.Arrays.fill(tail, (byte) 'x');
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, pair.getPublic());
        // The RSA block carries the 32-byte AES key followed by the 15-byte head, 47 bytes in all,
        // well under the 245 bytes PKCS#1 v1.5 allows with a 2048-bit key.
        byte[] first = rsa.doFinal(com.brilavio.TestCard.concat(aesKey, head));
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
        // The input is the 256-byte RSA block followed by 304 bytes of AES ciphertext, as 300
        // bytes pad up to the next multiple of 16; the clear text expected is the head then the
        // tail.
        byte[] clear = new CommonPrivateKey(pair.getPrivate()).decrypt(com.brilavio.TestCard.concat(first, aes.doFinal(tail)), "");
        assertArrayEquals(com.brilavio.TestCard.concat(head, tail), clear);
    }
}
