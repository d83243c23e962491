/*
 * Stand-in for the Open Mobile API's SEService (a device's secure-element service). This host has
 * no secure element: the service connects at once and reports no readers.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	public SEService(Context context, CallBack listener) {
		listener.serviceConnected(this);
	}

	public Reader[] getReaders() {
		return new Reader[0];
	}
}
