/*
 * Sends APDUs to an NFC IsoDep tag on behalf of an AdapterNfcCard. transmit passes the command
 * bytes to transceive, logs both directions in hex at verbose level and wraps the reply as a
 * ResponseAPDU. A channel keeps no state beyond its card and IsoDep, so all channels on one card
 * share the same connection.
 */
package com.brilavio.smartcardio.androidadapter;

import android.nfc.tech.IsoDep;
import android.util.Log;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;
import com.brilavio.smartcardio.ResponseAPDU;
import com.brilavio.utils.HexUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AdapterNfcCardChannel implements ICardChannel {

	private final static String TAG = "AdapterNfcCardChannel";
	AdapterNfcCard nfcCard;
	IsoDep isoDep;
	
	public AdapterNfcCardChannel(AdapterNfcCard card, IsoDep isoDep) {
		this.nfcCard = card;
		this.isoDep = isoDep;
	}
	
	/**
	 * Takes the IsoDep from the card, which gives the same result as passing card.getIsoDep() to
	 * the other constructor.
	 */
	public AdapterNfcCardChannel(AdapterNfcCard card) {
		this.nfcCard = card;
		this.isoDep = card.getIsoDep();
	}

	@Override
	public ICard getCard() {
		return this.nfcCard;
	}

	@Override
	public int getChannelNumber() {
		// Every channel here reports number 0, the basic channel.
		return 0;
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU command) throws CardException {
		byte[] res;
		try {
			Log.v(TAG, String.format("--> %s", HexUtils.byte2HexString(command.getBytes())));
			res = isoDep.transceive(command.getBytes());
			Log.v(TAG, String.format("<-- %s", HexUtils.byte2HexString(res)));
			return new ResponseAPDU(res);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		} catch (Exception e) {
			throw new CardException(e.getClass().getSimpleName()+" : "+e.getMessage());		}

	}

	@Override
	public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
		return 0;
	}

	@Override
	public void close() throws CardException {

	}

}
