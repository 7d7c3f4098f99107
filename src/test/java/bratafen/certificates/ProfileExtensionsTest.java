/*
 * Issues certificates from a token-held root CA for one shared token CSR and checks how each
 * profile field appears in the certificate's extensions. The CA and the request are made once
 * before all tests. Each test builds a fresh profile from profile(), changes some fields and
 * passes it to issue(). issue() serializes the profile with ProfileGenerator and has
 * CertificateProvider sign the request. Extension values are then unwrapped from their DER form by
 * extension() and compared field by field.
 */
package bratafen.certificates;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.CSR.CSRGenerator;
import bratafen.profiles.ProfileGenerator;
import bratafen.profiles.ProfileInfo;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The profile's extensions, as the certificate issuers read them. */
class ProfileExtensionsTest {

	/**
	 * Extended key usage purposes in the order the nine extended-usage flags map to them: flag i
	 * of the profile list is expected to yield PURPOSES[i], so reordering this array changes what
	 * every flag test expects.
	 */
	private static final KeyPurposeId[] PURPOSES = { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth,
			KeyPurposeId.id_kp_smartcardlogon, KeyPurposeId.id_kp_timeStamping, KeyPurposeId.id_kp_codeSigning,
			KeyPurposeId.id_kp_emailProtection, KeyPurposeId.id_kp_ipsecEndSystem, KeyPurposeId.id_kp_ipsecTunnel,
			KeyPurposeId.id_kp_ipsecUser };
	private static String caAlias;
	private static String csr;

	@BeforeAll
	static void makeCaAndRequest() throws Exception {
		// The CA's serial number, as a decimal string, is the alias the profile names as issuer.
		caAlias = rootCa("ExtCa").getSerialNumber().toString();
		// Every test signs this same request, so all issued certificates carry the same subject
		// and public key and only the profile differs.
		csr = new CSRGenerator().generateTokenCSR("ext" + serial(), subject("Extensions"), config("ExtCsr"), PIN);
	}

	/**
	 * Builds a new profile per call so a field set in one loop pass never leaks into the next; the
	 * last argument -1 is the basic constraint, which the first test shows yields an end-entity
	 * certificate.
	 */
	static ProfileInfo profile() {
		return profileInfo("ca", caAlias, -1);
	}

	/**
	 * Each issue draws a serial both for the certificate and for the token configuration name, and
	 * passes null as the last argument.
	 */
	static X509Certificate issue(ProfileInfo profile) throws Exception {
		return new CertificateProvider().generateX509Certificate(serial(), csr,
				new ProfileGenerator().createCertificateProfile(profile), config("Ext" + serial()), PIN, null);
	}

	static ASN1Encodable extension(X509Certificate cert, ASN1ObjectIdentifier type) throws Exception {
		// getExtensionValue returns the OCTET STRING wrapper, which parseExtensionValue unwraps
		// into the inner ASN.1 structure.
		return JcaX509ExtensionUtils.parseExtensionValue(cert.getExtensionValue(type.getId()));
	}

	/** A comma list of nine flags, or more, with only the given one true. */
	static String only(int index, int count) {
		// Example: only(2, 9) gives "false,false,true,false,false,false,false,false,false"; an
		// index at or past count throws IndexOutOfBoundsException from set.
		List<String> flags = new ArrayList<String>(Collections.nCopies(count, "false"));
		flags.set(index, "true");
		return String.join(",", flags);
	}

	@Test
	void basicConstraintMarksCaEndEntityOrPathLength() throws Exception {
		// Each pair is the profile's basic constraint and the value getBasicConstraints must
		// return: 99 gives Integer.MAX_VALUE, a CA with no path length limit; -1 gives -1, an end
		// entity; 0 and 3 come back as the same path length.
		int[][] cases = { { 99, Integer.MAX_VALUE }, { -1, -1 }, { 0, 0 }, { 3, 3 } };
		for (int[] c : cases) {
			ProfileInfo profile = profile();
			profile.setBasicConstraint(c[0]);
			X509Certificate cert = issue(profile);
			assertEquals(c[1], cert.getBasicConstraints(), "constraint " + c[0]);
			// Basic constraints are expected to be critical in every one of these cases.
			assertTrue(cert.getCriticalExtensionOIDs().contains(Extension.basicConstraints.getId()));
		}
	}

	@Test
	void eachUsageFlagSetsItsBitAndPurpose() throws Exception {
		// One pass per flag position sets the same single flag in both key usage and extended key
		// usage, so a bit shifted in either mapping fails at its own index.
		for (int i = 0; i < 9; i++) {
			ProfileInfo profile = profile();
			profile.setIskeyUsageUse(true);
			profile.setIskeyUsageCritical(true);
			profile.setKeyUsage(only(i, 9));
			profile.setIsextendedKeyUsageUse(true);
			profile.setExtendedKeyUsage(only(i, 9));
			X509Certificate cert = issue(profile);

			boolean[] expected = new boolean[9];
			expected[i] = true;
			// getKeyUsage must be exactly nine booleans with only bit i set.
			assertArrayEquals(expected, cert.getKeyUsage(), "flag " + i);
			assertTrue(cert.getCriticalExtensionOIDs().contains(Extension.keyUsage.getId()));
			// Key usage was marked critical and extended key usage was not, so the two extensions
			// are expected in opposite critical sets.
			assertEquals(Arrays.asList(PURPOSES[i].getId()), cert.getExtendedKeyUsage(), "flag " + i);
			assertTrue(cert.getNonCriticalExtensionOIDs().contains(Extension.extendedKeyUsage.getId()));
		}

		// The soft-token path goes through CreateSoftCertificate rather than CertificateProvider
		// and must apply the same key usage bits.
		ProfileInfo profile = profile();
		profile.setIskeyUsageUse(true);
		profile.setKeyUsage("true,false,false,false,false,true,true,false,false");
		String pfx = new CreateSoftCertificate().createSoftTokenCertificate(subject("Soft"), "secret", "1", 1024,
				new ProfileGenerator().createCertificateProfile(profile), config("ExtSoft"), PIN);
		KeyStore store = KeyStore.getInstance("PKCS12");
		// The PKCS#12 comes back Base64 encoded and opens with the password passed as the second
		// argument; the entry is read under "1", the third argument.
		store.load(new ByteArrayInputStream(Base64.decode(pfx)), "secret".toCharArray());
		assertArrayEquals(new boolean[] { true, false, false, false, false, true, true, false, false },
				((X509Certificate) store.getCertificate("1")).getKeyUsage());
	}

	@Test
	void subjectAlternativeNamesOfEveryTypeWithTheirSubFields() throws Exception {
		ProfileInfo profile = profile();
		profile.setIssubjectAlternativeNameUse(true);
		profile.setSubjectAlternativeName(new String[] { "0#1.3.6.1.4.1.311.20.2.3^upn@example.org", "1#mail@^example.org",
				"2#www.^example.org", "3#x400^", "4#CN=Directory,O=Example^", "5#Assigner^Party", "6#http://example.org/^",
				"7#127.0.0.1^", "8#1.2.3.4^" });

		ASN1Sequence names = ASN1Sequence.getInstance(extension(issue(profile), Extension.subjectAlternativeName));

		// Names keep the profile's order, so entry i must carry context tag i.
		assertEquals(9, names.size());
		ASN1TaggedObject[] name = new ASN1TaggedObject[9];
		for (int i = 0; i < 9; i++) {
			name[i] = ASN1TaggedObject.getInstance(names.getObjectAt(i));
			assertEquals(i, name[i].getTagNo());
		}
		// otherName and ediPartyName are implicitly tagged sequences, hence the false explicit
		// flag; the otherName holds the OID, then its value inside an explicit tag.
		ASN1Sequence otherName = ASN1Sequence.getInstance(name[0], false);
		assertEquals("1.3.6.1.4.1.311.20.2.3", otherName.getObjectAt(0).toString());
		assertEquals("upn@example.org", ASN1TaggedObject.getInstance(otherName.getObjectAt(1)).getObject().toString());
		assertEquals("mail@example.org", DERIA5String.getInstance(name[1], false).getString());
		assertEquals("www.example.org", DERIA5String.getInstance(name[2], false).getString());
		assertEquals("x400", DERIA5String.getInstance(name[3], false).getString());
		// directoryName is read with explicit tagging, because a Name is a CHOICE and cannot be
		// implicitly tagged.
		assertEquals("CN=Directory,O=Example", X500Name.getInstance(name[4], true).toString());
		ASN1Sequence party = ASN1Sequence.getInstance(name[5], false);
		assertEquals("Assigner", ASN1TaggedObject.getInstance(party.getObjectAt(0)).getObject().toString());
		assertEquals("Party", ASN1TaggedObject.getInstance(party.getObjectAt(1)).getObject().toString());
		assertEquals("http://example.org/", DERIA5String.getInstance(name[6], false).getString());
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, ASN1OctetString.getInstance(name[7], false).getOctets());
		assertEquals("1.2.3.4", ASN1ObjectIdentifier.getInstance(name[8], false).getId());
	}

	@Test
	void policiesAccessAndDistributionPoint() throws Exception {
		ProfileInfo profile = profile();
		profile.setIscertificatePoliciesUse(true);
		// Each policy is "OID#notice text^CPS URI"; the second has empty notice text, so only its
		// CPS qualifier is expected.
		profile.setCertificatePolicies(new String[] { "1.2.3.1#Notice text^http://example.org/cps", "1.2.3.2#^http://example.org/cps2" });
		profile.setIsauthorityInfoAccessUse(true);
		// The first URL must become the caIssuers access method and the second the OCSP one.
		profile.setAuthorityInfoAccess("http://example.org/ca.cer,http://ocsp.example.org");
		profile.setIscrlDistPtUse(true);
		profile.setCrlDistPt("http://example.org/ca.crl");
		X509Certificate cert = issue(profile);

		PolicyInformation[] policies = CertificatePolicies.getInstance(extension(cert, Extension.certificatePolicies)).getPolicyInformation();
		assertEquals("1.2.3.1", policies[0].getPolicyIdentifier().getId());
		// The qualifiers come notice first, then CPS.
		PolicyQualifierInfo notice = PolicyQualifierInfo.getInstance(policies[0].getPolicyQualifiers().getObjectAt(0));
		assertEquals(PolicyQualifierId.id_qt_unotice, notice.getPolicyQualifierId());
		assertEquals("Notice text", UserNotice.getInstance(notice.getQualifier()).getExplicitText().getString());
		PolicyQualifierInfo cps = PolicyQualifierInfo.getInstance(policies[0].getPolicyQualifiers().getObjectAt(1));
		assertEquals(PolicyQualifierId.id_qt_cps, cps.getPolicyQualifierId());
		assertEquals("http://example.org/cps", cps.getQualifier().toString());
		assertEquals(1, policies[1].getPolicyQualifiers().size());
		assertEquals("http://example.org/cps2", PolicyQualifierInfo.getInstance(policies[1].getPolicyQualifiers().getObjectAt(0)).getQualifier().toString());

		AccessDescription[] access = AuthorityInformationAccess.getInstance(extension(cert, Extension.authorityInfoAccess)).getAccessDescriptions();
		assertEquals(AccessDescription.id_ad_caIssuers, access[0].getAccessMethod());
		assertEquals("http://example.org/ca.cer", access[0].getAccessLocation().getName().toString());
		assertEquals(AccessDescription.id_ad_ocsp, access[1].getAccessMethod());
		assertEquals("http://ocsp.example.org", access[1].getAccessLocation().getName().toString());

		// The CRL URL is expected as the first general name in the full name of the first
		// distribution point.
		GeneralName point = GeneralNames.getInstance(CRLDistPoint.getInstance(extension(cert, Extension.cRLDistributionPoints))
				.getDistributionPoints()[0].getDistributionPoint().getName()).getNames()[0];
		assertEquals("http://example.org/ca.crl", point.getName().toString());
	}
}
