package oauth;

import org.qtproject.qt5.android.bindings.MainActivity;

/** Stand-in for the Google sign-in (see OAuthProviderStandIn). */
public class GoogleOAuthProvider extends OAuthProviderStandIn {
	public GoogleOAuthProvider(MainActivity activity) {
		super(activity, "google", 1002);
	}
}
