package com.brilavio.security.piv;

import com.brilavio.CryptographicConstants;
import com.brilavio.piv.PIVAccesConditions;
import com.brilavio.piv.PIVConstants;
import com.brilavio.piv.PIVUtils;
import com.brilavio.security.PrivateKey;
import com.brilavio.smartcards.ISmartcard;

/**
 * Private key held on a PIV card, described by the key info bytes read from the card.
 */
public class PivPrivateKey extends PrivateKey {

    /** 1 Byte - Algo identifier. */
    private byte algoID;

    /** 1 Byte - Authentication/Sign/Key Agreement. */
    private PIVConstants.KeyRole keyRole;

    /** Access conditions of the key. */
    private PIVAccesConditions ac;

    /**
     * @param obj Key info: key reference, algo identifier, key role, then access condition bytes at indexes 8 to 11
     * @param smartcard Card owning the key
     */
    public PivPrivateKey(final byte[] obj, final ISmartcard smartcard) {
        alias = null;
        // Byte layout: 0 key reference, 1 algorithm identifier, 2 key role; the array needs at
        // least 12 bytes for the access conditions.
        keyId = obj[0];
        algoID = obj[1];
        keyRole = PIVUtils.getRole(obj[2]);
        this.smartcard = smartcard;

        ac = new PIVAccesConditions(obj[8], obj[9], obj[10], obj[11]);

        buildAlias();
    }


    private void buildAlias() {
        // Alias is built from the algorithm and key function, giving a name like "<algo> -
        // <function>".
        alias = PIVUtils.getCardAlgo(algoID) + " - " + PIVUtils.getKeyFonction(keyId);
    }

    @Override
    public short getLength() {
        return PIVUtils.getLength(algoID);
    }

    /**
     * @return the algoID
     */
    public byte getKeyAlgoType() {
        return algoID;
    }

    @Override
    public CryptographicConstants.KeyAlgoType getKeyAlgo() {
        return PIVUtils.getKeyAlgo(algoID);
    }

    @Override
    public String getKeyAlgoName() {
        return PIVUtils.getCardAlgo(algoID);
    }

    @Override
    public boolean isNonRepudiation() {
        // Non-repudiation is read from the General Authenticate access condition.
        return ac.getGeneralAuth().isNonRepudiation();
    }
}
