/*
 * Abstract base that joins terminal events with the NFC and OMAPI callbacks; reader connection and
 * tag-with-argument discovery default to doing nothing.
 */
package com.brilavio.smartcardio.androidadapter.callback;

import android.nfc.Tag;

import com.brilavio.smartcardio.callback.ICallbackNfcManager;
import com.brilavio.smartcardio.callback.ICallbackOmapiManager;
import com.brilavio.smartcardio.callback.ICardTerminalListener;

public abstract class CardTerminalListener implements ICardTerminalListener, ICallbackNfcManager, ICallbackOmapiManager 
{	
	abstract public void cardTerminalRemoved();
	abstract public void cardTerminalAdded();
	abstract public void readerAdded();

	/**
	 * This overloads the interface's no-argument onTagDiscovered() rather than implementing it, so
	 * concrete subclasses must still supply that one.
	 */
	public void onTagDiscovered(Tag tag)
	{}

	@Override
	public void onReaderConnected()
	{}

}
