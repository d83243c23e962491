/*
 * Presents one Open Mobile API Reader as an ICardTerminal. The constructor checks that the given
 * object is a Reader, and any failure there reaches the caller as a CardException. Each connect
 * opens a new session on the reader and wraps it in an AdapterOmapiCard, which reads the ATR from
 * that session. Card presence is asked of the reader on every call.
 */
package com.brilavio.smartcardio.androidadapter;

import android.content.Context;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.enumeration.TerminalType;

import java.io.IOException;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.Session;

public class AdapterOmapiCardTerminal implements ICardTerminal {

	private final static String TAG = "AdapterOmapiCardTerminal";

	Reader reader;
	Context context;
	
	public AdapterOmapiCardTerminal(Context ctx, Object reader) throws InstantiationException, IllegalAccessException, CardException {
		Class<?> c1;
		this.context = ctx;
		try {
			// The Reader class is looked up by name, so a missing OMAPI library gives a
			// CardException, and AdapterAndroidCardTerminals then skips the reader.
			c1 = Class.forName("org.simalliance.openmobileapi.Reader");
		} catch (ClassNotFoundException e) {
			throw new CardException("Unable to find openmobileapi.Reader class in classpath");
		}
		try {
			// The CardException for a wrong type is caught by the catch below and rewrapped with a
			// longer message.
			if(!c1.isInstance(reader))
				throw new CardException("Object in parameter is not an instance of openmobileapi.Reader");
			this.reader = (Reader) reader;
		} catch (Exception e) {		
			throw new CardException("Unable to set Instance of openmobileapi.Reader: "+e.getMessage());
		}

	}
	
	
	@Override
	public String getName() {
		return "OmapiTerminal : "+reader.getName();
	}

	@Override
	public ICard connect(String protocol) throws CardException {
		Session session;
		try {
			// Opens a new session on every call; the returned card owns it and closes it on
			// disconnect.
			session = reader.openSession();
		} catch (IOException e) {
			throw new CardException("IOException at reader.openSession(): '"+e.getMessage()+"'");
		}
		
		try {
			AdapterOmapiCard card = new AdapterOmapiCard(session, protocol);
			return card;
		} catch (Exception e) {
			// Any failure while building the card is reported as a CardException carrying the
			// exception class name.
			throw new CardException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	@Override
	public boolean isCardPresent() throws CardException {
		try {
			// The reader is queried on each call, unlike the stored flag in the NFC terminal; any
			// failure is wrapped as a CardException.
			return reader.isSecureElementPresent();
		} catch (Exception e) {
			throw new CardException(e);
		}		
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException {
		return false;
	}

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException {
		return false;
	}


	@Override
	public TerminalType getType() {
		return TerminalType.OMAPI;
	}


	@Override
	public boolean isExtendedLengthSupported() {
		return false;
	}


}
