/*
 * Listener for terminal and card changes; each callback gets the affected terminal, or list of
 * terminals, plus a CallbackParameter holding optional service or tag context.
 */
package com.brilavio.smartcardio.callback;

import com.brilavio.smartcardio.ICardTerminal;

import java.util.EventListener;
import java.util.List;

public interface ICardTerminalListener extends EventListener 
{
	public void cardTerminalsAdded(List<ICardTerminal> addedTerminals, CallbackParameter inputParameter);
	public void cardTerminalAdded(ICardTerminal addedTerminal, CallbackParameter inputParameter);
	public void cardTerminalRemoved(ICardTerminal removedTerminal, CallbackParameter inputParameter);
	public void cardInserted(ICardTerminal addedCard, CallbackParameter inputParameter);
	public void cardRemoved(ICardTerminal removedCard, CallbackParameter inputParameter);
}
