package com.brilavio.smartcardio;

/**
 * The Interface ICard.
 */
public interface ICard {

    /**
     * Begin exclusive.
     *
     * @throws CardException the card exception
     */
    public abstract void beginExclusive() throws CardException;

    /**
     * Disconnect.
     *
     * @param reset the reset
     * @throws CardException the card exception
     */
    public abstract void disconnect(boolean reset) throws CardException;

    /**
     * End exclusive.
     *
     * @throws CardException the card exception
     */
    public abstract void endExclusive() throws CardException;

    /**
     * Gets the ATR.
     * 
     * @return the ATR
     */
    public abstract ATR getATR();

    /**
     * Gets the basic channel.
     *
     * @param arg0 the aid
     * @return the basic channel
     */
    public abstract ICardChannel getBasicChannel(AID arg0);

    /**
     * Gets the basic channel.
     *
     * @return the basic channel
     */
    public abstract ICardChannel getBasicChannel();

    /**
     * Gets the protocol.
     *
     * @return the protocol
     */
    public abstract String getProtocol();

    /**
     * Open logical channel.
     *
     * @param aid the aid
     * @return the card channel
     * @throws CardException the card exception
     */
    public abstract ICardChannel openLogicalChannel(AID aid) throws CardException;

    /**
     * Open logical channel.
     *
     * @return the card channel
     * @throws CardException the card exception
     */
    public abstract ICardChannel openLogicalChannel() throws CardException;

    /**
     * Transmit control command.
     *
     * @param controlCode the control code
     * @param command Byte []
     * @return byte
     * @throws CardException the card exception
     */
    public abstract byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException;
}
