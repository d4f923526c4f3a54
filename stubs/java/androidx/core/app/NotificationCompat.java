/*
 * Each builder call is passed on to the platform Notification.Builder; the real androidx Builder
 * is a class of its own, not a subclass of it.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/** Stand-in for androidx's NotificationCompat: the members that the project calls, handed on to android.app.Notification. */
public class NotificationCompat {
	public static class BigPictureStyle {
		private final Notification.BigPictureStyle m_style = new Notification.BigPictureStyle();

		public BigPictureStyle bigPicture(Bitmap bitmap) {
			m_style.bigPicture(bitmap);
			return this;
		}

		public BigPictureStyle bigLargeIcon(Bitmap bitmap) {
			m_style.bigLargeIcon(bitmap);
			return this;
		}
	}

	public static class Builder extends Notification.Builder {
		public Builder(Context context, String channelId) {
			super(context, channelId);
		}

		@Override
		public Builder setSmallIcon(int icon) {
			super.setSmallIcon(icon);
			return this;
		}

		@Override
		public Builder setContentTitle(CharSequence title) {
			super.setContentTitle(title);
			return this;
		}

		@Override
		public Builder setContentText(CharSequence text) {
			super.setContentText(text);
			return this;
		}

		@Override
		public Builder setAutoCancel(boolean autoCancel) {
			super.setAutoCancel(autoCancel);
			return this;
		}

		@Override
		public Builder setSound(Uri sound) {
			super.setSound(sound);
			return this;
		}

		@Override
		public Builder setContentIntent(PendingIntent intent) {
			super.setContentIntent(intent);
			return this;
		}

		public Builder setStyle(BigPictureStyle style) {
			super.setStyle(style.m_style);
			return this;
		}
	}
}
