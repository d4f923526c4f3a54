/*
 * Turns each incoming push message into a system notification built from its data map: title and
 * alert give the text, and licon and bicon are image URLs fetched over HTTP. Tapping the
 * notification reopens MainActivity, passing the map's toString form under the extra
 * "notification".
 */
package org.qtproject.qt5.android.bindings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class PokerFirebaseMessagingService extends FirebaseMessagingService {

    private static final String 	TAG = "PokerFirebaseMsgService";
    /**
     * Serves as both the PendingIntent request code and the notification id, then is bumped after
     * each post. With ids 0, 1, 2, each notification stays separate instead of replacing the
     * previous one.
     */
    private int 					m_notificationId=0;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData().size() > 0) // Check if message contains a data payload.
        {
    		try 
    		{
		        sendNotification(remoteMessage.getData());
    		} catch(Exception e) {}
        }
          else if (remoteMessage.getNotification() != null) // message contains a notification payload
          {
            // Here the data map is empty, so the title, the text and both image URLs all read as
            // null.
            sendNotification(remoteMessage.getData());
          }
        
    }
	    
    private void sendNotification( Map<String, String> messageData ) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("notification", messageData.toString() );
		PendingIntent pendingIntent = PendingIntent.getActivity(this, m_notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String channelId = "defaultChannel";
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Channels are required from Android 8.0; creating an existing id again adds no duplicate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
		      NotificationChannel channel = new NotificationChannel(channelId, "Channel push notifications", NotificationManager.IMPORTANCE_DEFAULT);
		      notificationManager.createNotificationChannel(channel);
		}

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// getIdentifier returns 0 when no drawable of that name exists, and that triggers the
		// fallback to the drawable named icon.
		int iconId = getResources().getIdentifier("small_notification_icon", "drawable", getPackageName());
		if (iconId == 0)
			iconId = getResources().getIdentifier("icon", "drawable", getPackageName()); //use default
				
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(iconId)
		        .setContentTitle(messageData.get("title"))
		        .setContentText(messageData.get("alert"))
		        .setAutoCancel(true)
		        .setSound(defaultSoundUri)
		        .setContentIntent(pendingIntent) ;

        // A missing licon gives new URL(null), which throws a MalformedURLException that
        // getBitmapFromURL catches, so the large icon is set to null.
        notificationBuilder.setLargeIcon(getBitmapFromURL(messageData.get("licon")));
		
		String bannerUrl = messageData.get("bicon");
		if (bannerUrl != null)
		{
			 Bitmap bitmap = getBitmapFromURL(bannerUrl);
			 if (bitmap != null)
			 {
				 NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
				 bigPictureStyle.bigPicture(bitmap);
				 // Hides the large icon while the notification is expanded, so only the banner
				 // picture shows.
				 bigPictureStyle.bigLargeIcon(null);
				 notificationBuilder.setStyle(bigPictureStyle);
			 }
		}

		notificationManager.notify(m_notificationId++, notificationBuilder.build());
    }
    
	/**
	 * Downloads and decodes an image on the calling thread, blocking until the transfer ends. It
	 * returns null on any IOException or when the bytes cannot be decoded.
	 */
	private static Bitmap getBitmapFromURL( String strURL ) {
		Bitmap bitmap = null;

		try 
		{
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
	        bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
		} 
		catch(IOException e) {}
		
		return bitmap; 
	}
}
