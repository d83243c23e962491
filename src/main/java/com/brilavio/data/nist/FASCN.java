/*
 * Decodes a FASC-N into six digit strings. The constructor unpacks the first 200 bits, most
 * significant bit of each byte first, into 40 five-bit characters. It rejects any character with
 * an even count of ones and checks the start sentinel, then reads each field with digits at its
 * fixed character position.
 */
package com.brilavio.data.nist;

import java.io.IOException;

/**
 * A FASC-N (SEIWG-012): 40 five-bit characters, each four data bits least significant first and an odd
 * parity bit: start sentinel, agency code (4 digits), system code (4), credential number (6), credential
 * series (1), individual credential issue (1), person identifier (10), each field after a separator.
 */
public class FASCN {

	private static final int START_SENTINEL = 0x0B;

	private final String agencyCode;
	private final String systemCode;
	private final String credentialNumber;
	private final String credentialSeries;
	private final String individualCredentialIssue;
	private final String personIdentifier;

	public FASCN(byte[] raw) throws IOException {
		// 40 characters of 5 bits take 200 bits, that is 25 bytes; any later bytes are ignored.
		if (raw == null || raw.length < 25) {
			throw new IOException("FASC-N too short");
		}
		int[] chars = new int[40];
		for (int c = 0; c < 40; c++) {
			int value = 0;
			int ones = 0;
			for (int b = 0; b < 5; b++) {
				// Character c begins at bit c*5: for c = 3, bits 15 to 19 are the lowest bit of
				// raw[1] and the top four bits of raw[2].
				int bit = c * 5 + b;
				int set = (raw[bit / 8] >> (7 - bit % 8)) & 1;
				ones += set;
				if (b < 4) {
					value |= set << b;
				}
			}
			if (ones % 2 == 0) {
				throw new IOException("FASC-N parity error at character " + c);
			}
			chars[c] = value;
		}
		if (chars[0] != START_SENTINEL) {
			throw new IOException("FASC-N start sentinel missing");
		}
		// Fields start one past each separator, so characters 5, 10, 17, 19 and 21 are skipped,
		// and 32 to 39 only pass the parity check.
		agencyCode = digits(chars, 1, 4);
		systemCode = digits(chars, 6, 4);
		credentialNumber = digits(chars, 11, 6);
		credentialSeries = digits(chars, 18, 1);
		individualCredentialIssue = digits(chars, 20, 1);
		personIdentifier = digits(chars, 22, 10);
	}

	/**
	 * Appends each character as one decimal digit, so the string has exactly count digits and
	 * keeps leading zeros.
	 */
	private static String digits(int[] chars, int from, int count) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + count; i++) {
			if (chars[i] > 9) {
				throw new IOException("FASC-N digit expected at character " + i);
			}
			sb.append(chars[i]);
		}
		return sb.toString();
	}

	public String getAgencyCode() {
		return agencyCode;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public String getCredentialNumber() {
		return credentialNumber;
	}

	public String getCredentialSeries() {
		return credentialSeries;
	}

	public String getIndividualCredentialIssue() {
		return individualCredentialIssue;
	}

	public String getPersonIdentifier() {
		return personIdentifier;
	}
}
