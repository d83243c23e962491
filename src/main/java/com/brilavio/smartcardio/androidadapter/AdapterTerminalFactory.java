/*
 * Builds an AdapterAndroidCardTerminals for an Android Context and a set of terminal types, and
 * exposes it as this factory's ICardTerminals. Every constructor funnels into the
 * Context-and-types one, with ALL_TYPES as the default set. The factory also turns NFC reader mode
 * on and off for the activity, registering each AdapterNfcCardTerminal in the list as the reader
 * callback. Both reader-mode methods cast the context to Activity.
 */
package com.brilavio.smartcardio.androidadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.ICardTerminals;
import com.brilavio.smartcardio.ITerminalFactory;
import com.brilavio.smartcardio.enumeration.TerminalType;

import java.security.Provider;
import java.util.EnumSet;

@SuppressLint("NewApi")
public class AdapterTerminalFactory implements ITerminalFactory {

	private static final String TAG = "AdapterTerminalFactory";
	/**
	 * Default set used when no types are given, holding every TerminalType value.
	 */
	public static EnumSet<TerminalType > ALL_TYPES = EnumSet.allOf(TerminalType.class);
		
	Context context;
	AdapterAndroidCardTerminals terminals;

	public AdapterTerminalFactory(final Object contextObject) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The Object is cast to Context, so a non-Context object raises ClassCastException.
		this((Context) contextObject, ALL_TYPES);
	}

	public AdapterTerminalFactory(final Object contextObject, EnumSet<TerminalType> terminalTypes) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		this((Context) contextObject, terminalTypes);
	}

	public AdapterTerminalFactory(final Context context) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		this(context, ALL_TYPES);
	}

	public AdapterTerminalFactory(final Context context, EnumSet<TerminalType> terminalTypes) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// A null context is only logged and is still passed on to AdapterAndroidCardTerminals.
		if (context==null) {
			Log.e(TAG, "Error of context " + terminalTypes);
		} else {
			Log.i(TAG, "Constructor : " + terminalTypes);
		}
		this.context = context;
		this.terminals = new AdapterAndroidCardTerminals(context, terminalTypes);
	}

	@Override
	public Provider getProvider() {
		return null;
	}

	@Override
	public String getType() {
		return "Adapt/ANDROID/android";
	}

	@Override
	public ICardTerminals terminals() {
		return terminals;
	}

	public void enableReaderMode() throws CardException {
		Log.i(TAG, "Enabling reader mode");
		final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

		if (nfcAdapter != null) {
			// Each NFC terminal in the list is passed to enableReaderMode with the same flags.
			// With no NFC adapter, nothing is enabled and no error is raised.
			for (final ICardTerminal terminal : terminals.list()) {
				if (terminal instanceof AdapterNfcCardTerminal) {
					nfcAdapter.enableReaderMode(((Activity) context), (AdapterNfcCardTerminal) terminal, AdapterAndroidCardTerminals.READER_FLAGS, null);
				}
			}
		}
	}

	public void disableReaderMode() {
		Log.i(TAG, "Disabling reader mode");

		final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
		
		if (nfc!=null) {
			// One call turns off reader mode for the activity, however many terminals were
			// registered.
			nfc.disableReaderMode(((Activity) context));		
		} else {
			Log.v(TAG, "nfc is null while running disableReaderMode");
		}
	}
}
