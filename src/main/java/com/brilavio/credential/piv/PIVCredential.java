/*
 * Specializes Credential with decoded ACR rules for reset, change and verify, each kept separately
 * for contact and contactless. getFactory picks the parser by CHV container size, and setACR
 * decodes raw ACR bytes via masks and shifts.
 */
package com.brilavio.credential.piv;

import com.brilavio.credential.Credential;
import com.brilavio.piv.PIVConstants;
import com.brilavio.piv.PIVUtils;

public class PIVCredential extends Credential {

    private static final String DEFAULT_PIV_CREDENTIAL_LABEL = "APPLICATION PIN";

    /**
     * Only a size of 23 selects PIV235CredentialFactory; any other size, including 0 or negative,
     * gets PIV234CredentialFactory.
     */
    public static IPIVCredentialFactory getFactory(int chvMgtContainerVaSize) {

        return 23 == chvMgtContainerVaSize ? new PIV235CredentialFactory() : new PIV234CredentialFactory();

    }

    // ACRs
    private PIVConstants.ACR_CHV resetContact;
    private PIVConstants.ACR_CHV changeContact;
    private PIVConstants.ACR_CHV verifyContact;

    private PIVConstants.ACR_CHV resetContactless;
    private PIVConstants.ACR_CHV changeContactless;
    private PIVConstants.ACR_CHV verifyContactless;


    /**
     * Defaults to the application PIN label and local PIN role id until a factory overwrites them.
     */
    public PIVCredential() {
        this.label = DEFAULT_PIV_CREDENTIAL_LABEL;
        scID = PIVUtils.pinRoleId(PIVConstants.CredentialRole.LOCAL_PIN);
    }


    /**
     * Any value matching none of the three known codes maps to RFU.
     */
    private PIVConstants.ACR_CHV toARC(byte acr) {
        return PIVConstants.ACR_CLEAR == acr ? PIVConstants.ACR_CHV.CLEAR :
                PIVConstants.ACR_ANY_SM == acr ? PIVConstants.ACR_CHV.ANY_SM :
                        PIVConstants.ACR_NOT_AUTHORIZED == acr ? PIVConstants.ACR_CHV.NOT_AUTHORIZED : PIVConstants.ACR_CHV.RFU;
    }

    /**
     * Both bytes share one layout, so the same mask and shift pull out each field from contact and
     * contactless alike.
     */
    public void setACR(byte acrContact, byte acrContactless) {
        resetContact = toARC((byte) ((PIVConstants.ACR_RESET_MASK & acrContact) >> PIVConstants.ACR_RESET_SHIFT));
        changeContact = toARC((byte) ((PIVConstants.ACR_CHANGE_MASK & acrContact) >> PIVConstants.ACR_CHANGE_SHIFT));
        verifyContact = toARC((byte) ((PIVConstants.ACR_VERIFY_MASK & acrContact) >> PIVConstants.ACR_VERIFY_SHIFT));

        resetContactless = toARC((byte) ((PIVConstants.ACR_RESET_MASK & acrContactless) >> PIVConstants.ACR_RESET_SHIFT));
        changeContactless = toARC((byte) ((PIVConstants.ACR_CHANGE_MASK & acrContactless) >> PIVConstants.ACR_CHANGE_SHIFT));
        verifyContactless = toARC((byte) ((PIVConstants.ACR_VERIFY_MASK & acrContactless) >> PIVConstants.ACR_VERIFY_SHIFT));
    }

}
