package com.brilavio.smartcardio;

/**
 * Command APDU in ISO 7816 form, from header, data and expected length.
 */
public interface ICommandAPDU {

    /**
     * Gets the byte array representation of this command APDU. Contents are
     * split into its four cases of encoding to only return the necessary bytes.
     *
     * @return byte []
     */
    public byte[] getBytes();

    /**
     * Gets the class. NOTE: masks logical channel setting.
     * 
     * @return int
     */
    public int getCLA();

    /**
     * Return a clone of the data bytes in this command.
     *
     * @return byte []
     */
    public byte[] getData();

    /**
     * Gets the instruction.
     * 
     * @return int
     */
    public int getINS();

    /**
     * Gets the length of the data bytes in this command.
     *
     * @return int
     */
    public int getNc();

    /**
     * Gets the maximum number of response bytes expected. The effect of Ne=0
     * depends on the existence of command data (Nc &gt; 0): If Nc = 0, then Ne
     * = 0 means a case 1 APDU, and Ne=256 means a case 2S APDU. If Nc &gt; 0,
     * then Ne = 0 means the maximum expected data length for this APDU (Ne =
     * 0x10000 for extended length APDUs and Ne = 0x100 otherwise), and cases
     * 3E/4E denote extended length APDUs while cases 3S/4S denote short ones.
     * 
     * @return int
     */
    public int getNe();

    /**
     * Gets the first parameter byte.
     * 
     * @return int
     */
    public int getP1();

    /**
     * Gets the second parameter byte.
     * 
     * @return int
     */
    public int getP2();
}
