/*
 * Stand-in for Firebase's FirebaseOptions: an app's id, API key and sender id.
 */
package com.google.firebase;

public final class FirebaseOptions {

	private final String applicationId;
	private final String apiKey;
	private final String gcmSenderId;

	private FirebaseOptions(String applicationId, String apiKey, String gcmSenderId) {
		this.applicationId = applicationId;
		this.apiKey = apiKey;
		this.gcmSenderId = gcmSenderId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getGcmSenderId() {
		return gcmSenderId;
	}

	public static final class Builder {
		private String applicationId;
		private String apiKey;
		private String gcmSenderId;

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setApiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder setGcmSenderId(String gcmSenderId) {
			this.gcmSenderId = gcmSenderId;
			return this;
		}

		/**
		 * Builds even with no application id, which the real FirebaseOptions rejects.
		 */
		public FirebaseOptions build() {
			return new FirebaseOptions(applicationId, apiKey, gcmSenderId);
		}
	}
}
