/*
 * Receives Firebase token refreshes and reads the new instance token. It forwards that token to
 * the C++ side only after setHandleDeviceTokenUpdates(true); until then, refreshed tokens are
 * logged and dropped.
 */
package org.qtproject.qt5.android.bindings;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PokerFirebaseInstanceIDService extends FirebaseInstanceIdService {
	private static final String 	TAG = "PokerFirebaseIIDService";
	/**
	 * It is static, so one setting covers every service instance, and it starts false.
	 */
	private static boolean 			sm_handleDeviceTokenUpdates;

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
	    Log.d(TAG, "Refreshed token: "+refreshedToken );
	    sendRegistrationToServer(refreshedToken);
	}
		
	public static void setHandleDeviceTokenUpdates( boolean handle ) {
		Log.d(TAG, "setHandleDeviceTokenUpdates");
		sm_handleDeviceTokenUpdates = handle;
	}
	
	private void sendRegistrationToServer( String token ) {
		// Exceptions from the native call are caught and ignored.
		try 
		{
			if ( sm_handleDeviceTokenUpdates ) {
				Log.d(TAG, "Token Device"+ token );

				// Pass token to cpp
				JavaToCPPCalls.deviceTokenReceived( token );
			}
		} catch(Exception e) {}
	}	
}
