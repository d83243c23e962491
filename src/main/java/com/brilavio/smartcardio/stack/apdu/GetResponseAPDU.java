/*
 * Builds a GET RESPONSE command (INS 0xC0, P1 and P2 zero) from a class byte and an expected
 * length, which defaults to 0.
 */
package com.brilavio.smartcardio.stack.apdu;

import com.brilavio.smartcardio.CommandAPDU;

public class GetResponseAPDU extends CommandAPDU{

	private static final long serialVersionUID = 3189013446107262796L;
	public static int INS = 0xC0;

	public GetResponseAPDU(int cla, int le) {
		super(cla, INS, 0x00, 0x00, le);
	}
	
	public GetResponseAPDU( int cla) {
		super(cla, INS, 0x00, 0x00,0);
	}
	
	
}
