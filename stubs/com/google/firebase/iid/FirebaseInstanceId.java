/*
 * Stand-in for Firebase's FirebaseInstanceId: a token made once per app and sender, as Google's
 * server would hand it out.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {

	private static final Map<String, FirebaseInstanceId> INSTANCES = new HashMap<>();

	private final FirebaseApp app;
	private final Map<String, String> tokens = new HashMap<>();

	private FirebaseInstanceId(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseInstanceId getInstance() {
		return getInstance(FirebaseApp.getInstance());
	}

	public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
		FirebaseInstanceId instance = INSTANCES.get(app.getName());
		if (instance == null) {
			instance = new FirebaseInstanceId(app);
			INSTANCES.put(app.getName(), instance);
		}
		return instance;
	}

	/**
	 * Makes the token locally from 24 random bytes as 48 hex digits and keeps it per sender and
	 * scope until deleted; the real method fetches it from Google's server over the network.
	 */
	public synchronized String getToken(String senderId, String scope) throws IOException {
		if (senderId == null || senderId.isEmpty()) {
			throw new IOException("no sender id");
		}
		String token = tokens.get(senderId + "|" + scope);
		if (token == null) {
			byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			token = sb.toString();
			tokens.put(senderId + "|" + scope, token);
		}
		return token;
	}

	/** Drops a token, as Google's server does when it renews one: the next getToken makes another. */
	public synchronized void deleteToken(String senderId, String scope) {
		tokens.remove(senderId + "|" + scope);
	}

	public String getToken() {
		try {
			return getToken(app.getOptions().getGcmSenderId(), "FCM");
		} catch (IOException e) {
			return null;
		}
	}
}
