/*
 * Contract for listing card terminals, optionally by state, finding one by name, and waiting for
 * terminal changes; CardTerminals implements it.
 */
package com.brilavio.smartcardio;

import java.util.List;

public interface ICardTerminals {
    public abstract List<ICardTerminal> list(CardTerminals.State state) throws CardException;

    public abstract List<ICardTerminal> list() throws CardException;

    public abstract ICardTerminal getTerminal(String name);

    public abstract boolean waitForChange(long timeout) throws CardException;

    public abstract void waitForChange() throws CardException;

}
