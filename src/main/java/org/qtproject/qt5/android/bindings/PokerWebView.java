/*
 * Shows page content in a WebView identified by an Integer tag, and reports load results, link
 * clicks, page commands and window-close requests back through JavaToCPPCalls. setVisibility
 * stores the requested state in m_visibility, and the load callbacks re-apply it when a page
 * completes. Hiding a shown view can render it to a PNG, written on a worker thread under a file
 * lock. Showing it again reloads the requested URL unless that URL was already current at the last
 * hide. A layout listener detects the soft keyboard and shrinks the view to the visible area.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PokerWebView extends WebView implements IPokerView {
	private static final String TAG ="PokerView";
	private String m_html;
	private PokerJavaScriptInterface m_webInterface;
	private boolean m_allowSetVisible;
	private MainActivity m_activity;
	/**
	 * Holds the last visibility callers requested, even before it is applied; the load callbacks
	 * pass it to setVisibility again.
	 */
	private int m_visibility;
	private String m_requestedUrl;
	/**
	 * Holds the requested URL at the moment of the last hide; showing the view again skips the
	 * reload while the URL is still the same.
	 */
	private String m_urlOnHide;
	/**
	 * Is false before the first show and after each hide, and true while shown, so only a
	 * shown-to-hidden change takes a snapshot and an initial hide does not.
	 */
	private boolean m_firstHideView;
	private boolean m_isBanner;
	/**
	 * Holds the clip bounds of the latest draw, which are reused as the snapshot bitmap size.
	 */
	private Rect m_contentSize;
	/**
	 * Holds the layout height saved at the first non-empty draw; it is restored when the keyboard
	 * hides.
	 */
	private int m_viewActualHeight;
	private boolean m_isEnabledSnapshooting;

	public PokerWebView(Context context, MainActivity activity) {
		super(context);
		m_activity = activity;
		m_isBanner = false;
		m_allowSetVisible = true;
		m_isEnabledSnapshooting = false;
		m_requestedUrl = "";
		m_urlOnHide = "";
		m_html = "";
		m_viewActualHeight = 0;
		m_contentSize = new Rect();

		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		setScrollbarFadingEnabled(false);

		getSettings().setJavaScriptEnabled(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setAllowContentAccess(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setAllowFileAccessFromFileURLs(false);
		getSettings().setAllowUniversalAccessFromFileURLs(false);
		getSettings().setLoadsImagesAutomatically(true);
		getSettings().setDomStorageEnabled(true); // HTML 5 local storage
		setBackgroundColor(Color.argb(1,0,0,0));

		m_webInterface = new PokerJavaScriptInterface(this);

		// Page scripts reach showHTML and sendPokerCommand as window.PokerInterface.
		addJavascriptInterface(m_webInterface, "PokerInterface");
		CookieManager.getInstance().setAcceptThirdPartyCookies(m_webInterface.getWebView(), true);

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					m_allowSetVisible = true;
					view.setVisibility(m_visibility);

					if (m_isBanner) {
						// Copies the page markup into m_html through the bridge, so onTouchEvent
						// can find a banner link.
						view.loadUrl("javascript:window.PokerInterface.showHTML(" + "'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
						view.loadUrl("javascript:(function() { var iframe = document.getElementsByTagName('iframe')[0];" + " if(iframe && iframe.nodeType)" + " { iframe.style.height = '" + view.getLayoutParams().height + "';" + " iframe.style.width = '" + view.getLayoutParams().width + "'; }" + "})()");
					}
				}
				super.onProgressChanged(view, newProgress);
			}
			@Override
            public void onCloseWindow(WebView window) {
				// Every callback here needs the tag set to an Integer beforehand; a null tag
				// throws on unboxing.
				JavaToCPPCalls.webViewWindowCloseRequested((Integer)(window.getTag()));
				super.onCloseWindow(window);
            }
		});

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				m_allowSetVisible = true;
				view.setVisibility(m_visibility);

				if (m_isBanner) {
					view.loadUrl("javascript:window.PokerInterface.showHTML(" + "'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}

				JavaToCPPCalls.webViewLoadingFinished((Integer)(view.getTag()), true);
				super.onPageFinished(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				JavaToCPPCalls.webViewLoadingFinished((Integer)(view.getTag()), false);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				JavaToCPPCalls.webViewLoadingFinished((Integer)(view.getTag()), false);
				super.onReceivedSslError(view, handler, error);
            }
			@Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				JavaToCPPCalls.webViewLoadingFinished((Integer)(view.getTag()), false);
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				JavaToCPPCalls.webViewLinkClicked((Integer)(view.getTag()), url);
				return true;
			}
		});

		final View rootView = this;
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect windowVisibleDisplayFrame = new Rect();
			private int lastVisibleDecorViewHeight;

			@Override
			public void onGlobalLayout() {
				rootView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
				final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
				// The first layout only records a height. With a decor view 2000 px tall the
				// threshold is 300 px: a drop from 1900 to 1100 counts as the keyboard showing, a
				// rise back to 1900 counts as it hiding, and changes within 300 px are ignored.
				if (lastVisibleDecorViewHeight != 0) {
					final int minKeyboardHeightDetected = (int) ((m_activity.getWindow().getDecorView().getHeight()) * 0.15); // 15% of the decor view height in pixels

					if (lastVisibleDecorViewHeight > (visibleDecorViewHeight + minKeyboardHeightDetected))
						onKeyboardShown();
					else if ((lastVisibleDecorViewHeight + minKeyboardHeightDetected) < visibleDecorViewHeight)
						onKeyboardHidden();
				}
				lastVisibleDecorViewHeight = visibleDecorViewHeight;
			}
		};

		getViewTreeObserver().addOnGlobalLayoutListener(listener);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		requestLayout();
	}

	/**
	 * Clamps the view to the visible window height when the saved height is larger, for example
	 * from 1800 down to 1100. It also switches the window to pan mode, so the focused field stays
	 * in view.
	 */
	protected void onKeyboardShown() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				getWindowVisibleDisplayFrame(r);
				int windowHeight = r.height();

				if (m_viewActualHeight > windowHeight) {
					getLayoutParams().height = windowHeight;
					requestLayout();
				}

				m_activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		});
	}

	protected void onKeyboardHidden() {
		getLayoutParams().height = m_viewActualHeight;
		requestLayout();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		boolean isKeyboardOpen = (ic != null);

		// When an input connection is created while the view is not requested visible and it has
		// history, it steps back one page.
		if (isKeyboardOpen && m_webInterface.getWebView().canGoBack() && m_visibility != View.VISIBLE)
			m_webInterface.getWebView().goBack();

		return ic;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In banner mode no touch reaches the WebView. The first href='...' in the captured
		// markup, such as href='page.html', is stripped to page.html and opened with ACTION_VIEW.
		if (m_isBanner && !m_html.isEmpty()) {
			Pattern pattern = Pattern.compile("href='([^']*)'"); // handle banner links
			Matcher matcher = pattern.matcher(m_html);

			String url = matcher.find() ? matcher.group(0) : "";
			if (url != null)
				url = url.replace("href=", "").replaceAll("'", "");

			if (url != null && !url.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				m_activity.startActivity(intent);
			}
			return false;
		}
		return super.onTouchEvent(event);
	}

	public void setIsBanner(boolean isBanner) {
		m_isBanner = isBanner;
	}

	@Override
	public void loadUrl(String url) {
		// Records the URL so setVisibility can compare it with m_urlOnHide; setVisibility's own
		// reload also passes through here.
		m_requestedUrl = url;
		super.loadUrl(url);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing while the clip is empty; the first non-empty draw saves the layout height.
		canvas.getClipBounds(m_contentSize);
		if (m_contentSize.width() > 0 && m_contentSize.height() > 0) {
			if (m_viewActualHeight == 0)
				m_viewActualHeight = getLayoutParams().height; // save view height

			if ((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0)
				m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			super.onDraw(canvas);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Any value other than VISIBLE, including INVISIBLE, ends as GONE. VISIBLE is applied only
		// while m_allowSetVisible holds.
		m_visibility = visibility;
		if (visibility == View.VISIBLE && m_allowSetVisible) {
			super.setVisibility(View.VISIBLE);

			if (!m_firstHideView) {
				if (m_requestedUrl != null && !m_requestedUrl.isEmpty() && !m_requestedUrl.equals(m_urlOnHide)) { // this code works only if we load and show poker web view not in visible mode
					loadUrl(m_requestedUrl);
					m_urlOnHide = "";
				}
			}

			m_firstHideView = true;
		}
		else {
			// A shown-to-hidden change takes a snapshot and remembers the URL, so the next show
			// skips reloading it.
			if (m_firstHideView) { // for not first visible == VISIBLE
				setSnapshot();
				m_firstHideView = false;
				m_urlOnHide = m_requestedUrl;
			}
			super.setVisibility(View.GONE);
		}
	}

	private void setSnapshot() {
		if (!m_isEnabledSnapshooting)
			return;

		if (m_contentSize.width() <= 0 || m_contentSize.height() <= 0)
			return;

		// Rendering happens here on the calling thread at the last clip size; only the file write
		// moves to a worker thread.
		final Bitmap actualView = Bitmap.createBitmap(m_contentSize.width(), m_contentSize.height(), Bitmap.Config.ARGB_8888);

		final int tag = (Integer) getTag();

		Canvas bigCanvas = new Canvas(actualView);
		bigCanvas.setBitmap(actualView);
		super.onDraw(bigCanvas);

		Runnable snapshot = new Runnable() {
			@Override
			public void run() {
				try {
					String path = m_activity.getFilesDir().getAbsolutePath();
					if (!path.endsWith("/"))
						path += "/";

					path += m_activity.pokerViewsSnapshotsDir + m_activity.webViewSnapshotFilePrefix + tag;

					String lockPath = path + ".lock";
					path += ".png";

					UnixFileLocker fileLocker = new UnixFileLocker(lockPath);
					// A negative result means the lock was not obtained, and this snapshot is
					// dropped.
					if (fileLocker.tryLock() >= 0) {
						FileOutputStream fout = new FileOutputStream(path);
						actualView.compress(Bitmap.CompressFormat.PNG, 100, fout);
						try {
							fout.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						fileLocker.unlock();
					}
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		};

		new Thread(snapshot).start();
	}

	@Override
	public void removeSnapshot() {
		String path = m_activity.getFilesDir().getAbsolutePath();

		if (!path.endsWith("/"))
			path += "/";

		path += m_activity.pokerViewsSnapshotsDir + m_activity.webViewSnapshotFilePrefix + getTag().toString() + ".png";

		File file = new File(path);
		if (file.exists())
			file.delete();
	}

	@Override
	public void enableSnapshooting(boolean enable) {
		m_isEnabledSnapshooting = enable;
	}

	/**
	 * This class is inner, not static, so showHTML writes the enclosing view's m_html. The WebView
	 * calls methods marked JavascriptInterface on a background thread, not the UI thread.
	 */
	class PokerJavaScriptInterface {
		private WebView m_webView;

		public WebView getWebView() {
			return m_webView;
		}

		public PokerJavaScriptInterface(WebView webView) {
			m_webView = webView;
		}

		@JavascriptInterface
		public void showHTML(String html) {
			m_html = html;
		}

		@JavascriptInterface
		public void sendPokerCommand(String command) {
			// Page commands share the link-clicked callback, so the C++ side receives them just as
			// it receives URLs.
			JavaToCPPCalls.webViewLinkClicked((Integer)(m_webView.getTag()), command);
		}
	}
}
