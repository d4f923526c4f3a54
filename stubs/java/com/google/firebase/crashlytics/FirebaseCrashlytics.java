package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the crash reporter: it keeps the custom keys and log lines that a crash report would carry. */
public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics sm_instance = new FirebaseCrashlytics();
	/**
	 * Public fields here; the real class exposes none.
	 */
	public final Map<String, Object> customKeys = Collections.synchronizedMap(new HashMap<>());
	public final List<String> logLines = Collections.synchronizedList(new ArrayList<>());

	public static FirebaseCrashlytics getInstance() {
		return sm_instance;
	}

	public void setCustomKey(String key, Object value) {
		customKeys.put(key, value);
	}

	public void log(String message) {
		logLines.add(message);
	}
}
