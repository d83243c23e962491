/*
 * Wraps a connected IsoDep tag as an ICard. The constructor checks that the IsoDep class is
 * loadable, then casts the given object, so an argument that is not an IsoDep fails with
 * ClassCastException. Each channel it hands out is a new AdapterNfcCardChannel over the same
 * IsoDep. Logical channels are not separate and go through the basic channel path.
 */
package com.brilavio.smartcardio.androidadapter;

import android.nfc.tech.IsoDep;

import com.brilavio.smartcardio.AID;
import com.brilavio.smartcardio.ATR;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;

import java.io.IOException;

public class AdapterNfcCard implements ICard {

	private final static String TAG = "AdapterNfcCard";
	
	private IsoDep isoDep;
	/**
	 * No constructor here sets it, so getATR returns null.
	 */
	private ATR atr;
	private String protocol;
	
	public AdapterNfcCard(Object o, String protocol) throws InstantiationException, IllegalAccessException, CardException {
		try {
			Class.forName("android.nfc.tech.IsoDep");
		} catch (ClassNotFoundException e) {
			throw new CardException("Unable to find android.nfc.tech.IsoDep class in classpath");
		}
		
		this.isoDep = (IsoDep) o;
		this.protocol = protocol;
	}

	public IsoDep getIsoDep() {
		return isoDep;
	}
	@Override
	public ATR getATR() {
		return this.atr;
	}

	@Override
	public String getProtocol() {
		return this.protocol;
	}

	@Override
	public ICardChannel getBasicChannel() {
		// A new channel object on each call. They all share the one IsoDep connection, which only
		// disconnect closes.
		AdapterNfcCardChannel otChannel = new AdapterNfcCardChannel(this, isoDep);
		return otChannel;
	}

	@Override
	public ICardChannel openLogicalChannel() throws CardException {
		return getBasicChannel();
	}

	@Override
	public void beginExclusive() throws CardException {
		
	}

	@Override
	public void endExclusive() throws CardException {
		
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		return null;
	}

	@Override
	public void disconnect(boolean reset) throws CardException {
		try {
			// Closes the IsoDep connection that every channel shares; the reset flag is ignored.
			isoDep.close();
		} catch (IOException e) {
			throw new CardException("IOException in isoDep.close() : "+e.getMessage());
		}

	}

	@Override
	public ICardChannel getBasicChannel(AID aid) {
		ICardChannel c = this.getBasicChannel();
		// SELECT by AID on the basic channel
		CommandAPDU cAPDU = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, aid.getAid());
		try {
			// The response, including its status word, is discarded and a transmit failure is only
			// printed, so the channel is returned whether or not the selection succeeded.
			c.transmit(cAPDU);
		} catch (CardException e) {
			e.printStackTrace();
		}
		return c;
	}

	@Override
	public ICardChannel openLogicalChannel(AID aid) throws CardException {
		return getBasicChannel(aid);
	}

}
