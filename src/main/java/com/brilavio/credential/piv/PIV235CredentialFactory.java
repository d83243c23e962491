/*
 * Builds the credential map from a CHV container value like PIV234CredentialFactory, with two
 * differences: the global slots take their ACR pairs two bytes further on, and each credential
 * gets its ACRs applied through setACR. One pass over the first six bytes skips 0xFF slots and
 * keys each credential by its label.
 */
package com.brilavio.credential.piv;

import com.brilavio.credential.Credential;
import com.brilavio.piv.PIVConstants;
import com.brilavio.piv.PIVUtils;

import java.util.concurrent.ConcurrentHashMap;

public class PIV235CredentialFactory implements IPIVCredentialFactory {

    @Override
    public ConcurrentHashMap<String, Credential> getCredentialList(byte[] ChvContainerValue) {
        // These locals live outside the loop, but every slot case from 0 to 5 reassigns them, so
        // no value carries over from a previous slot.
        byte scid = 0;
        byte acrContact = 0;
        byte acrContactless = 0;
        String label = "";
        ConcurrentHashMap<String, Credential> cerdList = new ConcurrentHashMap<String, Credential>();

        // The array needs at least 6 bytes, and 20 when slot 5 is present, since that slot reads
        // indices 18 and 19.
        for (byte i = 0; i < 6; i++) {
            if (ChvContainerValue[i] != (byte) 0xFF) {
                // The low nibble is the minimum length, e.g. 0x26 gives 6; the full byte also sets
                // the format.
                byte minLg = (byte) (ChvContainerValue[i] & 0x0F);
                Credential.PinFormat f = PIVUtils.convertCHVFormat(ChvContainerValue[i]);
                PIVCredential cred = new PIVCredential();

                // Local slots 0 to 2 use ACR bytes 6 to 11; global slots 3 to 5 use 14 to 19, so
                // bytes 12 and 13 are never read here.
                switch (i) {
                    case 0:
                        label = Credential.APPLICATION_PIN;
                        scid = PIVUtils.pinRoleId(PIVConstants.CredentialRole.LOCAL_PIN);
                        acrContact = ChvContainerValue[6];
                        acrContactless = ChvContainerValue[7];
                        break;
                    case 1:
                        label = Credential.APPLICATION_PUK;
                        scid = PIVUtils.pinRoleId(PIVConstants.CredentialRole.LOCAL_PUK);
                        acrContact = ChvContainerValue[8];
                        acrContactless = ChvContainerValue[9];
                        break;
                    case 2:
                        label = Credential.APPLICATION_SO_PIN;
                        scid = PIVUtils.pinRoleId(PIVConstants.CredentialRole.LOCAL_SO_PIN);
                        acrContact = ChvContainerValue[10];
                        acrContactless = ChvContainerValue[11];
                        break;
                    case 3:
                        label = Credential.GLOBAL_PIN;
                        scid = PIVUtils.pinRoleId(PIVConstants.CredentialRole.GLOBAL_PIN);
                        acrContact = ChvContainerValue[14];
                        acrContactless = ChvContainerValue[15];
                        break;
                    case 4:
                        label = Credential.GLOBAL_PUK;
                        scid = PIVUtils.pinRoleId(PIVConstants.CredentialRole.GLOBAL_PUK);
                        acrContact = ChvContainerValue[16];
                        acrContactless = ChvContainerValue[17];
                        break;
                    case 5:
                        label = Credential.GLOBAL_SO_PIN;
                        scid = PIVUtils.pinRoleId(PIVConstants.CredentialRole.GLOBAL_SO_PIN);
                        acrContact = ChvContainerValue[18];
                        acrContactless = ChvContainerValue[19];
                        break;
                    default:
                }

                cred.setMinLength(minLg);
                cred.setFormat(f);
                cred.setLabel(label);
                cred.scId(scid);

                // Each ACR byte is split into reset, change and verify rules, separately for
                // contact and contactless.
                cred.setACR(acrContact, acrContactless);

                // Add credential to the credential list
                cerdList.put(cred.getLabel(), cred);
            }

        }
        return cerdList;
    }
}
