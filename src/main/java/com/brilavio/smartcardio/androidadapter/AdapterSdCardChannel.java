/*
 * Sends command APDUs through the native SmartSDLib call and wraps each reply in a ResponseAPDU.
 * The bytes are converted to the char arrays the library takes, and the reply is converted back. A
 * command that also implements IMicroSdContext supplies its own timeout, and other commands use
 * DEFAULT_TIMEOUT. The channel keeps only the card and its library object, with nothing carried
 * between calls.
 */
package com.brilavio.smartcardio.androidadapter;

import OT.Library.SmartSDLib;

import android.util.Log;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;
import com.brilavio.smartcardio.ResponseAPDU;
import com.brilavio.smartcardio.androidadapter.microsd.IMicroSdContext;
import com.brilavio.smartcardio.androidadapter.microsd.MSDUtils;
import com.brilavio.utils.HexUtils;

import java.nio.ByteBuffer;

public class AdapterSdCardChannel implements ICardChannel {
	
	private final static String TAG = "AdapterSdCardChannel";
	/**
	 * Used when the command carries no timeout of its own, and passed unchanged to the native
	 * call.
	 */
	private final static int DEFAULT_TIMEOUT = 10000;
	
	AdapterSdCard sdCard;
	SmartSDLib sdlib;
	
	public AdapterSdCardChannel(AdapterSdCard card) {
		sdCard = card;
		sdlib = card.getSdLib();
	}

	@Override
	public ICard getCard() {
		return sdCard;
	}

	@Override
	public int getChannelNumber() {
		// Only channel 0 exists, because AdapterSdCard hands out this same kind of channel for
		// logical-channel requests too.
		return 0;
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU command) throws CardException {
		return command instanceof IMicroSdContext ?
				sendApdu(command.getBytes(), ((IMicroSdContext) command).getTimeout())
			: 
				sendApdu(command.getBytes(), DEFAULT_TIMEOUT);
	}

	@Override
	public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
		return 0;
	}

	@Override
	public void close() throws CardException {
		// Unlike AdapterSdCard.disconnect, a nonzero status is only logged here, so close never
		// throws for it.
		final char cRet = sdlib.OT_SmartSDCard_Endtransmission();
		if (cRet==0){
			Log.v(TAG, "OT_SmartSDCard_Endtransmission ok");
		} else {
			Log.w(TAG, String.format("Error in OT_SmartSDCard_Endtransmission : 0x" + Integer.toHexString(cRet)));
		}
	}

	private ResponseAPDU sendApdu(byte[] commandApdu, final int timeout) throws CardException {
		try {
			byte[] responseApdu;
			// Reply buffer for the native call, which writes the reply length into intAPDU_len[0].
			final char[] cData = new char[8192];
			final int [] intAPDU_len = new int[1];
			
			Log.v(TAG, String.format("--> %s", HexUtils.byte2HexString(commandApdu)));
			
			final char [] command = MSDUtils.byteArrToCharArr(commandApdu);
			
	        final char cRet = sdlib.OT_SmartSDCard_AccessAPDUCommand(command.length, command, intAPDU_len, cData, timeout);
	        
			if (cRet != 0) {
				throw new CardException("OT_SmartSDCard_AccessAPDUCommand Error: 0x" + Integer.toHexString(cRet));
			}
			
			// A success status with no reply bytes is also rejected, so callers never receive an
			// empty response.
			if (intAPDU_len[0]==0) {
				throw new CardException("OT_SmartSDCard_AccessAPDUCommand Error: returned a response lenght zero");
			}
			
			// Only the first intAPDU_len[0] chars are converted, and the rest of the 8192-char
			// buffer is ignored.
			responseApdu = MSDUtils.charArrToByteArr(cData, intAPDU_len[0]);
			
			Log.v(TAG, String.format("<-- %s", HexUtils.byte2HexString(responseApdu)));
			
			return new ResponseAPDU(responseApdu);
			
		} catch (Exception e) {
			throw new CardException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}
	
}
