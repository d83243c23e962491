/*
 * Stand-in for the Open Mobile API's Session with a secure element; this host has none to open.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public abstract class Session {

	public abstract byte[] getATR();

	public abstract void close();

	public abstract Channel openBasicChannel(byte[] aid) throws IOException;

	public abstract Channel openLogicalChannel(byte[] aid) throws IOException;
}
