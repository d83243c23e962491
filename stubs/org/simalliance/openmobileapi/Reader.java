/*
 * Stand-in for the Open Mobile API's Reader: a secure-element slot of the device. This host has no
 * slot of its own; a run or test that plays the device gives a slot the channel of its secure
 * element's applet. The members are those the smartcard adapter calls.
 */
package org.simalliance.openmobileapi;

import com.brilavio.smartcardio.CommandAPDU;

import java.io.IOException;

public class Reader {

	private final String name;
	/** The applet channel of the secure element in this slot; null while the slot is empty. */
	private final Channel channel;

	public Reader(String name, Channel channel) {
		this.name = name;
		this.channel = channel;
	}

	public String getName() {
		return name;
	}

	public boolean isSecureElementPresent() {
		return channel != null;
	}

	/** A session whose channels select the applet of the given AID through the element's channel. */
	public Session openSession() throws IOException {
		if (channel == null) {
			throw new IOException("no secure element in " + name);
		}
		return new Session() {
			@Override
			public byte[] getATR() {
				return null;
			}

			@Override
			public void close() {
			}

			@Override
			public Channel openBasicChannel(byte[] aid) throws IOException {
				if (aid != null) {
					byte[] response = channel.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, aid).getBytes());
					if (response.length < 2 || response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0x00) {
						throw new IOException("applet not selected");
					}
				}
				return channel;
			}

			@Override
			public Channel openLogicalChannel(byte[] aid) throws IOException {
				return openBasicChannel(aid);
			}
		};
	}
}
