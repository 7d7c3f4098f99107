/*
 * Drives CertificateProvider_ex's root, CA and end-entity jobs against the test token and checks
 * the certificates they store or return. The root job takes key usage flag arrays, and the CA and
 * end-entity jobs take a profile text of KEY=value lines. The root and CA jobs write their result
 * to the token, and the tests read it back under the serial. The end-entity job returns its
 * certificate directly. A daemon thread started before all tests closes the message dialogs the
 * jobs open.
 */
package snippet;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.CSR.CSRGenerator;
import bratafen.CSR.CSRInfo;

import java.awt.Window;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs under Xvfb: the root and CA jobs end in a message dialog, which a daemon thread closes. */
class CertificateProvider_exTest {

	@BeforeAll
	static void closeDialogs() {
		// Polls every 200 ms for showing windows and disposes them on the event dispatch thread,
		// where Swing components are to be touched; an interrupt ends the loop.
		Thread closer = new Thread(() -> {
			while (true) {
				for (Window window : Window.getWindows())
					if (window.isShowing())
						SwingUtilities.invokeLater(window::dispose);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon it keeps no JVM alive after the tests end, although its loop never stops by
		// itself.
		closer.setDaemon(true);
		closer.start();
	}

	static CSRInfo fullSubject(String commonName) {
		CSRInfo info = subject(commonName);
		info.setOrganisation("Example");
		info.setState("KA");
		info.setCountry("IN");
		info.setLocality("Town");
		info.setEmail("ca@example.org");
		return info;
	}

	/**
	 * Varargs hand back the array itself, giving a short way to write the nine-flag arrays.
	 */
	static boolean[] flags(boolean... values) {
		return values;
	}

	@Test
	void rootIsSelfSignedCaOnTheToken() throws Exception {
		String serial = serial();
		boolean[] keyUsage = flags(true, false, false, false, false, true, true, false, false);
		boolean[] extendedKeyUsage = flags(true, true, false, false, false, false, false, false, false);
		Security.removeProvider("BC"); // as in a fresh JVM, where only the constructor registers it

		assertTrue(new CertificateProvider_ex().createRootCertificate(serial, fullSubject("Ex Root"), 30, keyUsage,
				extendedKeyUsage, "keyprofile", configFile("ExRoot"), PIN));

		X509Certificate root = (X509Certificate) keyStore().getCertificate(serial);
		// Verifying with its own public key shows the root is self-signed, and the equal subject
		// and issuer agree with that.
		root.verify(root.getPublicKey());
		assertEquals(root.getSubjectX500Principal(), root.getIssuerX500Principal());
		// Integer.MAX_VALUE means a CA with no path length limit.
		assertEquals(Integer.MAX_VALUE, root.getBasicConstraints());
		assertArrayEquals(flags(true, false, false, false, false, true, true, false, false), root.getKeyUsage());
	}

	@Test
	void caIsIssuedByTheIsaAliasAndStoredUnderTheSerial() throws Exception {
		X509Certificate root = rootCa("ExIsa");
		String serial = serial();
		// ISA names the issuing CA by its serial, the alias under which rootCa stored it, followed
		// by a dash and a label; every optional extension is switched off with false.
		String profile = "PV=30\nSA=SHA256withRSA\nISA=" + root.getSerialNumber() + "-Test Root\n"
				+ "AKI=false,false\nSKI=false,false\nSAN=false,false\nAIA=false,false\n"
				+ "KU=false,false\nEKU=false,false\nCP=false,false\nCDP=false\n";

		assertTrue(new CertificateProvider_ex().createCACertificate(serial, fullSubject("Ex Sub CA"), profile,
				"keyprofile", configFile("ExCa"), PIN));

		KeyStore token = keyStore();
		X509Certificate ca = (X509Certificate) token.getCertificate(serial);
		ca.verify(root.getPublicKey());
		assertEquals(root.getSubjectX500Principal(), ca.getIssuerX500Principal());
		// The CA is expected with path length 2 although the profile text sets no constraint.
		assertEquals(2, ca.getBasicConstraints());
		// A key entry shows the new CA's private key was kept on the token beside its certificate.
		assertTrue(token.isKeyEntry(serial));
	}

	@Test
	void x509CertificateCarriesTheProfileExtensionsAndIsSignedByTheIsaAlias() throws Exception {
		X509Certificate ca = rootCa("ExX509Ca");
		String csr = new CSRGenerator().generateTokenCSR("exuser" + serial(), subject("Ex User"), config("ExX509Csr"), PIN);
		// In the KU and EKU lines two values come before the flags: after "true,true" follow the
		// nine key usage bits getKeyUsage must return, and after "true,false" the EKU flags whose
		// first two select serverAuth and clientAuth; CDP.D supplies the policy OID and notice
		// text the certificate policy must carry.
		String profile = "PV=30\nSA=SHA256withRSA\nISA=" + ca.getSerialNumber() + "-Test Root\n"
				+ "AKI=true,false\nSKI=true,false\nSAN=true,false\n"
				+ "AIA=true,false,http://example.org/ca.cer,http://ocsp.example.org\n"
				+ "KU=true,true,true,false,false,false,false,true,true,false,false\n"
				+ "EKU=true,false,true,true,false,false,false,false,false,false,false\n"
				+ "CP=true,false\nCDP=true,http://example.org/ca.crl\nCDP.D=1.2.3.4,Class 3\n";

		X509Certificate cert = new CertificateProvider_ex().createX509Certificate("user", serial(), csr, profile, configFile("ExX509"), PIN);

		cert.verify(ca.getPublicKey());
		assertEquals("CN=Ex User", cert.getSubjectX500Principal().getName());
		// -1 marks an end-entity certificate.
		assertEquals(-1, cert.getBasicConstraints());
		assertArrayEquals(flags(true, false, false, false, false, true, true, false, false), cert.getKeyUsage());
		assertEquals(Arrays.asList(KeyPurposeId.id_kp_serverAuth.getId(), KeyPurposeId.id_kp_clientAuth.getId()),
				cert.getExtendedKeyUsage());
		// Exactly these three extensions are expected critical, so every other one present must be
		// non-critical.
		assertEquals(new HashSet<String>(Arrays.asList(Extension.keyUsage.getId(), Extension.extendedKeyUsage.getId(),
				Extension.cRLDistributionPoints.getId())),
				cert.getCriticalExtensionOIDs());
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		// The authority key identifier must equal the one computed from the CA's public key, tying
		// the certificate to the key of the ISA alias.
		assertArrayEquals(utils.createAuthorityKeyIdentifier(ca.getPublicKey()).getKeyIdentifier(), AuthorityKeyIdentifier.getInstance(
				JcaX509ExtensionUtils.parseExtensionValue(cert.getExtensionValue(Extension.authorityKeyIdentifier.getId()))).getKeyIdentifier());
		assertNotNull(cert.getExtensionValue(Extension.subjectKeyIdentifier.getId()));
		assertEquals(2, AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(
				cert.getExtensionValue(Extension.authorityInfoAccess.getId()))).getAccessDescriptions().length);
		PolicyInformation policy = CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(
				cert.getExtensionValue(Extension.certificatePolicies.getId()))).getPolicyInformation()[0];
		assertEquals("1.2.3.4", policy.getPolicyIdentifier().getId());
		PolicyQualifierInfo notice = PolicyQualifierInfo.getInstance(policy.getPolicyQualifiers().getObjectAt(0));
		assertEquals("Class 3", UserNotice.getInstance(notice.getQualifier()).getExplicitText().getString());
		// The first subject alternative name is expected as a directoryName equal to the subject.
		List<?> san = cert.getSubjectAlternativeNames().iterator().next();
		assertEquals(GeneralName.directoryName, san.get(0));
		assertEquals(cert.getSubjectX500Principal(), new X500Principal((String) san.get(1)));
	}
}
