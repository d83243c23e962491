/*
 * Hands out the JDK's standard Base64 encoder, so encoded text follows java.util.Base64 rules.
 */
package com.brilavio.utils;

/**
 * Base64 of the library, handed on to the JDK's.
 */
public final class Base64 {

	private Base64() {
	}

	public static java.util.Base64.Encoder getEncoder() {
		return java.util.Base64.getEncoder();
	}
}
