/*
 * Stand-in for the Open Mobile API's Channel to a secure-element applet; this host has none.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public abstract class Channel {

	public abstract byte[] transmit(byte[] command) throws IOException;

	public abstract void close();
}
