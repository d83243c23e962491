/*
 * Builds the set of card terminals for an Android app from the requested terminal types. The
 * constructor stores the context and the types, then prepareTerminals tries micro SD, OMAPI and
 * NFC in that order, and a failure in one is only logged so the others are still tried. Micro SD
 * and NFC terminals are added during construction. OMAPI readers are added later in
 * serviceConnected, once the SEService is bound. The context also serves as the callback target:
 * when it implements ICardTerminalListener or ICallbackOmapiManager, it is told about each added
 * OMAPI terminal and when reading ends.
 */
package com.brilavio.smartcardio.androidadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CardTerminals;
import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.callback.CallbackParameter;
import com.brilavio.smartcardio.callback.ICallbackOmapiManager;
import com.brilavio.smartcardio.callback.ICardTerminalListener;
import com.brilavio.smartcardio.enumeration.TerminalType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

@SuppressLint("NewApi")
public class AdapterAndroidCardTerminals extends CardTerminals implements SEService.CallBack {

	private final static String TAG = "AdapterAndroidCardTerminals";
	
	/**
	 * Reader-mode flags passed to enableReaderMode: poll for NFC-A tags and skip the NDEF check,
	 * so tags reach onTagDiscovered without NDEF probing. The field is public and non-final, so it
	 * can be changed before a terminal set is built.
	 */
	public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

	/**
	 * Used as the Android context for every terminal and, when it implements the callback
	 * interfaces, as the listener for terminal events; enableNFC also needs it to be an Activity.
	 */
	Context context;
	EnumSet<TerminalType> terminalTypes;


	public AdapterAndroidCardTerminals(Context ctx, EnumSet<TerminalType> terminalTypes) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Log.d(TAG, "in constructor");
		this.context = ctx;
		this.terminalTypes = terminalTypes;	
		// Terminals are set up only here, so the requested types must be final at construction;
		// later changes to the set do not trigger any setup.
		prepareTerminals();
	}

	private void prepareTerminals() throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		Log.d(TAG, "constructor set of types ="+terminalTypes);
		// Any exception from micro SD setup is logged and swallowed, so OMAPI and NFC are still
		// tried.
		try {
			if(terminalTypes.contains(TerminalType.MICROSD_NATIVEAPI))
				addMicroSDTerminal();
			else
				Log.d(TAG, "micro sd disabled");
		} catch (Exception e) {
			Log.d(TAG,"micro sd disabled due to Exception '"+e.getClass().getSimpleName()+"' - "+e.getMessage());
			e.printStackTrace();
		}
		// This only starts binding to the service; OMAPI terminals appear later, through
		// serviceConnected.
		if(terminalTypes.contains(TerminalType.OMAPI))
			connectOmapiService();
		else
			Log.d(TAG, "Open Mobile API disabled");

		if(terminalTypes.contains(TerminalType.NFC))
			enableNFC();
		else
			Log.d(TAG, "NFC reader mode disabled");

		// PC/SC only produces a warning; no terminal is created for it.
		if(terminalTypes.contains(TerminalType.PCSC))
			Log.w(TAG, "PC/SC standard not supported by current adpater");
	}
	

	private void addMicroSDTerminal() {
		try {
			AdapterSdCardTerminal sdTerminal = new AdapterSdCardTerminal(context);
			Log.d(TAG, "adding '"+sdTerminal.getName()+"' to terminals");
			add(sdTerminal);
		} catch (CardException e) {
			Log.d(TAG, "no micro sd card reader found : "+e.getMessage());
		}	
	}
	
	private void connectOmapiService() {
		try {
			// The SEService reference is not kept. This object is its callback, so the service
			// reaches serviceConnected once it is bound.
			new SEService(context, this);
		} catch (Exception e) {
			Log.w(TAG, "No OMAPI available : "+e.getMessage());
		}
		
	}
	
	private void enableNFC() {
		NfcAdapter nfc;
		try {
			nfc = NfcAdapter.getDefaultAdapter(context);
			if(nfc!=null) {
				AdapterNfcCardTerminal nfcCardTerminal = new AdapterNfcCardTerminal(context, nfc);
				// The cast needs the context to be an Activity; otherwise the ClassCastException
				// is caught below and no NFC terminal is added. The new terminal is the reader
				// callback, so tags found while reader mode is on go to its onTagDiscovered.
				nfc.enableReaderMode((Activity) context, nfcCardTerminal, READER_FLAGS, null);
				Log.d(TAG, "adding '"+nfcCardTerminal.getName()+"' to terminals");
				add(nfcCardTerminal);
			} else {
				Log.w(TAG, "NfcAdapter.getDefaultAdapter(context) returned null");
			}
		} catch (Exception e) {
			Log.w(TAG, "No NFC Card reader available : ("+e.getClass().getSimpleName()+") "+e.getMessage());
		} 
	}

	@Override
	public List<ICardTerminal> list(State state) throws CardException {
		return null;
	}

	@Override
	public boolean waitForChange(long timeout) throws CardException {
		return false;
	}

	@Override
	public void serviceConnected(SEService service) {
		AdapterOmapiCardTerminal terminal;
		ArrayList<ICardTerminal> addedTerminals = new ArrayList<ICardTerminal>();
		// Each reader becomes a terminal unless its constructor throws, in which case it is logged
		// and skipped. A reader is added whether or not a secure element is present.
		Reader[] readers = service.getReaders();
		Log.d(TAG, "1.1  Available readers:");
		// One CallbackParameter carrying the service is shared by every per-terminal callback and
		// by the final batch callback.
		CallbackParameter params = new CallbackParameter();
		params.setSeService(service);
		for(Reader reader : readers) {
			Log.d(TAG, "\t"+reader.getName()+"   - "+(reader.isSecureElementPresent()?"present":"absent"));
		
			try {
				terminal = new AdapterOmapiCardTerminal(context, reader);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "not an available Omapi terminal ("+reader.getName()+")");
				continue;
			}
			
			Log.d(TAG, "adding '"+terminal.getName()+"' to terminals");
			add(terminal);
			
			addedTerminals.add(terminal);
			if(context instanceof ICardTerminalListener) {
				Log.d(TAG, "running the ICardTerminalListener callback");
				// A failing listener is only logged, so the remaining readers are still added.
				try {
					((ICardTerminalListener)context).cardTerminalAdded(terminal,params);
				} catch(Exception e){
					Log.e(TAG, "error at executing callback");
					e.printStackTrace();
				}
			} else
				Log.w(TAG, "context is not a generic ICardTerminalListener callback");
		}
		Log.d(TAG, "1.2  end reading");
		
		// After the loop, onReaderConnected runs once and then cardTerminalsAdded receives the
		// whole list. That list is empty when there are no readers or every wrap failed.
		if(context instanceof ICallbackOmapiManager) {
			Log.d(TAG, "I run the callback");
			((ICallbackOmapiManager)context).onReaderConnected();
		} else
			Log.w(TAG, "context is not a Omapi callback");

		// For callback on connected readers
		if(context instanceof ICardTerminalListener) {
			Log.d(TAG, "running the ICardTerminalListener callback");
			try {
				((ICardTerminalListener)context).cardTerminalsAdded(addedTerminals,params);
			} catch(Exception e){
				Log.e(TAG, "error at executing callback");
				e.printStackTrace();
			}
		} else
			Log.w(TAG, "context is not a generic ICardTerminalListener callback");
		
	}



}
