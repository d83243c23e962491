/*
 * Holds the decoded facial attributes of one record: landmark count, gender, eye and hair colour
 * codes, a 24-bit property mask, a 16-bit expression mask, and pose angles with their
 * uncertainties. Nothing in this class assigns the protected fields, so their values come from
 * code that extends it or shares its package, and the class only exposes them through accessors.
 * The static maps turn the raw gender and colour bytes into labels. The two inner classes unpack
 * their bit masks into flags, which digest and toString render as text.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFacialInformation implements IndentableDigest {
	

	protected short  mNumberOfLandmarkPoints;

	/**
	 * Raw code byte; its label is found with GENDER.get(mGender), and a code missing from the map
	 * gives null.
	 */
	protected byte   mGender;
	protected byte   mEyeColor;
	protected byte   mHairColor;
	protected Properties mProperties;
	protected Expression mExpression;
	
	/**
	 * Pose values are plain ints, with no range check or unit conversion anywhere in this class.
	 */
	protected int mPoseYaw;
	protected int mPosePitch;
	protected int mPoseRoll;
	protected int mPoseYawUncertainty;
	protected int mPosePitchUncertainty;
	protected int mPoseRollUncertainty;

	/**
	 * Keys are Byte objects, so a lookup must pass a byte; an int argument autoboxes to Integer
	 * and returns null even for a listed code.
	 */
	public final static  Map<Byte, String> HAIR_COLOR ;
	public final static  Map<Byte, String> EYE_COLOR ;
	public final static  Map<Byte, String> GENDER ;
	
	static {
		
		// One scratch variable serves all three tables, and each map is wrapped as unmodifiable
		// before the variable points to a fresh HashMap, so later puts never reach a table that is
		// already published.
		Map<Byte, String> _mAux = new HashMap<Byte, String>();
		_mAux.put((byte) 0, "Unspecified");
		_mAux.put((byte) 1, "Male");
		_mAux.put((byte) 2, "Female");
		// (byte) -1 is the signed form of 0xFF, so a raw field byte of 0xFF finds this entry.
		_mAux.put((byte) -1, "Unknown");
	
		// The wrapper rejects any put or remove with UnsupportedOperationException.
		GENDER = Collections.unmodifiableMap(_mAux);
		
		_mAux = new HashMap<Byte, String>();
		_mAux.put((byte) 0, "Unspecified");
		_mAux.put((byte) 1,"Black");
		_mAux.put((byte) 2,"Blue");
		_mAux.put((byte) 3,"Brown");
		_mAux.put((byte) 4,"Gray");
		_mAux.put((byte) 5,"Green");
		_mAux.put((byte) 6,"Multi-Colored");
		_mAux.put((byte) 7,"Pink");
		_mAux.put((byte) -1,"Other/Unkown");
		
		EYE_COLOR = Collections.unmodifiableMap(_mAux);
		

		
		_mAux = new HashMap<Byte, String>();		
		_mAux.put((byte) 0,"Unspecified");
		_mAux.put((byte) 1,"Bald");
		_mAux.put((byte) 2,"Black");
		_mAux.put((byte) 3,"Blonde");
		_mAux.put((byte) 4,"Brown");
		_mAux.put((byte) 5,"Gray");
		_mAux.put((byte) 6,"White");
		_mAux.put((byte) 7,"Red");
		_mAux.put((byte) -1,"Unkown/Other");		
		HAIR_COLOR = Collections.unmodifiableMap(_mAux);	
		
	}

	public short numberOfLandmarkPoints() {
		return mNumberOfLandmarkPoints;
	}

	public byte gender() {
		return mGender;
	}

	public byte eyeColor() {
		return mEyeColor;
	}

	public byte hairColor() {
		return mHairColor;
	}

	public Properties properties() {
		return mProperties;
	}

	public Expression expression() {
		return mExpression;
	}

	public int poseYaw() {
		return mPoseYaw;
	}

	public int posePitch() {
		return mPosePitch;
	}

	public int poseRoll() {
		return mPoseRoll;
	}

	public int poseYawUncertainty() {
		return mPoseYawUncertainty;
	}

	public int posePitchUncertainty() {
		return mPosePitchUncertainty;
	}

	public int poseRollUncertainty() {
		return mPoseRollUncertainty;
	}
	

	/**
	 * Delegates to digest with an indent of 4; digest is left to each concrete subclass.
	 */
	@Override
	public String toString() {
		return digest(4);
	}

	/**
	 * Non-static inner class, so creating one needs an enclosing instance, as in outer.new
	 * Properties(mask).
	 */
	public class Properties implements IndentableDigest {
		
		private boolean mPropertiesAreSpecified; 
		private boolean mGlasses; 
		private boolean mMoustache; 
		private boolean mBeard; 
		private boolean mTeethVisible; 
		private boolean mPupilNotVisible; 
		private boolean mMouthOpen; 
		private boolean mLeftEyePatch; 
		private boolean mRightEyePatch; 
		private boolean mDarkGlasses; 
		private boolean mHeadCovering; 
		private boolean mFeatureDistortingMedicalCondition; 

		/**
		 * Reads the mask big-endian: three bytes, with bit 0 in the low bit of the last byte.
		 */
		public Properties(byte[] pPropertiesMask){
			
			
			// Any other length, including an empty array, is rejected with an
			// IllegalArgumentException that has no message; a null array fails here with
			// NullPointerException.
			if (pPropertiesMask.length != 3){
				throw new IllegalArgumentException();
			}
			
			// bit 0 is the least significant bit of the last byte
			BitSet lBits = new BitSet();
			for (int i = 0; i < pPropertiesMask.length*8 ; i++) {
				// Bit i sits in byte length - i/8 - 1 at position i%8; for i = 9 that is byte 1,
				// mask 0x02. Bit 7 also works: a byte of 0x80 widens to a negative int, but & 128
				// still gives 128, which is greater than 0.
				if ((pPropertiesMask[(pPropertiesMask.length - i/8 - 1)] & (1 << (i%8))) > 0) {
					lBits.set(i) ;
				}
			}
			
			// Only bits 0 to 11 are kept, and bits 12 to 23 are decoded into the BitSet and then
			// dropped. Example: the mask {0x00, 0x02, 0x03} sets bits 0, 1 and 9, which gives
			// specified, glasses and dark glasses.
			mPropertiesAreSpecified  = lBits.get(0);
			mGlasses  = lBits.get(1);
			mMoustache   = lBits.get(2) ;
			mBeard   = lBits.get(3);
			mTeethVisible   = lBits.get(4) ;
			mPupilNotVisible   = lBits.get(5);
			mMouthOpen  = lBits.get(6);
			mLeftEyePatch   = lBits.get(7) ;
			mRightEyePatch   = lBits.get(8) ;
			mDarkGlasses  = lBits.get(9) ;
			mHeadCovering   = lBits.get(10) ;
			mFeatureDistortingMedicalCondition   =  lBits.get(11) ;
		}
			
        public boolean isPropertiesAreSpecified() {
        	return mPropertiesAreSpecified;
        }
        
        public boolean isGlasses() {
        	return mGlasses;
        }
        
        public boolean isMoustache() {
        	return mMoustache;
        }
        
        public boolean isBeard() {
        	return mBeard;
        }
        
        public boolean isTeethVisible() {
        	return mTeethVisible;
        }
        
        public boolean isPupilNotVisible() {
        	return mPupilNotVisible;
        }
        
        public boolean isMouthOpen() {
        	return mMouthOpen;
        }
        
        public boolean isLeftEyePatch() {
        	return mLeftEyePatch;
        }
        
        public boolean isRightEyePatch() {
        	return mRightEyePatch;
        }
        
        public boolean isDarkGlasses() {
        	return mDarkGlasses;
        }
        
        
        public boolean isHeadCovering() {
        	return mHeadCovering;
        }
        
        public boolean isFeatureDistortingMedicalCondition() {
        	return mFeatureDistortingMedicalCondition;
        }

		@Override
		public String digest(int tab) {
			
			String lReturn = Utils.generateReturn(tab);
			StringBuilder b = new StringBuilder();			
			// With the specified bit clear, every other flag is ignored and only "No Properties"
			// is written. With that bit set but no flag true, the result is an empty string.
			if (mPropertiesAreSpecified){
				
				if (mGlasses) {
					// Each label is preceded by the string from Utils.generateReturn(tab), so the
					// indentation that the caller chooses applies to every flag.
					b.append(lReturn);	
					b.append("Glasses");				
				}
				if (mMoustache) {
					b.append(lReturn);
					b.append("Moustache");					
				}
				if (mBeard) {
					b.append(lReturn);
					b.append("Beard");
				}
				if (mTeethVisible) {
					b.append(lReturn);
					b.append("Teeth Visible");
				}	
				if (mPupilNotVisible) {
					b.append(lReturn);	
					b.append("Pupil or Iris not Visible");
				}
				if (mMouthOpen) {
					b.append(lReturn);
					b.append("Mouth Open");
				}
				if (mLeftEyePatch) {
					b.append(lReturn);
					b.append("Left Eye Patch");
				}
				if (mRightEyePatch) {
					b.append(lReturn);
					b.append("Right Eye Patch");
				}
				if (mDarkGlasses) {
					b.append(lReturn);
					b.append("Medical Dark Glasses");
				}
				if (mHeadCovering) {
					b.append(lReturn);
					b.append("Head Covering");
				}
				if (mFeatureDistortingMedicalCondition) {
					b.append(lReturn);	
					b.append("Feature Distoring Medical Condition");
				}			
				
			} else{
				b.append(lReturn);
				b.append("No Properties");
			}	
			
			return b.toString();
			
		}
		
		/**
		 * Joins the set flags with "-" in bit order, for example "Glasses-Moustache", without the
		 * separator that digest adds.
		 */
		@Override
		public String toString() {
			String s;
			if (mPropertiesAreSpecified){
				StringBuilder b = new StringBuilder();			
				if (mGlasses) {
					b.append("Glasses");
					b.append("-");
				}
				if (mMoustache) {
					b.append("Moustache");
					b.append("-");
				}
				if (mBeard) {
					b.append("Beard");
					b.append("-");
				}
				if (mTeethVisible) {
					b.append("Teeth Visible");
					b.append("-");
				}	
				if (mPupilNotVisible) {
					b.append("Pupil or Iris not Visible");
					b.append("-");
				}
				if (mMouthOpen) {
					b.append("Mouth Open");
					b.append("-");
				}
				if (mLeftEyePatch) {
					b.append("Left Eye Patch");
					b.append("-");
				}
				if (mRightEyePatch) {
					b.append("Right Eye Patch");
					b.append("-");
				}
				if (mDarkGlasses) {
					b.append("Medical Dark Glasses");
					b.append("-");
				}
				if (mHeadCovering) {
					b.append("Head Covering");
					b.append("-");
				}
				if (mFeatureDistortingMedicalCondition) {
					b.append("Feature Distoring Medical Condition");
					b.append("-");
				}	
				// drop the trailing separator
				if (b.length() > 0) {
					b.deleteCharAt(b.length() - 1);
				}
				s = b.toString();
			} else{
				s = "No Properties";
			}				
			return s ;
		}

	}
	
	/**
	 * Inner class like Properties, decoding a 2-byte expression mask with the same bit numbering.
	 */
	public class Expression implements IndentableDigest{
	
		private boolean mExpressionsAreSpecified;
		private boolean mNeutral;  
		private boolean mSmile;  
		private boolean mRaisedEyebrows;  
		private boolean mEyesLookingAwayFromCamera;  
		private boolean mSquinting;  
		private boolean mFrowning;  

		
		private byte[] mRawMaskValue;
		
		public Expression(byte[] pPropertiesMask){
			
			// Exactly two bytes are accepted, and only bits 0 to 6 are used, all of them in the
			// last byte.
			if (pPropertiesMask.length != 2){
				throw new IllegalArgumentException();
			}
			// bit 0 is the least significant bit of the last byte
			BitSet lBits = new BitSet();
			for (int i = 0; i < pPropertiesMask.length*8 ; i++) {
				if ((pPropertiesMask[(pPropertiesMask.length - i/8 - 1)] & (1 << (i%8))) > 0) {
					lBits.set(i) ;
				}
			}
			
			mExpressionsAreSpecified  = lBits.get(0);
			mNeutral  = lBits.get(1);
			mSmile  = lBits.get(2);
			mRaisedEyebrows  = lBits.get(3);
			mEyesLookingAwayFromCamera  = lBits.get(4);
			mSquinting  = lBits.get(5);
			mFrowning  = lBits.get(6);
			
			// Keeps the caller's array itself, not a copy, so rawMaskValue returns that same array
			// and later writes to it leave the decoded flags unchanged.
			mRawMaskValue = pPropertiesMask;
			
		}
			
		public boolean isExpressionsAreSpecified() {
			return mExpressionsAreSpecified;
		}

		public boolean isNeutral() {
			return mNeutral;
		}

		public boolean isSmile() {
			return mSmile;
		}

		public boolean isRaisedEyebrows() {
			return mRaisedEyebrows;
		}

		public boolean isEyesLookingAwayFromCamera() {
			return mEyesLookingAwayFromCamera;
		}

		public boolean isSquinting() {
			return mSquinting;
		}

		public boolean isFrowning() {
			return mFrowning;
		}
		
		public byte[] rawMaskValue(){
			return mRawMaskValue;
		}
		
		@Override
		public String digest(int tab){
			
			String lReturn = Utils.generateReturn(tab);
			StringBuilder b = new StringBuilder();			
			// Same rule as Properties.digest: a clear bit 0 gives "No Expression" and hides every
			// other flag.
			if (mExpressionsAreSpecified){
				if (mNeutral) {
					b.append(lReturn);	
					b.append("Neutral");				
				}
				if (mSmile) {
					b.append(lReturn);
					b.append("Smile");					
				}
				if (mRaisedEyebrows) {
					b.append(lReturn);
					b.append("Raised Eyebrows");
				}	
				if (mEyesLookingAwayFromCamera) {
					b.append(lReturn);	
					b.append("Eyes Looking Away From Camera");
				}
				if (mSquinting) {
					b.append(lReturn);
					b.append("Squinting");
				}
				if (mFrowning) {
					b.append(lReturn);
					b.append("Frowning");
				}				
			} else{
				b.append(lReturn);
				b.append("No Expression");
			}			
			return b.toString();
		}

		@Override
		public String toString() {
			return digest(4) ;
		}
	}

}
