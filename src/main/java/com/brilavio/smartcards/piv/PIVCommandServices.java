/*
 * Builds the command APDUs for the PIV application: a select of the stored application id, a
 * get-response, and get-data requests for fixed data object tags. Each named getter passes 0x5C
 * and its tag to CommandServices.getData. PIVSmartcard sends the last three tags through the
 * one-argument getData reached via this class.
 */
package com.brilavio.smartcards.piv;

import com.brilavio.smartcardio.ApduBuilder;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcards.CommandServices;

public class PIVCommandServices extends CommandServices {

    /**
     * This array is public and mutable, and getAid hands out this same array. A change to its
     * bytes therefore reaches every later select command.
     */
    public static byte[] pivAid = {(byte)0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00};

    public static byte[] printedInformationContainerTag = {0x5F, (byte)0xC1, 0x09};
    public static byte[] appletVersionTag = {0x3F, (byte)0xF0};
    public static byte[] cardHolderUniqueIdentifierContainerTag = {0x5F, (byte)0xC1, 0x02};
    public static byte[] cardCapabilitiesContainerTag = {0x5F, (byte)0xC1, 0x07};
    public static byte[] cardholderFacialImageTag = {0x5F, (byte)0xC1, 0x08};
    public static byte[] KeyContainerTag = {0x3F, (byte)0xF7};
    public static byte[] ContainerDiscoveryTag = {0x3F, (byte)0xF6};
    public static byte[] CHVManagementTag = {0x3F, (byte)0xF3};

    /**
     * Returns the shared array itself, not a copy.
     */
    protected static byte[] getAid() {
        return pivAid;
    }

    public static CommandAPDU getPrintedInformation() {
        return CommandServices.getData((byte)0x5C, printedInformationContainerTag);
    }

    public static CommandAPDU getAppletVersion() {
        return CommandServices.getData((byte)0x5C, appletVersionTag);
    }

    public static CommandAPDU getCardHolderUniqueIdentifier() {
        return CommandServices.getData((byte)0x5C, cardHolderUniqueIdentifierContainerTag);
    }

    public static CommandAPDU getCardCapabilities() {
        return CommandServices.getData((byte)0x5C, cardCapabilitiesContainerTag);
    }

    public static CommandAPDU getCardholderFacialImage() {
        return CommandServices.getData((byte)0x5C, cardholderFacialImageTag);
    }

    /**
     * PIVSmartcard.selectApplet sends this command and counts an OK status as success.
     */
    public static CommandAPDU selectApplet() {
        return ApduBuilder.selectAID(PIVCommandServices.getAid());
    }

    public static CommandAPDU getResponse() {
        return ApduBuilder.getResponse();
    }

}
