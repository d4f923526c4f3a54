package oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.qtproject.qt5.android.bindings.JavaToCPPCalls;
import org.qtproject.qt5.android.bindings.MainActivity;
import org.qtproject.qt5.android.bindings.oauth.IOAuthProvider;

/** Stand-in for a sign-in service: its screen's token is kept in the app's preferences and passed to the C++ client. */
abstract class OAuthProviderStandIn implements IOAuthProvider {
	private final MainActivity m_activity;
	private final String m_type;
	private final int m_requestCode;

	OAuthProviderStandIn(MainActivity activity, String type, int requestCode) {
		m_activity = activity;
		m_type = type;
		m_requestCode = requestCode;
	}

	private SharedPreferences preferences() {
		return m_activity.getSharedPreferences("oauth", Context.MODE_PRIVATE);
	}

	@Override
	public boolean trySignIn() {
		String token = preferences().getString(m_type, null);
		if (token == null)
			return false;
		JavaToCPPCalls.trySignIn(token, m_type);
		return true;
	}

	@Override
	public void signIn() {
		m_activity.startActivityForResult(new Intent("oauth." + m_type + ".SIGN_IN"), m_requestCode);
	}

	@Override
	public void signOut() {
		preferences().edit().remove(m_type).apply();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != m_requestCode)
			return;
		String token = data != null ? data.getStringExtra("token") : null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			preferences().edit().putString(m_type, token).apply();
			JavaToCPPCalls.trySignIn(token, m_type);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
			JavaToCPPCalls.onOAuthCancelled();
		else
			JavaToCPPCalls.showAuthorizationError();
	}
}
