package com.ralriren.blueline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Login screen: stores the typed credentials encrypted, loads the report page in an off-screen
 * WebView, and answers its HTTP auth challenge from storage. When a URL containing '&' finishes
 * loading, it hands over to BlueLineActivity.
 */
public class LoginActivity extends Activity {

	private Context context;
	private WebView blueLine;
	private View login;
	/**
	 * True while the next auth challenge may be answered with the stored credentials. A second
	 * challenge after a proceed means the server rejected them.
	 */
	private Boolean firstAuth;
	/**
	 * Counts pending openWebView loads. onPageFinished stops the loader only when this is below 1.
	 */
	private int loadNum;
	private Boolean storageSuccess;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		firstAuth = true;
		loadNum = 0;
		storageSuccess = true;
		login = getLayoutInflater().inflate(R.layout.login, null, false);
		
		// Make ActionBar Custom
		ActionBar ab = getActionBar();
		ab.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
		ab.setCustomView(R.layout.action_bar);

		setContentView(login);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		initializeLogin();
		// A fresh WebView with all cookies removed is built on every resume, so each return to
		// this screen forces a new authentication.
		initializeWebView();

		// Reset Auth
		firstAuth = true;
		
		
		TextView errorText = (TextView) findViewById(R.id.ErrorText);
		
		// If storage was successful, clear error message
		if(storageSuccess) 
			errorText.setText("");
		
		// If storage was not successful
		if (!storageSuccess) {
			
			try {
				// Regenerate keys and reset stored credentials
				storageSuccess = Encryption.generateKey(context,"PRIVATE","PUB_KEY");
				// New keys cannot decrypt the old ciphertext, so the literal "NULL" placeholder is
				// stored. The auth callback treats "NULL" as "no credentials".
				storeCredentials("NULL","NULL");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

	private void storeCredentials(String usr, String pwd) {
		Encryption.saveToPrefs(context, "username", usr, "PUB_KEY");
		Encryption.saveToPrefs(context, "password", pwd, "PUB_KEY");
	}

	private void openWebView() {

		// Stop loading previous pages
		blueLine.stopLoading();

		// Run Loading Animation
		startAnimation();

		// Open blueLine with persistent connection
		Map<String, String> header = new HashMap<String, String>(2);
		header.put("Persistent-Auth", "false");
		header.put("Connection", "keep-alive");
		blueLine.loadUrl("https://reports.example/SpotfireWeb/ViewAnalysis.aspx?file=reports/report_android", header);


		// increment the onPageFinished counter
		loadNum = loadNum + 1;
	}

	private void initializeLogin() {

		// Assign UI Elements
		Button btnLogin = (Button)findViewById(R.id.btnLogin);
		final EditText txtUser = (EditText)findViewById( R.id.txtUname );
		final EditText txtPWD = (EditText)findViewById( R.id.txtPwd );
		final TextView errorText = (TextView)findViewById(R.id.ErrorText);

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//check if current view item is user or password and remove focus
				if(getCurrentFocus() != null) {
					InputMethodManager inputMethodManager = 
							(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
				}

				//Store username and password in encrypted preferences
				errorText.setText("Authenticating...");
				errorText.setTextColor(getResources().getColor(R.color.darkBlue));
				// Credentials must be saved before the load starts, because the auth callback
				// reads them back from preferences rather than from the fields.
				storeCredentials(txtUser.getText().toString(), txtPWD.getText().toString());				
				openWebView();
			}
		});

	}

	private void initializeWebView() {

		// The off-screen WebView of the previous resume is released before it is replaced
		if (blueLine != null && blueLine.getParent() == null)
			blueLine.destroy();
		blueLine = new WebView(this);
		WebSettings webSettings = blueLine.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);
		blueLine.setHorizontalScrollBarEnabled(false);
		blueLine.setVerticalScrollBarEnabled(false);
		blueLine.setWebViewClient(generateBlueLineWebClient());
		// Toggle cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.setAcceptCookie(true);

	}

	/**
	 * Returns null when decryption fails. Keys are then regenerated and the placeholders stored,
	 * so callers must check for null.
	 */
	private Pair<String, String> grabCredentials() throws InvalidKeyException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException, OperatorCreationException, NoSuchPaddingException, InvalidParameterSpecException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, KeyStoreException, IOException {

		// decrypt the stored credentials with the private key
		try {
			String usr = Encryption.decrypt(context,"username","PRIVATE");
			String pwd = Encryption.decrypt(context,"password","PRIVATE");
			return new Pair<String,String>(usr,pwd);
		}
		catch (Exception e) {
			e.printStackTrace();
		
		    // if it fails, generate new keys and reset stored credentials
			storageSuccess = Encryption.generateKey(context,"PRIVATE","PUB_KEY");

			// A false result here also makes the auth callback show the lock-screen message
			// instead of the invalid-credentials one.
			if(!storageSuccess)
				Encryption.keyStoreUnlock(this);
			storeCredentials("NULL","NULL");

		}

		return null;
	}


	private WebViewClient generateBlueLineWebClient() {

		return new WebViewClient() {


			@Override
			public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {


				// Grab credentials from prefs
				Pair<String, String> creds = null;
				try {
					creds = grabCredentials();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// Attempt to auth
				if(creds == null || creds.first.equals("NULL") || creds.second.equals("NULL") || !firstAuth) {
					TextView errorText = (TextView)findViewById(R.id.ErrorText);
					EditText txtPWD = (EditText)findViewById( R.id.txtPwd );
					if(storageSuccess)
						errorText.setText("The credentials you entered are invalid. Try again.");
					else
						errorText.setText("Sorry, there was an error storing your credentials. " +
								"Make sure you have a lock screen set to secure your information.");
					errorText.setTextColor(getResources().getColor(R.color.red));
					txtPWD.setText("");

					// decrement the variable to account for pause in loader
					loadNum = loadNum - 1;

					// Stop Loader Animation
					stopAnimation();

					// Allow the next attempt to authenticate
					firstAuth = true;

					// End the pending load without credentials
					handler.cancel();
				}
				else {
					// Cleared before proceeding so a repeated challenge falls into the rejection
					// branch above.
					firstAuth = false;
					// submit the stored credentials
					handler.proceed(creds.first, creds.second);
				}

			}

			// If error is caught, show refresh screen
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// inflate error layout
				final View error = getLayoutInflater().inflate(R.layout.error, null, false);
				error.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bottom_in));
				// The error screen replaces the login view. Retry shows the WebView itself, not
				// the login form.
				setContentView(error);

				// clear webview
				blueLine.loadUrl("");

				// define retry button behavior
				Button btnRefresh = (Button)error.findViewById(R.id.btnRefresh);
				btnRefresh.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Open the blueLine page again
						blueLine.loadUrl("https://reports.example/SpotfireWeb/ViewAnalysis.aspx?file=reports/report_android");
						setContentView(blueLine);
						error.startAnimation(AnimationUtils.loadAnimation(context, R.anim.top_out));

					}}
				);

				// Stop Loader Animation
				stopAnimation();

			}			


			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// URL contains '&'
				if(url.indexOf('&') != -1) {

					// decrement the variable to account for pause in loader
					loadNum = loadNum - 1;

					// Destroys the WebView and finishes this activity, so nothing may touch
					// blueLine after this call.
					returnToBlueLine();

					// Stop Loader Animation
					stopAnimation();
				}
				else {
					// Stop Animation if blueLine is loaded
					if(loadNum < 1)
						stopAnimation();
				}
			}
		};
	}

	private void returnToBlueLine() {

		// Destroy the blueLine webview
		blueLine.destroy();

		// Load BlueLineActivity
		Intent intent = new Intent(this, BlueLineActivity.class);				    	 
		startActivity(intent);
		overridePendingTransition(R.anim.from_top, R.anim.top_out);
		finish();

	}

	private void startAnimation() {
		ImageView image = (ImageView) this.findViewById(R.id.loader);
		image.setImageResource(R.drawable.loader);
		final float ROTATE_FROM = 0.0f;
		// 3600 degrees over 14000 ms is ten turns, 1.4 s per turn. The linear interpolator keeps
		// the speed constant, with no pause when the animation repeats.
		final float ROTATE_TO = 3600.0f;
		RotateAnimation r= new RotateAnimation( ROTATE_FROM, ROTATE_TO,
				Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f );
		r.setDuration(14000);
		r.setRepeatCount(Animation.INFINITE);
		r.setInterpolator(new LinearInterpolator());
		image.startAnimation(r);

		// The empty listener makes the loader clickable, so taps on it are consumed instead of
		// reaching views underneath.
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Do nothing
			}
		}
				); 
	}

	private void stopAnimation() {
		ImageView image = (ImageView) this.findViewById(R.id.loader);
		// A color resource replaces the spinner image with a solid fill.
		image.setImageResource(R.color.darkBlue);
		image.clearAnimation();
	}

}
