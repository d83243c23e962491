/*
 * Transforms each outgoing command and each incoming response around the channel exchange in
 * ApduStack.
 */
package com.brilavio.smartcardio.stack;

import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ResponseAPDU;

public interface ISecureMessaging {

	public CommandAPDU wrap(CommandAPDU command);

	public ResponseAPDU unwrap(ResponseAPDU response);

}
