/*
 * Pairs a header and a data block and renders them as one indented text digest; both fields are
 * public and may be null.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

public class BiometricInformationTemplate implements IndentableDigest {

    public CBEFF                mBHT;

    public BiometricDataBlock   mBDB;
    
    @Override
    public String digest(int tab) {
        
        StringBuilder builder = new StringBuilder();
        String lReturn = Utils.generateReturn(tab);

        // A null header or block is skipped, so a template with neither yields "Biometric
        // Information Template [ ]".
        builder.append("Biometric Information Template [");
        if (mBHT != null) {
            builder.append(lReturn);
            builder.append("Biometric Header : ");
            builder.append(mBHT.digest(tab + 4));
        }

        if (mBDB != null) {
            builder.append(lReturn);
            builder.append("Biometric Data Block : ");
            // A block that implements IndentableDigest is nested with tab + 4; any other block
            // falls back to its toString.
            if (mBDB instanceof IndentableDigest) {
                builder.append(((IndentableDigest) mBDB).digest(tab + 4));
            } else {
                builder.append(mBDB);
            }
        }
        builder.append(" ]");
        return builder.toString();
    }

    @Override
    public String toString() {
        return digest(4);
    }

}
