package org.qtproject.qt5.android.bindings.oauth;

import android.content.Intent;

/**
 * Contract for a sign-in backend. The factory builds implementations by reflection, so each one
 * needs a constructor taking a MainActivity.
 */
public interface IOAuthProvider {
    /**
     * Try to sign in automatically
     * @return If true is returned then sign in attempt successfully started. Otherwise false
     * is returned.
     */
    boolean trySignIn();

    /**
     * Sign in with OAuth
     */
    void signIn();

    /**
     * Sign out
     */
    void signOut();

    /**
     * The same method like on {@link android.app.Activity#onActivityResult}
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
