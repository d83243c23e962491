/*
 * Instrumentation tests that build AdapterTerminalFactory from the test context and check that
 * terminals() returns non-null; any exception becomes a test failure carrying its message.
 */
package com.brilavio.smartcardio.pcscadapter;

import android.test.InstrumentationTestCase;

import com.brilavio.smartcardio.ICardTerminals;
import com.brilavio.smartcardio.androidadapter.AdapterTerminalFactory;

import org.junit.Test;

public class AdapterTerminalFactoryTest extends InstrumentationTestCase {

	@Test
	public void testConstructor() {
		
		try {
			AdapterTerminalFactory atf = new AdapterTerminalFactory(getInstrumentation().getContext());
			assertNotNull(atf);
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	@Test
	public void testTerminals() {
		
		try {
			AdapterTerminalFactory atf = new AdapterTerminalFactory(getInstrumentation().getContext());
			assertNotNull(atf);
			// Only a non-null result is checked, so an empty terminal set still passes.
			ICardTerminals ict = atf.terminals();
			assertNotNull(ict);
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}
}
