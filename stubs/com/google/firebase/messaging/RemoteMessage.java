/*
 * Stand-in for Firebase's RemoteMessage: a push's data, sender (from) and addressee (to).
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final String from;
	private final String to;
	private final String messageId;
	private final int ttl;
	private final Map<String, String> data;

	/**
	 * Public so a host can make an incoming push with a sender; the real RemoteMessage has no such
	 * constructor.
	 */
	public RemoteMessage(String from, String to, String messageId, int ttl, Map<String, String> data) {
		this.from = from;
		this.to = to;
		this.messageId = messageId;
		this.ttl = ttl;
		this.data = new HashMap<>(data);
	}

	public Map<String, String> getData() {
		return data;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMessageId() {
		return messageId;
	}

	public int getTtl() {
		return ttl;
	}

	public static class Builder {
		private final String to;
		private String messageId;
		private int ttl;
		private final Map<String, String> data = new HashMap<>();

		public Builder(String to) {
			this.to = to;
		}

		public Builder setTtl(int ttl) {
			this.ttl = ttl;
			return this;
		}

		public Builder setMessageId(String messageId) {
			this.messageId = messageId;
			return this;
		}

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(null, to, messageId, ttl, data);
		}
	}
}
