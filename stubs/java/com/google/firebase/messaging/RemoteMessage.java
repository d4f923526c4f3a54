package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase's push message: its data payload and its notification payload, if any. */
public class RemoteMessage {
	/**
	 * Holds nothing here, unlike the real title and body.
	 */
	public static class Notification {
	}

	private final Map<String, String> m_data;
	private final Notification m_notification;

	public RemoteMessage(Map<String, String> data, Notification notification) {
		m_data = data;
		m_notification = notification;
	}

	public Map<String, String> getData() {
		return m_data;
	}

	public Notification getNotification() {
		return m_notification;
	}
}
