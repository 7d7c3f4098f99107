/*
 * Exercises the three generator entry points against the token. These are a self-signed root
 * stored under its serial, a certificate issued from a PEM request by the root named in the
 * profile, and a PKCS#12 key store holding a new key with a certificate issued by a root. Each
 * check verifies the signature with the issuing key, then compares subjects, serials or key
 * moduli.
 */
package bratafen.certificates;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.CSR.CSRGenerator;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

class CertificateGeneratorTest {

	private final CertificateGenerator generator = new CertificateGenerator();

	@Test
	void rootIsSelfSignedAndStoredUnderItsSerial() throws Exception {
		String serial = serial();
		X509Certificate root = generator.createRootCertificate(serial, subject("Root"), profile("self", null, 99), config("Root"), PIN);

		root.verify(root.getPublicKey());
		assertEquals("CN=Root", root.getSubjectX500Principal().getName());
		assertEquals(root.getSubjectX500Principal(), root.getIssuerX500Principal());
		// A basic constraint of 99 in the profile comes back as Integer.MAX_VALUE. That is what
		// getBasicConstraints returns for a CA with no path length limit.
		assertEquals(Integer.MAX_VALUE, root.getBasicConstraints());
		KeyStore token = keyStore();
		assertTrue(token.isKeyEntry(serial));
		assertEquals(root, token.getCertificate(serial));
	}

	@Test
	void issuedCertificateVerifiesWithTheRootAndCarriesTheRequestSubject() throws Exception {
		X509Certificate root = rootCa("IssueCa");
		String csr = new CSRGenerator().generateTokenCSR("req" + serial(), subject("Requester"), config("IssueCsr"), PIN);
		String serial = serial();

		// The profile names the root by its decimal serial, which is the root's token alias.
		X509Certificate issued = generator.createX509Certificate(serial, csr,
				profile("ca", root.getSerialNumber().toString(), -1), config("Issue"), PIN);

		issued.verify(root.getPublicKey());
		assertEquals("CN=Requester", issued.getSubjectX500Principal().getName());
		assertEquals(root.getSubjectX500Principal(), issued.getIssuerX500Principal());
		assertEquals(serial, issued.getSerialNumber().toString());
	}

	@Test
	void keyStoreOpensWithThePasswordAndHoldsKeyAndIssuedCertificate() throws Exception {
		X509Certificate root = rootCa("StoreCa");
		String serial = serial();

		byte[] pfx = generator.createKeyStoreCertificate(serial, subject("Holder"),
				profile("ca", root.getSerialNumber().toString(), -1), false, "secret", config("Store"), PIN);

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(pfx), "secret".toCharArray());
		X509Certificate cert = (X509Certificate) store.getCertificate(serial);
		PrivateKey key = (PrivateKey) store.getKey(serial, "secret".toCharArray());
		cert.verify(root.getPublicKey());
		assertEquals("CN=Holder", cert.getSubjectX500Principal().getName());
		// Equal moduli show that the stored key is the private half of the certificate's RSA key.
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), ((RSAPrivateCrtKey) key).getModulus());
	}
}
