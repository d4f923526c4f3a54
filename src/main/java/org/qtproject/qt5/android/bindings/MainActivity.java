/*
 * Implements the NativeCalls interface, through which the C++ client drives the Android side, and
 * answers through the static JavaToCPPCalls methods. Opened push notifications and incoming link
 * URIs are queued under the activity's lock until onClientConfigured, then replayed. Sign-in goes
 * to an OAuth provider chosen by gateway id, and that provider also receives every activity result
 * except the image pick. Poker web views are kept by tag in a concurrent map, and every change to
 * them runs on the UI thread. For a tag, createNewPokerView must come first and
 * attachPokerViewToMainLayout before any move or resize; setTemporaryImagePath must come before
 * pickImage.
 */
package org.qtproject.qt5.android.bindings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.qtproject.qt5.android.bindings.oauth.IOAuthProvider;
import org.qtproject.qt5.android.bindings.oauth.OAuthFactory;

public class MainActivity extends Activity implements NativeCalls {
	/**
	 * Request code that lets onActivityResult tell the image-pick result apart from results meant
	 * for the OAuth provider.
	 */
	private static final int PICK_IMAGE_REQUEST = 100;
	/**
	 * Delay in milliseconds between two orientation checks by the polling runnable.
	 */
	private static final int ORIENTATION_TIMER_PERIOD = 500;

	/**
	 * Relative to getFilesDir(); the tests build a view's snapshot path as this directory, then
	 * the prefix, then the tag, then ".png".
	 */
	public final String pokerViewsSnapshotsDir = "pokerViewsSnapshots/";
	public final String webViewSnapshotFilePrefix = "webViewSnapshot_";

	private FrameLayout m_mainLayout;
	/**
	 * getVisibilityForPokerView reads this map on the caller's thread while UI-thread tasks add
	 * and remove entries.
	 */
	private final Map<Integer, PokerWebView> m_pokerViews = new ConcurrentHashMap<>();
	/**
	 * Guarded by this; handleIntent appends to it and getAllOpenedPushNotification drains it.
	 */
	private final ArrayList<String> m_openedPushNotifications = new ArrayList<>();
	/**
	 * Until this is set, handleIntent only stores what arrives and sends nothing to the client.
	 */
	private boolean m_clientConfigured;
	/**
	 * Holds at most one pending URI: if two links arrive before configuration, only the second
	 * reaches the client.
	 */
	private String m_incomingIntentUri;
	private IOAuthProvider m_oAuthProvider;
	/**
	 * Destination of the PNG that saveImage writes.
	 */
	private String m_temporaryImagePath;
	/**
	 * Cap in pixels on the longer side of a picked image.
	 */
	private int m_maxImageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_mainLayout = new FrameLayout(this);
		setContentView(m_mainLayout);
		// Creates the snapshot directory up front; if it already exists, mkdirs returns false, and
		// that result is ignored.
		new File(getFilesDir(), pokerViewsSnapshotsDir).mkdirs();
		// Handles the launch intent, such as one from a tapped notification that carries a
		// "notification" extra.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Synchronized with onClientConfigured and getAllOpenedPushNotification, so a notification
	 * cannot slip in between the replay and the drain. The client only gets a ping here and
	 * fetches the payloads itself.
	 */
	private synchronized void handleIntent(Intent intent) {
		String notification = intent.getStringExtra("notification");
		if (notification != null) {
			m_openedPushNotifications.add(notification);
			if (m_clientConfigured)
				JavaToCPPCalls.pushNotificationOpened();
		}
		if (intent.getData() != null) {
			m_incomingIntentUri = intent.getData().toString();
			if (m_clientConfigured)
				processIncomingIntent();
		}
	}

	/**
	 * Clears the URI after handing it on, so a later onClientConfigured does not send it a second
	 * time.
	 */
	private void processIncomingIntent() {
		JavaToCPPCalls.processIncomingIntent(m_incomingIntentUri);
		m_incomingIntentUri = null;
	}

	@Override
	public synchronized void onClientConfigured() {
		m_clientConfigured = true;
		if (!m_openedPushNotifications.isEmpty())
			JavaToCPPCalls.pushNotificationOpened();
		if (m_incomingIntentUri != null)
			processIncomingIntent();
	}

	@Override
	public synchronized ArrayList<String> getAllOpenedPushNotification() {
		// Copies the list before clearing it, so the caller keeps its own list and the next call
		// returns an empty one.
		ArrayList<String> notifications = new ArrayList<>(m_openedPushNotifications);
		m_openedPushNotifications.clear();
		return notifications;
	}

	@Override
	public void getDeviceToken() {
		// Turns on forwarding of later token refreshes by the service, then sends the current
		// token at once; the tests expect one deviceTokenReceived call from here and one per later
		// refresh.
		PokerFirebaseInstanceIDService.setHandleDeviceTokenUpdates(true);
		JavaToCPPCalls.deviceTokenReceived(FirebaseInstanceId.getInstance().getToken());
	}

	@Override
	public void onSignIn(int gatewayId) {
		OAuthFactory factory = new OAuthFactory();
		// Reset first, so a rejected gateway does not leave the previous provider in place for
		// onLogout or onActivityResult.
		m_oAuthProvider = null;
		// Gateway 1 is Facebook and 2 is Google. Because of short-circuiting, an enable flag is
		// queried only for its own gateway, so any other id reaches the error without querying
		// either flag.
		if (gatewayId == 1 && JavaToCPPCalls.isFacebookAuthEnabled())
			m_oAuthProvider = factory.getFacebookProvider(this);
		else if (gatewayId == 2 && JavaToCPPCalls.isGoogleAuthEnabled())
			m_oAuthProvider = factory.getGoogleProvider(this);

		// When trySignIn returns false, signIn starts the provider's own flow, whose result comes
		// back through onActivityResult.
		if (m_oAuthProvider == null)
			JavaToCPPCalls.showAuthorizationError();
		else if (!m_oAuthProvider.trySignIn())
			m_oAuthProvider.signIn();
	}

	@Override
	public void onLogout() {
		if (m_oAuthProvider != null)
			m_oAuthProvider.signOut();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reports true only if the pick returned OK, data is present and saveImage succeeded. Any
		// other request code goes to the current provider, or is dropped when there is none.
		if (requestCode == PICK_IMAGE_REQUEST)
			JavaToCPPCalls.imagePickingFinished(resultCode == RESULT_OK && data != null && saveImage(data.getData()));
		else if (m_oAuthProvider != null)
			m_oAuthProvider.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setTemporaryImagePath(String path) {
		m_temporaryImagePath = path;
	}

	@Override
	public void pickImage(int maxImageSize) {
		m_maxImageSize = maxImageSize;
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST);
	}

	private boolean saveImage(Uri uri) {
		// try-with-resources closes the input stream on every path; content that does not decode
		// gives a null bitmap and so false.
		try (InputStream input = getContentResolver().openInputStream(uri)) {
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			if (bitmap == null)
				return false;
			// Scale is capped at 1, so images are never enlarged. Example: 400x200 with a maximum
			// of 100 gives min(1, 100/400) = 0.25, so 100x50; 50x30 with a maximum of 100 gives
			// min(1, 2) = 1, so the size is unchanged.
			float scale = Math.min(1f, (float) m_maxImageSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
			// Android ignores the quality argument for PNG, which is lossless.
			try (FileOutputStream output = new FileOutputStream(m_temporaryImagePath)) {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			}
		} catch (IOException e) {
			// Covers a URI that cannot be opened and a failed write alike; the client just
			// receives false.
			return false;
		}
	}

	/**
	 * Shared by every share method: a plain-text ACTION_SEND intent carrying the text as
	 * EXTRA_TEXT.
	 */
	private static Intent textIntent(String text) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	@Override
	public void shareToWhatsUp(String messageText) {
		// setPackage limits the intent to that one app instead of offering a chooser.
		startActivity(textIntent(messageText).setPackage("com.whatsapp"));
	}

	@Override
	public void shareToTelegram(String messageText) {
		startActivity(textIntent(messageText).setPackage("org.telegram.messenger"));
	}

	@Override
	public void shareLink(String url) {
		// The chooser with a null title lets the user pick any app; the share intent travels
		// inside it as EXTRA_INTENT.
		startActivity(Intent.createChooser(textIntent(url), null));
	}

	@Override
	public void installApk(String path) {
		startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive"));
	}

	@Override
	public String getAndroidID() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public boolean checkPermissionGeoLocation() {
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public int getIsTablet() {
		// Keeps only the screen-size bits, so LARGE and XLARGE give 1 and SMALL and NORMAL give 0.
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
	}

	@Override
	public int getDevicePixelRatio() {
		// Density rounded to an integer: mdpi 1.0 gives 1, xhdpi 2.0 gives 2, and hdpi 1.5 rounds
		// up to 2.
		return Math.round(getResources().getDisplayMetrics().density);
	}

	@Override
	public int getScreenOrientation() {
		// Configuration.ORIENTATION_PORTRAIT is 1 and ORIENTATION_LANDSCAPE is 2.
		return getResources().getConfiguration().orientation;
	}

	@Override
	public void setScreenOrientation(int orientation) {
		// setRequestedOrientation takes ActivityInfo.SCREEN_ORIENTATION_* values, which are not
		// the Configuration.ORIENTATION_* values that getScreenOrientation returns.
		setRequestedOrientation(orientation);
	}

	@Override
	public void startOrientationTimer() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			// The starting orientation is captured when the runnable is created, so the first run
			// reports nothing unless the orientation has already changed.
			private int m_orientation = getScreenOrientation();

			@Override
			public void run() {
				int orientation = getScreenOrientation();
				if (orientation != m_orientation) {
					m_orientation = orientation;
					JavaToCPPCalls.changeOrientation(orientation);
				}
				// The runnable reposts itself every 500 ms on the main looper; nothing here
				// cancels it, and each call starts a separate loop.
				handler.postDelayed(this, ORIENTATION_TIMER_PERIOD);
			}
		});
	}

	@Override
	public void crashlyticsSetString(String key, String value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	@Override
	public void crashlyticsSetDouble(String key, double value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	@Override
	public void crashlyticsSetFloat(String key, float value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	@Override
	public void crashlyticsSetInt(String key, int value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	@Override
	public void crashlyticsSetBool(String key, boolean value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	@Override
	public void crashlyticsLog(int level, String tag, String message) {
		Log.println(level, tag, message);
		// Writes the message both to logcat, at the given Log priority, and to the crash log as
		// "tag: message".
		FirebaseCrashlytics.getInstance().log(tag + ": " + message);
	}

	@Override
	public String getAppsFlyerId() {
		return AppsFlyerLib.getInstance().getAppsFlyerUID(this);
	}

	@Override
	public void setAppsFlyerCustomerUserId(String userId) {
		AppsFlyerLib.getInstance().setCustomerUserId(userId);
	}

	// Poker views: the view's kind comes after its tag (the project holds one kind).
	private void onPokerView(int tag, Consumer<PokerWebView> action) {
		// The lookup runs inside the UI-thread task, so a createNewPokerView posted earlier from
		// the same thread has already added the view. Called on the UI thread, runOnUiThread runs
		// the action at once.
		runOnUiThread(() -> action.accept(m_pokerViews.get(tag)));
	}

	@Override
	public void createNewPokerView(int webViewTag, int viewKind) {
		runOnUiThread(() -> {
			PokerWebView view = new PokerWebView(this, this);
			// Stores the tag as an Integer, so findViewWithTag(tag) and (Integer) getTag() in the
			// tests match it.
			view.setTag(webViewTag);
			m_pokerViews.put(webViewTag, view);
		});
	}

	@Override
	public void attachPokerViewToMainLayout(int width, int height, int webViewTag, int viewKind, int x, int y) {
		onPokerView(webViewTag, view -> {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.leftMargin = x;
			params.topMargin = y;
			// Margins place the view's top-left corner at (x, y) inside the FrameLayout; the move
			// and resize methods rely on the FrameLayout.LayoutParams set here.
			m_mainLayout.addView(view, params);
		});
	}

	@Override
	public void movePokerView(int webViewTag, int viewKind, int x, int y) {
		onPokerView(webViewTag, view -> {
			// Only a view that has been attached has FrameLayout.LayoutParams to cast.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			params.leftMargin = x;
			params.topMargin = y;
			view.setLayoutParams(params);
		});
	}

	@Override
	public void resizePokerView(int webViewTag, int viewKind, int width, int height) {
		onPokerView(webViewTag, view -> {
			view.getLayoutParams().width = width;
			view.getLayoutParams().height = height;
			// The params are changed in place, so requestLayout is needed for the new size to take
			// effect.
			view.requestLayout();
		});
	}

	@Override
	public void removePokerView(int webViewTag, int viewKind) {
		onPokerView(webViewTag, view -> {
			// Order matters: the snapshot goes first, then the view leaves the layout and the map,
			// and destroy comes last, because WebView.destroy should be called only after the view
			// has been removed from the view system.
			view.removeSnapshot();
			m_mainLayout.removeView(view);
			m_pokerViews.remove(webViewTag);
			view.destroy();
		});
	}

	@Override
	public void setVisibilityForPokerView(int webViewTag, int viewKind, int visibility) {
		onPokerView(webViewTag, view -> view.setVisibility(visibility));
	}

	@Override
	public int getVisibilityForPokerView(int webViewTag, int viewKind) {
		// Reads on the caller's thread without waiting, so a visibility change still queued by
		// setVisibilityForPokerView is not yet seen.
		return m_pokerViews.get(webViewTag).getVisibility();
	}

	@Override
	public void enableSnapshootingForPokerView(int webViewTag, int viewKind, boolean enable) {
		onPokerView(webViewTag, view -> view.enableSnapshooting(enable));
	}

	@Override
	public void setIsBanner(int webViewTag, boolean isBanner) {
		onPokerView(webViewTag, view -> view.setIsBanner(isBanner));
	}

	@Override
	public void loadUrlAtWebView(int webViewTag, String url) {
		onPokerView(webViewTag, view -> view.loadUrl(url));
	}

	@Override
	public void loadHtmlAtWebView(int webViewTag, String html) {
		// No base URL and no history URL; the string is loaded as UTF-8 HTML.
		onPokerView(webViewTag, view -> view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null));
	}

	@Override
	public void runJavaScriptAtWebView(int webViewTag, String scriptText) {
		// The null callback discards the script's result.
		onPokerView(webViewTag, view -> view.evaluateJavascript(scriptText, null));
	}

	@Override
	public void setHorizontalScrollBarEnabledForWebView(int webViewTag, boolean flag) {
		onPokerView(webViewTag, view -> view.setHorizontalScrollBarEnabled(flag));
	}

	@Override
	public void setVerticalScrollBarEnabledForWebView(int webViewTag, boolean flag) {
		onPokerView(webViewTag, view -> view.setVerticalScrollBarEnabled(flag));
	}
}
