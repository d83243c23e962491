/*
 * Stand-in for the Open Mobile API's Reader: a secure-element slot of the device. None exists on
 * this host (SEService lists none); the members are those the smartcard adapter calls.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Reader {

	private final String name;

	public Reader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isSecureElementPresent() {
		return false;
	}

	public Session openSession() throws IOException {
		throw new IOException("no secure element in " + name);
	}
}
