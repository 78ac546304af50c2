// Stand-in for androidx.core's NotificationCompat (androidx is not served on Maven Central): hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

/**
 * Passes each call on to Notification.Builder, whose channel constructor needs API 26; androidx's
 * builder also works on older releases.
 */
public class NotificationCompat {

	public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

	public static class Builder {

		private final Notification.Builder builder;

		public Builder(Context context, String channelId) {
			builder = new Notification.Builder(context, channelId);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setPriority(int priority) {
			builder.setPriority(priority);
			return this;
		}

		public Builder setCategory(String category) {
			builder.setCategory(category);
			return this;
		}

		public Notification build() {
			return builder.build();
		}

	}

}
