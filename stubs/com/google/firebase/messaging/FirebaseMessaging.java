/*
 * Stand-in for Firebase's FirebaseMessaging: upstream messages go to an outbox that a run or test
 * reads, in place of Google's server.
 */
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private final List<RemoteMessage> outbox = new ArrayList<>();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	/**
	 * Only queues it for takeOutbox; the real send reaches Google's server.
	 */
	public synchronized void send(RemoteMessage message) {
		outbox.add(message);
	}

	/** The messages sent so far, oldest first; they leave the outbox. */
	public synchronized List<RemoteMessage> takeOutbox() {
		List<RemoteMessage> sent = new ArrayList<>(outbox);
		outbox.clear();
		return sent;
	}
}
