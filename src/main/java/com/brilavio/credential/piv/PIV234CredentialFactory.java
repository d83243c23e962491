/*
 * Builds the credential map from a CHV container value in one pass over its first six bytes, one
 * per credential slot. A present slot yields a PIVCredential whose minimum length and format come
 * from that byte, and whose label and role id come from the slot index; the result is keyed by
 * label.
 */
package com.brilavio.credential.piv;

import com.brilavio.credential.Credential;
import com.brilavio.piv.PIVConstants;
import com.brilavio.piv.PIVUtils;

import java.util.concurrent.ConcurrentHashMap;

public class PIV234CredentialFactory implements IPIVCredentialFactory {

    @Override
    public ConcurrentHashMap<String, Credential> getCredentialList(byte[] ChvContainerValue) {
        byte scid = 0;
        String label = "";
        ConcurrentHashMap<String, Credential> cerdList = new ConcurrentHashMap<String, Credential>();

        // Slots 0 to 5 map to application PIN, PUK and SO PIN, then global PIN, PUK and SO PIN.
        // The array needs at least 6 bytes, and 18 when slot 5 is present, or indexing throws
        // ArrayIndexOutOfBoundsException.
        for (byte i = 0; i < 6; i++) {
            // 0xFF marks an absent credential, which is left out of the map.
            if (ChvContainerValue[i] != (byte) 0xFF) {
                // The low nibble holds the minimum length, e.g. 0x34 gives 4; the same byte is
                // also passed to convertCHVFormat for the format.
                byte minLg = (byte) (ChvContainerValue[i] & 0x0F);
                Credential.PinFormat f = PIVUtils.convertCHVFormat(ChvContainerValue[i]);
                PIVCredential cred = new PIVCredential();
                byte acrContact = 0;
                byte acrContactless = 0;

                // Slot i reads its ACR pair from indices 6+2i and 7+2i, e.g. slot 3 uses 12 and
                // 13.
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
                        acrContact = ChvContainerValue[12];
                        acrContactless = ChvContainerValue[13];
                        break;
                    case 4:
                        label = Credential.GLOBAL_PUK;
                        scid = PIVUtils.pinRoleId(PIVConstants.CredentialRole.GLOBAL_PUK);
                        acrContact = ChvContainerValue[14];
                        acrContactless = ChvContainerValue[15];
                        break;
                    case 5:
                        label = Credential.GLOBAL_SO_PIN;
                        scid = PIVUtils.pinRoleId(PIVConstants.CredentialRole.GLOBAL_SO_PIN);
                        acrContact = ChvContainerValue[16];
                        acrContactless = ChvContainerValue[17];
                        break;
                    default:
                }

                // The label is set before the put below because getLabel supplies the map key;
                // each slot has a distinct label, so no entry overwrites another.
                cred.setMinLength(minLg);
                cred.setFormat(f);
                cred.setLabel(label);
                cred.scId(scid);

                // Add credential to the credential list
                cerdList.put(cred.getLabel(), cred);
            }
        }
        return cerdList;
    }
}
