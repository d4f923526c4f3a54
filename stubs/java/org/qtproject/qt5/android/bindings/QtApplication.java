package org.qtproject.qt5.android.bindings;

import android.app.Application;

/** Stand-in for Qt's QtApplication: it loads the stand-in of the C++ client (stubs/native). */
public class QtApplication extends Application {
	static {
		// Qt's own QtApplication loads no native library itself.
		System.loadLibrary("pokerclient");
	}
}
