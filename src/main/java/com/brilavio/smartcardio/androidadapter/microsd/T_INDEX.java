/*
 * Holds one interface-byte group from an ATR: presence flags for TA–TD, the raw TA and TD bytes,
 * and the F, D, clock limit and protocol derived from them.
 */
package com.brilavio.smartcardio.androidadapter.microsd;

public class T_INDEX
{
	char TA, TD;
	/**
	 * ATR.parse fills each flag with a single bit, so it is 0 or 1.
	 */
	int isTA, isTB, isTC, isTD;
	long F, D, clkMax;
	int protocol;
	
	public T_INDEX(int isTA2, int isTB2, int isTC2, int isTD2) {
		isTA = isTA2;
		isTB = isTB2;
		isTC = isTC2;
		isTD = isTD2;
	}
	
	public String toString() {
		return "T_INDEX [isTA=" + isTA + ", isTB=" + isTB + ", isTC=" + isTC
				+ ", isTD=" + isTD + ", TA=0x" + Integer.toHexString(TA) + ", TD=0x"
				+ Integer.toHexString(TD) + ", F=" + F + ", D=" + D + ", clkMax="
				+ clkMax + ", protocol=" + protocol + "]";
	}
	
}
