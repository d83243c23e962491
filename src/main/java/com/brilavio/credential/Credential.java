/*
 * Models a PIN-style credential: identifier, stored length, length bounds, padding and PIN format,
 * plus a label. formatedPin is the entry point: it runs checkValue and checkLength, then
 * formatPin, which handles only ASCII_NUMERIC by padding the value to storedLength with padChar;
 * any failure on the way is rethrown as CredentialValueException. Subclasses set the protected
 * fields directly.
 */
package com.brilavio.credential;

import com.brilavio.exception.CredentialValueException;
import com.brilavio.utils.ByteArrayUtils;

public class Credential
        {
    public static final String GLOBAL_PIN = "GLOBAL PIN";
    public static final String GLOBAL_PUK = "GLOBAL PUK";
    public static final String GLOBAL_SO_PIN = "GLOBAL SO PIN";
    public static final String APPLICATION_PIN = "APPLICATION PIN";
    public static final String APPLICATION_PUK = "APPLICATION PUK";
    public static final String APPLICATION_SO_PIN = "APPLICATION SO PIN";

    public enum PinFormat {
        BCD,
        ASCII_NUMERIC,
        UTF8,
        HALF_BCD,
        ISO9564_1
    }

    // credential identification
    protected byte scID = 0; //Credential Identifier

    protected byte storedLength = 8;

    protected byte minLength = 4;

    /**
     * Copies storedLength's initial value when the object is built, so both start at 8; later
     * changes to storedLength would not follow.
     */
    protected byte maxLength = storedLength;

    // Formatting attributes
    protected boolean padded = true;

    protected byte padChar = (byte) 0xFF;

    protected PinFormat format = PinFormat.ASCII_NUMERIC;

    //info
    protected String label = "Default description";

    /**
     * Compares scID, storedLength, padded, padChar and format only; minLength, maxLength and label
     * are ignored, so credentials differing only in label count as equal.
     */
    public boolean equal(Credential other) {
        boolean result = true;

        result = this.scID == other.scID;
        result &= this.storedLength == other.storedLength;
        result &= this.padded == other.padded;
        result &= this.padChar == other.padChar;
        result &= this.format == other.format;

        return result;
    }

    public final void setMinLength(byte size) {
        minLength = size;
    }

    public final void setFormat(PinFormat newFormat) {
        format = newFormat;
    }

    public final void scId(byte newId) {
        scID = newId;
    }

    public final void setLabel(String newLabel) {
        label = newLabel;
    }

    public final String getLabel() {
        return label;
    }


    private boolean checkValue(byte[] pinValue) throws Exception {
        boolean result = true;
        // TODO
        return result;
    }

    /**
     * Only the upper bound is enforced: with maxLength 8 a 9-byte value throws, while any shorter
     * value, even empty, passes. A null array throws NullPointerException.
     */
    private boolean checkLength(byte[] pinValue) throws CredentialValueException {
        boolean bOk = true;
        if (pinValue.length > maxLength)
            throw new CredentialValueException();
        return bOk;
    }

    private final byte[] asciiNumericPin(byte[] pinValue) {
        return ByteArrayUtils.padByteArray(pinValue, padChar, storedLength);
    }

    /**
     * Any format other than ASCII_NUMERIC throws a plain Exception, which formatedPin wraps.
     */
    private final byte[] formatPin(byte[] pinValue) throws Exception {
        // value format dependent: TODO
        switch (format) {
            case ASCII_NUMERIC:
                return asciiNumericPin(pinValue);
            default:
                throw new Exception("Credential format not yet supported");
        }
    }

    /**
     * Returns null only if a check returns false; since the shown checks return true or throw,
     * callers normally get a padded array or an exception.
     */
    public byte[] formatedPin(byte[] pinValue) throws CredentialValueException {

        byte[] formattedPin = null;

        try {
            if (checkValue(pinValue) && checkLength(pinValue))
                formattedPin = formatPin(pinValue);
        } catch (Exception e) {
            throw new CredentialValueException(e);
        }

        return formattedPin;
    }

    public final byte getScID() {
        return scID;
    }

    @Override
    public String toString() {
        String info = "label = " + label + "\n";
        info += "(scID = " + scID + ")\n";

        return info;
    }
}
