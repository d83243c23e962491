/*
 * Presents Android NFC reader mode as an ICardTerminal. AdapterAndroidCardTerminals enables reader
 * mode with this object as the callback. Each onTagDiscovered stores the tag's IsoDep, marks a
 * card present and notifies the context if it implements ICallbackNfcManager,
 * ICardTerminalListener or both. connect then opens the most recently stored IsoDep and wraps it
 * as an AdapterNfcCard, so it relies on an earlier tag discovery.
 */
package com.brilavio.smartcardio.androidadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.callback.CallbackParameter;
import com.brilavio.smartcardio.callback.ICallbackNfcManager;
import com.brilavio.smartcardio.callback.ICardTerminalListener;
import com.brilavio.smartcardio.enumeration.TerminalType;
import com.brilavio.utils.HexUtils;

import java.io.IOException;

@SuppressLint("NewApi")
public class AdapterNfcCardTerminal implements NfcAdapter.ReaderCallback, ICardTerminal {
	
	private final static String TAG = "AdapterNfcCardTerminal";

	private NfcAdapter nfcAdapter;
	/**
	 * Replaced on each discovery, with null for a tag that lacks IsoDep; connect uses whatever
	 * value is current.
	 */
	IsoDep isoDep;
	/**
	 * Set true on the first IsoDep tag and never reset in this class, so it stays true after the
	 * tag leaves.
	 */
	boolean isCardPresent = false;
	Context context;
	
	public AdapterNfcCardTerminal(Context ctx, Object nfcAdapter) throws InstantiationException, IllegalAccessException, CardException {
		this.context = ctx;
		try {
			// The CardException thrown for a type mismatch is caught by the catch below and
			// rewrapped, so every failure reaches the caller as a CardException prefixed with the
			// exception class name.
			Class<?> c1 = Class.forName("android.nfc.NfcAdapter");
			if(!c1.isInstance(nfcAdapter))
				throw new CardException("Object in parameter is not an instance of SmartSDLib");
			 this.nfcAdapter = (NfcAdapter) nfcAdapter;
		} catch (Exception e) {		
			throw new CardException("Unable to set Instance of NfcAdapter: "+e.getClass().getSimpleName()+" - "+e.getMessage());
		}
		this.context = ctx;
		
	}
	
	@Override
	public String getName() {
		// Checks whether NFC is enabled at the moment of the call, so the name can differ from one
		// call to the next.
		return "NFC card reader terminal 1.2 (isEnabled()="+nfcAdapter.isEnabled()+")";
	}

	@Override
	public ICard connect(String protocol) throws CardException {
		try {
			// Opens the I/O link to the tag. The card receives this IsoDep and closes it on
			// disconnect.
			isoDep.connect();
			AdapterNfcCard adapter = new AdapterNfcCard(isoDep, protocol);
			return adapter;
		} catch (IOException e) {
			throw new CardException("IOException in isoDep.connect() : "+e.getMessage());
		} catch (InstantiationException e) {
			throw new CardException("InstantiationException in isoDep.connect() : "+e.getMessage());
		} catch (IllegalAccessException e) {
			throw new CardException("IllegalAccessException in isoDep.connect() : "+e.getMessage());
		}
	}

	@Override
	public boolean isCardPresent() throws CardException {
		return isCardPresent;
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
	public void onTagDiscovered(Tag tag) {

		Log.d(TAG,"onTagDiscovered");
		// IsoDep.get returns null for a tag that lacks IsoDep; such a tag is ignored.
		isoDep = IsoDep.get(tag);
		// The field already holds null here, so any earlier IsoDep is dropped while isCardPresent
		// keeps its value.
		if (isoDep == null) {
			Log.w(TAG, "tag does not support IsoDep, ignored");
			return;
		}
		Log.d(TAG,"Historical bytes : "+HexUtils.byte2HexString(isoDep.getHistoricalBytes()));
		isCardPresent = true;

		if(context instanceof ICallbackNfcManager) {
			Log.d(TAG, "running the callback");
			try {
				((ICallbackNfcManager)context).onTagDiscovered();
			} catch(Exception e){
				Log.e(TAG, "error at executing callback");
				e.printStackTrace();
			}
		}
		// For callback on connected readers
		if (context instanceof ICardTerminalListener) {
				// The raw Tag is passed in the CallbackParameter. An exception from the listener
				// is logged and does not leave onTagDiscovered.
				CallbackParameter params = new CallbackParameter();
				params.setIsoTag(tag);
				Log.d(TAG, "running the ICardTerminalListener callback");
				try {
					((ICardTerminalListener)context).cardInserted(this, params);
				} catch (Exception e) {
					Log.e(TAG, "error at executing callback");
					e.printStackTrace();
				}
		} 

		
		else
			Log.w(TAG, "context is not an instance of ICallbackNfcManager nor ICardTerminalListener, no callback run");
	}

	@Override
	public TerminalType getType() {
		return TerminalType.NFC;
	}

	@Override
	public boolean isExtendedLengthSupported() {
		return false;
	}

}
