package com.brilavio.smartcardio;

import com.brilavio.icc.util.ByteArrays;

/**
 * The Class AID.
 */
public class AID {

    /** The aid. */
    byte[] aid;

    /**
     * Instantiates a new AID.
     *
     * @param aid byte[]
     */
    public AID(byte[] aid) {
        this.aid = aid;
    }

    /**
     * Gets the aid.
     *
     * @return byte[] aid
     */
    public byte[] getAid() {
        return aid;
    }

    /**
     * Get Hex String Aid.
     * 
     * @return String AID
     */
    public String getAidStr() {
        return ByteArrays.toHexString(getAid());
    }

    /**
     * Gets AID.
     * 
     * @return String Aid
     */
    @Override
    public String toString() {
        // The hash is the class's, so it is the same for every AID instance.
        return "AID " + this.getClass().hashCode() + " : " + ByteArrays.toHexString(getAid());
    }

}
