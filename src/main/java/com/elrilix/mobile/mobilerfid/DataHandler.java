/*
 * Stateless static helpers for matching APDU prefixes and converting between bytes, hex and ints.
 * Nothing is shared between calls.
 */
package com.elrilix.mobile.mobilerfid;

import java.io.ByteArrayOutputStream;

/**
 * Byte and hex helpers of the card emulator.
 */
public class DataHandler {

    /** Whether the APDU starts with the pattern. */
    public static boolean isSubset(byte[] apdu, byte[] pattern) {
        // A null APDU never matches, and an empty pattern matches any non-null APDU.
        if (apdu == null || apdu.length < pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (apdu[i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] hexStringToByteArray(String hex) {
        // An odd digit count drops the last digit ("ABC" gives one byte, AB); a non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The parse gives 0..255 and the cast keeps the low 8 bits, so "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] concatArrays(byte[] first, byte[]... rest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream's array write throws no IOException, so no try is needed.
        out.write(first, 0, first.length);
        for (byte[] next : rest) {
            out.write(next, 0, next.length);
        }
        return out.toByteArray();
    }

    /** Two upper-case hex digits a byte. */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF stops negative bytes from printing as eight digits: -1 gives "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The characters whose codes the hex digits give, two digits each. */
    public static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() / 2);
        // The loop needs two digits left, so a trailing odd digit is ignored.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /** Four bytes, big-endian. */
    public static byte[] intToByteArray(int value) {
        // Each shift keeps the next 8 bits through the cast: 0x01020304 gives 01 02 03 04.
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
