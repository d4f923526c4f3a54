package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Stand-in for the install attribution library: an id made once per install, and the customer user id it is given. */
public class AppsFlyerLib {
	private static final AppsFlyerLib sm_instance = new AppsFlyerLib();
	private String m_customerUserId;

	public static AppsFlyerLib getInstance() {
		return sm_instance;
	}

	public String getAppsFlyerUID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
		String id = preferences.getString("uid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("uid", id).apply();
		}
		return id;
	}

	public void setCustomerUserId(String userId) {
		// Kept only; the library also reports it.
		m_customerUserId = userId;
	}
}
