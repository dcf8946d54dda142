/*
 * Stand-in for the report server behind the app's WebView (the pages at reports.example), which
 * can't be had here; under Robolectric a WebView loads nothing. This shadow of WebView answers
 * each load of a non-empty URL, later on the main looper, through the WebView's own client as
 * the server would: an HTTP auth challenge whose handler checks the one account given in
 * ACCOUNT, then the finished page with a session parameter after '&' (a cancelled challenge
 * finishes the page at its own URL). An accepted login lasts
 * for later loads in the same WebView while CookieManager accepts cookies. With down set, a load
 * gets a load error instead. Tests name it in their config: @Config(shadows = ReportServer.class).
 */
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ReportServer extends ShadowWebView {
	/** The one account the server knows: user name, password. */
	public static String[] ACCOUNT = {"user", "secret"};
	/** While set, every load fails as if the server could not be reached. */
	public static boolean down;
	/** The WebView that loaded last, for its URL and headers. */
	public static ReportServer lastLoad;

	private static int sessions;

	@RealObject
	private WebView view;
	private boolean session;

	@Implementation
	@Override
	protected void loadUrl(final String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		lastLoad = this;
		if (url == null || url.isEmpty()) {
			return;
		}
		answerLater(new Runnable() {
			public void run() {
				if (down) {
					getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "Server unreachable", url);
				} else if (session && CookieManager.getInstance().acceptCookie()) {
					finish(url);
				} else {
					challenge(url);
				}
			}
		});
	}

	private void challenge(final String url) {
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(final String user, final String password) {
				answerLater(new Runnable() {
					public void run() {
						if (ACCOUNT[0].equals(user) && ACCOUNT[1].equals(password)) {
							session = CookieManager.getInstance().acceptCookie();
							finish(url);
						} else {
							challenge(url);
						}
					}
				});
			}

			@Override
			public void cancel() {
				// the load ends with the server's refusal page, as in a WebView
				answerLater(new Runnable() {
					public void run() {
						getWebViewClient().onPageFinished(view, url);
					}
				});
			}
		};
		getWebViewClient().onReceivedHttpAuthRequest(view, handler, Uri.parse(url).getHost(), "reports");
	}

	private void finish(String url) {
		getWebViewClient().onPageFinished(view, url + "&session=" + (++sessions));
	}

	private static void answerLater(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
