package com.brilavio.piv;

import com.brilavio.AccesConditionType.AccesCondition;

public final class PIVBasicAccesCondition {

	// DO NOT EDIT THOSE VALUES
	private static final byte ALWAYS_VALUE = 0x00;
	private static final byte MUTH_ATUH_VALUE = 0x07;
	private static final byte PIN_OR_BIO_VALUE = 0x02;
	private static final byte PIN_AND_BIO_VALUE = 0x03;
	private static final byte PIN_NON_REPUDATION_VALUE = 0x04;
	private static final byte PIN_OR_BIO_NON_REPUDIATON_VALUE = 0x05;
	private static final byte NEVER_VALUE = (byte) 0xFF;
	private static final byte PIN_VALUE = 0x01;
	private static final byte ADMIN_VALUE = 0x06;
	private static final byte PIN_OR_BIO_OR_ADMIN = 0x08;
	private AccesCondition ac;

	private void parseAccessCondition(byte ac) {
		switch (ac) {
		case (ALWAYS_VALUE):
			this.ac = AccesCondition.ALWAYS;
			break;
		case (MUTH_ATUH_VALUE):
			this.ac = AccesCondition.MUTH_ATUH;
			break;
		case (PIN_OR_BIO_VALUE):
			this.ac = AccesCondition.PIN_OR_BIO;
			break;
		case (PIN_AND_BIO_VALUE):
			this.ac = AccesCondition.PIN_AND_BIO;
			break;
		case (PIN_NON_REPUDATION_VALUE):
			this.ac = AccesCondition.PIN_NON_REPUDATION;
			break;
		case (PIN_OR_BIO_NON_REPUDIATON_VALUE):
			this.ac = AccesCondition.PIN_OR_BIO_NON_REPUDIATON;
			break;
		case (NEVER_VALUE):
			this.ac = AccesCondition.NEVER;
			break;
		case (ADMIN_VALUE):
			this.ac = AccesCondition.ADMIN;
			break;
		case (PIN_VALUE):
			this.ac = AccesCondition.PIN;
			break;
		case (PIN_OR_BIO_OR_ADMIN):
			this.ac = AccesCondition.PIN;
			break;
		}
	}

	public PIVBasicAccesCondition(byte ac) {
		parseAccessCondition(ac);
	}

	public boolean isNonRepudiation() {
		return (AccesCondition.PIN_NON_REPUDATION == ac || AccesCondition.PIN_OR_BIO_NON_REPUDIATON == ac);
	}
}
