/*
 * Wraps a native SmartSDLib object as an ICard that holds a fixed ATR and protocol string. Each
 * channel it hands out is a new AdapterSdCardChannel over the same library object and is numbered
 * 0, so logical-channel requests fall back to the basic channel. Disconnecting ends the native
 * transmission and turns a nonzero status into a CardException.
 */
package com.brilavio.smartcardio.androidadapter;

import OT.Library.SmartSDLib;

import com.brilavio.smartcardio.AID;
import com.brilavio.smartcardio.ATR;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;

public class AdapterSdCard implements ICard {
	private static final String TAG = "AdapterSdCard";
	private ATR atr;
	private String protocol;
	private SmartSDLib sdlib;
	
	/**
	 * The object is cast directly, so anything that is not a SmartSDLib raises ClassCastException
	 * here.
	 */
	public AdapterSdCard(final Object sdLibObject, ATR atr, String protocol) throws InstantiationException, IllegalAccessException {
		sdlib = (SmartSDLib) sdLibObject;
		this.atr = atr;
		this.protocol = protocol;
	}
	
	public SmartSDLib getSdLib() {
		return sdlib;
	}
	
	@Override
	public ATR getATR() {
		return atr;
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public ICardChannel getBasicChannel() {
		// A fresh channel is made on each call, and every channel shares this card's library
		// object, so closing one ends transmission on that shared object.
		final AdapterSdCardChannel otChannel = new AdapterSdCardChannel(this);
		return otChannel;
	}

	@Override
	public ICardChannel openLogicalChannel() throws CardException {
		return getBasicChannel();
	}

	@Override
	public void beginExclusive() throws CardException {}

	@Override
	public void endExclusive() throws CardException {}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		return null;
	}

	@Override
	public void disconnect(boolean reset) throws CardException {
		// The reset flag is not used. A status of 0 means success, and any other value is put into
		// the message as hex, so 26 gives 0x1a.
		final char cRet = sdlib.OT_SmartSDCard_Endtransmission();
		if (cRet!=0){
			throw new CardException("OT_SmartSDCard_Endtransmission Error: 0x" + Integer.toHexString(cRet));
		}
	}

	@Override
	public ICardChannel getBasicChannel(AID aid) {
		// sends a SELECT for the AID; errors are only printed
		final ICardChannel channel = getBasicChannel();
		final CommandAPDU select = new CommandAPDU(0, 0xA4, 0x04, 0x00, aid.getAid());
		try {
			channel.transmit(select);
		} catch (CardException e) {
			e.printStackTrace();
		}
		return channel;
	}
	
	@Override
	public ICardChannel openLogicalChannel(AID aid) throws CardException {
		// Same as getBasicChannel(aid), so the SELECT goes over a channel numbered 0.
		return getBasicChannel(aid);
	}
}
