package com.brilavio.smartcardio;

/**
 * The Class APDUException.
 */
public class APDUException extends Exception {

    /**
     * SerialVersionUID.
     */
    private static final long serialVersionUID = 8725142999682386815L;

    /** SW error code. */
    int sw;

    /**
     * APDUException constructor.
     *
     * @param sw Error code
     */
    public APDUException(int sw) {
        // The message shows the status word in hex, e.g. 0x6982 gives "SW : 6982".
        super("SW : " + Integer.toHexString(sw));
        this.sw = sw;
    }

    /**
     * Gets the SW.
     *
     * @return int SW
     */
    public int getSW() {
        return sw;
    }
}
