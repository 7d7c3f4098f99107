package snippet;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.CSR.CSRInfo;

import java.awt.Window;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs under Xvfb: the root and CA jobs end in a message dialog, which a daemon thread closes. */
class CertificateProvider_exTest {

	@BeforeAll
	static void closeDialogs() {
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

	static boolean[] flags(boolean... values) {
		return values;
	}

	@Test
	void rootIsSelfSignedCaOnTheToken() throws Exception {
		String serial = serial();
		boolean[] keyUsage = flags(true, false, false, false, false, true, true, false, false);
		boolean[] extendedKeyUsage = flags(true, true, false, false, false, false, false, false, false);

		assertTrue(new CertificateProvider_ex().createRootCertificate(serial, fullSubject("Ex Root"), 30, keyUsage,
				extendedKeyUsage, "keyprofile", configFile("ExRoot"), PIN));

		X509Certificate root = (X509Certificate) keyStore().getCertificate(serial);
		root.verify(root.getPublicKey());
		assertEquals(root.getSubjectX500Principal(), root.getIssuerX500Principal());
		assertEquals(Integer.MAX_VALUE, root.getBasicConstraints());
		assertArrayEquals(flags(true, false, false, false, false, true, true, false, false), root.getKeyUsage());
	}

	@Test
	void caIsIssuedByTheIsaAliasAndStoredUnderTheSerial() throws Exception {
		X509Certificate root = rootCa("ExIsa");
		String serial = serial();
		String profile = "PV=30\nSA=SHA256withRSA\nISA=" + root.getSerialNumber() + "-Test Root\n"
				+ "AKI=false,false\nSKI=false,false\nSAN=false,false\nAIA=false,false\n"
				+ "KU=false,false\nEKU=false,false\nCP=false,false\nCDP=false\n";

		assertTrue(new CertificateProvider_ex().createCACertificate(serial, fullSubject("Ex Sub CA"), profile,
				"keyprofile", configFile("ExCa"), PIN));

		KeyStore token = keyStore();
		X509Certificate ca = (X509Certificate) token.getCertificate(serial);
		ca.verify(root.getPublicKey());
		assertEquals(root.getSubjectX500Principal(), ca.getIssuerX500Principal());
		assertEquals(2, ca.getBasicConstraints());
		assertTrue(token.isKeyEntry(serial));
	}
}
