package oauth;

import org.qtproject.qt5.android.bindings.MainActivity;

/** Stand-in for the Facebook sign-in (see OAuthProviderStandIn). */
public class FacebookOAuthProvider extends OAuthProviderStandIn {
	public FacebookOAuthProvider(MainActivity activity) {
		super(activity, "facebook", 1001);
	}
}
