package com.brilavio.smartcardio;

import com.brilavio.utils.ByteArrayUtils;

/**
 *  Class abstract  to create any type of APDU.
 *  Commands follow ISO 7816.
 */
public abstract class ApduBuilder {
    /** GetData INS. */
    private static final byte GETDATA_INS = (byte) 0xCB;

    /** GetData P1. */
    private static final byte GETDATA_P1 = (byte) 0x3F;

    /** GetData P2. */
    private static final byte GETDATA_P2 = (byte) 0xFF;

    /** Verify INS. */
    private static final byte VERIFY_INS = (byte) 0x20;

    /** ChangePin INS. */
    private static final byte CHANGE_PIN_INS = (byte) 0x24;

    /** GetResponse INS. */
    private static final byte GET_RESPONSE_INS = (byte) 0xC0;

    /** SelectAID INS. */
    private static final byte SELECT_INS = (byte) 0xA4;

    /** Byte p1 of select in case of AID. */
    private static final byte SELECT_AID_P1 = (byte) 0x04;

    /** General Authenticate INS. */
    private static final byte GENERAL_AUTHENTICATE_ODD = (byte) 0x87;

    /** CLA indicating a command that is not the last in the chain. */
    private static final byte NOT_LAST_COMMAND = (byte) 0x10;

    /**
     * Building an APDU (HEADER + Data).
     * @param tag byte[]
     * @return APDU commandAPDU
     */
    public static CommandAPDU getData(byte[] tag) {
        // Le of 0 asks for the maximum response length.
        return new CommandAPDU(0x00, GETDATA_INS, GETDATA_P1, GETDATA_P2, tag, 0);
    }

    /**
     * Send Verify APDU.
     *
     * @param pinSCId the pin id
     * @param pin the pin
     * @return Command ready to transmit
     */
    public static CommandAPDU verifyPin(final byte pinSCId, final byte[] pin) {

        // Verify
        return new CommandAPDU(0x00, VERIFY_INS, 0, pinSCId, pin);
    }

    /**
     * Send changePIN APDU.
     *
     * @param pinSCId the pin id
     * @param oldPIN the old pin
     * @param newPIN the new pin
     * @return APDU command ready to transmit
     */
    public static CommandAPDU changePin(final byte pinSCId, final byte[] oldPIN, final byte[] newPIN) {

        // Old and new PIN are sent back to back in one data field, old first.
        final byte[] apduData = ByteArrayUtils.concatByteArrays(oldPIN, newPIN);

        // ChangePIN
        return new CommandAPDU(0x00, CHANGE_PIN_INS, 0, pinSCId, apduData);
    }

    /**
     * Building of a selectAid Apdu.
     *
     * @param aid the aid
     * @return Command ready to transmit
     */
    public static CommandAPDU selectAID(final byte[] aid) {
        return new CommandAPDU(0x00, SELECT_INS, SELECT_AID_P1, 0x00, aid);
    }

    /**
     * Send a getResponse APDU.
     *
     * @return Apdu ready to send
     */
    public static CommandAPDU getResponse() {
        return new CommandAPDU(0x00, GET_RESPONSE_INS, 0x00, 0x00);
    }

    /**
     * Building an apdu using GENERAL AUTHENTICATE.
     * 
     * @param last last
     * @param algoID algoID
     * @param keyId keyID
     * @param dynAuthData dynAuthData
     * @return CA apduCommand
     */
    public static CommandAPDU generalAuthenticate(final boolean last, final byte algoID, final byte keyId,
            final byte[] dynAuthData) {
        // Command chaining: every block but the last sets CLA bit 0x10 so the card waits for more
        // data.
        byte cla = (byte) 0x00;
        if (!last) {
            cla = NOT_LAST_COMMAND;
        }

        return new CommandAPDU(cla, GENERAL_AUTHENTICATE_ODD, algoID, keyId, dynAuthData, 0);
    }


}
