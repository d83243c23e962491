/*
 * JUnit suite that runs the factory, terminal-list, card, terminal and channel tests together,
 * including three channel transmit cases; AdapterTerminalFactoryTest in this package is not
 * listed, so it runs only on its own.
 */
package com.brilavio.smartcardio.pcscadapter;

import com.brilavio.smartcardio.adapter.AdapterCardChannelTest;
import com.brilavio.smartcardio.adapter.AdapterCardChannelTransmitCase1Test;
import com.brilavio.smartcardio.adapter.AdapterCardChannelTransmitCase2Test;
import com.brilavio.smartcardio.adapter.AdapterCardChannelTransmitCase3Test;
import com.brilavio.smartcardio.adapter.AdapterCardTerminalTest;
import com.brilavio.smartcardio.adapter.AdapterCardTest;
import com.brilavio.smartcardio.adapter.TerminalFactoryTest;
import com.brilavio.smartcardio.adapter.TerminalsTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The Suite runner executes the listed classes in the order given below.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({

    TerminalFactoryTest.class,
    TerminalsTest.class,
    AdapterCardTest.class,
    AdapterCardTerminalTest.class,
    AdapterCardChannelTest.class,
    AdapterCardChannelTransmitCase1Test.class,
    AdapterCardChannelTransmitCase2Test.class,
    AdapterCardChannelTransmitCase3Test.class
})
public class AllTests 
{
}
