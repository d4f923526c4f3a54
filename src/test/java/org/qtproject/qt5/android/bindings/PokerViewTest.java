/*
 * Robolectric tests of poker web views driven through MainActivity; createView, snapshot,
 * showAndHide and waitFor are also used by ExamplePokerClient. After each batch of NativeCalls,
 * the main looper is idled so the tasks posted by runOnUiThread run before assertions. Snapshots
 * are coordinated through a lock file beside the PNG, which the test takes itself to check that no
 * snapshot is written while it is held.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PokerViewTest extends ClientTest {
	/**
	 * Attaches a 300x200 view at (10, 20) with snapshots on; the looper is idled so the posted
	 * tasks run before the view is looked up by its tag in the window.
	 */
	static PokerWebView createView(MainActivity activity, int tag) {
		activity.createNewPokerView(tag, 0);
		activity.attachPokerViewToMainLayout(300, 200, tag, 0, 10, 20);
		activity.enableSnapshootingForPokerView(tag, 0, true);
		ShadowLooper.idleMainLooper();
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	static File snapshot(MainActivity activity, int tag) {
		return new File(activity.getFilesDir(), activity.pokerViewsSnapshotsDir + activity.webViewSnapshotFilePrefix + tag + ".png");
	}

	/** Shows the view, draws it as the screen would and hides it again. */
	static void showAndHide(MainActivity activity, PokerWebView view) {
		int tag = (Integer) view.getTag();
		activity.setVisibilityForPokerView(tag, 0, View.VISIBLE);
		ShadowLooper.idleMainLooper();
		view.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		activity.setVisibilityForPokerView(tag, 0, View.INVISIBLE);
		ShadowLooper.idleMainLooper();
	}

	private static UnixFileLocker locker(File snapshot) {
		// The lock file has the snapshot's path with ".png" replaced by ".lock".
		return new UnixFileLocker(snapshot.getPath().replace(".png", ".lock"));
	}

	/** Waits, as the C++ client reads it, until the snapshot stands and its lock is free. */
	static boolean waitFor(File snapshot) throws InterruptedException {
		UnixFileLocker locker = locker(snapshot);
		// Up to 50 checks with 100 ms sleeps between them, about 5 seconds in all; the sleep runs
		// in the loop's update step, after each failed check.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			// A result of 0 or more from tryLock counts as holding the lock, which is released at
			// once, since the wait only checks that it is free.
			if (snapshot.exists() && locker.tryLock() >= 0) {
				locker.unlock();
				return true;
			}
		}
		return false;
	}

	@Test
	public void clientCreatesLoadsSnapshotsAndRemovesPokerView() throws Exception {
		PokerWebView view = createView(m_activity, 7);
		ShadowWebView shadow = shadowOf(view);
		// Both file-URL access settings must be off.
		assertFalse(view.getSettings().getAllowFileAccessFromFileURLs() || view.getSettings().getAllowUniversalAccessFromFileURLs());
		m_activity.movePokerView(7, 0, 30, 40);
		m_activity.resizePokerView(7, 0, 320, 240);
		m_activity.loadUrlAtWebView(7, "http://127.0.0.1/table");
		m_activity.loadHtmlAtWebView(7, "<p>lobby</p>");
		m_activity.runJavaScriptAtWebView(7, "deal()");
		// One idle runs the queued move, resize, loads and script in the order they were posted.
		ShadowLooper.idleMainLooper();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(List.of(30, 40, 320, 240), List.of(params.leftMargin, params.topMargin, params.width, params.height));
		assertEquals(List.of("http://127.0.0.1/table", "<p>lobby</p>", "deal()"),
				List.of(shadow.getLastLoadedUrl(), shadow.getLastLoadDataWithBaseURL().data, shadow.getLastEvaluatedJavascript()));
		shadow.getWebViewClient().onPageFinished(view, "http://127.0.0.1/table");
		shadow.getWebViewClient().onReceivedError(view, -2, "host lookup", "http://127.0.0.1/x");
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/link"));
		((PokerWebView.PokerJavaScriptInterface) shadow.getJavascriptInterface("PokerInterface")).sendPokerCommand("sit:2");
		shadow.getWebChromeClient().onCloseWindow(view);
		// Page load, load error, link click, the JavaScript command and the window-close request
		// each reach the client with tag 7.
		assertEquals(List.of("webViewLoadingFinished(7, true)", "webViewLoadingFinished(7, false)", "webViewLinkClicked(7, http://127.0.0.1/link)",
				"webViewLinkClicked(7, sit:2)", "webViewWindowCloseRequested(7)"), calls());

		UnixFileLocker locker = locker(snapshot(m_activity, 7));
		// While the test holds the lock, showing and hiding the view must produce no snapshot,
		// even after 500 ms.
		assertTrue(locker.tryLock() >= 0); // no snapshot while the lock is taken
		showAndHide(m_activity, view);
		Thread.sleep(500);
		assertFalse(snapshot(m_activity, 7).exists());
		locker.unlock();
		showAndHide(m_activity, view);
		// The test expects GONE here even though INVISIBLE was last requested.
		assertEquals(View.GONE, m_activity.getVisibilityForPokerView(7, 0));
		assertTrue(waitFor(snapshot(m_activity, 7)));
		m_activity.removePokerView(7, 0);
		ShadowLooper.idleMainLooper();
		assertNull(view.getParent());
		// Removing the view also deletes its snapshot file.
		assertFalse(snapshot(m_activity, 7).exists());
	}

	@Test
	public void touchOnBannerOpensItsFirstLink() {
		PokerWebView view = createView(m_activity, 5);
		((PokerWebView.PokerJavaScriptInterface) shadowOf(view).getJavascriptInterface("PokerInterface"))
				.showHTML("<a href='https://127.0.0.1/promo'>a</a><a href='https://127.0.0.1/b'>b</a>");
		// A touch-down at (5, 5); it is handled only after the banner flag has been applied by
		// idling the looper.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		m_activity.setIsBanner(5, true);
		ShadowLooper.idleMainLooper();
		assertFalse(view.onTouchEvent(touch));
		// The first href in the shown HTML is opened, not the second.
		assertEquals("https://127.0.0.1/promo", shadowOf(m_activity).getNextStartedActivity().getDataString());
	}
}
