package com.ralriren.blueline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OperatorCreationException;

public class Encryption {
	public final static String RESET_ACTION = "com.android.credentials.RESET";
	public final static String UNLOCK_ACTION = "com.android.credentials.UNLOCK";
	public final static String OLD_UNLOCK_ACTION = "android.credentials.UNLOCK";

	public static String encrypt(String value, Context ctx, String pubAlias) {
		if (!value.equals("NULL")) {
			// Grab the Base64 public key stored under the public key alias
			String key = getFromPrefs(ctx, pubAlias);

			KeyFactory kf = null;
			try {
				kf = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}

			PublicKey publicKey = null;
			try {
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
				publicKey = kf.generatePublic(keySpec);
			} catch (InvalidKeySpecException e1) {
				e1.printStackTrace();
			}
			
			byte[] cipherText;
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.ENCRYPT_MODE, publicKey);
				cipherText = c.doFinal(value.getBytes());
			} catch (Exception e) {
				Log.e("ERROR:", "RSA encryption error");
				return "NULL";
			}

			value = Base64.encodeToString(cipherText, Base64.DEFAULT);
		}

		return value;
	}

	public static String decrypt(Context context, String alias, String privAlias)
			throws NoSuchAlgorithmException, UnrecoverableEntryException,
			KeyStoreException, CertificateException, IOException, InvalidKeySpecException {
		String value = Utils.getFromPrefs(context, alias);

		if (!value.equals("NULL")) {
			JBKeyStore keystore;
			if (Utils.IS_JB43) {
				keystore = new JBKeyStore43();
				
			} else {
				keystore = new JBKeyStorePre43();
			}
			
			RSAPrivateKey key = keystore.getRSAPrivateKey(privAlias);

			byte[] decodedBytes;
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, key);
				decodedBytes = c.doFinal(Base64.decode(value, Base64.DEFAULT));
				
				if (decodedBytes == null) {
					return "NULL";
				}
				
			} catch (Exception e) {
				Log.e("ERROR", "RSA decryption error");
				throw new KeyStoreException("RSA decryption error", e);
			}

			// strip any control characters from the decrypted value
			value = new String(decodedBytes).replaceAll("[\u0000-\u001F]", "");	
		}
		
		return value;
	}

	public static Boolean generateKey(Context ctx, String privAlias, String pubAlias) throws NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException, InvalidKeyException, OperatorCreationException, NoSuchPaddingException, InvalidParameterSpecException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, KeyStoreException {
		// register SpongyCastle as the first security provider
		Security.insertProviderAt(new BouncyCastleProvider(), 1);

		KeyPairGenerator kpg = null;
		SecureRandom secureRandom = new SecureRandom();

		// initialize kpg in a try catch block
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048, secureRandom);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		KeyPair kp = kpg.generateKeyPair();
		X509Certificate cert = CertificateFactory.generateRootCertificate(kp);

		JBKeyStore keystore;
		if (Utils.IS_JB43) {
			keystore = new JBKeyStore43();
		} else {
			keystore = new JBKeyStorePre43();	
		}
		Boolean success = keystore.setRSAPrivateKey(privAlias, kp.getPrivate(), null, new Certificate[]{cert});

		// this is the public key stored as a Base64 string
		String publicKey = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.DEFAULT);
		Utils.saveToPrefs(ctx, pubAlias, publicKey);

		return success;
	}

	// ENCRYPTION FUNCTIONS NEEDED BY OTHER CLASSES
	// saveToPrefs ENCRYPTS PASSWORD AND SAVES STRING REPRESENTATION
	public static void saveToPrefs(Context context, String alias, String value, String key) {			
		String val = encrypt(value, context, key);
		Utils.saveToPrefs(context, alias, val);
	}

	// getFromPrefs GETS THE STORED VALUE
	public static String getFromPrefs(Context context, String key) {	
		return Utils.getFromPrefs(context, key);
	}
	
	// KEYSTORE FUNCTIONS THAT LAUNCH UNLOCK INTERFACE
	public static void keyStoreUnlock(Activity act) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				act.startActivity(new Intent(OLD_UNLOCK_ACTION));
			}  else {
				act.startActivity(new Intent(UNLOCK_ACTION));
			}
		} catch (ActivityNotFoundException e) {
			Log.e("WARNING", "No UNLOCK activity: " + e.getMessage(), e);
		}
	}

}
