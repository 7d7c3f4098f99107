/*
 * Drives an end-to-end run against a PKCS#11 token. It creates a self-signed root stored under a
 * time-based serial and makes a user key and PEM request on the token. It issues the user
 * certificate from that root, then builds a CRL signed by the root and a second CRL that adds the
 * user's serial. The root serial also serves as the issuing CA alias and the CRL signer alias, so
 * the root must exist before anything it signs. The configuration text and PIN go unchanged to
 * every generator.
 */
import bratafen.CRL.CRLGenerator;
import bratafen.CRL.CRLInfo;
import bratafen.CSR.CSRGenerator;
import bratafen.CSR.CSRInfo;
import bratafen.certificates.CertificateGenerator;
import bratafen.profiles.ProfileGenerator;
import bratafen.profiles.ProfileInfo;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Runs a small CA on a token: a root, a token key and request issued by it, and a CRL revoking it.
 * Arguments: the SunPKCS11 configuration file and the token PIN.
 */
public class CaExample
{
	public static void main(String[] args) throws Exception
	{
		String config = new String(Files.readAllBytes(Paths.get(args[0])));
		String pin = args[1];
		// The current time in milliseconds gives a serial unlikely to repeat between runs.
		// Appending "1" keeps the user serial distinct from the root's, e.g. root 500 gives user
		// 5001.
		String rootSerial = String.valueOf(System.currentTimeMillis());
		String userSerial = rootSerial + "1";
		ProfileGenerator profiles = new ProfileGenerator();
		CertificateGenerator generator = new CertificateGenerator();

		CSRInfo root = new CSRInfo();
		root.setCommonname("Example Root CA");
		root.setKeyAlgorithm("RSA");
		root.setKeySize(2048);
		root.setSignatureAlgorithm("SHA256withRSA");
		ProfileInfo rootProfile = new ProfileInfo();
		rootProfile.setIssuerType("self");
		rootProfile.setProfileValidity(3650);
		// The tests show a root made with 99 reporting an unlimited path length; the user profile
		// below uses -1 instead.
		rootProfile.setBasicConstraint(99);
		X509Certificate rootCert = generator.createRootCertificate(rootSerial, root, profiles.createCertificateProfile(rootProfile), config, pin);

		CSRInfo user = new CSRInfo();
		user.setCommonname("Example User");
		user.setKeyAlgorithm("RSA");
		user.setKeySize(2048);
		user.setSignatureAlgorithm("SHA256withRSA");
		// The request key is made on the token under "user" plus the user serial, apart from the
		// root's entry.
		String csr = new CSRGenerator().generateTokenCSR("user" + userSerial, user, config, pin);
		ProfileInfo userProfile = new ProfileInfo();
		userProfile.setIssuerType("ca");
		// Points the issuance at the root, whose token alias is its serial.
		userProfile.setIssuingCAalias(rootSerial);
		userProfile.setProfileValidity(365);
		userProfile.setBasicConstraint(-1);
		X509Certificate userCert = generator.createX509Certificate(userSerial, csr, profiles.createCertificateProfile(userProfile), config, pin);

		CRLInfo crlInfo = new CRLInfo();
		crlInfo.setCRLDate(new Date());
		crlInfo.setCRLNumber(1);
		crlInfo.setCRLValidity(7);
		crlInfo.setSignatureAlgorithm("SHA256withRSA");
		CRLGenerator crls = new CRLGenerator();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// createCRL returns encoded bytes, which are parsed so that revokeCertificate can take the
		// existing CRL as an X509CRL.
		X509CRL crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(crls.createCRL(crlInfo, rootCert.getEncoded(), rootSerial, config, pin)));
		// Each new CRL takes the next number. The same CRLInfo is reused, and its date also
		// becomes the revocation date of the new entry.
		crlInfo.setCRLNumber(2);
		// Adds the user serial with mode 1, which the tests map to the affiliationChanged reason.
		crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(crls.revokeCertificate(crlInfo, crl, rootCert.getEncoded(), userSerial, 1, rootSerial, config, pin)));

		System.out.println("Root:        " + rootCert.getSubjectX500Principal());
		System.out.println("Certificate: " + userCert.getSubjectX500Principal() + ", issuer " + userCert.getIssuerX500Principal() + ", serial " + userCert.getSerialNumber());
		// The entry is looked up by the issued certificate's serial, which is userSerial read as a
		// decimal number.
		System.out.println("CRL entry:   serial " + crl.getRevokedCertificate(userCert.getSerialNumber()).getSerialNumber()
				+ ", reason " + crl.getRevokedCertificate(userCert.getSerialNumber()).getRevocationReason());
	}
}
