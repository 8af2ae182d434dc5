/*
 * Tests DSCSigner in two ways: through main, by capturing what it prints, and through its instance
 * methods. The sign helper runs the "-e" option and strips the "DigitalSignatures:" prefix. The
 * Base64 text left over is parsed as CMS or fed back to "-v". Each properties file picks the
 * keystore setup that a test needs.
 */
package com.ixrotia.infosec.dsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

public class DSCSignerTest {

	/**
	 * Standard output is swapped for a buffer and restored in finally, so later tests still print
	 * even if main throws.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			DSCSigner.main(args);
		} finally {
			System.setOut(out);
		}
		// Trimming drops the line ending that main prints.
		return buffer.toString().trim();
	}

	private static String sign(String text) {
		String output = run("-e", text, "application.properties");
		// The output is passed as the failure message, so an error printed by main shows up in the
		// report.
		assertTrue(output.startsWith("DigitalSignatures:"), output);
		return output.substring("DigitalSignatures:".length());
	}

	@Test
	public void signPrintsDetachedSignature() throws Exception {
		CMSSignedData signedData = new CMSSignedData(Base64.getDecoder().decode(sign("hello world")));
		// Null signed content shows the signature is detached.
		assertNull(signedData.getSignedContent());
		assertEquals(1, signedData.getSignerInfos().size());
		// getMatches(null) selects every certificate, so exactly one certificate is embedded.
		assertEquals(1, signedData.getCertificates().getMatches(null).size());
		// certificateAliasKey and keystoreInstance fall back to their defaults when absent.
		assertTrue(run("-e", "hello world", "no-alias-or-type.properties").length() > "DigitalSignatures:".length());
	}

	@Test
	public void signGivesEmptyStringWhenKeystoreCannotBeOpened() {
		// This expects a keystore failure to give an empty string rather than an exception.
		assertEquals("", new DSCSigner("wrong-password.properties").getDigitalSignature("hello".getBytes()));
	}

	@Test
	public void verifyAnswersForOwnTextOnly() {
		String signature = sign("hello world");
		// -v runs in a JVM of its own, where nothing has registered the BC provider.
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		assertEquals("Verified:true", run("-v", signature, "hello world", "application.properties"));
		// One extra character changes the digest, so the same signature must then fail.
		assertEquals("Verified:false", run("-v", signature, "hello world!", "application.properties"));
	}

	@Test
	public void veryDigitalSignatureAnswersForOwnTextOnly() {
		DSCSigner signer = new DSCSigner("application.properties");
		// The two-argument overload takes the properties file and the text to sign.
		String signature = signer.getDigitalSignature("application.properties", "some text");
		assertTrue(signer.veryDigitalSignature("application.properties", signature, "some text"));
		assertFalse(signer.veryDigitalSignature("application.properties", signature, "other text"));
	}
}
