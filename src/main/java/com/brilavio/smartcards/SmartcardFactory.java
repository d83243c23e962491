/*
 * Finds smartcards in the card readers and turns each one into an initialized PIVSmartcard. The
 * public entry points either get a terminal factory from a context object or take the terminals
 * directly. They then walk the terminals in list order, connect to each one holding a card, open
 * its basic channel on the PIV application id, and pass that channel, wrapped in an ApduStack, to
 * getSmartcard. With stopOnFirst the walk ends after the first card, and both getDefault methods
 * rely on this. The static LOG field is reassigned on each call.
 */
package com.brilavio.smartcards;

import com.brilavio.Constants;
import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.SmartCardException;
import com.brilavio.smartcardio.AID;
import com.brilavio.smartcardio.CardException;
import com.brilavio.smartcardio.ICard;
import com.brilavio.smartcardio.ICardChannel;
import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.ICardTerminals;
import com.brilavio.smartcardio.ITerminalFactory;
import com.brilavio.smartcardio.TerminalFactory;
import com.brilavio.smartcardio.stack.ApduStack;
import com.brilavio.smartcards.piv.PIVSmartcard;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartcardFactory {

    /**
     * Stays null until a method below assigns it. getDefault reaches it only through
     * getSmartcards, which sets it before logging.
     */
    static Logger LOG = null;

    /**
     * Any exception from construction or from initialize, checked or not, is rethrown as
     * SmartCardException with the same message and cause. Callers therefore see a single failure
     * type for a card that cannot be read.
     */
    private static ISmartcard getSmartcard(ApduStack stack) throws SmartCardException {
        LOG = LoggerFactory.getLogger(CertificateKeyRecordsFactory.class);
        IsoSmartcard newCard;
        LOG.debug("inside getSmartcard(ApduStack stack)");
        try {
            newCard = new PIVSmartcard(stack);
            newCard.initialize();
            LOG.debug("New PIVSmartcard has been found");
            return newCard;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SmartCardException(e.getMessage(), e);
        }
    }

    /**
     * If the factory cannot be obtained, the error is logged with its class and message and
     * replaced by a GenericServiceException that carries no cause. Otherwise every terminal is
     * scanned, without stopping at the first card.
     */
    public static ArrayList<ISmartcard> getSmartcardsByFactory(Object ctx) throws GenericServiceException {
        LOG = LoggerFactory.getLogger(CertificateKeyRecordsFactory.class);
        ITerminalFactory factory;
        try {
            factory = TerminalFactory.getFactory(ctx);
        } catch (Exception e) {
            LOG.error(e.getClass().getSimpleName() + ": " + e.getMessage());
            throw new GenericServiceException();
        }
        ArrayList<ISmartcard> smartCardsList = getSmartcards(factory.terminals());
        return smartCardsList;
    }

    public static ArrayList<ISmartcard> getSmartcards(ICardTerminals ict) throws GenericServiceException {
        return getSmartcards(ict, false);
    }

    /**
     * For each terminal the order is connect, open the channel selected by the PIV AID, then build
     * the card. Terminals without a card are skipped, so a setup with no cards yields an empty
     * list, never null. A card or build failure aborts the whole scan as GenericServiceException,
     * and the cards already found are lost.
     */
    public static ArrayList<ISmartcard> getSmartcards(ICardTerminals ict, boolean stopOnFirst)
            throws GenericServiceException {
        LOG = LoggerFactory.getLogger(CertificateKeyRecordsFactory.class);
        ArrayList<ISmartcard> scList = new ArrayList<ISmartcard>();
        try {
            for (ICardTerminal terminal : ict.list()) {
                LOG.debug(" > " + terminal.getName());
                if (terminal.isCardPresent()) {
                    ICard card = terminal.connect("*");
                    ICardChannel channel = card.getBasicChannel(new AID(Constants.PIV_AID));
                    ISmartcard newCard = SmartcardFactory.getSmartcard(new ApduStack(channel));
                    scList.add(newCard);
                    if (stopOnFirst) {
                        return scList;
                    }
                }
            }
        } catch (CardException | SmartCardException e) {
            e.printStackTrace();
            throw new GenericServiceException("Fail to build smartcard list", e);
        }
        return scList;
    }

    /**
     * Does the same scan over a caller-supplied terminal list. Only CardException is wrapped here;
     * a SmartCardException from building a card reaches the caller unchanged.
     */
    public static ArrayList<ISmartcard> getSmartcardsByList(List<ICardTerminal> terminals, boolean stopOnFirst)
            throws GenericServiceException, SmartCardException {
        LOG = LoggerFactory.getLogger(CertificateKeyRecordsFactory.class);
        ArrayList<ISmartcard> scList = new ArrayList<ISmartcard>();
        try {
            for (ICardTerminal terminal : terminals) {
                LOG.debug(" > " + terminal.getName());
                if (terminal.isCardPresent()) {
                    ICard card = terminal.connect("*");
                    ICardChannel channel = card.getBasicChannel(new AID(Constants.PIV_AID));
                    ISmartcard newCard = SmartcardFactory.getSmartcard(new ApduStack(channel));
                    scList.add(newCard);
                    if (stopOnFirst) {
                        return scList;
                    }
                }
            }
        } catch (CardException e) {
            e.printStackTrace();
            throw new GenericServiceException("Fail to build smartcard list", e);
        }
        return scList;
    }

    /**
     * Scans with stopOnFirst, so at most one card is built. Returns that card, or null when no
     * terminal holds one.
     */
    public static ISmartcard getDefault(ICardTerminals ict, Object ctx) throws GenericServiceException {
        ArrayList<ISmartcard> scList = getSmartcards(ict, true);
        return scList.isEmpty() ? null : scList.get(0);
    }

    /**
     * Unlike getSmartcardsByFactory, a factory failure here keeps its cause and puts the exception
     * class name in the message.
     */
    public static ISmartcard getDefault(Object ctx) throws GenericServiceException {
        ArrayList<ISmartcard> scList;
        ITerminalFactory factory;
        try {
            factory = TerminalFactory.getFactory(ctx);
        } catch (Exception e) {
            e.printStackTrace();
            throw new GenericServiceException(e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        scList = SmartcardFactory.getSmartcards(factory.terminals(), true);
        return scList.isEmpty() ? null : scList.get(0);
    }

}
