/*
 * Parses a CBEFF header from a tag-length-value byte array into typed fields and renders them as
 * an indented text digest. The constructor asks TagParser for each tag in a fixed order, reading
 * that tag's data and then skipping past it. A field whose tag is absent stays null, and digest
 * prints only the non-null fields. Nested helpers decode the values: BiometricType maps three-byte
 * bit codes to names, BiometricSubtype splits one byte into a hand and a finger, and FORMAT_OWNER
 * names two-byte owner codes.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.HexUtils;
import com.brilavio.utils.TagParser;
import com.brilavio.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CBEFF implements IndentableDigest {

    /**
     * One-byte tags the constructor probes, in this order; there is no constant for 0x84.
     */
    private static final byte[] mCBEFFVersion_TAG = { (byte) 0x80 };
    private static final byte[] mBiometricType_TAG = { (byte) 0x81 };
    private static final byte[] mBiometricSubType_TAG = { (byte) 0x82 };
    private static final byte[] mCreationDate_TAG = { (byte) 0x83 };
    private static final byte[] mValidityPeriod_TAG = { (byte) 0x85 };
    private static final byte[] mPID_TAG = { (byte) 0x86 };
    private static final byte[] mFormatOwner_TAG = { (byte) 0x87 };
    private static final byte[] mFormatType_TAG = { (byte) 0x88 };

    /**
     * Names format-owner codes; the only known code is the two bytes 0x01 0x01.
     */
    public static final class FORMAT_OWNER {

        public static final byte[] ISO_IEC_JTC_1_SC_37_Biometrics = new byte[] { 0x01, 0x01 };

        /**
         * Keys are the owner bytes read as a big-endian short, so 0x01 0x01 is stored under 0x0101
         * = 257.
         */
        private static final Map<Short, String> FORMAT_OWNER_STRINGS;
        static {
            Map<Short, String> lMapCode = new HashMap<Short, String>();
            ByteBuffer buf = ByteBuffer.wrap(ISO_IEC_JTC_1_SC_37_Biometrics);
            buf.order(ByteOrder.BIG_ENDIAN);
            lMapCode.put(buf.getShort(), "ISO/IEC JTC 1 SC 37-Biometrics");
            FORMAT_OWNER_STRINGS = Collections.unmodifiableMap(lMapCode);
        }

        private FORMAT_OWNER() {

        }

        /**
         * Reads the first two bytes as a big-endian short and looks that value up; an unknown code
         * gives an empty string. An array shorter than two bytes makes getShort throw
         * BufferUnderflowException, and any bytes past the second are ignored.
         */
        public static String toString(byte[] pBiometricType) {
            ByteBuffer buf = ByteBuffer.wrap(pBiometricType);
            buf.order(ByteOrder.BIG_ENDIAN);
            short lBioType = buf.getShort();
            return FORMAT_OWNER_STRINGS.containsKey(lBioType) ? FORMAT_OWNER_STRINGS.get(lBioType) : "";
        }

    }

    /**
     * Each code except NO_INFORMATION_GIVEN sets exactly one bit across three bytes; DNA has an
     * empty description, so it prints as nothing.
     */
    public enum BiometricType {
        NO_INFORMATION_GIVEN("No Information Given", new byte[] { 0x00, 0x00, 0x00 }), MULTIPLE_BIOMETRIC(
                "Multiple Biometrics Used", new byte[] { 0x00, 0x00, 0x01 }), FACIAL("Facial Features", new byte[] { 0x00, 0x00, 0x02 }), VOICE(
                "Voice", new byte[] { 0x00, 0x00, 0x04 }), FINGERPRINT("Fingerprint", new byte[] { 0x00, 0x00, 0x08 }), IRIS("Iris", new byte[] { 0x00, 0x00, 0x10 }), RETINA(
                "Retina", new byte[] { 0x00, 0x00, 0x20 }), HAND_GEOMETRY("Hand Geometry", new byte[] { 0x00, 0x00, 0x40 }), SIGNATURE_DYNAMICS(
                "Signature Dynamics", new byte[] { 0x00, 0x00, (byte) 0x80 }), KEYSTROKE_DYNAMICS("Keystrokes Dynamics", new byte[] { 0x00, 0x01, 0x00 }), LIP_MOVEMENT(
                "Lip Movement", new byte[] { 0x00, 0x02, 0x00 }), THERMAL_FACE_IMAGE("Thermal Face Image", new byte[] { 0x00, 0x04, 0x00 }), THERMAL_HAND_IMAGE(
                "Thermal Hand Image", new byte[] { 0x00, 0x08, 0x00 }), GAIT("Gait", new byte[] { 0x00, 0x10, 0x00 }), BODY_ODOR("Body Odor", new byte[] { 0x00, 0x20, 0x00 }), DNA(
                "", new byte[] { 0x00, 0x40, 0x00 }), EAR_SHAPE("Ear Shape", new byte[] { 0x00, (byte) 0x80, 0x00 }), FINGER_GEOMETRY("Finger Geometry", new byte[] { 0x01, 0x00, 0x00 }), PALM_PRINT(
                "Palm Print", new byte[] { 0x02, 0x00, 0x00 }), VEIN_PATTERN("Vein Pattern", new byte[] { 0x04, 0x00, 0x00 }), FOOT_PRINT("Foot Print",
                new byte[] { 0x08, 0x00, 0x00 });

        private String mFullDescription;
        private byte[] mCode;

        private BiometricType(String pFullString, byte[] pCode) {
            this.mFullDescription = pFullString;
            this.mCode = pCode;
        }

        /**
         * Matches by exact length and content with Arrays.equals. For example, {0x00,0x00,0x08}
         * gives FINGERPRINT, while a combined mask such as {0x00,0x00,0x0A}, a two-byte array or
         * null falls back to NO_INFORMATION_GIVEN.
         */
        public static BiometricType fromByteArray(byte[] pRawType) {
            for (BiometricType t : values()) {
                if (Arrays.equals(pRawType, t.mCode)) {
                    return t;
                }
            }
            return BiometricType.NO_INFORMATION_GIVEN;

        }

        /**
         * Returns the constant's own array, the same one fromByteArray compares against, so
         * callers must not write into it.
         */
        public byte[] getCode() {
            return mCode;
        }

        @Override
        public String toString() {
            return mFullDescription;
        }
    }

    /**
     * Inner class, so it is created through a CBEFF instance, as the constructor does. Both fields
     * stay null when the byte is zero, which toString reports as no information.
     */
    public class BiometricSubtype {

        public Integer mFinger;
        public Boolean mHand;

        public BiometricSubtype(byte raw) {
            if (raw != (byte) 0x00) {
                // Example: raw 0x05 gives 40 after the left shift and 1 after the unsigned right
                // shift, so mFinger is 1 (Thumb).
                this.mFinger = raw << 3 >>> 5;
                // For raw 0x05, (byte)(0x05 << 6) is 64 and 64 >>> 6 is 1, so mHand becomes false,
                // which toString prints as Right; any other result sets true (Left).
                int lHand = (byte) (raw << 6) >>> 6;
                if (lHand == (byte) 0x01) {
                    this.mHand = false;
                } else {
                    this.mHand = true;
                }
            }
        }

        /**
         * Builds the side, then the finger; for example, mHand false and mFinger 1 give "Right -
         * Thumb". A finger of 0 adds no separator, and finger values outside 1..5 add no name.
         */
        public String toString() {
            String ret;
            if (this.mHand == null && this.mFinger == null) {
                ret = "No Information Given";
            } else {
                ret = "";
                if (this.mHand) {
                    ret += "Left";
                } else {
                    ret += "Right";
                }
                if (this.mFinger != null) {
                    if (this.mFinger != 0) {
                        ret += " - ";
                    }
                    switch (mFinger) {
                        case 1:
                            ret += "Thumb";
                            break;
                        case 2:
                            ret += "Pointer Finger";
                            break;
                        case 3:
                            ret += "Middle Finger";
                            break;
                        case 4:
                            ret += "Ring Finger";
                            break;
                        case 5:
                            ret += "Little Finger";
                            break;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Each field stays null when its tag is not found, and digest relies on that to skip the line.
     */
    private String mCBEFFVersion;
    private BiometricType mBiometricType;
    private BiometricSubtype mBiometricSubType;
    private String mCreationDate;
    private String mValidityPeriod;
    private String mPID;
    private byte[] mFormatOwner;
    private byte[] mFormatType;

    /**
     * Probes each tag once, in the order of the tag constants. After reading a tag's data it calls
     * jumpCurrentTagData before the next probe. A tag whose getTag call returns false leaves its
     * field null.
     */
    public CBEFF(byte[] pRaw) {
        try {
            TagParser lParser = new TagParser(pRaw);
            if (lParser.getTag(mCBEFFVersion_TAG)) {
                // Only the first data byte is read, so an empty value throws
                // ArrayIndexOutOfBoundsException; for example, 0x21 gives "2.1".
                byte lVersionByte = lParser.grabCurrentTagData()[0];
                // major version in the high nibble, minor version in the low nibble
                mCBEFFVersion = ((lVersionByte >> 4) & 0x0F) + "." + (lVersionByte & 0x0F);
                lParser.jumpCurrentTagData();
            }
            if (lParser.getTag(mBiometricType_TAG)) {
                mBiometricType = BiometricType.fromByteArray(lParser.grabCurrentTagData());
                lParser.jumpCurrentTagData();
            }
            if (lParser.getTag(mBiometricSubType_TAG)) {
                mBiometricSubType = new BiometricSubtype(lParser.grabCurrentTagData()[0]);
                lParser.jumpCurrentTagData();
            }
            if (lParser.getTag(mCreationDate_TAG)) {
                // Creation date, validity period and PID are kept as the ASCII text of their
                // values, without any parsing.
                mCreationDate = new String(lParser.grabCurrentTagData(), "ASCII");
                lParser.jumpCurrentTagData();
            }
            if (lParser.getTag(mValidityPeriod_TAG)) {
                mValidityPeriod = new String(lParser.grabCurrentTagData(), "ASCII");
                lParser.jumpCurrentTagData();
            }
            if (lParser.getTag(mPID_TAG)) {
                mPID = new String(lParser.grabCurrentTagData(), "ASCII");
                lParser.jumpCurrentTagData();
            }
            if (lParser.getTag(mFormatOwner_TAG)) {
                // Owner and type keep the raw bytes; digest names the owner and prints the type in
                // hex.
                mFormatOwner = lParser.grabCurrentTagData();
                lParser.jumpCurrentTagData();
            }
            if (lParser.getTag(mFormatType_TAG)) {
                mFormatType = lParser.grabCurrentTagData();
                lParser.jumpCurrentTagData();
            }
        } catch (UnsupportedEncodingException e) {
            // Reached only if a String constructor rejects the "ASCII" charset name. Fields read
            // before that keep their values, the later ones stay null, and no exception reaches
            // the caller.
            e.printStackTrace();
        }
    }

    public String cbeffVersion() {
        return mCBEFFVersion;
    }

    public BiometricType biometricType() {
        return mBiometricType;
    }

    public BiometricSubtype biometricSubType() {
        return mBiometricSubType;
    }

    public String creationDate() {
        return mCreationDate;
    }

    public String validityPeriod() {
        return mValidityPeriod;
    }

    public String pid() {
        return mPID;
    }

    /**
     * Both byte getters return the field's array itself, so a caller's writes show up in later
     * digest output.
     */
    public byte[] formatOwner() {
        return mFormatOwner;
    }

    public byte[] formatType() {
        return mFormatType;
    }

    /**
     * Each present field goes on its own line, prefixed by the string from
     * Utils.generateReturn(tab), between "CBEFF [" and " ]". Absent fields add nothing, so with no
     * tags found the result is "CBEFF [ ]".
     */
    @Override
    public String digest(int tab) {
        StringBuilder builder = new StringBuilder();
        String lReturn = Utils.generateReturn(tab);
        builder.append("CBEFF [");
        if (mCBEFFVersion != null) {
            builder.append(lReturn).append("Version : ").append(mCBEFFVersion);
        }
        if (mBiometricType != null) {
            builder.append(lReturn).append("Biometric Type : ").append(mBiometricType);
        }
        if (mBiometricSubType != null) {
            builder.append(lReturn).append("Biometric Subtype : ").append(mBiometricSubType);
        }
        if (mCreationDate != null) {
            builder.append(lReturn).append("Creation Date : ").append(mCreationDate);
        }
        if (mValidityPeriod != null) {
            builder.append(lReturn).append("Validity Period : ").append(mValidityPeriod);
        }
        if (mPID != null) {
            builder.append(lReturn).append("PID : ").append(mPID);
        }
        if (mFormatOwner != null) {
            // An owner code missing from FORMAT_OWNER_STRINGS prints an empty name after the
            // label.
            builder.append(lReturn).append("Format Owner : ").append(FORMAT_OWNER.toString(mFormatOwner));
        }
        if (mFormatType != null) {
            builder.append(lReturn).append("Format Type : ").append(HexUtils.byte2HexString(mFormatType));
        }
        builder.append(" ]");
        return builder.toString();
    }

    /**
     * Uses an indent of 4 for the digest.
     */
    public String toString() {
        return digest(4);
    }

}
