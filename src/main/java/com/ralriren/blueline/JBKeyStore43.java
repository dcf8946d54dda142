package com.ralriren.blueline;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;

/**
 * This class follows the interface provided to commit the save and retrieval routines
 * of the keys from key store for JB 4.3
 * 
 */
public class JBKeyStore43 implements JBKeyStore {	
	/**
	 * Always false. This store has no unlock step here.
	 */
	public Boolean unlockKeyStore(){
		/* NOT USED FOR 4.3. USED FOR PRE 4.3
		 */
		return false;
	}
	
	// get the key
	public RSAPrivateKey getRSAPrivateKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, 
															UnrecoverableEntryException, CertificateException, 
															IOException {
		KeyStore kStore = KeyStore.getInstance("AndroidKeyStore");
		// AndroidKeyStore is loaded with a null parameter, and it must be loaded before getEntry.
		kStore.load(null);
		// The entry is read without a protection parameter.
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)kStore.getEntry(alias, null);
		return (RSAPrivateKey) entry.getPrivateKey();
	}
	
	//set the key
	public Boolean setRSAPrivateKey(String alias, PrivateKey priv, String pwd, Certificate[] cert) throws NoSuchAlgorithmException, 
																CertificateException, IOException {
		Boolean b = false;
		KeyStore kStore;

		// A KeyStoreException is logged and returned as false. The other exceptions propagate to
		// the caller.
		try {
			kStore = KeyStore.getInstance("AndroidKeyStore");
			kStore.load(null);	
			// Stored without a password. pwd is not used.
			kStore.setKeyEntry(alias, priv, null, cert);
			b = true;
			
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		return b;
	}
}
