package com.brilavio.smartcardio;

import java.security.Provider;

/**
 * ITerminalFactory implementations allow creation of Terminal objects from high lvl.
 */
public interface ITerminalFactory {

    /**
     * Terminal terminals.
     *
     * @return ITerminals
     */
    public ICardTerminals terminals();

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType();

    /**
     * Gets the provider.
     *
     * @return the provider
     */
    public Provider getProvider();

}
