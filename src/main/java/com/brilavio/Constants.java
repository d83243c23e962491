/*
 * Holds a single shared byte-array constant, PIV_AID, for use across the program.
 */
package com.brilavio;

public class Constants {
    public static final byte[] PIV_AID = {
            (byte) 0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00};
}
