// Stand-in for Firebase Cloud Messaging's RemoteMessage (needs Google Play services and Google's servers):
// a message made of an Intent's extras, "from", "title" and "body" (its notification part, if any), the rest being its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Bundle extras;

	public RemoteMessage(Bundle extras) {
		this.extras = extras != null ? extras : new Bundle();
	}

	public String getFrom() {
		return extras.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : extras.keySet()) {
			if (!key.equals("from") && !key.equals("title") && !key.equals("body")) {
				data.put(key, String.valueOf(extras.get(key)));
			}
		}
		return data;
	}

	public Notification getNotification() {
		// a message with only data has no notification part
		if (extras.getString("title") == null && extras.getString("body") == null) {
			return null;
		}
		return new Notification(extras.getString("title"), extras.getString("body"));
	}

	public static class Notification {

		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}

	}

}
