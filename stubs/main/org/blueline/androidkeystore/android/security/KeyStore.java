/*
 * Stand-in for the pre-4.3 Android device keystore (not available off a device). It keeps the
 * bytes put under an alias in memory for the life of the process and gives them back. Only the
 * members that JBKeyStorePre43 calls are here.
 */
package org.blueline.androidkeystore.android.security;

import java.util.HashMap;
import java.util.Map;

public class KeyStore {
	public enum State { UNLOCKED, LOCKED, UNINITIALIZED }

	private static final KeyStore INSTANCE = new KeyStore();

	private final Map<String, byte[]> entries = new HashMap<String, byte[]>();
	private State state = State.UNLOCKED;

	public static KeyStore getInstance() {
		return INSTANCE;
	}

	public State state() {
		return state;
	}

	public byte[] get(String alias) {
		return entries.get(alias);
	}

	// A store that is not unlocked refuses to keep anything
	public boolean put(String alias, byte[] value) {
		if (state != State.UNLOCKED) {
			return false;
		}
		entries.put(alias, value);
		return true;
	}
}
