/*
 * Creates OAuth providers by loading a named class through reflection and invoking its
 * MainActivity constructor. Any failure in lookup, construction or the cast is logged as a warning
 * and yields null, so callers must check for null.
 */
package org.qtproject.qt5.android.bindings.oauth;

import android.util.Log;

import java.lang.reflect.Constructor;

import org.qtproject.qt5.android.bindings.MainActivity;

public class OAuthFactory {
    private static String TAG = "OAuthFactory";

    public IOAuthProvider getFacebookProvider(MainActivity mainActivity) {
        try {
            Class<?> klass = Class.forName("oauth.FacebookOAuthProvider");
            // The class must declare a constructor taking exactly a MainActivity, else
            // NoSuchMethodException is caught below.
            Constructor<?> constructor = klass.getDeclaredConstructor(MainActivity.class);
            return (IOAuthProvider)constructor.newInstance(mainActivity);
        } catch (Exception e) {
            Log.w(TAG, "Some error occurred when constructing Facebook. Text: " + e.getMessage());
        }

        return null;
    }

    public IOAuthProvider getGoogleProvider(MainActivity mainActivity) {
        try {
            Class<?> klass = Class.forName("oauth.GoogleOAuthProvider");
            Constructor<?> constructor = klass.getDeclaredConstructor(MainActivity.class);
            return (IOAuthProvider)constructor.newInstance(mainActivity);
        } catch(ClassNotFoundException cnfE) {
            Log.w(TAG, "Google. Class not found. Text: " + cnfE.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "Some error occurred when constructing Google. Text: " + e.getMessage());
        }

        return null;
    }
}
