/*
 * Text-digest contract; nested objects are digested at tab plus INCREMENTS.
 */
package com.brilavio.iso.iso_19794_5;

public interface IndentableDigest {
	
	static public final int INCREMENTS = 4;

	public String digest(int tab);
	
}
