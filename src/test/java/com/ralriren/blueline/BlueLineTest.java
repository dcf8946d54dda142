/*
 * Drives the app under Robolectric from launch through sign-in, dashboard, refresh, logout and key
 * renewal. ReportServer shadows WebView, so each load gets an auth challenge, a finished page or
 * an error posted to the main looper. Those answers run only when idle() is called, so assertions
 * made before it see the waiting state. The helpers chain: launch starts the app, loginScreen
 * follows its hand-off to LoginActivity, and signIn fills and submits the form. signedIn idles and
 * returns the intent for the dashboard, and dashboard builds that intent and idles again.
 */
package com.ralriren.blueline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreProvider;
import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportServer.class)
public class BlueLineTest {
	/**
	 * Compared with getLastLoadedUrl, which holds the URL as requested, so the session parameter
	 * that ReportServer adds only to finished pages never appears in it.
	 */
	private static final String DASHBOARD = "https://reports.example/SpotfireWeb/ViewAnalysis.aspx?file=blueline/blueline_android";
	private static final String INVALID = "The credentials you entered are invalid. Try again.";

	private Application app;

	/**
	 * Security.addProvider does nothing when a provider of that name is already installed, so this
	 * matters after unstorableKeyAsksForLockScreen removes it.
	 */
	@Before
	public void setUp() {
		// the device registers its AndroidKeyStore; here the host's part is the test's
		Security.addProvider(new AndroidKeyStoreProvider());
		// ACCOUNT and down are static on the shadow, and two tests change them mid-test, so
		// without this reset the next test would inherit those values.
		ReportServer.ACCOUNT = new String[] {"alice", "s3cret"};
		ReportServer.down = false;
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs posted tasks until the main looper has none left. Each server step posts the next, so
	 * one call carries a load through challenge, credentials check and finished page.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app as the launcher does. */
	private BlueLineActivity launch() {
		// The package's launch intent gives the activity the action and category that a launcher
		// start carries, rather than a bare intent.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.ralriren.blueline");
		// setup() takes the activity through create, start, resume and visible, so its views are
		// attached and isShown can be true.
		return Robolectric.buildActivity(BlueLineActivity.class, intent).setup().get();
	}

	/**
	 * Consumes the next started intent. When nothing was started, it fails with a
	 * NullPointerException rather than an assertion.
	 */
	private static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Builds LoginActivity from the exact intent the start activity sent, so any extras in it
	 * reach the login screen.
	 */
	private LoginActivity loginScreen() {
		Intent intent = next(launch(), LoginActivity.class);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/**
	 * Only starts the sign-in. The server's challenge stays queued until the caller runs idle().
	 */
	private static void signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.txtUname)).setText(user);
		((EditText) login.findViewById(R.id.txtPwd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	/** Signs in and gives the intent that the login screen hands over to the dashboard with. */
	private Intent signedIn() {
		LoginActivity login = loginScreen();
		signIn(login, "alice", "s3cret");
		idle();
		// Returns the intent without building the dashboard, so a test can change ReportServer
		// between sign-in and the dashboard's own load.
		return next(login, BlueLineActivity.class);
	}

	/**
	 * Idles once after setup, so the dashboard's first load has been answered before the test
	 * inspects it.
	 */
	private static BlueLineActivity dashboard(Intent intent) {
		BlueLineActivity main = Robolectric.buildActivity(BlueLineActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/**
	 * The loader counts as spinning while an Animation is attached to it. A cleared animation
	 * reads as stopped.
	 */
	private static boolean loaderSpins(Activity activity) {
		return activity.findViewById(R.id.loader).getAnimation() != null;
	}

	/**
	 * The first child of the content frame is the view passed to setContentView. Tests use it to
	 * tell the WebView from the refresh screen.
	 */
	private static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startMakesKeyPairAndHandsOverToLogin() throws Exception {
		BlueLineActivity main = launch();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(main, LoginActivity.class)).setup().get();

		assertTrue(main.isFinishing());
		assertEquals("NULL", Utils.getFromPrefs(app, "username"));
		assertEquals("NULL", Utils.getFromPrefs(app, "password"));
		assertTrue(login.findViewById(R.id.txtUname).isShown());
		System.out.println("BlueLine started: reached " + login.getClass().getSimpleName() + " with its login form showing");

		// the private key sits in the keystore with a certificate that the stored public key verifies
		byte[] encoded = Base64.decode(Utils.getFromPrefs(app, "PUB_KEY"), Base64.DEFAULT);
		// PUB_KEY holds a Base64 X.509 public-key encoding. verify throws, failing the test,
		// unless the stored private key's pair signed the certificate.
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// On a device, AndroidKeyStore must be loaded with null before use. The in-memory
		// provider's load does nothing.
		keyStore.load(null);
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PRIVATE", null);
		entry.getCertificate().verify(publicKey);
	}

	@Test
	public void signInStoresEncryptedCredentialsAndOpensDashboard() {
		LoginActivity login = loginScreen();
		signIn(login, "alice", "s3cret");

		// Checked before idle(), while the challenge is still queued, so the login screen must be
		// showing its waiting state.
		assertEquals("Authenticating...", ((TextView) login.findViewById(R.id.ErrorText)).getText().toString());
		assertTrue(loaderSpins(login));
		Map<String, String> headers = ReportServer.lastLoad.getLastAdditionalHttpHeaders();
		assertEquals("false", headers.get("Persistent-Auth"));
		assertEquals("keep-alive", headers.get("Connection"));
		// The saved user name must differ from the typed one, so it is stored transformed.
		// encryptionRoundTripsThroughKeyPair checks that it decrypts back.
		assertNotEquals("alice", Utils.getFromPrefs(app, "username"));

		idle();
		next(login, BlueLineActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void refusedCredentialsShowInvalidMessage() {
		LoginActivity login = loginScreen();
		TextView error = (TextView) login.findViewById(R.id.ErrorText);
		// The empty attempt reuses the same screen after the first refusal, so it also checks that
		// a refused form can still be submitted.
		for (String[] attempt : new String[][] {{"alice", "wrong"}, {"", ""}}) {
			signIn(login, attempt[0], attempt[1]);
			idle();
			assertEquals(INVALID, error.getText().toString());
			assertEquals(login.getResources().getColor(R.color.red), error.getCurrentTextColor());
			assertEquals("", ((EditText) login.findViewById(R.id.txtPwd)).getText().toString());
			assertFalse(loaderSpins(login));
			// Read directly rather than through next(), because no hand-off may happen here.
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void unstorableKeyAsksForLockScreen() {
		// With the provider removed, the AndroidKeyStore type is unavailable for the whole test,
		// launch included.
		Security.removeProvider(AndroidKeyStoreProvider.NAME);
		LoginActivity login = loginScreen();
		signIn(login, "alice", "s3cret");
		idle();

		String error = ((TextView) login.findViewById(R.id.ErrorText)).getText().toString();
		assertTrue(error, error.contains("lock screen"));
		// The hand-off is matched by its action, not by a class, so the intent is read directly.
		assertEquals(Encryption.UNLOCK_ACTION, shadowOf(login).getNextStartedActivity().getAction());
	}

	@Test
	public void dashboardAnswersChallengeAndRefreshes() {
		BlueLineActivity main = dashboard(signedIn());
		ImageView loader = (ImageView) main.findViewById(R.id.loader);

		assertEquals("keep-alive", ReportServer.lastLoad.getLastAdditionalHttpHeaders().get("Connection"));
		assertEquals(R.drawable.refresh, shadowOf(loader.getDrawable()).getCreatedFromResId());
		assertFalse(loaderSpins(main));
		assertNull(shadowOf(main).getNextStartedActivity());

		// A reload should spin the loader until the queued answers run, then stop it. There should
		// be no hand-off, since the stored credentials still pass.
		loader.performClick();
		assertTrue(loaderSpins(main));
		idle();
		assertFalse(loaderSpins(main));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void dashboardSendsRefusedCredentialsToLogin() {
		Intent intent = signedIn();
		// The password changes after sign-in, so the credentials saved at sign-in are refused when
		// the dashboard answers its challenge inside dashboard().
		ReportServer.ACCOUNT = new String[] {"alice", "changed"};
		BlueLineActivity main = dashboard(intent);

		next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void loadErrorShowsRefreshScreen() {
		Intent intent = signedIn();
		// Set before the dashboard is built, so its very first load gets the connect error.
		ReportServer.down = true;
		BlueLineActivity main = dashboard(intent);
		View refresh = main.findViewById(R.id.btnRefresh);
		assertTrue(refresh.isShown());

		ReportServer.down = false;
		// The WebView must be back in place at once, before any answer, and must stay there after
		// idle() once the reload has finished.
		refresh.performClick();
		assertTrue(content(main) instanceof WebView);
		assertEquals(DASHBOARD, ReportServer.lastLoad.getLastLoadedUrl());
		idle();
		assertFalse(loaderSpins(main));
		assertTrue(content(main) instanceof WebView);
	}

	@Test
	public void logoutClearsCredentialsAndLeadsToLogin() {
		BlueLineActivity main = dashboard(signedIn());
		TextView logout = (TextView) main.findViewById(R.id.btn_logout);

		logout.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.logout_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancelling the dialog must leave the stored credentials in place.
		assertNotEquals("NULL", Utils.getFromPrefs(app, "password"));

		logout.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.logout_confirm).performClick();
		assertEquals("NULL", Utils.getFromPrefs(app, "username"));
		assertEquals("NULL", Utils.getFromPrefs(app, "password"));
		assertEquals("close", ReportServer.lastLoad.getLastAdditionalHttpHeaders().get("Connection"));
		assertFalse(CookieManager.getInstance().acceptCookie());
		assertFalse(((WebView) content(main)).getSettings().getJavaScriptEnabled());
		// After confirming, the logout button must have no listener, so further taps do nothing.
		assertFalse(logout.hasOnClickListeners());
		assertEquals(main.getResources().getColor(R.color.darkBlue), logout.getCurrentTextColor());

		idle();
		next(main, LoginActivity.class);
	}

	@Test
	public void backIsIgnoredOnDashboard() {
		BlueLineActivity main = dashboard(signedIn());
		// Activity.onBackPressed finishes the activity by default. On the dashboard, it must not.
		main.onBackPressed();
		assertFalse(main.isFinishing());
	}

	@Test
	public void encryptionRoundTripsThroughKeyPair() throws Exception {
		assertTrue(Encryption.generateKey(app, "PRIVATE", "PUB_KEY"));
		Encryption.saveToPrefs(app, "username", "alice", "PUB_KEY");
		assertNotEquals("alice", Utils.getFromPrefs(app, "username"));
		assertEquals("alice", Encryption.decrypt(app, "username", "PRIVATE"));
		// padded RSA: the same value never gives the same stored text twice
		assertNotEquals(Utils.getFromPrefs(app, "username"), Encryption.encrypt("alice", app, "PUB_KEY"));

		// NULL, the value getFromPrefs gives for a key never saved, must be stored unencrypted, so
		// it still reads as unsaved and decrypt passes it through.
		Encryption.saveToPrefs(app, "username", "NULL", "PUB_KEY");
		assertEquals("NULL", Utils.getFromPrefs(app, "username"));
		assertEquals("NULL", Encryption.decrypt(app, "username", "PRIVATE"));
	}

	@Test
	public void undecryptableCredentialsRenewKeyPair() throws Exception {
		Intent intent = signedIn();
		String oldKey = Utils.getFromPrefs(app, "PUB_KEY");
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		// With the private key gone, the saved credentials cannot be decrypted. The dashboard must
		// then make a new pair, drop the stored user name and hand over to login.
		keyStore.deleteEntry("PRIVATE");

		BlueLineActivity main = dashboard(intent);

		assertNotEquals(oldKey, Utils.getFromPrefs(app, "PUB_KEY"));
		assertEquals("NULL", Utils.getFromPrefs(app, "username"));
		next(main, LoginActivity.class);
	}

	@Test
	public void preJellyBean43KeyStoreGivesBackStoredKey() throws Exception {
		PrivateKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		JBKeyStorePre43 store = new JBKeyStorePre43();

		assertTrue(store.setRSAPrivateKey("PRIVATE", key, null, null));
		assertEquals(key, store.getRSAPrivateKey("PRIVATE"));
	}

	@Test
	public void defaultFontIsDin() {
		launch();
		// Under Robolectric, a Typeface made from an asset carries the asset path as its family
		// name, which shows what was placed in the MONOSPACE field.
		assertEquals("fonts/din.ttf", shadowOf(Typeface.MONOSPACE).getFontDescription().getFamilyName());
	}
}
