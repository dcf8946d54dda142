/*
 * Stores and loads an RSA private key under a string alias, so Encryption can pick an
 * implementation by platform version and call either one the same way.
 */
package com.ralriren.blueline;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;

/**
 * Interface for the two version of key store
 * 
 */
public interface JBKeyStore {	
	RSAPrivateKey getRSAPrivateKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, 
														UnrecoverableEntryException, CertificateException, 
														IOException, InvalidKeySpecException;
	Boolean setRSAPrivateKey(String alias, PrivateKey priv, String pwd, Certificate[] cert) throws KeyStoreException, NoSuchAlgorithmException, 
																				CertificateException, IOException;
	/**
	 * The meaning of the result depends on the implementation; JBKeyStore43 returns false.
	 */
	Boolean unlockKeyStore();

}
