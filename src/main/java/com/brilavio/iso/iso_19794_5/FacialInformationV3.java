/*
 * Decodes the fixed 17-byte version 3 facial information block into the inherited
 * AbstractFacialInformation fields plus a subject height byte, and renders them through digest.
 * Unlike the version 1 block, it has no leading length: the big-endian ByteBuffer starts at the
 * landmark count. The property and expression masks are passed on to Properties and Expression.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FacialInformationV3 extends AbstractFacialInformation {

    /**
     * Stored from one byte of the block, read as a signed byte.
     */
    private int SubjectHeight;

    public FacialInformationV3(byte[] pFacialInformationBlock) {
        // The 17 bytes are 2 landmark count, 4 single bytes (gender, eye, hair, height), 3
        // property, 2 expression, 3 pose and 3 uncertainty; any other length throws.
        if (pFacialInformationBlock.length != 17)
            throw new IllegalArgumentException();

        ByteBuffer lBuff = ByteBuffer.wrap(pFacialInformationBlock, 0, pFacialInformationBlock.length);
        lBuff.order(ByteOrder.BIG_ENDIAN);
        this.mNumberOfLandmarkPoints = lBuff.getShort();
        this.mGender = lBuff.get();
        this.mEyeColor = lBuff.get();
        this.mHairColor = lBuff.get();
        this.SubjectHeight = lBuff.get();
        byte[] lPropertiesMask = new byte[3];
        lBuff.get(lPropertiesMask);
        this.mProperties = new Properties(lPropertiesMask);
        byte[] lExpressionMask = new byte[2];
        lBuff.get(lExpressionMask);
        this.mExpression = new Expression(lExpressionMask);
        // Pose values follow 2 * value - 2; for example, 0x01 gives 0 and 0x5B (91) gives 180.
        this.mPoseYaw = 2 * lBuff.get() - 2;
        this.mPosePitch = 2 * lBuff.get() - 2;
        this.mPoseRoll = 2 * lBuff.get() - 2;
        this.mPoseYawUncertainty = lBuff.get();
        this.mPosePitchUncertainty = lBuff.get();
        this.mPoseRollUncertainty = lBuff.get();

    }

    public int subjectHeight() {
        return SubjectHeight;
    }

    @Override
    public String digest(int tab) {
        StringBuilder builder = new StringBuilder();
        String lReturn = Utils.generateReturn(tab);
        builder.append("");
        builder.append(lReturn).append("Number of Landmark Points : ").append(mNumberOfLandmarkPoints);
        builder.append(lReturn).append("Gender : ").append(GENDER.get(mGender));
        builder.append(lReturn).append("Eye Color : ").append(EYE_COLOR.get(mEyeColor));
        builder.append(lReturn).append("Hair Color : ").append(HAIR_COLOR.get(mHairColor));
        // Height is printed as the stored number with no unit conversion.
        builder.append(lReturn).append("Subject's Height : ").append(SubjectHeight);
        if (mProperties != null) {
            // Nested digests use tab + 4 to indent one level deeper.
            builder.append(lReturn).append("Properties : ").append(mProperties.digest(tab + 4));
        }
        if (mExpression != null) {
            builder.append(lReturn).append("Expression Mask : ").append(mExpression.digest(tab + 4));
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
