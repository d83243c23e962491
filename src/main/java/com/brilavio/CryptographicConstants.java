/*
 * Groups the algorithm, mode, padding and hash enums with static parsers that map parameter
 * strings to them by exact, case-sensitive equals; unmatched strings give null in the mode,
 * padding and hash parsers.
 */
package com.brilavio;

public abstract class CryptographicConstants {

    public enum KeyAlgoType {
        Unknown,
        RSA,
        ECC,
        DES,
        AES
    }

    public enum SignAlgo {
        RSA,
        ECDSA
    }

    public enum CipherAlgo {
        RSA
    }

    public enum mode {
        None
    }

    public enum padding {
        NoPadding,
        PKCS1Padding;
    }

    public enum hash {
        None,
        SHA1,
        SHA224,
        SHA256,
        SHA384,
        SHA512
    }

    /**
     * Only the exact string "RSA" yields RSA; any other value, such as "EC" or "rsa", falls
     * through to ECDSA.
     */
    public static SignAlgo getSignAlgo(String parameterAlgo) {
        return parameterAlgo.equals("RSA") ? SignAlgo.RSA : SignAlgo.ECDSA;
    }

    /**
     * The argument is never read, so every input, even null, returns RSA.
     */
    public static CipherAlgo getCipherAlgo(String parameterAlgo) {
        return CipherAlgo.RSA;
    }

    public static mode getMode(String parameterMode) {
        return parameterMode.equals("None") ? mode.None : null;
    }

    public static padding getPadding(String parameterPadding) {
        return parameterPadding.equals("NoPadding") ? padding.NoPadding : parameterPadding.equals("PKCS1Padding") ? padding.PKCS1Padding : null;
    }

    /**
     * Unmatched text returns null, e.g. "sha256" gives null because matching is case-sensitive.
     */
    public static hash getHash(String parameterHash) {
        return parameterHash.equals("None") ? hash.None : parameterHash.equals("SHA1") ? hash.SHA1 : parameterHash.equals("SHA224") ? hash.SHA224 :
                parameterHash.equals("SHA256") ? hash.SHA256 : parameterHash.equals("SHA384") ? hash.SHA384 : parameterHash.equals("SHA512") ? hash.SHA512 : null;
    }
}
