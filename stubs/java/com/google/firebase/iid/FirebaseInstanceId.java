/*
 * Returns a stored random UUID, never null, unlike Firebase's getToken.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.UUID;

/** Stand-in for Firebase's instance id: a token made once per install. */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId sm_instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return sm_instance;
	}

	public String getToken() {
		SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences("firebase", 0);
		String token = preferences.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString("token", token).apply();
		}
		return token;
	}
}
