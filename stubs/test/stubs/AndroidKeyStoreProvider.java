/*
 * Stand-in for the device's "AndroidKeyStore" (Android 4.3 and later), which Robolectric lacks:
 * a java.security Provider of that KeyStore type that keeps key entries in memory for the life
 * of the process. On a device the platform registers it; here the tests do, with
 * Security.addProvider(new AndroidKeyStoreProvider()).
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
		put("KeyStore." + NAME, Spi.class.getName());
	}

	public static class Spi extends KeyStoreSpi {
		private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

		@Override
		public Key engineGetKey(String alias, char[] password) {
			KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.getPrivateKey();
		}

		// The device's store gives key entries back without a protection parameter
		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
			return ENTRIES.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.getCertificateChain();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.getCertificate();
		}

		/**
		 * Gives null for every alias. The device's store gives the date the entry was written.
		 */
		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			// Keeps the PrivateKey object itself, so getKey returns the very key that was set. The
			// device's store returns its own key object, whose private material cannot be read
			// out.
			ENTRIES.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			ENTRIES.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(ENTRIES.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return ENTRIES.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return ENTRIES.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return ENTRIES.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}
}
