/*
 * Decodes the fixed 20-byte version 1 facial information block into a leading record length plus
 * the fields inherited from AbstractFacialInformation, and renders them through digest. The
 * constructor reads the block strictly in order with a big-endian ByteBuffer. It hands the
 * property and expression masks to Properties and Expression, whose own digest output is nested
 * one indent deeper.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FacialInformationV1 extends AbstractFacialInformation {

    /**
     * Four-byte big-endian value from the start of the block, read as a signed int.
     */
    private int mFacialRecordDataLength;

    public FacialInformationV1(byte[] pFacialInformationBlock) {
        // The 20 bytes are 4 length, 2 landmark count, 3 single bytes, 3 property bytes, 2
        // expression bytes, 3 pose and 3 uncertainty; any other length throws before anything is
        // read.
        if (pFacialInformationBlock.length != 20)
            throw new IllegalArgumentException();
        ByteBuffer lBuff = ByteBuffer.wrap(pFacialInformationBlock);
        lBuff.order(ByteOrder.BIG_ENDIAN);
        this.mFacialRecordDataLength = lBuff.getInt();
        this.mNumberOfLandmarkPoints = lBuff.getShort();
        this.mGender = lBuff.get();
        this.mEyeColor = lBuff.get();
        this.mHairColor = lBuff.get();
        byte[] propertiesMask = new byte[3];
        lBuff.get(propertiesMask);
        this.mProperties = new Properties(propertiesMask);
        byte[] lExpressionMask = new byte[2];
        lBuff.get(lExpressionMask);
        this.mExpression = new Expression(lExpressionMask);
        // Pose bytes are taken as unsigned and mapped as 2 * value - 2; for example, 1 gives 0 and
        // 0x5B (91) gives 180.
        this.mPoseYaw = 2 * (lBuff.get() & 0xFF) - 2;
        this.mPosePitch = 2 * (lBuff.get() & 0xFF) - 2;
        this.mPoseRoll = 2 * (lBuff.get() & 0xFF) - 2;
        // Masking keeps the uncertainties in 0..255 instead of going negative for bytes 0x80 and
        // above.
        this.mPoseYawUncertainty = lBuff.get() & 0xFF;
        this.mPosePitchUncertainty = lBuff.get() & 0xFF;
        this.mPoseRollUncertainty = lBuff.get() & 0xFF;
    }

    public int facialRecordDataLength() {
        return mFacialRecordDataLength;
    }

    @Override
    public String digest(int tab) {
        StringBuilder builder = new StringBuilder();
        String lReturn = Utils.generateReturn(tab);
        builder.append("");

        builder.append(lReturn).append("Facial Record Data Length : ").append(mFacialRecordDataLength);
        builder.append(lReturn).append("Number of Landmark Points : ").append(mNumberOfLandmarkPoints);
        builder.append(lReturn).append("Gender : ").append(GENDER.get(mGender));
        builder.append(lReturn).append("Eye Color : ").append(EYE_COLOR.get(mEyeColor));
        builder.append(lReturn).append("Hair Color : ").append(HAIR_COLOR.get(mHairColor));
        if (mProperties != null) {
            // Nested digests get tab + 4 so their lines indent deeper than this block's.
            builder.append(lReturn).append("Properties : ").append(mProperties.digest(tab + 4));
        }
        if (mExpression != null) {
            builder.append(lReturn).append("Expression : ").append(mExpression.digest(tab + 4));
        }
        builder.append(lReturn).append("");
        builder.append(mPoseYaw);
        builder.append(lReturn).append("Pose Pitch : ").append(mPosePitch);
        builder.append(lReturn).append("Pose Roll : ").append(mPoseRoll);
        builder.append(lReturn).append("Yaw Uncertainty : ").append(mPoseYawUncertainty);
        builder.append(lReturn).append("Pitch Uncertainty : ").append(mPosePitchUncertainty);
        builder.append(lReturn).append("Roll Uncertainty : ").append(mPoseRollUncertainty);

        builder.append(" ]");
        return builder.toString();
    }

}
