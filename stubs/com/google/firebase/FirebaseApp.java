/*
 * Stand-in for Firebase's FirebaseApp (Firebase is Google's service, not served here): the apps the
 * app initializes, kept in memory by name.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {

	public static final String DEFAULT_APP_NAME = "[DEFAULT]";

	private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

	private final String name;
	private final FirebaseOptions options;

	private FirebaseApp(String name, FirebaseOptions options) {
		this.name = name;
		this.options = options;
	}

	public static synchronized List<FirebaseApp> getApps(Context context) {
		return new ArrayList<>(APPS.values());
	}

	public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		return initializeApp(context, options, DEFAULT_APP_NAME);
	}

	/**
	 * Uses the name exactly as given and ignores the context; the real FirebaseApp trims the name
	 * before checking it and keeps the application context.
	 */
	public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
		if (APPS.containsKey(name)) {
			throw new IllegalStateException("FirebaseApp " + name + " already exists");
		}
		FirebaseApp app = new FirebaseApp(name, options);
		APPS.put(name, app);
		return app;
	}

	public static synchronized FirebaseApp getInstance(String name) {
		FirebaseApp app = APPS.get(name);
		if (app == null) {
			throw new IllegalStateException("FirebaseApp " + name + " does not exist");
		}
		return app;
	}

	public static FirebaseApp getInstance() {
		return getInstance(DEFAULT_APP_NAME);
	}

	public String getName() {
		return name;
	}

	public FirebaseOptions getOptions() {
		return options;
	}
}
