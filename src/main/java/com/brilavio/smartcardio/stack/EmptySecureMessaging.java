/*
 * Pass-through secure-messaging layer: wrap and unwrap return their argument unchanged, so
 * ApduStack exchanges plain APDUs.
 */
package com.brilavio.smartcardio.stack;

import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ResponseAPDU;

public class EmptySecureMessaging implements ISecureMessaging {

	@Override
	public CommandAPDU wrap(CommandAPDU command) {
		return command;
	}

	@Override
	public ResponseAPDU unwrap(ResponseAPDU response) {
		return response;
	}

}
