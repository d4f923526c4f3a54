/*
 * Declares static native methods through which Java reports events to the C++ side, such as device
 * tokens, sign-in results and web view outcomes. JNI binds their bodies from a loaded native
 * library.
 */
package org.qtproject.qt5.android.bindings;

public class JavaToCPPCalls {
    public static native void 		deviceTokenReceived(String deviceToken);
	public static native boolean 	isFacebookAuthEnabled();
	public static native void 		changeOrientation(int orientation);
	public static native void 		processIncomingIntent(String intentUri);
	public static native boolean 	isGoogleAuthEnabled ();
	public static native void 		trySignIn(String token, String type);
	public static native void 		showAuthorizationError();
	public static native void 		pushNotificationOpened();
	public static native void 		onOAuthCancelled();
	public static native void 		imagePickingFinished( boolean temporaryImageUsed );
	/**
	 * PokerWebView passes its Integer view tag as viewTag.
	 */
	public static native void 		webViewWindowCloseRequested(int viewTag);
	public static native void 		webViewLoadingFinished(int viewTag, boolean ok);
	public static native void 		webViewLinkClicked(int viewTag, String url);
}
