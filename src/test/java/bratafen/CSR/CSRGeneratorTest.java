/*
 * Checks the PEM requests the CSR generator makes on the token. request() parses each request and
 * verifies its signature with the public key it carries, and rdn() reads one subject attribute.
 * The tests cover a full subject, and the key and placeholder certificate left under the alias.
 * They also cover a request for a key already on the token, and how custom OID entries are split
 * differently by the request path and the core certificate path.
 */
package bratafen.CSR;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.certificates.CertificateProvider;

import java.io.StringReader;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

class CSRGeneratorTest {

	private final CSRGenerator generator = new CSRGenerator();

	/** Parses the PEM request and checks its signature with the key it carries. */
	static JcaPKCS10CertificationRequest request(String pem) throws Exception {
		assertTrue(pem.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"));
		PEMParser parser = new PEMParser(new StringReader(pem));
		JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(
				(org.bouncycastle.pkcs.PKCS10CertificationRequest) parser.readObject());
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey())));
		return request;
	}

	/** The value of the attribute in the name, or null when the name has none. */
	static String rdn(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		// Only the first RDN of the type is read. A missing type gives null, which the OID test
		// relies on.
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	@Test
	void tokenCsrMakesAKeyOnTheTokenAndASignedRequestWithTheSubject() throws Exception {
		CSRInfo info = subject("Token User");
		info.setEmail("user@example.org");
		info.setOrganisation("Example");
		info.setOrganisationUnit("Unit");
		info.setLocality("Town");
		info.setState("KA");
		info.setCountry("IN");
		info.setStreet("Main Street");
		info.setPostalcode("560001");
		info.setSerialnumber("S1");
		info.setTelephonenumber("12345");
		info.setPseudonym("tu");
		String alias = "csr" + serial();

		JcaPKCS10CertificationRequest request = request(generator.generateTokenCSR(alias, info, config("TokenCsr"), PIN));

		X500Name subject = request.getSubject();
		// expected and types are parallel arrays, and the attribute OID labels any failing
		// assertion.
		String[] expected = { "Token User", "user@example.org", "Example", "Unit", "Town", "KA", "IN", "Main Street", "560001", "S1", "12345", "tu" };
		ASN1ObjectIdentifier[] types = { BCStyle.CN, BCStyle.E, BCStyle.O, BCStyle.OU, BCStyle.L, BCStyle.ST, BCStyle.C,
				BCStyle.STREET, BCStyle.POSTAL_CODE, BCStyle.SERIALNUMBER, BCStyle.TELEPHONE_NUMBER, BCStyle.PSEUDONYM };
		for (int i = 0; i < types.length; i++)
			assertEquals(expected[i], rdn(subject, types[i]), types[i].getId());
		KeyStore token = keyStore();
		// After the request, the alias holds a key entry plus a certificate named CN=<alias> whose
		// key is the request's key.
		X509Certificate placeholder = (X509Certificate) token.getCertificate(alias);
		assertTrue(token.isKeyEntry(alias));
		assertEquals("CN=" + alias, placeholder.getSubjectX500Principal().getName());
		assertEquals(request.getPublicKey(), placeholder.getPublicKey());
	}

	@Test
	void existingKeyCsrCarriesTheKeyOfTheAliasCertificate() throws Exception {
		String alias = "existing" + serial();
		Provider callers = new BouncyCastleProvider();
		// A BC provider is registered before the call to check that the generator keeps an
		// instance already registered by the caller.
		Security.addProvider(callers);
		generator.generateTokenCSR(alias, subject("First"), config("FirstCsr"), PIN);
		assertSame(callers, Security.getProvider("BC")); // the caller's registration stays
		// Removed again so that the next request runs with no BC provider registered.
		Security.removeProvider("BC");

		JcaPKCS10CertificationRequest request = request(generator.generateCSRForExistingKey(alias, subject("Second"), config("ExistingCsr"), PIN));

		assertEquals("Second", rdn(request.getSubject(), BCStyle.CN));
		// The new subject is paired with the key that the first call made under the alias.
		assertEquals(keyStore().getCertificate(alias).getPublicKey(), request.getPublicKey());
	}

	@Test
	void customOidsGoIntoTheSubjectInTheFormEachJobSplits() throws Exception {
		CSRInfo info = subject("Oids");
		// Entries use comma, space and colon separators and include a null. The request keeps only
		// the comma form, taking the value after the first comma. The core certificate keeps only
		// the colon form.
		info.setOids(Arrays.asList("2.5.4.12,Engineer,extra", null, "2.5.4.42 Given", "2.5.4.4:Surname"));
		X500Name csrSubject = request(generator.generateTokenCSR("oids" + serial(), info, config("OidCsr"), PIN)).getSubject();

		assertEquals("Engineer", rdn(csrSubject, BCStyle.T));
		assertNull(rdn(csrSubject, BCStyle.GIVENNAME));
		assertNull(rdn(csrSubject, BCStyle.SURNAME));

		// The same CSRInfo goes through the core certificate path, self-issued with no CA alias.
		X509Certificate core = new CertificateProvider().generateCoreCertificate(serial(), info,
				profile("self", null, -1), config("OidCore"), PIN);
		X500Name coreSubject = new JcaX509CertificateHolder(core).getSubject();
		assertEquals("Surname", rdn(coreSubject, BCStyle.SURNAME));
		assertNull(rdn(coreSubject, BCStyle.T));
		assertNull(rdn(coreSubject, BCStyle.GIVENNAME));
	}
}
