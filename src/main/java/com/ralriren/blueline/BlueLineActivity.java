/*
 * Shows a report page in a WebView and answers the server's HTTP authentication with credentials
 * kept encrypted in preferences, sending the user to LoginActivity when none are stored or they
 * are refused. onCreate makes sure a key pair exists and builds the WebView before onResume
 * chooses between loading the page and prompting login. The firstAuth flag is shared by the
 * lifecycle methods and the WebViewClient, and lets stored credentials be offered once per load.
 * Logout overwrites the credentials with the "NULL" marker, rebuilds the WebView, clears its
 * cookies and caches, and reloads with the connection closed.
 */
package com.ralriren.blueline;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.operator.OperatorCreationException;

public class BlueLineActivity extends Activity {

	/**
	 * Every load goes through this field. removeCredentials swaps in a new instance, so listeners
	 * that read the field, such as the refresh button, use the new WebView.
	 */
	private WebView blueLine;
	private final Context context = this;
	/**
	 * True means the next HTTP auth challenge may be answered with stored credentials. It is set
	 * false once they are sent, and back to true on creation, on pause and after a login prompt.
	 */
	private Boolean firstAuth = true;

	@Override
	// Loads the app (checks the stored key and credentials)
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		firstAuth = true;

		// Runs if storage has been cleared.  Generates key and sets credentials to NULL
		try {
			// The code treats the string "NULL" as its marker for an absent value. A new pair
			// makes earlier ciphertext undecryptable, so both credentials are reset along with it.
			if (Encryption.getFromPrefs(this.context, "PUB_KEY").equals("NULL")) {
				Encryption.generateKey(this.context, "PRIVATE", "PUB_KEY");
				// Encryption.encrypt passes "NULL" through unencrypted, so the marker is stored as
				// plain text and onResume can compare it without decrypting.
				storeCredentials("NULL", "NULL");
			}

		} catch (Exception e) {
			// A failure here is only logged; onCreate continues and onResume still reads the
			// preferences.
			e.printStackTrace();
		}
	
		// Must run before onResume, whose openWebView uses blueLine.
		initializeWebView();
		
		ActionBar ab = getActionBar();
		// Only the custom action_bar layout is shown in the bar; the logout text view looked up
		// below lives in it.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.action_bar);
        Utils.setDefaultFont(this, "MONOSPACE", "fonts/din.ttf");
		
		Typeface regular = Typeface.createFromAsset(this.context.getAssets(), "fonts/din.ttf");
		TextView btnLogout = (TextView) this.findViewById(R.id.btn_logout);
		btnLogout.setTypeface(regular);
		
		// Method that allows action to occur when logout button is tapped
		logOutButton();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.blueLine.destroy();
	}
	
	@Override
	// The back button is disabled
	public void onBackPressed() {
	}
	
	// Function invoked when app paused & represented in stack (Ex: releasing a background app is a pause)
	@Override
	public void onPause() {
		super.onPause();
		this.firstAuth = true;
	}
	
	// Function invoked when app resumes when coming out of background
	@Override
	public void onResume() {		
		super.onResume();		
		
		// Only the "NULL" marker is checked here; the stored ciphertext is decrypted later by
		// grabCredentials, when the server asks for authentication.
		if (!Encryption.getFromPrefs(this.context, "username").equals("NULL") && 
			!Encryption.getFromPrefs(this.context, "password").equals("NULL")) {
			openWebView("keep-alive");
		} else {
			// promptLogin finishes this activity, so the WebView is not loaded on this path.
			promptLogin();
		}
	}
	
	// Starts rotating loader
	private void startAnimation() {
		ImageView image = (ImageView) this.findViewById(R.id.loader);
		image.setImageResource(R.drawable.loader);
		
		float ROTATE_FROM = 0.0f;
		float ROTATE_TO = 3600.0f;// 3600 = 10 turns
		
        RotateAnimation r = new RotateAnimation(ROTATE_FROM, ROTATE_TO, 
        		RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // 3600 degrees over 14000 ms with a linear interpolator gives one turn every 1.4 s,
        // repeated until stopAnimation clears it.
        r.setDuration(14000);
        r.setRepeatCount(Animation.INFINITE);
        r.setInterpolator(new LinearInterpolator());
        image.startAnimation(r);
        // This replaces the refresh listener set by stopAnimation, so a tap on the loader does
        // nothing while a load runs.
        image.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        	}
        });
	}
	
	// Stops rotating loader
	private void stopAnimation() {
		ImageView image = (ImageView) this.findViewById(R.id.loader);
		
		image.setImageResource(R.drawable.refresh);
        image.clearAnimation();
        // Once a load ends or fails, the loader becomes a refresh icon whose tap reloads with a
        // keep-alive connection.
        image.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		openWebView("keep-alive");
        	}
        });
	}
	
	/**
	 * Each value is RSA-encrypted with the public key stored under "PUB_KEY", unless it is the
	 * "NULL" marker, which is saved unchanged.
	 */
	private void storeCredentials(String usr, String pwd) {
		Encryption.saveToPrefs(this.context, "username", usr, "PUB_KEY");
		Encryption.saveToPrefs(this.context, "password", pwd, "PUB_KEY");
	}
	
	/**
	 * Returns the decrypted pair, whose values may be "NULL" markers. If decryption throws, it
	 * makes a new key pair, resets both credentials and returns null, which the caller treats as
	 * no credentials.
	 */
	private Pair<String, String> grabCredentials() throws 
			InvalidKeyException, NoSuchProviderException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException,
			OperatorCreationException, NoSuchPaddingException, InvalidParameterSpecException,
			InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException,
			KeyStoreException, IOException
	{
		Pair<String, String> pair = null;
		
		try {
			String usr = Encryption.decrypt(this.context, "username", "PRIVATE");
			String pwd = Encryption.decrypt(this.context, "password", "PRIVATE");
		    pair = new Pair<String, String>(usr, pwd);
		} catch (Exception e) {
			e.printStackTrace();
			// The new public key in preferences then matches the new private key in the key store,
			// so later saves and reads agree.
			Encryption.generateKey(this.context, "PRIVATE", "PUB_KEY");
			storeCredentials("NULL", "NULL");
		}
		
		return pair;
	}

	// Launches login activity
	private void promptLogin() {
		Intent intent = new Intent(this.context, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.bottom_in, R.anim.top_in);
		// This activity is finished, so LoginActivity replaces it instead of stacking above it.
		finish();
	}
	
	private void initializeWebView() {
		// Each call creates a new instance; a caller replacing an old one must destroy it first,
		// as removeCredentials does.
		this.blueLine = new WebView(this);
		WebSettings webSettings = this.blueLine.getSettings();
		webSettings.setJavaScriptEnabled(true);
		this.blueLine.setHorizontalScrollBarEnabled(false);
		this.blueLine.setVerticalScrollBarEnabled(false);
		this.blueLine.setWebViewClient(generateBlueLineWebClient());

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Cookies are wiped whenever a WebView is built, so each new one starts with no cookies
		// from earlier sessions.
		cookieManager.removeAllCookie();		
		cookieManager.setAcceptCookie(true);	
	}
	
	// Answers HTTP auth with the stored credentials once, otherwise asks for login
	private WebViewClient generateBlueLineWebClient() {
		return new WebViewClient() { 
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) { 
				Pair<String, String> creds = null; 
				try {
					creds = grabCredentials();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Example: at the first challenge with valid stored values, firstAuth is true, so
				// the request proceeds and firstAuth becomes false. A second challenge in the same
				// load finds it false, cancels, and opens login, treating the repeat as a refusal.
				if (creds == null || creds.first.equals("NULL") || creds.second.equals("NULL") ||
					firstAuth == false) {
					handler.cancel();
					promptLogin();
					// The flag is reset so the next load may again offer stored credentials.
					firstAuth = true;
				} else {
					firstAuth = false;
					handler.proceed(creds.first, creds.second);
				}
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error the loader stops and the error view replaces the WebView as the
				// content view.
				stopAnimation();
				showErrorMessage();
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopAnimation();
			}
		};
	}

	/**
	 * This function loads the webview of our spotfire SSO dashboard page.
	 * String connection is sent as the Connection header (keep-alive or close)
	 */
	private void openWebView(String connection) {		
		// Any load in progress is stopped so the new request replaces it.
		this.blueLine.stopLoading();
		// These headers go only with this request, as the extra-headers argument of loadUrl.
		Map<String, String> header = new HashMap<String, String>(2);
		header.put("Persistant-Auth", "false");
		header.put("Connection", connection);
		startAnimation();
		this.blueLine.loadUrl("https://reports.example/SpotfireWeb/ViewAnalysis.aspx?file=blueline/blueline_android", header);
		// The WebView becomes the content view on each call, which also replaces the error view.
		this.setContentView(this.blueLine);
	}
	
	
	/**
	 * Shows the error view with a refresh button that reloads the dashboard
	 */
	private void showErrorMessage() {
		
		final View error = getLayoutInflater().inflate(R.layout.error, null, false);
		error.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.bottom_in));		
		this.setContentView(error);
		this.blueLine.loadUrl("");
		
		Button btnRefresh = (Button) error.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The refresh reloads the same address without the extra headers openWebView adds
				// and without starting the loader.
				blueLine.loadUrl("https://reports.example/SpotfireWeb/ViewAnalysis.aspx?file=blueline/blueline_android");
				setContentView(blueLine);
				// The error view plays top_out as the WebView takes its place.
				error.startAnimation(AnimationUtils.loadAnimation(context, R.anim.top_out));
				
			}
		});
	}
	
	// Method that allows action to occur when logout button is tapped
	private void logOutButton() {
		TextView btnLogout = (TextView) this.findViewById(R.id.btn_logout);
		
		// Light blue marks logout as available; removeCredentials turns it dark blue and removes
		// this listener.
		btnLogout.setTextColor(getResources().getColor(R.color.lightBlue));
		btnLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLogoutDialog();
		}});
	}

	
	/**
	 * Shows the logout confirmation dialog at the bottom of the screen
	 */
	private void showLogoutDialog() {
		final View logout = getLayoutInflater().inflate(R.layout.logout, null, false);
						
		final Dialog dialog = new Dialog(this.context, R.style.JBDialogTheme);
		// A touch outside does not close the dialog; the cancel and confirm buttons dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(logout);
		
		Button cancel = (Button) dialog.findViewById(R.id.logout_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
		}});
		
		Button confirm = (Button) dialog.findViewById(R.id.logout_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The credentials are cleared before the dialog closes, so the reload inside
				// removeCredentials already runs without them.
				removeCredentials();
				dialog.dismiss();
			}
		});
		
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
	}
	
	// Remove credentials
	private void removeCredentials() {
		// With both values set to the marker, the next onResume sends the user to login.
		storeCredentials("NULL", "NULL");
		
		//Start clean up process
		this.blueLine.stopLoading();
		
		ViewGroup parent = (ViewGroup) blueLine.getParent();
		// Detached first when attached, then destroyed before initializeWebView replaces the field.
		if (parent != null) {
		    // The view is detached first, while it is still attached, and then destroyed, before
		    // initializeWebView replaces the field.
		    parent.removeView(blueLine);
		}
		blueLine.removeAllViews();
		blueLine.destroy();
		
		initializeWebView();
		
		// true also deletes the cache files on disk, not only the in-memory cache.
		this.blueLine.clearCache(true);
		
		this.context.deleteDatabase("webview.db");
		this.context.deleteDatabase("webviewCache.db");
		
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		// initializeWebView above turned cookies on; they are turned off here and stay off until
		// onCreate builds a WebView again.
		cookieManager.setAcceptCookie(false);		
		
		WebSettings webSettings = this.blueLine.getSettings();
		// Only the WebView made after logout has JavaScript disabled.
		webSettings.setJavaScriptEnabled(false);
		
		// Reloads the page with the connection closed
		openWebView("close");

		TextView btnLogout = (TextView) this.findViewById(R.id.btn_logout);
		btnLogout.setTextColor(getResources().getColor(R.color.darkBlue));
		// The logout button stays dark and inert until the activity is created again.
		btnLogout.setOnClickListener(null);
	}
}
