/*
 * Checks CRL creation, single and bulk revocation and update against one root CA made once on the
 * token, whose serial is also its alias. Every returned CRL passes through crl(), which verifies
 * the signature with the CA key and checks the issuer and CRL number. It also checks an authority
 * key identifier holding both the CA key's identifier and the CA serial. Revoke modes 0 to 9 are
 * compared with REASONS, and each job gets its own provider name.
 */
package bratafen.CRL;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CRLGeneratorTest {

	/** The CRL reason each revoke mode 0 to 9 maps to. */
	private static final int[] REASONS = { 10, 3, 2, 6, 5, 1, 9, 8, 4, 0 };
	private static X509Certificate ca;
	private static String caAlias;
	private final CRLGenerator generator = new CRLGenerator();

	@BeforeAll
	static void makeCa() throws Exception {
		ca = rootCa("CrlCa");
		caAlias = ca.getSerialNumber().toString();
	}

	static CRLInfo info(int number) {
		CRLInfo info = new CRLInfo();
		info.setCRLName("test");
		info.setCRLNumber(number);
		info.setCRLValidity(7);
		// Truncated to whole seconds because CRL times are encoded to the second. Without it,
		// thisUpdate and revocation dates read back would not equal this date.
		info.setCRLDate(new Date(System.currentTimeMillis() / 1000 * 1000));
		info.setSignatureAlgorithm("SHA256withRSA");
		return info;
	}

	/** Parses the CRL and checks its signature, issuer, CRL number and authority key identifier. */
	static X509CRL crl(byte[] data, int number) throws Exception {
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
		crl.verify(ca.getPublicKey());
		assertEquals(ca.getSubjectX500Principal(), crl.getIssuerX500Principal());
		assertEquals(BigInteger.valueOf(number),
				ASN1Integer.getInstance(JcaX509ExtensionUtils.parseExtensionValue(crl.getExtensionValue(Extension.cRLNumber.getId()))).getValue());
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(
				JcaX509ExtensionUtils.parseExtensionValue(crl.getExtensionValue(Extension.authorityKeyIdentifier.getId())));
		assertArrayEquals(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(ca.getPublicKey()).getKeyIdentifier(), aki.getKeyIdentifier());
		assertEquals(ca.getSerialNumber(), aki.getAuthorityCertSerialNumber());
		return crl;
	}

	static int reason(X509CRLEntry entry) {
		CRLReason reason = entry.getRevocationReason();
		// A missing reason extension reads as 0, the ordinal of UNSPECIFIED. This lets REASONS use
		// 0 for a mode that writes no reason.
		return reason == null ? 0 : reason.ordinal();
	}

	@Test
	void createUpdateAndRevokeSignWithTheCaKey() throws Exception {
		CRLInfo first = info(1);
		X509CRL created = crl(generator.createCRL(first, ca.getEncoded(), caAlias, config("CrlCreate"), PIN), 1);
		// A fresh CRL has no entries, so getRevokedCertificates gives null rather than an empty
		// set.
		assertNull(created.getRevokedCertificates());
		assertEquals(first.getCRLDate(), created.getThisUpdate());

		CRLInfo second = info(2);
		X509CRL revoked = crl(generator.revokeCertificate(second, created, ca.getEncoded(), "1001", 1, caAlias, config("CrlRevoke"), PIN), 2);
		X509CRLEntry entry = revoked.getRevokedCertificate(BigInteger.valueOf(1001));
		assertEquals(CRLReason.AFFILIATION_CHANGED, entry.getRevocationReason());
		// The revocation date comes from the new CRLInfo's date, not from the earlier CRL.
		assertEquals(second.getCRLDate(), entry.getRevocationDate());

		X509CRL updated = crl(generator.updateCRL(info(3), revoked, ca.getEncoded(), caAlias, config("CrlUpdate"), PIN), 3);
		// Updating carries the existing entry over and adds none.
		assertEquals(1, updated.getRevokedCertificates().size());
		assertNotNull(updated.getRevokedCertificate(BigInteger.valueOf(1001)));
	}

	@Test
	void bulkRevocationAddsEachSerialWithItsReasonAndDate() throws Exception {
		X509CRL existing = crl(generator.createCRL(info(1), ca.getEncoded(), caAlias, config("BulkCreate"), PIN), 1);
		// One day before now, truncated to seconds. This shows that entries keep the date given in
		// each key rather than the CRL date.
		Date date = new Date(System.currentTimeMillis() / 1000 * 1000 - 86400000L);
		Map<String, byte[]> revoked = new HashMap<String, byte[]>();
		// Keys take the form serial~mode~date, with the date in Date.toString form; each value is
		// the CA certificate.
		for (int mode = 0; mode < 10; mode++)
			revoked.put((2000 + mode) + "~" + mode + "~" + date, ca.getEncoded());

		X509CRL crl = crl(generator.revokeCertificateBulk(info(2), existing, revoked, caAlias, config("Bulk"), PIN), 2);

		// Serials 2000 to 2009 are distinct, so all ten keys become entries.
		assertEquals(10, crl.getRevokedCertificates().size());
		for (int mode = 0; mode < 10; mode++) {
			X509CRLEntry entry = crl.getRevokedCertificate(BigInteger.valueOf(2000 + mode));
			assertEquals(REASONS[mode], reason(entry), "mode " + mode);
			assertEquals(date, entry.getRevocationDate());
		}
	}

	@Test
	void revokeModesMapToCrlReasons() throws Exception {
		X509CRL crl = crl(generator.createCRL(info(1), ca.getEncoded(), caAlias, config("ModesCreate"), PIN), 1);
		for (int mode = 0; mode < 10; mode++) {
			// Each pass revokes into the previous CRL under number mode + 2, so entries
			// accumulate. Mode 0 gives CRL 2 with serial 3000, and mode 9 gives CRL 11 holding ten
			// entries.
			crl = crl(generator.revokeCertificate(info(mode + 2), crl, ca.getEncoded(), String.valueOf(3000 + mode), mode,
					caAlias, config("Modes" + mode), PIN), mode + 2);
			assertEquals(REASONS[mode], reason(crl.getRevokedCertificate(BigInteger.valueOf(3000 + mode))), "mode " + mode);
		}
		assertEquals(10, crl.getRevokedCertificates().size());
	}
}
