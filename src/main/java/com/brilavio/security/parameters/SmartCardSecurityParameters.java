package com.brilavio.security.parameters;

import com.brilavio.smartcardio.ICardTerminal;
import com.brilavio.smartcardio.ITerminalFactory;
import com.brilavio.smartcardio.enumeration.TerminalType;

import java.util.EnumSet;
import java.util.List;

/** This Class is the parameters info for an Algorithm Parameters.
 *
 * Object containing all the necessary info to perform the init of the provider and build or use keys
 */


public class SmartCardSecurityParameters {

    /**Context of the application calling init(). */
    private Object context;
    /** List of terminals Available. */
    private List<ICardTerminal> readersList;

    /**
     * Factory used to reach the terminals when the provider is initialised.
     */
    private ITerminalFactory factory;

    /**
     * Restricts which kinds of terminal (PC/SC, Android) are taken into account.
     */
    private EnumSet<TerminalType> terminalFilter;

    /**
     * Gets the context.
     *
     * @return the context
     */
    public Object getContext() {
        return context;
    }

    /**
     * Sets the context.
     *
     * @param context the new context
     */
    public void setContext(Object context) {
        this.context = context;
    }

    /**
     * Terminals available to the provider; the list is stored as given, without copying.
     */
    public List<ICardTerminal> getReadersList() {
        return readersList;
    }

    public void setReadersList(List<ICardTerminal> readersList) {
        this.readersList = readersList;
    }

    public ITerminalFactory getFactory() {
        return factory;
    }

    public void setFactory(ITerminalFactory factory) {
        this.factory = factory;
    }

    public EnumSet<TerminalType> getTerminalFilter() {
        return terminalFilter;
    }

    public void setTerminalFilter(EnumSet<TerminalType> terminalFilter) {
        this.terminalFilter = terminalFilter;
    }

}
