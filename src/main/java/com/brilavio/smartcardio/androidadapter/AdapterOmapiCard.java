/*
 * Wraps an Open Mobile API Session as an ICard. Both constructors check that the Session class is
 * loadable and then cast the given object; one takes the ATR from the caller, and the other reads
 * it from the session. Basic and logical channels are opened on the session and wrapped as
 * AdapterOmapiCardChannel, and disconnect closes the session.
 */
package com.brilavio.smartcardio.androidadapter;

import com.brilavio.smartcardio.AID;
import com.brilavio.smartcardio.ATR;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Session;

public class AdapterOmapiCard implements ICard {
	
	/**
	 * Owned by this card from construction: every channel comes from it, and disconnect closes it.
	 */
	private Session session;
	private ATR atr;
	private String protocol;
	
	/**
	 * Stores the caller's ATR exactly as given, null included, without asking the session.
	 */
	public AdapterOmapiCard(Object o, ATR atr, String protocol) throws InstantiationException, IllegalAccessException, CardException {
		try {
			Class.forName("org.simalliance.openmobileapi.Session");
		} catch (ClassNotFoundException e) {
			throw new CardException("Unable to find openmobileapi.Session class in classpath");
		}
		
		this.session = (Session) o;
		this.atr = atr;
		this.protocol = protocol;
	}
	
	/**
	 * A null or empty ATR from the session is recorded as null; a non-empty ATR from the session
	 * is stored.
	 */
	public AdapterOmapiCard(Object o, String protocol) throws InstantiationException, IllegalAccessException, CardException {
		try {
			Class.forName("org.simalliance.openmobileapi.Session");
		} catch (ClassNotFoundException e) {
			throw new CardException("Unable to find openmobileapi.Session class in classpath");
		}
		
		this.session = (Session) o;
		byte[] localAtr = session.getATR();
		if(localAtr==null||localAtr.length==0)
			this.atr = null;
		else
			this.atr = new ATR(localAtr);
		this.protocol = protocol;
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
		try {
			// Because this method declares no CardException, failures here surface as an unchecked
			// IllegalStateException; openLogicalChannel reports the same kind of failure as a
			// CardException.
			Channel channel = session.openBasicChannel(null);
			return new AdapterOmapiCardChannel(this, channel);
		} catch (Exception e) {
			throw new IllegalStateException(e.getClass()+": "+e.getMessage());
		} 
	}

	@Override
	public ICardChannel openLogicalChannel() throws CardException { 
		try {
			Channel channel = session.openLogicalChannel(null);
			return new AdapterOmapiCardChannel(this, channel);
		} catch (Exception e) {
			throw new CardException(e.getClass()+": "+e.getMessage());
		} 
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
		// The reset flag is ignored. Closing the session also ends the channels opened from it.
		session.close();
	}

	@Override
	public ICardChannel getBasicChannel(AID aid) {
		try {
			Channel c = session.openBasicChannel(aid.getAid());
			// A null channel from the session becomes an IllegalStateException, so this method
			// never returns a wrapper holding null.
			if(c==null)
				throw new IllegalStateException("channel null in session.getBasicChannel(aid)");
			else
				return new AdapterOmapiCardChannel(this, c);
		} catch (IOException e) {
			throw new IllegalStateException("IOException at session.getBasicChannel(aid): '"+e.getMessage()+"'");
		} 
	}

	@Override
	public ICardChannel openLogicalChannel(AID aid) throws CardException {
		try {
			Channel c = session.openLogicalChannel(aid.getAid());
			// There is no null check on this path: a null channel is wrapped, and its transmit
			// then throws CardException "channel null".
			return new AdapterOmapiCardChannel(this, c);
		} catch (IOException e) {
			throw new CardException("IOException at session.openLogicalChannel(aid): '"+e.getMessage()+"'");
		} 
	}

}
