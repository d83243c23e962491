package com.brilavio.piv;

/**
 * Holds four access conditions, always in the order GENERAL AUTHENTICATE, GENERATE PUT, and the
 * CTL variant of each. Each byte is parsed once at construction and never changed afterwards.
 */
public final class PIVAccesConditions {

	private PIVBasicAccesCondition GeneralAuth;
	private PIVBasicAccesCondition GeneratePut;
	private PIVBasicAccesCondition GeneralAuthCTL;
	private PIVBasicAccesCondition GeneratePutCTL;

	/**
	 * @param acs
	 *            the four access condition bytes, in the same order as the
	 *            other constructor
	 */
	public PIVAccesConditions(byte[] acs) {
		// The array must hold at least four bytes or indexing throws. Bytes past the fourth are
		// ignored, and the order must match the other constructor.
		this.GeneralAuth = new PIVBasicAccesCondition(acs[0]);
		this.GeneratePut = new PIVBasicAccesCondition(acs[1]);
		this.GeneralAuthCTL = new PIVBasicAccesCondition(acs[2]);
		this.GeneratePutCTL = new PIVBasicAccesCondition(acs[3]);
	}

	/**
	 * @param ac1
	 *            the GENERAL_AUTHENTICATE access condition
	 * @param ac2
	 *            the GENERATE PUT access condition
	 * @param ac3
	 *            the GENERAL_AUTHENTICATE CTL access condition
	 * @param ac4
	 *            the GENERATE PUT CTL access condition
	 */
	public PIVAccesConditions(byte ac1, byte ac2, byte ac3, byte ac4) {
		this.GeneralAuth = new PIVBasicAccesCondition(ac1);
		this.GeneratePut = new PIVBasicAccesCondition(ac2);
		this.GeneralAuthCTL = new PIVBasicAccesCondition(ac3);
		this.GeneratePutCTL = new PIVBasicAccesCondition(ac4);
	}

	/**
	 * @return the GENERAL_AUTHENTICATE APDU access condition
	 */
	public PIVBasicAccesCondition getGeneralAuth() {
		return this.GeneralAuth;
	}

	/**
	 * @return the GENERATE PUT apdu access condition
	 */
	public PIVBasicAccesCondition getGeneratePut() {
		return this.GeneratePut;
	}

	/**
	 * @return the GENERAL_AUTHENTICATE APDU CTL access condition
	 */
	public PIVBasicAccesCondition getGeneralAuthCTL() {
		return this.GeneralAuthCTL;
	}

	/**
	 * @return the GENERATE PUT apdu CTL access condition
	 */
	public PIVBasicAccesCondition getGeneratePutCTL() {
		return this.GeneratePutCTL;
	}
}
