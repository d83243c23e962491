/*
 * Encodes a short command APDU once, in the constructor, from the four header bytes, optional data
 * and an expected length Ne. The getters return the masked fields and copies of the data and the
 * encoding, so an instance never changes after construction.
 */
package com.brilavio.smartcardio;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * A short command APDU: CLA INS P1 P2 [Lc data] [Le].
 * Without data, Ne = 0 gives the 4-byte case 1; with data, Ne = 0 still sends Le 00, which asks for the
 * maximum (ApduBuilder relies on it). Ne of 256 is sent as 00.
 */
public class CommandAPDU implements ICommandAPDU, Serializable {

	private static final long serialVersionUID = 1L;

	private final int cla, ins, p1, p2, ne;
	private final byte[] data;
	private final byte[] apdu;

	public CommandAPDU(int cla, int ins, int p1, int p2) {
		this(cla, ins, p1, p2, null, 0);
	}

	public CommandAPDU(int cla, int ins, int p1, int p2, int ne) {
		this(cla, ins, p1, p2, null, ne);
	}

	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
		// Passes Ne = -1, the only way to send data with no Le byte; the other data constructor
		// always appends Le.
		this(cla, ins, p1, p2, data, -1);
	}

	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
		this.cla = cla & 0xFF;
		this.ins = ins & 0xFF;
		this.p1 = p1 & 0xFF;
		this.p2 = p2 & 0xFF;
		this.data = data == null ? new byte[0] : data.clone();
		// The check runs before Ne is clamped, so a negative Ne passes here and is stored as 0.
		if (this.data.length > 255 || ne > 256) {
			throw new IllegalArgumentException("only short APDUs are supported");
		}
		this.ne = Math.max(ne, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(this.cla);
		out.write(this.ins);
		out.write(this.p1);
		out.write(this.p2);
		if (this.data.length > 0) {
			out.write(this.data.length);
			out.write(this.data, 0, this.data.length);
			// ne is the argument, not the clamped field: -1 omits Le, 0 writes 00, and 256 also
			// writes 00 because 256 & 0xFF is 0.
			if (ne >= 0) {
				out.write(ne & 0xFF);
			}
		} else if (ne > 0) {
			out.write(ne & 0xFF);
		}
		this.apdu = out.toByteArray();
	}

	@Override
	public byte[] getBytes() {
		return apdu.clone();
	}

	@Override
	public int getCLA() {
		return cla;
	}

	@Override
	public byte[] getData() {
		return data.clone();
	}

	@Override
	public int getINS() {
		return ins;
	}

	@Override
	public int getNc() {
		return data.length;
	}

	@Override
	public int getNe() {
		return ne;
	}

	@Override
	public int getP1() {
		return p1;
	}

	@Override
	public int getP2() {
		return p2;
	}
}
