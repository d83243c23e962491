/*
 * Sends command APDUs over a card channel through a secure-messaging layer and merges chained
 * responses into one. Both transmit methods hold the card's exclusive access while sending, retry
 * once with the card's basic channel after an IllegalStateException, and leave the exchange itself
 * to basicTransmit.
 */
package com.brilavio.smartcardio.stack;

import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.CommandAPDU;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;
import com.brilavio.smartcardio.ResponseAPDU;
import com.brilavio.smartcardio.stack.apdu.GetResponseAPDU;

import java.nio.ByteBuffer;
import java.util.List;

public class ApduStack {

	
	ICardChannel channel;
	/**
	 * Starts as the pass-through EmptySecureMessaging unless one is given; setSecureMessaging
	 * affects later sends only.
	 */
	ISecureMessaging secureMessaging;

	public ApduStack(ICardChannel channel) {
		super();
		this.channel=channel;
		secureMessaging=new EmptySecureMessaging();
	}

	public ApduStack(ICardChannel channel,
			ISecureMessaging secureMessaging) {
		super();
		this.channel = channel;
		this.secureMessaging = secureMessaging;
	}
	
	
	public ResponseAPDU transmit( CommandAPDU command) throws CardException
	{
		ResponseAPDU rapdu;
		channel.getCard().beginExclusive();
		try
		{
			
			rapdu=basicTransmit(command);
			
		}
		catch(IllegalStateException e )
		{
			System.out.println("IllegalStateException (t) : "+e.getMessage());
			// A second failure propagates; the finally block still releases the exclusive hold.
			reconnect() ;
			System.out.println("IllegalStateException (t) : 1.1");
			rapdu=basicTransmit(command);
			
		}
		finally
		{
		
			channel.getCard().endExclusive();
		}
		return rapdu;
	}
	
	/**
	 * Stops at the first status word other than 0x9000 and returns that response, otherwise the
	 * last one; an empty list returns null.
	 */
	public ResponseAPDU transmit( List<CommandAPDU>commands) throws CardException
	{
		ResponseAPDU rApdu = null;
		this.channel.getCard().beginExclusive();
		
		for (CommandAPDU command : commands) {

			try
			{
				
				rApdu = basicTransmit(command);
				if (rApdu.getSW() != 0x9000)
					break;
			}
			catch(IllegalStateException ills)
			{
				System.out.println("IllegalStateException : "+ills.getMessage());
				reconnect() ;
				
				System.out.println("IllegalStateException : 1.1");
				try
				{
					rApdu = basicTransmit(command);
				}
				catch(CardException | RuntimeException re)
				{
					this.channel.getCard().endExclusive();
					throw re;
				}
				if (rApdu.getSW() != 0x9000)
					break;
			}
			catch(Exception e)
			{
				System.out.println("DEF __ Exception : "+e.getMessage());
				this.channel.getCard().endExclusive();
				throw e;
			}

		}
		
		// Not reached when an exception escapes; the exclusive hold is then released where it
		// is caught.
		this.channel.getCard().endExclusive();
		
		return rApdu;
	}

	private void reconnect()
	{
		System.out.println("reconnect ... ");
		ICard card=this.channel.getCard();
		System.out.println("reconnect ... ... ");
		this.channel=card.getBasicChannel();
		System.out.println("reconnect ... ... ...");
		
	}

	private ResponseAPDU basicTransmit(CommandAPDU command) throws CardException {
		
		// Holds all response data plus the final SW1 and SW2; more data than this capacity raises
		// BufferOverflowException.
		ByteBuffer dataBuffer = ByteBuffer.allocate(65536 + 8);

		ResponseAPDU rapdu;
		rapdu = secureMessaging.unwrap(channel.transmit(secureMessaging.wrap(command)));
		dataBuffer.put(rapdu.getData());
		
		// SW1 0x61: more response data available, fetch it with GET RESPONSE
		while (rapdu != null && rapdu.getSW1() == 0x61) {
			// SW2 gives the remaining byte count, with 0 meaning 256; e.g. 61 10 requests 16
			// bytes.
			CommandAPDU getResponseApdu = new GetResponseAPDU(command.getCLA(),rapdu.getSW2() == 0 ? 256 : rapdu.getSW2());
			rapdu = secureMessaging.unwrap(channel.transmit(secureMessaging.wrap(getResponseApdu)));
			dataBuffer.put(rapdu.getData());
		}
		
		// With any data, a new response is built from all collected data followed by the last
		// status word, e.g. 200 bytes then 16 bytes ending 90 00 give 218 bytes; with no data the
		// last response is returned as is.
		if (dataBuffer.position() > 0) {
			dataBuffer.put((byte) rapdu.getSW1());
			dataBuffer.put((byte) rapdu.getSW2());

			int dataLength = dataBuffer.position();
			dataBuffer.rewind();
			byte[] responseData = new byte[dataLength];
			dataBuffer.get(responseData, 0, dataLength);

			rapdu = new ResponseAPDU(responseData);
		}
		
		return rapdu;
	}
	
	public void setSecureMessaging(ISecureMessaging secureMessaging) {
		this.secureMessaging = secureMessaging;
	}
}
