package com.brilavio.smartcardio;

import com.brilavio.smartcardio.enumeration.TerminalType;

/**
 * The Interface ICardTerminal.
 */
public interface ICardTerminal {

    /**
     * Connect.
     * 
     * @param arg0 the protocol
     * @return the card
     * @throws CardException the card exception
     */
    public abstract ICard connect(String arg0) throws CardException;

    /**
     * Gets the name.
     *
     * @return the name
     */
    public abstract String getName();

    /**
     * Checks if is card present.
     *
     * @return true, if is card present
     * @throws CardException the card exception
     */
    public abstract boolean isCardPresent() throws CardException;

    /**
     * Wait for card absent.
     *
     * @param arg0 the timeout
     * @return true, if successful
     * @throws CardException the card exception
     */
    public abstract boolean waitForCardAbsent(long arg0) throws CardException;

    /**
     * Wait for card present.
     *
     * @param arg0 the timeout
     * @return true, if successful
     * @throws CardException the card exception
     */
    public abstract boolean waitForCardPresent(long arg0) throws CardException;

    /**
     * Gets the type, a type can be Android or PCSC.
     * @return the type
     */
    public abstract TerminalType getType();

    /**
     * Whether or not the terminal supports extended length APDU.
     *
     * @return the result
     */
    public abstract boolean isExtendedLengthSupported();
}
