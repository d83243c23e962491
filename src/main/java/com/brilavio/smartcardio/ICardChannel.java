package com.brilavio.smartcardio;

import java.nio.ByteBuffer;

/**
 * The Interface ICardChannel.
 */
public interface ICardChannel {

    /**
     * Close.
     *
     * @throws CardException the card exception
     */
    public abstract void close() throws CardException;

    /**
     * Gets the card.
     *
     * @return the card
     */
    public abstract ICard getCard();

    /**
     * Gets the channel number.
     *
     * @return the channel number
     */
    public abstract int getChannelNumber();

    /**
     * Transmit.
     * 
     * @param in InputBuffer
     * @param out OutputBuffer
     * @return return value
     * @throws CardException the card exception
     */
    public abstract int transmit(ByteBuffer in, ByteBuffer out) throws CardException;

    /**
     * Transmit.
     * 
     * @param apdu commandAPDU
     * @return the response ready to treat
     * @throws CardException the card exception
     */
    public abstract ResponseAPDU transmit(CommandAPDU apdu) throws CardException;
}
