package org.qtproject.qt5.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the app in Robolectric, with this class playing the C++ client. */
@RunWith(RobolectricTestRunner.class)
public class ExamplePokerClient {
	@Test
	public void run() throws Exception {
		// Not a ClientTest, so stdout is not captured and the line below reaches the console.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PokerWebView view = PokerViewTest.createView(activity, 1);
		shadowOf(view).performSuccessfulPageLoadClientCallbacks(); // the WebView engine's part: pages load
		activity.loadHtmlAtWebView(1, "<h1>Table 1</h1>");
		PokerViewTest.showAndHide(activity, view);
		File snapshot = PokerViewTest.snapshot(activity, 1);
		// Prints only if the snapshot appears within waitFor's 5 seconds.
		if (PokerViewTest.waitFor(snapshot))
			System.out.println("snapshot: " + snapshot + " (" + snapshot.length() + " bytes)");
	}
}
