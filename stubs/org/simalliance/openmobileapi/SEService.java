/*
 * Stand-in for the Open Mobile API's SEService (a device's secure-element service). This host has
 * no secure element: the service connects at once and reports the readers that a run or test
 * playing the device has put in READERS, none otherwise.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SEService {

	/** The device's secure-element slots. */
	public static final List<Reader> READERS = new ArrayList<Reader>();

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	public SEService(Context context, CallBack listener) {
		// Calls back at once; the real service calls back after binding.
		listener.serviceConnected(this);
	}

	public Reader[] getReaders() {
		return READERS.toArray(new Reader[0]);
	}
}
