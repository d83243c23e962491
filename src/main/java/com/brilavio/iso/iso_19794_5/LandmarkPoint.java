/*
 * Parses one 8-byte landmark record and exposes its values through getters and an indented digest;
 * toString is digest at one INCREMENTS step. The record holds a type byte, a code byte, then X, Y
 * and Z as signed big-endian shorts.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LandmarkPoint implements IndentableDigest {
	private byte mPointType;
	private byte mPointCode;
	private short mXCoordinate;
	private short mYCoordinate;
	private short mZCoordinate;

	public LandmarkPoint(byte[] pRawBlock) {
		// Exactly 1 + 1 + 3 × 2 = 8 bytes are required. Values are copied into primitive fields
		// and the array is not kept, so callers may reuse their buffer.
		if (pRawBlock.length != 8) {
			throw new IllegalArgumentException();
		}
		ByteBuffer lBuff = ByteBuffer.wrap(pRawBlock);
		lBuff.order(ByteOrder.BIG_ENDIAN);

		mPointType = lBuff.get();
		mPointCode = lBuff.get();
		mXCoordinate = lBuff.getShort();
		mYCoordinate = lBuff.getShort();
		mZCoordinate = lBuff.getShort();
	}

	/**
	 * @return the pointType
	 */
	public byte pointType() {
		return mPointType;
	}

	/**
	 * @return the pointCode
	 */
	public byte pointCode() {
		return mPointCode;
	}

	/**
	 * @return the xCoordinate
	 */
	public short xCoordinate() {
		return mXCoordinate;
	}

	/**
	 * @return the yCoordinate
	 */
	public short yCoordinate() {
		return mYCoordinate;
	}

	/**
	 * @return the zCoordinate
	 */
	public short zCoordinate() {
		return mZCoordinate;
	}

	@Override
	public String digest(int Tab) {
		String lReturn = Utils.generateReturn(Tab);
		return  "LandmarkPoint [" + lReturn 
				+ "Type : " + mPointType + lReturn 
				+ "Code : " + mPointCode + lReturn 
				+ "X : " + mXCoordinate + lReturn 
				+ "Y : " + mYCoordinate + lReturn
				+ "Z : " + mZCoordinate + " ]";
	}
	
	/**
	 * Equivalent to {@link #digest(INCREMENTS)
	 */
	@Override
	public String toString() {
		return digest(INCREMENTS);
	}

}
