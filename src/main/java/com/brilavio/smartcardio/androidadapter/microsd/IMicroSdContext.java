/*
 * Supplies microSD settings for forcing T=1, skipping PPS, and timeout.
 */
package com.brilavio.smartcardio.androidadapter.microsd;

public interface IMicroSdContext {

	boolean getForceT1();
	boolean getDisablePPS();
	int getTimeout();
}
