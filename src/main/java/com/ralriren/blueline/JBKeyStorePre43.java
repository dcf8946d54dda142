/*
 * Keeps an RSA private key in the key store from org.blueline.androidkeystore as its encoded
 * bytes. setRSAPrivateKey stores priv.getEncoded() under the alias, and getRSAPrivateKey rebuilds
 * the key from those bytes as a PKCS#8 spec through an RSA KeyFactory. The password and
 * certificate arguments are not used, and each method fetches the store anew with
 * KeyStore.getInstance().
 */
package com.ralriren.blueline;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.blueline.androidkeystore.android.security.KeyStore;

/**
 * This class follows the interface provided to commit the save and retrieval routines
 * of the keys from key store for JB PRE 4.3
 * 
 */
public class JBKeyStorePre43 implements JBKeyStore {
	
	/**
	 * Returns true when the store reports LOCKED, so the result tells whether an unlock is needed
	 * rather than performing one.
	 */
	public Boolean unlockKeyStore() {
		KeyStore store = KeyStore.getInstance();
		return store.state() == KeyStore.State.LOCKED;
	}
	
	/**
	 * Runs doWork on a background thread and hands its result to updateUi on the UI thread only
	 * when doWork threw nothing. A thrown exception is kept in error and logged.
	 */
	abstract class KeystoreTask extends AsyncTask<Void, Void, String[]> {
	    Exception error;

	    @Override
	    protected void onPreExecute() {}

	    @Override
	    protected String[] doInBackground(Void... params) {
	        try {
	            return doWork();
	        } catch (Exception e) {
	            error = e;
	            Log.e("DOINBACKGROUNDERROR", "Error: " + e.getMessage(), e);
	            return null;
	        }
	    }

	    @Override
	    protected void onPostExecute(String[] result) {
	        if (error != null) {}
	        else
	        	updateUi(result);
	    }
	    
	    protected abstract String[] doWork() throws Exception;
	    protected abstract void updateUi(String[] result);
	}

	// get the key
	@Override
	public RSAPrivateKey getRSAPrivateKey(String alias) {
		KeyStore store = KeyStore.getInstance();
		byte[] encoded = store.get(alias);
		
		RSAPrivateKey privateKey = null;
		try {
			// If the bytes cannot be parsed as an RSA key, the exception is logged and null is
			// returned to the caller.
			privateKey 	= (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return privateKey;
	}
	
	// set the key
	@Override
	public Boolean setRSAPrivateKey(String alias, PrivateKey priv, String pwd, Certificate[] cert) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore store = KeyStore.getInstance();

		// The raw encoded key bytes are stored, and the store's put result is returned as the
		// success flag.
		return store.put(alias, priv.getEncoded());
	}
}
