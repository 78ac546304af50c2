package com.obsatia.racery;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationsListenerService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = remoteMessage.getFrom();
		remoteMessage.getData();
		Log.d("Racery", "Message received from: " + from);
		// a message with only data has no notification part
		if (remoteMessage.getNotification() != null) {
			Log.d("Racery", "Message Title: " + remoteMessage.getNotification().getTitle());
			Log.d("Racery", "Message Body: " + remoteMessage.getNotification().getBody());
		}

		if (from.startsWith("/topics/")) {
		}
	}

	// a new push token goes to the site
	@Override
	public void onNewToken(String token) {
		new TokenRefreshListenerService().sendRegistrationToServer(token);
	}
}
