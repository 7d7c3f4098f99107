package bratafen.certificates;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateProviderTest {

	private static X509Certificate ca;
	private static byte[] issuedByCa;
	private final CertificateProvider provider = new CertificateProvider();

	@BeforeAll
	static void makeCa() throws Exception {
		ca = rootCa("ProviderCa");
		issuedByCa = profile("ca", ca.getSerialNumber().toString(), -1);
	}

	@Test
	void keystoreCertificateOpensWithTheCertificatePassword() throws Exception {
		String serial = serial();

		byte[] pfx = provider.generateKeystoreCertificate(serial, subject("Keystore"), issuedByCa, "secret", config("Keystore"), PIN);

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(pfx), "secret".toCharArray());
		X509Certificate cert = (X509Certificate) store.getCertificate(serial);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) store.getKey(serial, "secret".toCharArray());
		cert.verify(ca.getPublicKey());
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());
	}

	@Test
	void importedKeystoreIsOnTheTokenWithKeyAndCertificate() throws Exception {
		byte[] pfx = new CertificateGenerator().createKeyStoreCertificate(serial(), subject("Imported"), issuedByCa, false,
				"secret", config("ImportSource"), PIN);
		String alias = "imported" + serial();

		assertTrue(provider.importKeyStore(alias, pfx, "secret", config("ImportKeystore"), PIN));

		KeyStore token = keyStore();
		X509Certificate cert = (X509Certificate) token.getCertificate(alias);
		assertEquals("CN=Imported", cert.getSubjectX500Principal().getName());
		assertSignsFor(cert, (PrivateKey) token.getKey(alias, PIN.toCharArray()), token.getProvider());
	}

	/** The key is the private half of the certificate's key: what it signs, the certificate verifies. */
	static void assertSignsFor(X509Certificate cert, PrivateKey key, Provider provider) throws Exception {
		Signature signer = Signature.getInstance("SHA256withRSA", provider);
		signer.initSign(key);
		signer.update("check".getBytes());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update("check".getBytes());
		assertTrue(verifier.verify(signer.sign()));
	}
}
