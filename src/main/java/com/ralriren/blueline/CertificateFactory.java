/*
 * Builds a self-signed X.509 v3 certificate for an RSA key pair, so that a key store can hold the
 * private key. Subject and issuer are the same fixed name, and the pair's own private key signs
 * it.
 */
package com.ralriren.blueline;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the self-signed certificate that goes with a private key into the key store
 */
public class CertificateFactory {
	// valid for 25 years from now
	private final static long VALIDITY = 25L * 365 * 24 * 60 * 60 * 1000;

	public static X509Certificate generateRootCertificate(KeyPair kp) throws OperatorCreationException, CertificateException {
		X500Name name = new X500Name("CN=BlueLine");
		long now = System.currentTimeMillis();

		// The current time in milliseconds is both the serial number and the start date, so two
		// certificates made in the same millisecond share a serial. VALIDITY, which counts no leap
		// days, sets the end date.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now), new Date(now + VALIDITY), name, kp.getPublic());
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());

		return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
	}
}
