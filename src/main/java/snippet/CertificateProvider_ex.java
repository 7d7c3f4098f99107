/*
 * Issues X.509 certificates whose keys live on a PKCS#11 token, using Bouncy Castle to build and
 * encode certificates and the SunPKCS11 provider to generate keys and sign. createRootCertificate
 * generates a token key pair and a self-signed CA certificate with fixed extensions.
 * createCACertificate generates a token key pair and wraps its public key in a PKCS#10 request. It
 * hands that request to createX509Certificate, which signs it with an issuing key on the token
 * under extensions chosen by a properties-format profile. Both creators then store the new private
 * key with a one-certificate chain on the token, using the serial number as alias. The profile
 * switches are parsed into instance fields on each createX509Certificate call, so calls on one
 * instance overwrite each other's settings.
 */
package snippet;

import bratafen.CSR.CSRInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import log4j.Log4jAdmin;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import sun.security.pkcs10.PKCS10;
import sun.security.pkcs11.SunPKCS11;

/**
 * The Class CertificateProvider.(Certificate operations like create
 * certificate(CA/SUBCA/User)
 *
 */

public class CertificateProvider_ex {
	
	/** The logger. */
	static Logger logger = new Log4jAdmin().getConfiguration(CertificateProvider_ex.class);

	/**
	 * Days added to the current date to get the expiry date, parsed from profile key PV on each
	 * createX509Certificate call.
	 */
	private int validity;
	/**
	 * JCA signature algorithm name from profile key SA, used to build the content signer for the
	 * issued certificate.
	 */
	private String signatureAlgorithm;
	private String keyAlgorithm;
	private int keySize;

	/**
	 * Text after the first dash of profile key ISA; the part before that dash is the token alias
	 * of the issuing key.
	 */
	private String issuingCA;

	/**
	 * Each Use/Critical pair below comes from the first two comma-separated entries of the
	 * matching profile key (AKI, SKI, SAN, AIA, KU, EKU, CP, CDP): Use decides whether the
	 * extension is added, Critical sets its criticality flag.
	 */
	private boolean isAKIUSe;
	private boolean isAKICritical;
	private boolean isSKIUSe;
	private boolean isSKICritical;

	private boolean isSANUSe;
	private boolean isSANCritical;

	private boolean isAIAUSe;
	private boolean isAIACritical;

	private boolean isKUUSe;
	private boolean isKUCritical;

	private boolean isEKUUSe;
	private boolean isEKUCritical;
	
	private boolean isCPUSe;
	private boolean isCPCritical;

	private boolean isCDPUSe;
	private boolean isCDPCritical;
	
	/**
	 * Policy OID and user notice text, taken from the first "~"-separated entry of profile key
	 * CDP.D when CP is in use.
	 */
	private String cpId;
	private String cpValue;
	/**
	 * CRL distribution point URI, the second comma entry of profile key CDP.
	 */
	private String cdpvalue;
	
	/**
	 * CA issuers and OCSP URIs, the third and fourth comma entries of profile key AIA.
	 */
	private String AIA_ca;
	private String AIA_ocsp;
	
	/** Bouncy Castle security provider instance. */
	Provider providerBC;

	/**
	 * Registers the Bouncy Castle security provider.
	 */
	public CertificateProvider_ex() {

		// Initializing the BC security provider.
		try {
			// Security.addProvider leaves the list unchanged and returns -1 when a provider of the
			// same name is already installed, so repeated construction does not stack copies.
			providerBC = new BouncyCastleProvider();
			Security.addProvider(providerBC);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	public X509Certificate createX509Certificate(String type,
			String serialnumber, String CSRData, String profileData,
			String tokenpath, String password) throws Exception {

		// Initializing the BC security provider.
		try {
			// Same registration as in the constructor; it is a no-op when BC is already installed,
			// and it makes the "BC" name used by the key converter resolvable.
			providerBC = new BouncyCastleProvider();
			Security.addProvider(providerBC);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Setting the Profile configurations
		ByteArrayInputStream bis = new ByteArrayInputStream(profileData.getBytes());
		// Properties.load reads the bytes as ISO-8859-1, so profile text outside that range is not
		// kept as written.
		Properties profileprop = new Properties();
		profileprop.load(bis);

		// Validity period days
		String PV = profileprop.getProperty("PV").trim();
		// A missing PV key fails with NullPointerException at the trim above, and a non-numeric
		// one with NumberFormatException here; for example, PV=365 gives an expiry 365 days after
		// issue.
		validity = Integer.parseInt(PV);

		// Signing Algorithm
		String SA = profileprop.getProperty("SA").trim();
		signatureAlgorithm = SA;

		// Issuing CA
		String ISA = profileprop.getProperty("ISA").trim();
		// ISA has the form alias-name; for "ca01-Issuing CA" the alias becomes "ca01" and
		// issuingCA becomes "Issuing CA". A further dash cuts the name at that dash, and a value
		// with no dash throws ArrayIndexOutOfBoundsException.
		issuingCA = ISA.split("-")[1].trim();
		String alias = ISA.split("-")[0].trim();

		// AKI
		String AKI[] = profileprop.getProperty("AKI").split(",");
		// Entries are not trimmed, and Boolean.parseBoolean accepts only "true" in any case. So
		// "true,false" enables AKI as non-critical, while "true, true" reads the second flag as "
		// true" and so as false. A key with only one entry fails on index 1.
		isAKIUSe = Boolean.parseBoolean(AKI[0]);
		isAKICritical = Boolean.parseBoolean(AKI[1]);

		// SKI
		String SKI[] = profileprop.getProperty("SKI").split(",");
		isSKIUSe = Boolean.parseBoolean(SKI[0]);
		isSKICritical = Boolean.parseBoolean(SKI[1]);

		// SAN
		String SAN[] = profileprop.getProperty("SAN").split(",");
		isSANUSe = Boolean.parseBoolean(SAN[0]);
		isSANCritical = Boolean.parseBoolean(SAN[1]);

		// AIA
		String AIA[] = profileprop.getProperty("AIA").split(",");
		isAIAUSe = Boolean.parseBoolean(AIA[0]);
		isAIACritical = Boolean.parseBoolean(AIA[1]);
		// When enabled, AIA needs four entries: use,critical,caIssuersURI,ocspURI; fewer throw
		// ArrayIndexOutOfBoundsException.
		if (isAIAUSe) {
			AIA_ca = AIA[2].trim();
			AIA_ocsp = AIA[3].trim();
		}

		// KU
		String KU[] = profileprop.getProperty("KU").split(",");
		// KU entries 2 to 10 hold the nine key usage bits, which are read further down only when
		// KU is in use.
		isKUUSe = Boolean.parseBoolean(KU[0]);
		isKUCritical = Boolean.parseBoolean(KU[1]);

		// EKU
		String EKU[] = profileprop.getProperty("EKU").split(",");
		isEKUUSe = Boolean.parseBoolean(EKU[0]);
		isEKUCritical = Boolean.parseBoolean(EKU[1]);

		// CP
		String CP[] = profileprop.getProperty("CP").split(",");
		isCPUSe = Boolean.parseBoolean(CP[0]);
		isCPCritical = Boolean.parseBoolean(CP[1]);

		// CDP
		String CDP[] = profileprop.getProperty("CDP").split(",");
		isCDPUSe = Boolean.parseBoolean(CDP[0]);
		// CDP carries no criticality entry: the extension is always marked critical, and entry 1
		// holds the URI.
		isCDPCritical = true;
		if (isCDPUSe) {
			cdpvalue = CDP[1].toString();
		}

		if (isCPUSe) {
			String CPValue[] = profileprop.getProperty("CDP.D").split("~");
			cpId = CPValue[0].split(",")[0];
			cpValue = CPValue[0].split(",")[1];
		}

		// Issue and expiry dates
		Date issuedDate = new Date();
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls days across month and year ends. A PV of 0 gives an expiry equal to
		// the issue time within milliseconds, and a negative PV gives one before it.
		calendar.add(Calendar.DATE, validity);
		Date expiryDate = calendar.getTime();

		// Loading the issuing CA key and certificate from the token
		X509Certificate caCert = null;
		PrivateKey CAKey = null;

		// configure returns a new provider instance bound to the given token configuration file,
		// and its registered name derives from that configuration; the finally block removes it by
		// that name.
		SunPKCS11 provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure(tokenpath);
		Security.addProvider(provider);
		try {
		char[] pin = password.toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS11",provider);
		// Loading with a null stream logs into the token with the PIN. A missing alias yields null
		// for both key and certificate, and the certificate builder below then fails.
		store.load(null, pin);
		CAKey = (PrivateKey) store.getKey(alias, pin);
		caCert = (X509Certificate) store.getCertificate(alias);
		
		
		// Reading the CSR for getting details
		logger.debug("CSR Data \n " + CSRData);
		PublicKey publicKey = null;

		// parseCSR returns null for text that holds no request, and getSubject then throws
		// NullPointerException.
		PKCS10CertificationRequest csr = parseCSR(CSRData);
		X500Name x500Name = csr.getSubject();

		SubjectPublicKeyInfo pkInfo = csr.getSubjectPublicKeyInfo();
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter()
				.setProvider("BC");
		// Converted through BC so the key object matches the algorithm named in the request's
		// SubjectPublicKeyInfo.
		publicKey = converter.getPublicKey(pkInfo);
		X500Principal principal = new X500Principal(x500Name.getEncoded());
		// The issuer name is taken from the CA certificate's subject. serialnumber must be a
		// decimal integer string, or BigInteger throws NumberFormatException.
		X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
				caCert, new BigInteger(serialnumber), issuedDate, expiryDate,
				principal, publicKey);
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

		// if CA adding the basic constraints and path length
		if (type.equalsIgnoreCase("CA")) {
			certificateBuilder.addExtension(Extension.basicConstraints, true,
					new BasicConstraints(2));
		}

		// AKI
		if (isAKIUSe) {
			// The identifier is derived from the CA certificate's public key with the same
			// JcaX509ExtensionUtils that createRootCertificate uses for its SKI, so for a root
			// made here the two values agree.
			certificateBuilder.addExtension(Extension.authorityKeyIdentifier,
					isAKICritical, extUtils
							.createAuthorityKeyIdentifier(caCert
									.getPublicKey()));

		}

		// SKI
		if (isSKIUSe) {
			certificateBuilder
					.addExtension(Extension.subjectKeyIdentifier,
							isSKICritical, extUtils
									.createSubjectKeyIdentifier(publicKey));
		}

		// KU

		if (isKUUSe) {
			// The nine flags follow KeyUsage bit order, from KU[2]=digitalSignature through
			// KU[10]=decipherOnly; a KU value with fewer than eleven entries throws here.
			boolean isDS = Boolean.parseBoolean(KU[2]);
			boolean isNR = Boolean.parseBoolean(KU[3]);
			boolean isKE = Boolean.parseBoolean(KU[4]);
			boolean isDE = Boolean.parseBoolean(KU[5]);
			boolean isKA = Boolean.parseBoolean(KU[6]);
			boolean isKCS = Boolean.parseBoolean(KU[7]);
			boolean isCS = Boolean.parseBoolean(KU[8]);
			boolean isEO = Boolean.parseBoolean(KU[9]);
			boolean isDO = Boolean.parseBoolean(KU[10]);

			// For example, with only isDS and isKCS true this gives 128 | 4 = 132, meaning
			// digitalSignature plus keyCertSign; with all flags false it gives 0, an empty key
			// usage.
			int keyUsageCode = (isDS ? KeyUsage.digitalSignature : 0) | (isNR ? KeyUsage.nonRepudiation : 0)
					| (isKE ? KeyUsage.keyEncipherment : 0) | (isDE ? KeyUsage.dataEncipherment : 0)
					| (isKA ? KeyUsage.keyAgreement : 0) | (isKCS ? KeyUsage.keyCertSign : 0)
					| (isCS ? KeyUsage.cRLSign : 0) | (isEO ? KeyUsage.encipherOnly : 0)
					| (isDO ? KeyUsage.decipherOnly : 0);

			KeyUsage ku = new KeyUsage(keyUsageCode);

			certificateBuilder.addExtension(Extension.keyUsage, isKUCritical,
					ku);
		}

		// EKU
		if (isEKUUSe) {
			// EKU[2] to EKU[10] map in order to serverAuth, clientAuth, smartcard logon,
			// timeStamping, codeSigning, emailProtection, IPsec end system, IPsec tunnel and IPsec
			// user.
			boolean ekeyusage[] = {
					Boolean.parseBoolean(EKU[2]),
					Boolean.parseBoolean(EKU[3]),
					Boolean.parseBoolean(EKU[4]),
					Boolean.parseBoolean(EKU[5]),
					Boolean.parseBoolean(EKU[6]),
					Boolean.parseBoolean(EKU[7]),
					Boolean.parseBoolean(EKU[8]),
					Boolean.parseBoolean(EKU[9]),
					Boolean.parseBoolean(EKU[10]) };

			ASN1EncodableVector purposes = new ASN1EncodableVector();

			if (ekeyusage[0])
				purposes.add(KeyPurposeId.id_kp_serverAuth);

			if (ekeyusage[1])
				purposes.add(KeyPurposeId.id_kp_clientAuth);

			if (ekeyusage[2])
				purposes.add(KeyPurposeId.id_kp_smartcardlogon);

			if (ekeyusage[3])
				purposes.add(KeyPurposeId.id_kp_timeStamping);

			if (ekeyusage[4])
				purposes.add(KeyPurposeId.id_kp_codeSigning);

			if (ekeyusage[5])
				purposes.add(KeyPurposeId.id_kp_emailProtection);

			if (ekeyusage[6])
				purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);

			if (ekeyusage[7])
				purposes.add(KeyPurposeId.id_kp_ipsecTunnel);

			if (ekeyusage[8])
				purposes.add(KeyPurposeId.id_kp_ipsecUser);

			// Added as critical whatever EKU's second entry says; with no flag set, the sequence
			// is empty.
			certificateBuilder.addExtension(Extension.extendedKeyUsage, true,
					new DERSequence(purposes));
		}
		// SAN
		if (isSANUSe) {

			// The alternative name is the subject's own distinguished name as a directoryName, not
			// a name taken from the request's attributes.
			certificateBuilder.addExtension(Extension.subjectAlternativeName,
					isSANCritical, new GeneralNames(new GeneralName(
							GeneralName.directoryName, x500Name)));

		}

		// CP
		if (isCPUSe) {

			// The profile's policy is added, carrying two qualifiers: its value as user notice text
			// and a CPS URI.
			PolicyInformation[] certPolicies = new PolicyInformation[1];
			PolicyQualifierInfo userNotice = new PolicyQualifierInfo(
					PolicyQualifierId.id_qt_unotice, new UserNotice(null,
							new DisplayText(cpValue)));
			ASN1EncodableVector qualifiers = new ASN1EncodableVector();
			qualifiers.add(userNotice);

			// The CPS URI is fixed in code, not read from the profile.
			PolicyQualifierInfo cps = new PolicyQualifierInfo(
					PolicyQualifierId.id_qt_cps, new DERIA5String(
							"http://www.ca.example/repository/cps/CPS.pdf"));
			qualifiers.add(cps);

			// ASN1ObjectIdentifier throws IllegalArgumentException when cpId is not a dotted OID
			// string.
			certPolicies[0] = new PolicyInformation(new ASN1ObjectIdentifier(
					cpId), new DERSequence(qualifiers));
			certificateBuilder.addExtension(Extension.certificatePolicies,
					isCPCritical, new CertificatePolicies(certPolicies));

		}

		// CDP

		if (isCDPUSe) {

			DistributionPointName distpointone;
			DistributionPoint[] distPoints;

			// A single distribution point holding only the URI, with no reasons and no CRL issuer.
			distpointone = new DistributionPointName(
					new GeneralNames(new GeneralName(
							GeneralName.uniformResourceIdentifier, cdpvalue)));

			distPoints = new DistributionPoint[1];

			distPoints[0] = new DistributionPoint(distpointone, null, null);
			certificateBuilder.addExtension(Extension.cRLDistributionPoints,
					isCDPCritical, new CRLDistPoint(distPoints));

		}

		// AIA
		if (isAIAUSe) {

			// caIssuers is written first and OCSP second, each as a URI general name.
			AccessDescription caIssuers = new AccessDescription(
					AccessDescription.id_ad_caIssuers, new GeneralName(
							GeneralName.uniformResourceIdentifier,
							new DERIA5String(AIA_ca)));
			AccessDescription ocsp = new AccessDescription(
					AccessDescription.id_ad_ocsp, new GeneralName(
							GeneralName.uniformResourceIdentifier,
							new DERIA5String(AIA_ocsp)));
			ASN1EncodableVector aia_ASN = new ASN1EncodableVector();
			aia_ASN.add(caIssuers);
			aia_ASN.add(ocsp);
			certificateBuilder.addExtension(Extension.authorityInfoAccess,
					isAIACritical, new DERSequence(aia_ASN));
		}

		// Content signing
		ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm)
				.setProvider(provider).build(CAKey);
			
		// The encoded certificate is turned into a JCA X509Certificate by the BC provider instance
		// registered earlier.
		X509Certificate signedCert = new JcaX509CertificateConverter().setProvider(providerBC)
				.getCertificate(certificateBuilder.build(signer));	
		
		return signedCert;
		} finally {
		// The provider is removed on failure too. Failure to remove it is only printed, so the
		// signed certificate is still returned.
		try{
		// Removal is by name, so it also drops a provider of the same name that a caller such as
		// createCACertificate registered.
		Security.removeProvider(provider.getName());
		}catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Creates the CA certificate.
	 * 
	 * @param serialNumber
	 *            the serial number, also used as the key store alias
	 * @param csrdetails
	 *            the csrdetails
	 * @param profilename
	 *            the profile data
	 * @param keyprofile
	 *            the key profile
	 * @param tokenPath
	 *            the PKCS11 token configuration path
	 * @param password
	 *            the token PIN
	 * @return true, if successful
	 * @throws Exception
	 *             the exception
	 */
	@SuppressWarnings("deprecation")
	public boolean createCACertificate(String serialNumber, CSRInfo csrdetails,
			String profilename, String keyprofile, String tokenPath, String password)
					throws Exception {
		// Becomes true only once the key entry is stored; every failure path throws, so the method
		// returns true or throws.
		boolean final_status = false;
		
		// Configured from the same file that createX509Certificate later uses, so both work
		// against the same token.
		SunPKCS11 provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure(tokenPath);
		
		try{
			Security.addProvider(provider);
			}catch (Exception e) {
				e.printStackTrace();
			}
		
		char[] pin = password.toCharArray();
		// Generating the keypair
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		// Logs into the token; the key pair below is generated by the token provider, using the
		// algorithm and size from csrdetails.
		keyStore.load(null, pin);
		
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(
				csrdetails.getKeyAlgorithm(), provider);
		keyGen.initialize(csrdetails.getKeySize());
		KeyPair pair = keyGen.generateKeyPair();

		PrivateKey privateKey = pair.getPrivate();
		PublicKey publicKey = pair.getPublic();

		// Generating the PKCS10 CSR for Subca certificate

		Hashtable attrs = new Hashtable();
		// Hashtable rejects null values, so all six of these fields must be set, or put throws
		// NullPointerException.
		attrs.put(X509Principal.CN, csrdetails.getCommonname());
		attrs.put(X509Principal.C, csrdetails.getCountry());
		attrs.put(X509Principal.O, csrdetails.getOrganisation());
		attrs.put(X509Principal.L, csrdetails.getLocality());
		attrs.put(X509Principal.EmailAddress, csrdetails.getEmail());
		attrs.put(X509Principal.ST, csrdetails.getState());

		List<String> custom_oid = csrdetails.getOids();
		if (custom_oid.size() > 0) {
			for (int i = 0; i < custom_oid.size(); i++) {
				if (custom_oid.get(i) != null
						&& custom_oid.get(i).contains(",")) {
					String[] split = custom_oid.get(i).split(",");
					attrs.put(new DERObjectIdentifier(split[0].trim()),
							split[1].trim());
				}
			}

		}

		String sigAlg = csrdetails.getSignatureAlgorithm();
		PKCS10 pkcs10 = new PKCS10(publicKey);
		Signature signature = Signature.getInstance(sigAlg, provider);
		signature.initSign(pair.getPrivate());

		// The subject is re-encoded from the BC principal into the sun.security X500Name type that
		// the PKCS10 class requires.
		sun.security.x509.X500Name x500name = new sun.security.x509.X500Name(new X509Principal(attrs).getEncoded());
		
		// Signs the request with the new token private key, using the algorithm from csrdetails.
		pkcs10.encodeAndSign(x500name, pair.getPrivate(), sigAlg);


		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bs);
		// print writes the signed request as Base64 text between BEGIN and END NEW CERTIFICATE
		// REQUEST lines, the PEM form that parseCSR reads back.
		pkcs10.print(ps);
		byte[] request = bs.toByteArray();
		try {
			if (ps != null)
				ps.close();
			if (bs != null)
				bs.close();
		} catch (Throwable th) {
			th.printStackTrace();
		}

		// Only an empty result is logged as an error, and processing continues to issuance in both
		// cases.
		if (new String(request) == null || "".equals(new String(request))) {
			logger.info("Error in PKCS10 Request generation !!");
		} else {
			logger.info("PKCS10 Request generated successfully !!!!");

		}


		// Calling the method for subca certificate creation
		X509Certificate certificate = createX509Certificate("CA",serialNumber, new String(request),
				profilename,tokenPath,password);

		// The stored chain holds only the new certificate, without the issuing CA certificate.
		X509Certificate[] chain = {certificate}; 

		try {
			logger.info("Setting the alias name : " + serialNumber);
			// keyStore is bound to the provider object obtained above, so it keeps working after
			// createX509Certificate removes the same-named provider from the Security list.
			keyStore.load(null, password.toCharArray());
			// The serial number doubles as the alias, and setKeyEntry replaces any existing entry
			// under that alias.
			keyStore.setKeyEntry(serialNumber, privateKey,
					password.toCharArray(), chain);
			keyStore.store(null);
			final_status = true;
			// The dialog blocks until it is dismissed and needs a graphical display.
			JOptionPane.showMessageDialog(null,
					"Certificate Created successfully", "Example CA",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Printed, then rethrown, so the caller sees the original failure and final_status is
			// never returned as false.
			throw ex;
		}

		return final_status;
	}

	/**
	 * Creates the root certificate.
	 * 
	 * @param serialNumber
	 *            the serial number, also used as the key store alias
	 * @param csrdetails
	 *            the csr details
	 * @param rootvalidity
	 *            the validity in days
	 * @param keyusage
	 *            the key usage flags
	 * @param ekeyusage
	 *            the extended key usage flags
	 * @param keyprofile
	 *            the key profile
	 * @param tokenPath
	 *            the PKCS11 token configuration path
	 * @param password
	 *            the token PIN
	 * @return true, if successful
	 * @throws Exception
	 *             the exception
	 */
	public boolean createRootCertificate(String serialNumber,
			CSRInfo csrdetails, int rootvalidity, boolean keyusage[],
			boolean ekeyusage[], String keyprofile, String tokenPath, String password) throws Exception {
			boolean final_status = false;		
			SunPKCS11 provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure(tokenPath);
		try{
			Security.addProvider(provider);
			}catch (Exception e) {
				e.printStackTrace();
			}
		
		// The name uses only CN, O, ST and C; the locality and email in csrdetails are not
		// included.
		X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
		nameBuilder.addRDN(BCStyle.CN,csrdetails.getCommonname());
		nameBuilder.addRDN(BCStyle.O, csrdetails.getOrganisation());
		nameBuilder.addRDN(BCStyle.ST, csrdetails.getState());
		nameBuilder.addRDN(BCStyle.C, csrdetails.getCountry());
		X500Name issuer = nameBuilder.build();
		Date issuedDate = new Date();
		Calendar calendar = Calendar.getInstance();
		// rootvalidity is in days, so 3650 gives an expiry ten years' worth of days after the
		// issue time.
		calendar.add(Calendar.DATE, rootvalidity);
		Date expiryDate = calendar.getTime();
		// Issuer and subject are the same name, and the new private key below signs the
		// certificate, so it is self-signed.
		X500Name subject = issuer;

		char[] pin = password.toCharArray();
		// Generating the keypair
		KeyStore keyStore = KeyStore
				.getInstance("PKCS11",provider);

		keyStore.load(null, pin);
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(
				csrdetails.getKeyAlgorithm(), provider);
		keyGen.initialize(csrdetails.getKeySize());
		KeyPair pair = keyGen.generateKeyPair();
		PrivateKey privateKey = pair.getPrivate();
		PublicKey publicKey = pair.getPublic();
		X509v3CertificateBuilder generator = new JcaX509v3CertificateBuilder(
				issuer, new BigInteger(serialNumber), issuedDate, expiryDate, 
				subject, publicKey);
		// The SKI is derived from the new public key and is non-critical; the basic constraints
		// mark a CA with no path length limit.
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		// Adding the SKI
		generator.addExtension(Extension.subjectKeyIdentifier, false,
				extUtils.createSubjectKeyIdentifier(publicKey));
		// Adding the basic constraints
		generator.addExtension(Extension.basicConstraints, true,
				new BasicConstraints(true));
		// Adding the keyusage
		KeyUsage ku = new KeyUsage((keyusage[0] ? KeyUsage.digitalSignature : 0)
				| (keyusage[1] ? KeyUsage.nonRepudiation : 0) | (keyusage[2] ? KeyUsage.keyEncipherment : 0)
				| (keyusage[3] ? KeyUsage.dataEncipherment : 0) | (keyusage[4] ? KeyUsage.keyAgreement : 0)
				| (keyusage[5] ? KeyUsage.keyCertSign : 0) | (keyusage[6] ? KeyUsage.cRLSign : 0)
				| (keyusage[7] ? KeyUsage.encipherOnly : 0) | (keyusage[8] ? KeyUsage.decipherOnly : 0));
		// keyusage must have nine entries in the same bit order as KU in createX509Certificate;
		// key usage is always critical here.
		generator.addExtension(Extension.keyUsage, true, ku);
		// Adding the key purposes
		ASN1EncodableVector purposes = new ASN1EncodableVector();
		// ekeyusage must have nine entries, in the same purpose order as the EKU entries of the
		// profile.
		if (ekeyusage[0])
			purposes.add(KeyPurposeId.id_kp_serverAuth);
		if (ekeyusage[1])
			purposes.add(KeyPurposeId.id_kp_clientAuth);
		if (ekeyusage[2])
			purposes.add(KeyPurposeId.id_kp_smartcardlogon);
		if (ekeyusage[3])
			purposes.add(KeyPurposeId.id_kp_timeStamping);
		if (ekeyusage[4])
			purposes.add(KeyPurposeId.id_kp_codeSigning);
		if (ekeyusage[5])
			purposes.add(KeyPurposeId.id_kp_emailProtection);
		if (ekeyusage[6])
			purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);
		if (ekeyusage[7])
			purposes.add(KeyPurposeId.id_kp_ipsecTunnel);
		if (ekeyusage[8])
			purposes.add(KeyPurposeId.id_kp_ipsecUser);
		// Extended key usage is always added and critical, even when no purpose is set.
		generator.addExtension(Extension.extendedKeyUsage, true, new DERSequence(
				purposes));
		ContentSigner signer = new JcaContentSignerBuilder(csrdetails.getSignatureAlgorithm())
				.setProvider(provider).build(privateKey);
		// Resolving "BC" by name relies on the provider registered by the constructor.
		X509Certificate certificate = new JcaX509CertificateConverter()
				.setProvider("BC").getCertificate(generator.build(signer));
		X509Certificate[] chain = { certificate };

		try {
			logger.info("Setting the alias name : " + serialNumber);
			// The entry is stored under the serial number with a chain holding only the
			// self-signed certificate.
			keyStore.load(null, password.toCharArray());
			keyStore.setKeyEntry(serialNumber, privateKey,
					password.toCharArray(), chain);
			keyStore.store(null);
			final_status = true;
			JOptionPane.showMessageDialog(null,
					"Certificate Created successfully", "Example CA",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		// Reached only after the entry is stored; an exception in an earlier step propagates past
		// this removal.
		try{
			Security.removeProvider(provider.getName());
			}catch (Exception e) {
				e.printStackTrace();
			}
		return final_status;

	}

	/**
	 * Parses a PEM-encoded PKCS#10 certification request.
	 * 
	 * @param pem
	 *            the PEM text of the request
	 * @return the parsed request, or null if the text holds no request
	 */
	private PKCS10CertificationRequest parseCSR(String pem) {

		// parse the PEM request
		Security.addProvider(new BouncyCastleProvider());
		// Stays null unless the first PEM object read is a PKCS#10 request.
		PKCS10CertificationRequest csr = null;
		ByteArrayInputStream pemStream = null;
		try {
			// UTF-8 is a charset every Java platform supports, so this catch does not run in
			// practice.
			pemStream = new ByteArrayInputStream(pem.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		Reader pemReader = new BufferedReader(new InputStreamReader(pemStream));
		PEMParser pemParser = new PEMParser(pemReader);
		try {
			// Only the first PEM object is read; a certificate or key block in its place leaves
			// csr null.
			Object parsedObj = pemParser.readObject();
			logger.info("PemParser returned: " + parsedObj);
			if (parsedObj instanceof PKCS10CertificationRequest) {
				csr = (PKCS10CertificationRequest) parsedObj;

			}
		} catch (IOException ex) {
			// An unreadable PEM block is printed and also yields null, so callers see the same
			// result as for text with no request.
			ex.printStackTrace();
		}
		return csr;

	}

	/**
	 * Demonstration run: it fills a CSRInfo with fixed subject and key settings, reads a profile
	 * file, and issues a CA certificate with serial and alias 100001 through the token
	 * configuration.
	 */
	public static void main(String[] args) {

		CertificateProvider_ex create = new CertificateProvider_ex();

		CSRInfo details = new CSRInfo();
		details.setCommonname("Root certificate");
		details.setOrganisation("Example CA");
		details.setState("Karnataka");
		details.setCountry("IN");
		details.setEmail("user@example.com");
		details.setLocality("Sampletown");
		details.setKeyAlgorithm("RSA");
		// A 1024-bit RSA key pair is generated on the token.
		details.setKeySize(1024);
		details.setSignatureAlgorithm("SHA256WithRSA");

		String profileData = "";
		boolean keyusage[] = { true, true, true, true, true, true, true, true, true };

		FileInputStream fis;
		try {
			fis = new FileInputStream(
					"D:\\eMCA\\certificate_manager\\v2.0\\module_data\\cacp\\caprofile");

			// For a file stream, available() gives the remaining byte count, and the single read
			// then fills the buffer with the profile text.
			int n = fis.available();
			byte fdata[] = new byte[n];

			fis.read(fdata);
			
			fis.close();

			profileData = new String(fdata);

			// The profile's ISA alias must already hold the issuing key and certificate on the
			// token; any failure is only printed.
			create.createCACertificate("100001", details ,profileData,
					"keyprofile","D:\\eMCA\\certificate_manager\\v2.0\\config\\_dftp\\default.cfg","TOKEN_PIN");
			
			logger.info("Certificate created successfully");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
