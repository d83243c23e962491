/*
 * Mutable holder passed to a method so that it can hand an int back through it.
 */
package com.elrilix.mobile.mobileauth;

/**
 * An int that a callee can set for its caller.
 */
public class CommonInteger {

	public int mInteger;

	public CommonInteger(int _value) {
		mInteger = _value;
	}
}
