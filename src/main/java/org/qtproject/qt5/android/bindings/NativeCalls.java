/*
 * Lists the operations one object must supply for device identity, permissions, push
 * notifications, sign-in, sharing, image picking, crash-report keys and logs, screen orientation,
 * and web and poker views. Web views are named by an integer tag, and poker views by a tag
 * together with a view kind, so every call for one view must repeat the same pair. Most methods
 * return nothing, so any result has to come back by a separate path.
 */
package org.qtproject.qt5.android.bindings;

import java.util.ArrayList;

public interface NativeCalls {
	String 						getAppsFlyerId();
	boolean 					checkPermissionGeoLocation();
	String 						getAndroidID();
	ArrayList<String> 			getAllOpenedPushNotification();
	void 						getDeviceToken();
	void 						onLogout();
	void 						onSignIn( int gatewayId );
	void 						onClientConfigured();
	void 						setAppsFlyerCustomerUserId( String userId );
	void 						shareToWhatsUp( String messageText );
	void 						shareToTelegram( String messageText );
	void 						shareLink( String url );
	void 						pickImage( int maxImageSize );
	void 						installApk( String path );
	void 						setHorizontalScrollBarEnabledForWebView(int webViewTag, boolean flag);
	void 						setVerticalScrollBarEnabledForWebView(int webViewTag, boolean flag);
	void 						loadHtmlAtWebView(int webViewTag, String html);
	void 						loadUrlAtWebView(int webViewTag, String url);
	void 						runJavaScriptAtWebView(int webViewTag, String scriptText);
	void 						setTemporaryImagePath(String path);
	void 						createNewPokerView(int webViewTag, int viewKind);
	void 						movePokerView(int webViewTag, int viewKind, int x, int y);
	void 						resizePokerView(int webViewTag, int viewKind, int width, int height);
	void 						removePokerView(int webViewTag, int viewKind);
	/**
	 * Unlike move and resize, the size comes first here, and the tag, kind and position follow it.
	 */
	void 						attachPokerViewToMainLayout(int width, int height, int webViewTag, int viewKind, int x, int y);
	void 						setVisibilityForPokerView(int webViewTag, int viewKind, int visibility);
	void 						enableSnapshootingForPokerView(int webViewTag, int viewKind, boolean enable);
	int 						getVisibilityForPokerView(int webViewTag, int viewKind);
	void 						setIsBanner(int webViewTag, boolean isBanner);
	void 						crashlyticsSetString( String key, String value );
	void 						crashlyticsSetDouble( String key, double value );
	void 						crashlyticsSetFloat( String key, float value );
	void 						crashlyticsSetInt( String key, int value );
	void 						crashlyticsSetBool( String key, boolean value );
	void 						crashlyticsLog( int level, String tag, String message );
	void 						startOrientationTimer();
	void 						setScreenOrientation( int orientation );
	/**
	 * Tablet status comes back as an int rather than a boolean.
	 */
	int 						getIsTablet();
	int 						getDevicePixelRatio();
	int 						getScreenOrientation();
}
