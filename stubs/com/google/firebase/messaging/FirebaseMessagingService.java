// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (needs Google Play services and Google's servers):
// each Intent started at it stands for a message, or for a new token with the action NEW_TOKEN and the extra "token",
// and is handled on a worker thread, as the real one does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		new Thread(() -> {
			if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
				onNewToken(intent.getStringExtra("token"));
			} else {
				onMessageReceived(new RemoteMessage(intent.getExtras()));
			}
		}).start();
		return START_NOT_STICKY;

	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

}
