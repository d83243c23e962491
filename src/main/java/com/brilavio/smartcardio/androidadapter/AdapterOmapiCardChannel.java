/*
 * Sends APDUs over one Open Mobile API Channel on behalf of an AdapterOmapiCard. transmit rejects
 * a null channel, passes the command bytes to Channel.transmit, logs both directions in hex at
 * verbose level and wraps the reply as a ResponseAPDU. An I/O failure becomes a CardException.
 */
package com.brilavio.smartcardio.androidadapter;

import android.util.Log;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;
import com.brilavio.smartcardio.ResponseAPDU;
import com.brilavio.utils.HexUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.simalliance.openmobileapi.Channel;

public class AdapterOmapiCardChannel implements ICardChannel {

	private final static String TAG = "AdapterOmapiCardChannel";
	AdapterOmapiCard sdCard;
	Channel channel;
	
	public AdapterOmapiCardChannel(AdapterOmapiCard card, Channel channel) {
		this.sdCard = card;
		this.channel = channel;
	}
	
	@Override
	public ICard getCard() {
		return this.sdCard;
	}

	@Override
	public int getChannelNumber() {
		// Reports 0 whether the wrapped channel is basic or logical.
		return 0;
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU command) throws CardException {
		byte[] res;
		if(channel==null)
			throw new CardException("channel null");
		try {
			Log.v(TAG, String.format("--> %s", HexUtils.byte2HexString(command.getBytes())));
			res = channel.transmit(command.getBytes());
			Log.v(TAG, String.format("<-- %s", HexUtils.byte2HexString(res)));
			return new ResponseAPDU(res);
		} catch (IOException e) {
			throw new CardException(e.getMessage());
		} 
	}

	@Override
	public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
		return 0;
	}

	@Override
	public void close() throws CardException {
		// Closes only this channel; the session and its other channels stay open.
		channel.close();
	}

}
