package com.brilavio.smartcardio;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class CardTerminals.
 */
public abstract class CardTerminals implements ICardTerminals {

    /**
     * Filled only through add(); the no-argument list() returns this list itself, not a copy.
     */
    List<ICardTerminal> listOfTerminals = new ArrayList<ICardTerminal>();

    /**
     * List.
     *
     * @return the list
     * @throws CardException the card exception
     */
    public List<ICardTerminal> list() throws CardException {
        return listOfTerminals;
    };

    /**
     * List.
     *
     * @param arg0 the State
     * @return the list
     * @throws CardException the card exception
     */
    public abstract List<ICardTerminal> list(State arg0) throws CardException;

    /**
     * Gets the terminal.
     *
     * @param name the name
     * @return the terminal
     */
    public ICardTerminal getTerminal(String name) {
        // A null name is rejected at once rather than matched.
        if (name == null) {
            throw new NullPointerException();
        }
        try {
            for (ICardTerminal terminal : list()) {
                if (terminal.getName().equals(name)) {
                    return terminal;
                }
            }
        } catch (CardException e) {} // do nothing.
        return null;
    }

    /**
     * Wait for change.
     *
     * @param arg0 the timeout
     * @return true, if successful
     * @throws CardException the card exception
     */
    public abstract boolean waitForChange(long arg0) throws CardException;

    /**
     * Wait for change.
     *
     * @throws CardException the card exception
     */
    public void waitForChange() throws CardException {
        // A timeout of 0 is passed to the abstract form, which is expected to mean waiting without
        // limit.
        waitForChange(0);
    }

    /**
     * Adds the.
     *
     * @param cardTerminal the card terminal
     */
    public void add(final ICardTerminal cardTerminal) {
        listOfTerminals.add(cardTerminal);
    }

    /**
     * The Enum State.
     */
    public enum State {
        ALL,
        CARD_PRESENT,
        CARD_ABSENT,
        CARD_INSERTION,
        CARD_REMOVAL
    };
}
