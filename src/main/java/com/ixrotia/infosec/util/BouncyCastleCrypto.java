/*
 * Produces and checks detached CMS SignedData signatures over a byte array, using SHA-256 with
 * RSA. signData2 writes a DER blob that holds the signer's certificate but not the data.
 * verifSignData2 therefore needs the same data passed back in, next to that blob. It then checks
 * every signer against the certificate that the blob carries for it.
 */
package com.ixrotia.infosec.util;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class BouncyCastleCrypto {

	/**
	 * Signs data with the key and returns the DER of a detached CMS (PKCS#7) SignedData that carries
	 * the certificate.
	 */
	public static byte[] signData2(byte[] data, X509Certificate certificate, PrivateKey privateKey)
			throws OperatorCreationException, CertificateException, CMSException, IOException {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The private key must be an RSA key, or building the signer fails with
		// OperatorCreationException.
		ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);
		// The signer info names the certificate, and verifSignData2 later uses that name to find
		// the certificate again.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, certificate));
		// The certificate is embedded so that verification needs no key material beyond the
		// signature itself.
		generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		// Passing false leaves the content out of the output, so the signature is detached.
		return generator.generate(new CMSProcessableByteArray(data), false).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * Checks a detached signature from signData2 against data with the certificates it carries.
	 * Uses the JDK's providers, so the BC provider need not be registered.
	 */
	public static Boolean verifSignData2(byte[] signedData, byte[] data)
			throws OperatorCreationException, CertificateException, CMSException, IOException {
		// The detached content is supplied here because the signature bytes do not contain it.
		CMSSignedData cmsSignedData = new CMSSignedData(new CMSProcessableByteArray(data), signedData);
		// Starting at false means a blob with no signers reports false.
		Boolean result = false;
		for (SignerInformation signer : cmsSignedData.getSignerInfos().getSigners()) {
			// If no embedded certificate matches the signer, next() throws NoSuchElementException
			// instead of returning false.
			X509CertificateHolder certificate = (X509CertificateHolder) cmsSignedData.getCertificates()
					.getMatches(signer.getSID()).iterator().next();
			try {
				result = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
			} catch (CMSSignerDigestMismatchException e) {
				result = false;
			}
			// Stopping at the first failure means the result is true only if every signer
			// verifies; for example, signers true then false give false.
			if (!result) {
				break;
			}
		}
		return result;
	}
}
