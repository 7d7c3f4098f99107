/*
 * Exercises CreateSymKey's token operations: creating an AES key and encrypting and decrypting
 * with it, generating RSA entries, listing aliases and importing a certificate beside an existing
 * key. Each call opens the token through its own configuration. Results are checked by reading the
 * token again through keyStore() or through the text a call prints.
 */
package snippet;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.CSR.CSRGenerator;
import bratafen.certificates.CertificateProvider;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class CreateSymKeyTest {

	private final CreateSymKey symKey = new CreateSymKey();

	@Test
	void aesKeyOnTheTokenEncryptsAndDecryptsText() throws Exception {
		symKey.createSymmetricKey(config("SymCreate"), PIN);
		// The secret key is stored under the alias "des" although its algorithm is AES.
		assertEquals("AES", keyStore().getKey("des", PIN.toCharArray()).getAlgorithm());

		byte[] encrypted = symKey.encrypt("des", "plain text".getBytes(), config("SymEncrypt"), PIN);

		assertNotEquals("plain text", new String(encrypted));
		// decrypt takes the ciphertext bytes rebuilt as a String and prints the plaintext instead
		// of returning it; trim drops the printed line ending.
		String decrypted = printed(() -> symKey.decrypt("des", new String(encrypted), config("SymDecrypt"), PIN));
		assertEquals("plain text", decrypted.trim());
	}

	@Test
	void keytoolStoresRsaUnderASelfSignedCertificate() throws Exception {
		symKey.getKeytool(config("Keytool"), PIN);

		KeyStore token = keyStore();
		X509Certificate cert = (X509Certificate) token.getCertificate("rsa");
		cert.verify(cert.getPublicKey());
		assertEquals("CN=Test", cert.getSubjectX500Principal().getName());
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
		assertTrue(token.isKeyEntry("rsa"));
	}

	@Test
	void keysAndAliasesPrintEveryAliasOnTheToken() throws Exception {
		// The fresh alias gives at least one entry whose listed form the last assertion can
		// predict.
		String alias = "listed" + serial();
		new CSRGenerator().generateTokenCSR(alias, subject("Listed"), config("ListedCsr"), PIN);
		Set<String> aliases = new HashSet<String>(Collections.list(keyStore().aliases()));

		// getKeys prints one alias per line, and the set of printed lines must equal the token's
		// aliases; \R splits on any line break.
		assertEquals(aliases, new HashSet<String>(Arrays.asList(printed(() -> symKey.getKeys(config("Keys"), PIN)).split("\\R"))));
		String listed = printed(() -> symKey.listAliases(config("List"), PIN));
		for (String each : aliases)
			assertTrue(listed.contains(each + System.lineSeparator()), each);
		// Each alias is expected to be followed on the next line by its certificate subject; for
		// an entry made by generateTokenCSR that subject is CN= plus the alias, not the CSR
		// subject.
		assertTrue(listed.contains(alias + System.lineSeparator() + "CN=" + alias));
	}

	@Test
	void importedCertificateReplacesTheOneBesideTheKey() throws Exception {
		X509Certificate ca = rootCa("SymCa");
		String alias = "symimport" + serial();
		String csr = new CSRGenerator().generateTokenCSR(alias, subject("Sym Import"), config("SymImportCsr"), PIN);
		X509Certificate issued = new CertificateProvider().generateX509Certificate(serial(), csr,
				profile("ca", ca.getSerialNumber().toString(), -1), config("SymIssue"), PIN, null);

		// The import takes the Base64 DER of the issued certificate and must leave the private key
		// in place under the alias.
		symKey.importCertificate(alias, Base64.toBase64String(issued.getEncoded()), config("SymImport"), PIN);

		KeyStore token = keyStore();
		assertEquals(issued, token.getCertificate(alias));
		assertTrue(token.isKeyEntry(alias));
	}

	@Test
	void rsaKeyPairsAreStoredUnderAPlaceholderCertificate() throws Exception {
		symKey.createAsymmetricKeypair(config("Asym"), PIN);
		// createAsymmetricKeypair uses the fixed alias "rsa", the same one getKeytool writes.
		assertPlaceholderEntry("rsa");

		String alias = "asym" + serial();
		symKey.createAsymmetricKeypairWithAlias(alias, config("AsymAlias"), PIN);
		assertPlaceholderEntry(alias);
	}

	/**
	 * A key entry must sit under a self-signed 2048-bit RSA certificate with a fixed placeholder
	 * subject.
	 */
	private static void assertPlaceholderEntry(String alias) throws Exception {
		KeyStore token = keyStore();
		X509Certificate cert = (X509Certificate) token.getCertificate(alias);
		assertTrue(token.isKeyEntry(alias));
		assertEquals("CN=Do not delete the certificate", cert.getSubjectX500Principal().getName());
		cert.verify(cert.getPublicKey());
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
	}
}
