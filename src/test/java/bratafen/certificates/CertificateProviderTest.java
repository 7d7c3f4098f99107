/*
 * Tests the provider's jobs against one root CA made before all tests, with issuedByCa as the
 * shared profile naming it as issuer. Results are checked by verifying signatures with the CA or
 * signer key and by reading the token back through a separate key store. Private and public keys
 * are matched either by RSA modulus or through assertSignsFor. The tests cover PKCS#12 output,
 * imports onto the token, issuance from requests, on-token core and OCSP certificates, Base64
 * results returned in a map, and removal of the token provider after a failing job.
 */
package bratafen.certificates;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.CSR.CSRGenerator;
import bratafen.CSR.CSRInfo;
import bratafen.profiles.ProfileGenerator;
import bratafen.profiles.ProfileInfo;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.util.encoders.Base64;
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
	void aFailingJobRemovesItsTokenProvider() throws Exception {
		// Three bytes are not a valid profile, so the job fails. The provider it registered,
		// SunPKCS11 plus its configuration name, must be gone afterwards.
		assertThrows(Exception.class, () -> provider.generateKeystoreCertificate(serial(), subject("Bad"), new byte[] { 1, 2, 3 },
				"secret", config("BadProfile"), PIN));
		assertNull(Security.getProvider("SunPKCS11-BadProfile"));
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
		// The key read back must sign through the token's own provider and match the imported
		// certificate.
		assertSignsFor(cert, (PrivateKey) token.getKey(alias, PIN.toCharArray()), token.getProvider());
	}

	@Test
	void x509CertificateIsIssuedByTheIssuingAliasOrSelfIssuedBySignerAlias() throws Exception {
		String csr = new CSRGenerator().generateTokenCSR("x509" + serial(), subject("Requester"), config("X509Csr"), PIN);
		X509Certificate other = rootCa("OtherCa");

		// With issuer type ca, the profile's issuing alias is used rather than the signer alias
		// passed in. So the result verifies with ca, not with other.
		X509Certificate byCa = provider.generateX509Certificate(serial(), csr, issuedByCa, config("X509Ca"), PIN,
				other.getSerialNumber().toString());
		byCa.verify(ca.getPublicKey());
		assertEquals(ca.getSubjectX500Principal(), byCa.getIssuerX500Principal());
		assertEquals("CN=Requester", byCa.getSubjectX500Principal().getName());

		// With issuer type self, the signer alias picks the signing key, yet the issuer name is
		// the request subject, CN=Requester.
		X509Certificate self = provider.generateX509Certificate(serial(), csr,
				profile("self", ca.getSerialNumber().toString(), -1), config("X509Self"), PIN, other.getSerialNumber().toString());
		self.verify(other.getPublicKey());
		assertEquals("CN=Requester", self.getIssuerX500Principal().getName());

		CSRInfo ec = subject("Ec Requester");
		ec.setKeyAlgorithm("EC");
		ec.setKeySize(256);
		ec.setSignatureAlgorithm("SHA384withECDSA");
		String ecCsr = new CSRGenerator().generateTokenCSR("ec" + serial(), ec, config("EcCsr"), PIN);
		// A null signer alias is accepted when the profile names the CA.
		X509Certificate ecByCa = provider.generateX509Certificate(serial(), ecCsr, issuedByCa, config("EcCa"), PIN, null);
		ecByCa.verify(ca.getPublicKey());
		// The signature takes the request's SHA384 digest but uses the CA's RSA key, while the
		// subject key stays EC.
		assertEquals("1.2.840.113549.1.1.12", ecByCa.getSigAlgOID()); // SHA384withRSA
		assertEquals("EC", ecByCa.getPublicKey().getAlgorithm());
	}

	@Test
	void coreCertificateKeepsItsKeyOnTheTokenAndExpiresAtTheEndOfTheDay() throws Exception {
		String serial = serial();
		// The expected notAfter is 30 days ahead, matching the 30-day profile validity, at
		// 23:59:59.000 local time.
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DATE, 30);
		expiry.set(Calendar.HOUR_OF_DAY, 23);
		expiry.set(Calendar.MINUTE, 59);
		expiry.set(Calendar.SECOND, 59);
		expiry.set(Calendar.MILLISECOND, 0);

		X509Certificate core = provider.generateCoreCertificate(serial, subject("Core"), issuedByCa, config("Core"), PIN);

		core.verify(ca.getPublicKey());
		assertEquals(expiry.getTime(), core.getNotAfter());
		KeyStore token = keyStore();
		assertEquals(core, token.getCertificate(serial));
		assertSignsFor(core, (PrivateKey) token.getKey(serial, PIN.toCharArray()), token.getProvider());
	}

	@Test
	void ocspCertificateIsSignedWithTheRequestAlgorithmAndTheTenthFlagAddsOcspSigning() throws Exception {
		String serial = serial();
		CSRInfo info = subject("Ocsp");
		// The request's SHA384withRSA, not the profile's SHA256withRSA, sets the signature OID
		// checked below.
		info.setSignatureAlgorithm("SHA384withRSA");
		ProfileInfo profile = profileInfo("ca", ca.getSerialNumber().toString(), -1);
		profile.setIsextendedKeyUsageUse(true);
		// Only the tenth flag is true, and the resulting extended key usage holds OCSP signing
		// alone.
		profile.setExtendedKeyUsage("false,false,false,false,false,false,false,false,false,true");

		X509Certificate ocsp = provider.generateOcspCertificate(serial, info, new ProfileGenerator().createCertificateProfile(profile),
				config("Ocsp"), PIN);

		ocsp.verify(ca.getPublicKey());
		assertEquals("1.2.840.113549.1.1.12", ocsp.getSigAlgOID());
		assertEquals(Arrays.asList(KeyPurposeId.id_kp_OCSPSigning.getId()), ocsp.getExtendedKeyUsage());
		KeyStore token = keyStore();
		assertEquals(ocsp, token.getCertificate(serial));
		assertTrue(token.isKeyEntry(serial));
	}

	@Test
	void keystoreCertificateX509GivesANewKeyForTheRequestSubject() throws Exception {
		String requestAlias = "ks" + serial();
		String csr = new CSRGenerator().generateTokenCSR(requestAlias, subject("Requested"), config("KsCsr"), PIN);
		String serial = serial();

		Map<String, String> result = provider.generateKeystoreCertificateX509(serial, csr, issuedByCa, "secret", false, config("KsX509"), PIN);

		// The certificate entry is a Base64 Java-serialized X509Certificate, not DER.
		X509Certificate cert = (X509Certificate) new ObjectInputStream(
				new ByteArrayInputStream(Base64.decode(result.get("certificate")))).readObject();
		cert.verify(ca.getPublicKey());
		assertEquals("CN=Requested", cert.getSubjectX500Principal().getName());
		// The certificate carries a new key, not the one made on the token for the request.
		assertNotEquals(keyStore().getCertificate(requestAlias).getPublicKey(), cert.getPublicKey());
		// With recovery off, the encrypted key store entry is an empty string.
		assertEquals("", result.get("encryptedkeystore"));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(Base64.decode(result.get("keystore"))), "secret".toCharArray());
		assertEquals(cert, store.getCertificate(serial));
		// The new key is 2048-bit RSA, although the request subject asked for 1024 bits.
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
		// With recovery off, no private key is returned either.
		assertEquals("", result.get("privatekey"));
	}

	@Test
	void softTokenCertificatesAreIssuedByTheProfileCa() throws Exception {
		String serial = serial();
		Map<String, String> result = provider.createSoftTokenCertificate(serial, subject("Soft"), issuedByCa, false, "secret", config("Soft"), PIN);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(Base64.decode(result.get("keystore"))), "secret".toCharArray());
		((X509Certificate) store.getCertificate(serial)).verify(ca.getPublicKey());
		assertEquals("", result.get("encryptedkeystore"));

		// This class takes the key size as an argument and returns only the Base64 key store. The
		// same store object is reloaded with it.
		String older = new CreateSoftCertificate().createSoftTokenCertificate(subject("Older"), "secret", serial, 2048,
				issuedByCa, config("OlderSoft"), PIN);
		store.load(new ByteArrayInputStream(Base64.decode(older)), "secret".toCharArray());
		X509Certificate cert = (X509Certificate) store.getCertificate(serial);
		cert.verify(ca.getPublicKey());
		assertEquals("CN=Older", cert.getSubjectX500Principal().getName());
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(),
				((RSAPrivateCrtKey) store.getKey(serial, "secret".toCharArray())).getModulus());
	}

	@Test
	void importedCertificateReplacesThePlaceholderBesideTheKey() throws Exception {
		String alias = "import" + serial();
		String csr = new CSRGenerator().generateTokenCSR(alias, subject("Import"), config("ImportCsr"), PIN);
		X509Certificate issued = provider.generateX509Certificate(serial(), csr, issuedByCa, config("ImportIssue"), PIN, null);

		// The certificate goes in as Base64 DER under the request alias, replacing the CN=<alias>
		// placeholder while the key entry stays.
		assertTrue(provider.importCertificate(alias, Base64.encode(issued.getEncoded()), config("ImportCert"), PIN));

		KeyStore token = keyStore();
		assertEquals(issued, token.getCertificate(alias));
		assertTrue(token.isKeyEntry(alias));
	}

	/** The key is the private half of the certificate's key: what it signs, the certificate verifies. */
	static void assertSignsFor(X509Certificate cert, PrivateKey key, Provider provider) throws Exception {
		// Signing goes through the given provider, so a token key is used in place. Verification
		// uses the default provider with the certificate's public key.
		Signature signer = Signature.getInstance("SHA256withRSA", provider);
		signer.initSign(key);
		signer.update("check".getBytes());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update("check".getBytes());
		assertTrue(verifier.verify(signer.sign()));
	}
}
