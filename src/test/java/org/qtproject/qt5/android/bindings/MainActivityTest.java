/*
 * Robolectric tests of MainActivity as the client sees it: each test calls NativeCalls methods or
 * feeds intents and results into the activity, then compares the JavaToCPPCalls lines collected by
 * ClientTest.calls() or the intents started. Results of activities started for a result are fed
 * back through answer(), and started() takes the next plain started intent. The push test also
 * runs a local HTTP server to serve images for the messaging service.
 */
package org.qtproject.qt5.android.bindings;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ClientTest {
	/** Answers the activity started for a result. */
	private List<String> answer(int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(m_activity);
		// receiveResult hands the result to onActivityResult for the pending started-for-result
		// intent, as the real system would.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
		return calls();
	}

	private Intent started() {
		return shadowOf(m_activity).getNextStartedActivity();
	}

	@Test
	public void pushMessagePostsNotificationThatOpensMainActivity() throws Exception {
		// Port 0 lets the OS pick a free port; any path returns a 200x100 PNG, so both image URLs
		// in the data download it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
		Map<String, String> data = Map.of("title", "Final", "alert", "Soon", "licon", image, "bicon", image);
		PokerFirebaseMessagingService service = Robolectric.setupService(PokerFirebaseMessagingService.class);
		// Of these three messages only the first carries a notification payload; the size check at
		// the end expects two posted notifications from the three.
		for (Map<String, String> message : List.of(data, Map.of("title", "Next"), Map.<String, String>of()))
			service.onMessageReceived(new RemoteMessage(message, message == data ? new RemoteMessage.Notification() : null));
		server.stop(0);
		ShadowNotificationManager notifications = shadowOf(m_activity.getSystemService(NotificationManager.class));
		Notification notification = notifications.getNotification(0);
		// A picture width of 200 shows the downloaded image was used at its full size.
		assertEquals(List.of("Final", "Soon", 200), List.of(notification.extras.getString(Notification.EXTRA_TITLE), notification.extras.getString(Notification.EXTRA_TEXT),
				notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class).getWidth()));
		assertNotNull(notification.getLargeIcon());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification opens MainActivity with the data map's toString() as the
		// "notification" extra, which handleIntent queues.
		assertEquals(List.of(MainActivity.class.getName(), data.toString()), List.of(intent.getComponent().getClassName(), intent.getStringExtra("notification")));
		assertEquals(2, notifications.size());
	}

	@Test
	public void tokenReachesClientOnlyOnceAsked() {
		// The flag is static, so it is set here instead of being assumed.
		PokerFirebaseInstanceIDService.setHandleDeviceTokenUpdates(false);
		PokerFirebaseInstanceIDService service = Robolectric.setupService(PokerFirebaseInstanceIDService.class);
		service.onTokenRefresh();
		assertEquals(List.of(), calls());
		// The token stays the same from call to call, so the expected line can be built up front.
		String call = "deviceTokenReceived(" + FirebaseInstanceId.getInstance().getToken() + ")";
		m_activity.getDeviceToken();
		service.onTokenRefresh();
		// One call comes from getDeviceToken and one from the refresh that follows, now that
		// forwarding is on.
		assertEquals(List.of(call, call), calls());
	}

	@Test
	public void openedNotificationsAndLinksReachClientOnceConfigured() {
		// Rebuilt with a launch intent, so the notification is queued in onCreate before the
		// client is configured.
		m_activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("notification", "{a=1}")).setup().get();
		m_activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("poker://table/5")));
		assertEquals(List.of(), calls());
		m_activity.onClientConfigured();
		m_activity.onNewIntent(new Intent().putExtra("notification", "{b=2}").setData(Uri.parse("poker://lobby")));
		// Configuring replays the stored notification ping and link first; the intent after it is
		// sent at once.
		assertEquals(List.of("pushNotificationOpened()", "processIncomingIntent(poker://table/5)",
				"pushNotificationOpened()", "processIncomingIntent(poker://lobby)"), calls());
		// The first call drains both payloads, and the second finds the queue empty.
		assertEquals(List.of("{a=1}", "{b=2}"), m_activity.getAllOpenedPushNotification());
		assertEquals(List.of(), m_activity.getAllOpenedPushNotification());
	}

	@Test
	public void signInKeepsTokenUntilLogoutAndReportsFailures() {
		m_activity.onSignIn(1);
		assertEquals(List.of("isFacebookAuthEnabled()", "trySignIn(fb1, facebook)"), answer(RESULT_OK, new Intent().putExtra("token", "fb1")));
		m_activity.onSignIn(1);
		// The second sign-in starts no activity; the kept token is used right away.
		assertEquals(List.of("isFacebookAuthEnabled()", "trySignIn(fb1, facebook)"), calls());
		m_activity.onLogout();
		m_activity.onSignIn(1);
		// After logout a new sign-in needs the activity again, and cancelling it is reported as
		// onOAuthCancelled.
		assertEquals(List.of("isFacebookAuthEnabled()", "onOAuthCancelled()"), answer(RESULT_CANCELED, null));
		m_activity.onSignIn(2);
		// A Google result without a token ends in showAuthorizationError.
		assertEquals(List.of("isGoogleAuthEnabled()", "showAuthorizationError()"), answer(RESULT_OK, new Intent()));
		m_activity.onSignIn(3);
		// Gateway 3 asks no enabled flag and fails at once.
		assertEquals(List.of("showAuthorizationError()"), calls());
	}

	@Test
	public void sharingAndInstallingStartTheirApps() {
		m_activity.shareToWhatsUp("Join");
		Intent intent = started();
		assertEquals(List.of(Intent.ACTION_SEND, "com.whatsapp", "Join"), List.of(intent.getAction(), intent.getPackage(), intent.getStringExtra(Intent.EXTRA_TEXT)));
		m_activity.shareLink("https://127.0.0.1/t/5");
		assertEquals("https://127.0.0.1/t/5", started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
		m_activity.installApk("/sdcard/poker.apk");
		intent = started();
		assertEquals(List.of("file:///sdcard/poker.apk", "application/vnd.android.package-archive"), List.of(intent.getDataString(), intent.getType()));
	}

	@Test
	public void pickedImageIsScaledIntoTemporaryPath() throws Exception {
		File picked = new File(m_activity.getCacheDir(), "picked.png"), temporary = new File(m_activity.getCacheDir(), "temporary.png");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
		m_activity.setTemporaryImagePath(temporary.getPath());
		m_activity.pickImage(100);
		assertEquals(List.of("imagePickingFinished(true)"), answer(RESULT_OK, new Intent().setData(Uri.fromFile(picked))));
		BufferedImage image = ImageIO.read(temporary);
		// 400x200 capped at a longer side of 100 scales by 0.25 to 100x50.
		assertEquals(List.of(100, 50), List.of(image.getWidth(), image.getHeight()));

		m_activity.pickImage(100);
		// A cancelled pick reports false.
		assertEquals(List.of("imagePickingFinished(false)"), answer(RESULT_CANCELED, null));
		// Overwrites the file with text, so decoding gives no bitmap and the save fails.
		Files.writeString(picked.toPath(), "not an image");
		m_activity.pickImage(100);
		assertEquals(List.of("imagePickingFinished(false)"), answer(RESULT_OK, new Intent().setData(Uri.fromFile(picked))));
	}

	@Test
	public void deviceFactsAndOrientationChanges() {
		assertFalse(m_activity.checkPermissionGeoLocation());
		shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(m_activity.checkPermissionGeoLocation());
		// Default qualifiers: normal size, density 1 and portrait (1).
		assertEquals(List.of(0, 1, 1), List.of(m_activity.getIsTablet(), m_activity.getDevicePixelRatio(), m_activity.getScreenOrientation()));

		m_activity.startOrientationTimer();
		// One second of idling runs the 500 ms check twice with no change, so nothing is reported
		// yet.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		RuntimeEnvironment.setQualifiers("+large-land-xhdpi");
		m_controller.configurationChange();
		// Only the checks after the landscape configuration change report, giving exactly one
		// changeOrientation(2).
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("changeOrientation(2)"), calls());
		// "large" makes it a tablet, xhdpi gives a ratio of 2 and landscape gives 2.
		assertEquals(List.of(1, 2, 2), List.of(m_activity.getIsTablet(), m_activity.getDevicePixelRatio(), m_activity.getScreenOrientation()));
	}

	@Test
	public void crashReportAndAttributionKeepWhatTheyAreGiven() {
		m_activity.crashlyticsSetInt("table", 7);
		m_activity.crashlyticsLog(Log.WARN, "Lobby", "reconnecting");
		// customKeys and logLines are the public fields the crash reporter class keeps.
		assertEquals(7, FirebaseCrashlytics.getInstance().customKeys.get("table"));
		assertTrue(FirebaseCrashlytics.getInstance().logLines.contains("Lobby: reconnecting"));
		// The id is stored on first use, so two calls give the same value.
		assertEquals(m_activity.getAppsFlyerId(), m_activity.getAppsFlyerId());
	}
}
