/*
 * Issues X.509 certificates shaped by a certificate profile, signs them with keys held in a
 * PKCS#11 token, and copies keys and certificates into that token. Each public method tries the
 * "~"-separated inline SunPKCS11 configurations until one token keystore opens with the PIN. Its
 * finally block then unregisters that provider and any Bouncy Castle provider the call added.
 * Issuing methods read the subject from a PEM request through parseCSR, either supplied by the
 * caller or built here from CSRInfo. They take validity and extensions from the ProfileInfo and
 * sign with the Bouncy Castle v3 builder. Results are a certificate, a token entry, PKCS#12 bytes,
 * or a map of Base64 strings.
 */
package bratafen.certificates;

import bratafen.CSR.CSRInfo;
import bratafen.krs.KeyRecoverySystem;
import bratafen.profiles.ProfileGenerator;
import bratafen.profiles.ProfileInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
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
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import log4j.Log4jAdmin;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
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
import org.bouncycastle.util.encoders.Base64;

import sun.security.pkcs10.PKCS10;
import sun.security.pkcs11.SunPKCS11;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * Changes made here to the Security provider list are JVM-wide, so other code in the process sees
 * the token and Bouncy Castle providers while a call runs. Methods keep their working objects in
 * locals; only providerBC and mkey are instance fields.
 */
public class CertificateProvider {
	/**
	 * Only parseCSR logs through this logger; the other methods print to standard output and print
	 * stack traces.
	 */
	static Logger logger = new Log4jAdmin().getConfiguration(CertificateProvider.class);
	/**
	 * Assigned only by generateX509Certificate. Every other method declares a local providerBC
	 * that hides this field, and generateX509Certificate itself hides it once it declares its own
	 * local of that name.
	 */
	Provider providerBC;
	// Base64 AES key used to encrypt the recovery copy of generated keystores
	String mkey = "hK9/nX3wAFzRPcBJEJjp0rVKmACwarxz44TqZHhhAW4=";

	/**
	 * Signs a certificate for a request made elsewhere: subject and public key come from the PEM
	 * request, validity and extensions from the profile, and the signing key from the token. With
	 * issuer type "self" the key under signerAlias signs and the subject is also the issuer.
	 * Otherwise the profile's issuing alias supplies both the key and the issuer certificate, and
	 * signerAlias is not read. The certificate is only returned, not stored. Throws "load failed"
	 * or "pkcs11 not found" when no configuration yields a token.
	 */
	public X509Certificate generateX509Certificate(String serialNumber,
			String CSRData,byte[] profileData, String pkcs11Config,
			String Pkcs11Pin, String signerAlias) throws Exception {
		
		// Sampled before anything is registered, so it is true only when no provider named "BC"
		// existed. The finally block uses it so that a BC provider installed by other code stays
		// in place.
		boolean addedBC = Security.getProvider("BC") == null;
		try {
		     // Security.addProvider returns -1 and changes nothing when a provider with the same
		     // name is already present, so repeated calls do not stack copies of BC.
		     providerBC = new BouncyCastleProvider();
		     Security.addProvider(providerBC);
		}catch(Exception ex){
		    ex.printStackTrace();	
		}
		
		// All validity, issuer and extension choices below are read from this ProfileInfo.
		ProfileGenerator profGen = new ProfileGenerator();
		ProfileInfo certificateProfile = profGen.extractCertificateProfile(profileData);
		
		// Only the NEW CERTIFICATE REQUEST markers are removed. A request framed with other PEM
		// markers keeps its header text, which is not Base64, so the manual decode below depends
		// on this exact framing. Bouncy Castle's Base64 decoder skips the line breaks left between
		// body lines.
		String csrPEM = CSRData.replaceAll("-----BEGIN NEW CERTIFICATE REQUEST-----", "").replaceAll("-----END NEW CERTIFICATE REQUEST-----", "");
		byte[] csrPEMdecoded = Base64.decode(csrPEM);
		// A PKCS#10 request is a SEQUENCE of exactly three parts: the request info, the signature
		// algorithm and the signature. Index 1 therefore holds the algorithm the requester signed
		// with.
		DerInputStream in = new DerInputStream(csrPEMdecoded);
		DerValue[] csrParts = in.getSequence(3);
		if (csrParts.length != 3) {
			throw new IllegalArgumentException("not a PKCS #10 request");
		}
		csrPEMdecoded = csrParts[0].toByteArray();
		// AlgorithmId.toString yields a JCA-style name such as "SHA256withRSA"; only its digest
		// part survives the rewrite just before signing.
		AlgorithmId algId = AlgorithmId.parse(csrParts[1]);
		
		// Validity counts days. Calendar.add rolls over month and year ends, so 30 days from 15
		// January is 14 February.
		int validity = certificateProfile.getProfileValidity();
		String signatureAlgorithm = algId.toString();
		String issuerType = certificateProfile.getIssuerType();
		String issuingAlias = certificateProfile.getIssuingCAalias();
		// notBefore is the exact current instant. notAfter is moved forward by the profile's
		// validity and then pushed to 23:59:59 of that day by getExpiryDate. Example: a call at
		// 10:15 with validity 365 expires 365 days later at 23:59:59, and a validity of 0 gives
		// the end of today.
		Date issuedDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, validity);
		Date expiryDate = getExpiryDate(calendar.getTime());
		PublicKey publicKey = null;
		// A second, full parse of the same PEM text. parseCSR returns null for anything that is
		// not a PKCS#10 request, and the next use of csr then throws NullPointerException.
		PKCS10CertificationRequest csr = parseCSR(CSRData);
		System.out.println(csr.getSignatureAlgorithm());
		X500Name x500Name = csr.getSubject();
		SubjectPublicKeyInfo pkInfo = csr.getSubjectPublicKeyInfo();
		// The PEM key converter needs a provider registered under the name "BC", which the
		// registration at the start of the method ensures. It turns the request's
		// SubjectPublicKeyInfo into a JCA PublicKey.
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
		publicKey = converter.getPublicKey(pkInfo);
		SunPKCS11 provider = null;
		PublicKey authorityKey = null;
		PrivateKey signerKey = null;
		X509v3CertificateBuilder certificateBuilder = null;
		SunPKCS11 tempProvider = null;
		// Each "~"-separated piece is a complete SunPKCS11 configuration. The "--" prefix added in
		// the loop makes configure read the argument as configuration text rather than a file
		// name. Example: "name=A...~name=B..." tries token A first and token B only if A fails. An
		// empty string still gives one candidate.
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		// The same PIN array logs in to the token and unlocks the signing key in both issuer
		// branches.
		char[] pin = Pkcs11Pin.toCharArray();
		// A second BC instance; when BC is already registered this addProvider does nothing. From
		// here on, the name providerBC refers to this local, which the converter and the finally
		// block use.
		Provider providerBC = new BouncyCastleProvider();
		Security.addProvider(providerBC);
		KeyStore store = null;
		// Counts candidates whose exception message was "load failed" in any letter case. It only
		// chooses which of the two messages is thrown when no candidate succeeds.
		int loadFailed = 0;
		// The first configuration whose keystore opens wins. Its provider stays registered for the
		// rest of the call, store keeps that keystore, and break skips the remaining
		// configurations.
		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			try {
				// Security.getProvider("SunPKCS11") returns the unconfigured JDK provider;
				// configure returns a new configured instance and leaves the base one unchanged.
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				// Loading a PKCS11 keystore with a null stream logs in to the token with the PIN.
				// A wrong PIN or an absent slot throws and drops into the catch.
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
				} catch (Exception e) {
				e.printStackTrace();
				if("load failed".equalsIgnoreCase(e.getMessage())){
				loadFailed+=1;	
				}
				try{
				Security.removeProvider(tempProvider.getName());
				}catch(Exception ex){
				System.out.println("unable to remove provider");	
				}
				continue;
				}
				}
		
		
		// Checked before the generic case, so that a login failure on at least one token is
		// reported as "load failed" rather than as a missing token.
		if(loadFailed > 0 && provider == null){
		throw new Exception("load failed");
		}
		if(provider == null){
		  throw new Exception("pkcs11 not found");	
		}
		// The try opens only after provider is known to be non-null, which the finally block
		// relies on when it calls provider.getName().
		try {
		

		// The comparison ignores case, so "Self" or "SELF" also select this branch. Any other
		// value, including an empty string, goes to the CA branch.
		if (issuerType.equalsIgnoreCase("self")) {
			signerKey = (PrivateKey) store.getKey(signerAlias, pin);
			authorityKey = publicKey;
			// Issuer and subject are the same name, converted from the DER encoding of the request
			// subject. The authority key identifier is computed from the request's public key, so
			// it equals the subject key identifier even though the token key under signerAlias
			// signs.
			X500Principal principal = new X500Principal(x500Name.getEncoded());
			// new BigInteger parses serialNumber as decimal text: "1001" gives serial 1001, and
			// non-decimal text throws NumberFormatException.
			certificateBuilder = new JcaX509v3CertificateBuilder(principal, new BigInteger(serialNumber), issuedDate, expiryDate, principal, publicKey);
		} else {
			// The builder copies the issuer name from caCert's subject, and the authority key
			// identifier comes from caCert's public key. If the alias is absent, getCertificate
			// returns null and caCert.getPublicKey() then throws.
			X509Certificate caCert = null;
			signerKey = (PrivateKey) store.getKey(issuingAlias, pin);
			caCert = (X509Certificate) store.getCertificate(issuingAlias);
			authorityKey = caCert.getPublicKey();
			X500Principal principal = new X500Principal(x500Name.getEncoded());
			certificateBuilder = new JcaX509v3CertificateBuilder(caCert, new BigInteger(serialNumber), issuedDate, expiryDate, principal, publicKey);
		}
		
		// Basic constraints is added as critical whatever the profile's other flags say. The
		// profile value selects its form: 99 gives cA true with no path length limit, and -1 gives
		// cA false. Any other value n gives cA true with path length n; for example, 0 yields a CA
		// that may issue only end-entity certificates.
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		int constraint = certificateProfile.getBasicConstraint();
		if (constraint == 99) {
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}else if(constraint == -1){
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		}else{
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(constraint));
		}

		// The two key identifier extensions are each added only when the profile enables them,
		// with criticality taken from the profile.
		if (certificateProfile.isauthorityKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.authorityKeyIdentifier, certificateProfile.isauthorityKeyInfoCritical(), extUtils.createAuthorityKeyIdentifier(authorityKey));
		}
		if (certificateProfile.issubjectKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.subjectKeyIdentifier, certificateProfile.issubjectKeyInfoCritical(), extUtils.createSubjectKeyIdentifier(publicKey));
		}
		// The profile's key usage is nine comma-separated flags, in the order digitalSignature,
		// nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement, keyCertSign, cRLSign,
		// encipherOnly, decipherOnly. Boolean.parseBoolean accepts only "true" in any letter case,
		// so "yes" or "1" count as false. Fewer than nine entries throw
		// ArrayIndexOutOfBoundsException, and extra entries are ignored.
		if (certificateProfile.iskeyUsageUse()) {
			String[] KU = certificateProfile.getKeyUsage().split(",");
			boolean isDS = Boolean.parseBoolean(KU[0]);
			boolean isNR = Boolean.parseBoolean(KU[1]);
			boolean isKE = Boolean.parseBoolean(KU[2]);
			boolean isDE = Boolean.parseBoolean(KU[3]);
			boolean isKA = Boolean.parseBoolean(KU[4]);
			boolean isKCS = Boolean.parseBoolean(KU[5]);
			boolean isCS = Boolean.parseBoolean(KU[6]);
			boolean isEO = Boolean.parseBoolean(KU[7]);
			boolean isDO = Boolean.parseBoolean(KU[8]);
			// The chosen bits are ORed into one mask. Example:
			// "true,false,true,false,false,false,false,false,false" gives digitalSignature |
			// keyEncipherment.
			KeyUsage ku = new KeyUsage(
					(isDS ? KeyUsage.digitalSignature : 0)
							| (isNR ? KeyUsage.nonRepudiation : 0) 
							| (isKE ? KeyUsage.keyEncipherment : 0) 
							| (isDE ? KeyUsage.dataEncipherment : 0) 
							| (isKA ? KeyUsage.keyAgreement : 0) 
							| (isKCS ? KeyUsage.keyCertSign : 0) 
							| (isCS ? KeyUsage.cRLSign : 0) 
							| (isEO ? KeyUsage.encipherOnly : 0) 
							| (isDO ? KeyUsage.decipherOnly : 0));
			
			certificateBuilder.addExtension(Extension.keyUsage, certificateProfile.iskeyUsageCritical(), ku);
		}
		
		// Extended key usage flags are positional too: 0 serverAuth, 1 clientAuth, 2
		// smartcardLogon, 3 timeStamping, 4 codeSigning, 5 emailProtection, 6 ipsecEndSystem, 7
		// ipsecTunnel, 8 ipsecUser. At least nine entries are required.
		if (certificateProfile.isextendedKeyUsageUse()) {
			String[] EKU = certificateProfile.getExtendedKeyUsage().split(",");
			boolean[] ekeyusage = {
					Boolean.parseBoolean(EKU[0]), 
					Boolean.parseBoolean(EKU[1]),
					Boolean.parseBoolean(EKU[2]), 
					Boolean.parseBoolean(EKU[3]),
					Boolean.parseBoolean(EKU[4]), 
					Boolean.parseBoolean(EKU[5]),
					Boolean.parseBoolean(EKU[6]), 
					Boolean.parseBoolean(EKU[7]), 
					Boolean.parseBoolean(EKU[8]) };
			// Purposes are appended in flag order. If every flag is false, an empty SEQUENCE is
			// still added as the extension.
			ASN1EncodableVector purposes = new ASN1EncodableVector();
			if (ekeyusage[0] == true)
				purposes.add(KeyPurposeId.id_kp_serverAuth);
			if (ekeyusage[1] == true)
				purposes.add(KeyPurposeId.id_kp_clientAuth);
			if (ekeyusage[2] == true)
				purposes.add(KeyPurposeId.id_kp_smartcardlogon);
			if (ekeyusage[3] == true)
				purposes.add(KeyPurposeId.id_kp_timeStamping);
			if (ekeyusage[4] == true)
				purposes.add(KeyPurposeId.id_kp_codeSigning);
			if (ekeyusage[5] == true)
				purposes.add(KeyPurposeId.id_kp_emailProtection);
			if (ekeyusage[6] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);
			if (ekeyusage[7] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecTunnel);
			if (ekeyusage[8] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecUser);
			// Criticality of extended key usage follows the profile, unlike basic constraints and
			// subject alternative names.
			certificateBuilder.addExtension(Extension.extendedKeyUsage,certificateProfile.isextendedKeyUsageCritical(),new DERSequence(purposes));
		}
		if (certificateProfile.isauthorityInfoAccessUse()) {
			String[] AIA = certificateProfile.getAuthorityInfoAccess().split(",");
			ASN1EncodableVector aia_ASN = new ASN1EncodableVector();
			for (int n = 0; n < AIA.length; n++) {
				if (n == 0 && AIA[0] != null) {
					AccessDescription caIssuers = new AccessDescription(AccessDescription.id_ad_caIssuers, 
							new GeneralName(GeneralName.uniformResourceIdentifier,new DERIA5String(AIA[0])));
					aia_ASN.add(caIssuers);
				}
				if (n == 1 && AIA[1] != null) {
					AccessDescription ocsp = new AccessDescription(AccessDescription.id_ad_ocsp,
							new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(AIA[1])));
					aia_ASN.add(ocsp);
				}
			}
			certificateBuilder.addExtension(Extension.authorityInfoAccess,certificateProfile.isauthorityInfoAccessCritical(), new DERSequence(aia_ASN));
		}
		// Each subject alternative name entry is "ID#DATA", where ID picks the GeneralName form: 0
		// otherName, 1 rfc822Name, 2 dNSName, 3 x400Address, 4 directoryName, 5 ediPartyName, 6
		// URI, 7 iPAddress, 8 registeredID. A missing "#" or a non-numeric ID throws, and an ID
		// outside 0 to 8 leaves that array slot null. The extension is always marked critical; no
		// profile criticality is consulted.
		if (certificateProfile.issubjectAlternativeNameUse()) {
			String[] SAN = certificateProfile.getSubjectAlternativeName();
			GeneralName[] sanNames = new GeneralName[SAN.length];
			for (int n = 0; n < SAN.length; n++) {
				String[] data = SAN[n].split("#");
				int SAN_ID = Integer.parseInt(data[0].trim());
				String SAN_DATA = data[1].trim();
				switch (SAN_ID) {
				case 0:
					String[] on_data = SAN_DATA.split("\\^");
					String oid = on_data[0];
					String value = on_data[1];
					ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(oid);
					ASN1EncodableVector ovector = new ASN1EncodableVector();
					ovector.add(type);
					ovector.add(new DERTaggedObject(true, 0, new DERUTF8String(value)));
					DERSequence oseq = new DERSequence(ovector);
					sanNames[n] = new GeneralName(GeneralName.otherName, oseq);
					break;
				case 1:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.rfc822Name, SAN_DATA);
					break;
				case 2:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.dNSName, SAN_DATA);
					break;
				case 3:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.x400Address, new DERIA5String(SAN_DATA));
					break;
				case 4:
					// For directoryName only one trailing '^' is cut, so a '^' inside the name
					// survives. The rest is parsed as an X.500 name such as "CN=Unit,O=Org".
					if (SAN_DATA != null && SAN_DATA.length() > 0 && SAN_DATA.charAt(SAN_DATA.length() - 1) == '^') {
						SAN_DATA = SAN_DATA.substring(0, SAN_DATA.length() - 1);
					}
					sanNames[n] = new GeneralName(GeneralName.directoryName, SAN_DATA);
					break;
				case 5:
					// ediPartyName data is "assigner^party". Both parts are required, and each is
					// wrapped as a DirectoryString under explicit tags [0] and [1].
					String nameAssigner = SAN_DATA.split("\\^")[0].trim();
					String partyName = SAN_DATA.split("\\^")[1].trim();
					ASN1EncodableVector vector = new ASN1EncodableVector();
					vector.add(new DERTaggedObject(true, 0, new DirectoryString(nameAssigner)));
					vector.add(new DERTaggedObject(true, 1, new DirectoryString(partyName)));
					DERSequence seq = new DERSequence(vector);
					sanNames[n] = new GeneralName(GeneralName.ediPartyName, seq);
					break;
				case 6:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.uniformResourceIdentifier, SAN_DATA);
					break;
				case 7:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.iPAddress, SAN_DATA);
					break;
				case 8:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					// registeredID text must be a dotted OID; it is converted to an object
					// identifier.
					sanNames[n] = new GeneralName(GeneralName.registeredID, SAN_DATA);
					break;
				}
			}
			certificateBuilder.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(sanNames));
		}
		
		if (certificateProfile.iscertificatePoliciesUse()) {
			String[] CP_DATA = certificateProfile.getCertificatePolicies();
			PolicyInformation[] policyInformation = new PolicyInformation[CP_DATA.length];
			for (int n = 0; n < CP_DATA.length; n++) {
				String id = CP_DATA[n].split("#")[0].trim();
				String data = CP_DATA[n].split("#")[1].trim();
				DEREncodableVector qualifiers = new DEREncodableVector();
				if (!data.split("\\^")[0].isEmpty()) {
                    UserNotice un = new UserNotice(null,new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING,data.split("\\^")[0].trim()));
					PolicyQualifierInfo pqiUNOTICE = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, un);
					qualifiers.add(pqiUNOTICE); 
				}
				// split drops trailing empty strings, so the text after '^' must be non-empty:
				// "Terms^" leaves a single element and this index throws
				// ArrayIndexOutOfBoundsException.
				if (!data.split("\\^")[1].isEmpty()) {
					PolicyQualifierInfo pqiCPS = new PolicyQualifierInfo(data.split("\\^")[1].trim());
					qualifiers.add(pqiCPS); 
				}
				// Each policy is wrapped with its qualifiers, possibly an empty sequence, and all
				// policies go into one extension in profile order.
				policyInformation[n] = new PolicyInformation(new DERObjectIdentifier(id), new DERSequence(qualifiers));
			}
			certificateBuilder.addExtension(Extension.certificatePolicies,certificateProfile.iscertificatePoliciesCritical(), new CertificatePolicies(policyInformation));
		}
		// The whole CRL distribution point string is one URI. Commas are not split, and no reasons
		// or CRL issuer are set.
		if(certificateProfile.iscrlDistPtUse()){
		String CDP_DATA = certificateProfile.getCrlDistPt();
		DistributionPointName distPointName = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,CDP_DATA)));
		DistributionPoint[] distPoints = new DistributionPoint[1];
		distPoints[0] = new DistributionPoint(distPointName, null, null);
		certificateBuilder.addExtension(Extension.cRLDistributionPoints,certificateProfile.iscrlDistPtCritical(),new CRLDistPoint(distPoints));
		
		}

		// the digest comes from the request, the key algorithm from the key that signs
		signatureAlgorithm = signatureAlgorithm.replaceAll("with.*", "with" + signerKey.getAlgorithm().replace("EC", "ECDSA"));
		// The signer is built on the token provider, so a private key that lives on the token is
		// used through that provider.
		ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(signerKey);
		// The built holder is converted to a JCA X509Certificate by the BC provider instance.
		X509Certificate signedCert = new JcaX509CertificateConverter().setProvider(providerBC).getCertificate(certificateBuilder.build(signer));
		
		return signedCert;
		} finally {
		Security.removeProvider(provider.getName());
		provider.clear();
		if (addedBC) Security.removeProvider(providerBC.getName());
		providerBC.clear();
		provider = null;
		providerBC = null;
		store = null;
		// Only a request to the JVM; no collection is guaranteed.
		System.gc();
		}
	}
	
	
	
	/**
	 * Creates a new key pair on the token and builds a signed PKCS#10 request from the CSRInfo
	 * fields, only to obtain a subject name. It then issues a certificate for the new public key
	 * under the profile. With issuer type "self" the new private key signs; otherwise the
	 * profile's issuing alias signs and supplies the issuer. The new key and certificate are
	 * written to the token under the alias serialNumber, and the certificate is returned.
	 */
	public X509Certificate generateCoreCertificate(String serialNumber,
			CSRInfo csrDetails, byte[] profileData, String pkcs11Config,
			String Pkcs11Pin) throws Exception {
		
		
		
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		// Security.addProvider returns -1 when a provider named BC is already installed. addedBC
		// is therefore true only when this call registered it, and the finally block removes BC
		// only then.
		boolean addedBC = Security.addProvider(providerBC) != -1;
		KeyStore store = null;
		int loadFailed = 0;
		// Same search as in generateX509Certificate: the first "--"-prefixed configuration whose
		// keystore opens with the PIN is kept, and failed ones are unregistered.
		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			try {
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
				} catch (Exception e) {
				e.printStackTrace();
				if("load failed".equalsIgnoreCase(e.getMessage())){
				loadFailed+=1;	
				}
				try{
				Security.removeProvider(tempProvider.getName());
				}catch(Exception ex){
				System.out.println("unable to remove provider");	
				}
				continue;
				}
				}
		
		
		if(loadFailed > 0 && provider == null){
		throw new Exception("load failed");
		}
		if(provider == null){
		  throw new Exception("pkcs11 not found");	
		}
		try {
		
		
		
		// The generator comes from the token provider, so the key pair is created on the token.
		// The key algorithm name and size come straight from CSRInfo, for example "RSA" with 2048.
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(csrDetails.getKeyAlgorithm(),provider);
		keyGen.initialize(csrDetails.getKeySize());
		KeyPair pair = keyGen.generateKeyPair();
		PrivateKey privateKey = pair.getPrivate();
		PublicKey publicKey = pair.getPublic();
		String sigAlg = csrDetails.getSignatureAlgorithm();
		// Only non-null CSRInfo fields become name attributes; an empty string is still added. A
		// Hashtable keeps one value per key, so a custom OID equal to a standard attribute
		// replaces it.
		Hashtable attrs = new Hashtable();
		if (csrDetails.getCommonname() != null) {
			attrs.put(X509Principal.CN, csrDetails.getCommonname());
		}
		if (csrDetails.getEmail() != null) {
			attrs.put(X509Principal.E, csrDetails.getEmail());
		}
		if (csrDetails.getTelephonenumber() != null) {
			attrs.put(X509Principal.TELEPHONE_NUMBER, csrDetails.getTelephonenumber());
		}
		if (csrDetails.getPseudonym() != null) {
			attrs.put(X509Principal.PSEUDONYM, csrDetails.getPseudonym());
		}
		if (csrDetails.getOrganisation() != null) {
			attrs.put(X509Principal.O, csrDetails.getOrganisation());
		}
		if (csrDetails.getOrganisationUnit() != null) {
			attrs.put(X509Principal.OU, csrDetails.getOrganisationUnit());
		}
		if (csrDetails.getSerialnumber() != null) {
			attrs.put(X509Principal.SERIALNUMBER, csrDetails.getSerialnumber());
		}
		if (csrDetails.getLocality() != null) {
			attrs.put(X509Principal.L, csrDetails.getLocality());
		}
		if (csrDetails.getStreet() != null) {
			attrs.put(X509Principal.STREET, csrDetails.getStreet());
		}
		if (csrDetails.getPostalcode() != null) {
			attrs.put(X509Principal.POSTAL_CODE, csrDetails.getPostalcode());
		}
		if (csrDetails.getState() != null) {
			attrs.put(X509Principal.ST, csrDetails.getState());
		}
		if (csrDetails.getCountry() != null) {
			attrs.put(X509Principal.C, csrDetails.getCountry());
		}
		List<String> custom_oid = csrDetails.getOids();
		
	 	if(csrDetails.getOids() != null){
			if(csrDetails.getOids().size() > 0){
				for (int n = 0; n < custom_oid.size(); n++) {
					if (custom_oid.get(n) != null && custom_oid.get(n).contains(":")) {
						String[] split = custom_oid.get(n).split(":");
						attrs.put(new DERObjectIdentifier(split[0].trim()), split[1].trim());
					}
				}
			}
		}
		// The request is signed with the new private key under the CSRInfo signature algorithm.
		// Only its subject is used later; the certificate's key comes straight from the pair.
		PKCS10 pkcs10 = new PKCS10(publicKey);
		Signature signature = Signature.getInstance(sigAlg,provider);
		signature.initSign(privateKey);
		// The Hashtable becomes a Bouncy Castle X509Principal, whose DER encoding is re-read as
		// the JDK X500Name that PKCS10 needs.
		sun.security.x509.X500Name x500name = new sun.security.x509.X500Name(new X509Principal(attrs).getEncoded());
		pkcs10.encodeAndSign(x500name, privateKey, sigAlg);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(baos);
		// print writes the request as PEM text, the form parseCSR reads back. The bytes are
		// captured before the streams close, so closing them does not affect the result.
		pkcs10.print(stream);
		byte[] csrdata = baos.toByteArray();
		try {
			if (stream != null) {
				stream.close();
			}
			if (baos != null) {
				baos.close();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		String pkcs10Request = new String(csrdata);
		
		
		
		ProfileGenerator profGen = new ProfileGenerator();
		ProfileInfo certificateProfile = profGen.extractCertificateProfile(profileData);
		int validity = certificateProfile.getProfileValidity();
		String signatureAlgorithm = csrDetails.getSignatureAlgorithm();
		String issuerType = certificateProfile.getIssuerType();
		String issuingAlias = certificateProfile.getIssuingCAalias();
		Date issuedDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, validity);
		// As in generateX509Certificate, getExpiryDate pushes the expiry to 23:59:59 of its day.
		Date expiryDate = getExpiryDate(calendar.getTime());
		// Round-trips the request just built to obtain its subject as a Bouncy Castle X500Name.
		PKCS10CertificationRequest csr = parseCSR(pkcs10Request);
		X500Name x500Name = csr.getSubject();
		PublicKey authorityKey = null;
		X509v3CertificateBuilder certificateBuilder = null;
		
		PrivateKey signerKey = null;
		// In the self branch, issuer and subject are both the request subject, and the authority
		// key identifier equals the subject key identifier.
		if(issuerType.equalsIgnoreCase("self")){
			authorityKey = publicKey;
			signerKey = privateKey;
			certificateBuilder = new JcaX509v3CertificateBuilder(x500Name, new BigInteger(serialNumber), issuedDate, expiryDate, x500Name, publicKey);
		}else{
			// In the CA branch, the store opened by the configuration search supplies both the
			// issuer certificate and its private key under issuingAlias.
			X509Certificate caCert = null;
			caCert = (X509Certificate)store.getCertificate(issuingAlias);
			authorityKey = caCert.getPublicKey();
			X500Principal principal = new X500Principal(x500Name.getEncoded());
			signerKey = (PrivateKey) store.getKey(issuingAlias, pin);
			certificateBuilder = new JcaX509v3CertificateBuilder(caCert, new BigInteger(serialNumber), issuedDate, expiryDate, principal, publicKey);
		}
		
		
		
		
				
		// Extensions follow the same profile rules and string formats as in
		// generateX509Certificate, including the critical basic constraints and subject
		// alternative names.
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		int constraint = certificateProfile.getBasicConstraint();
		if (constraint == 99) {
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}else if(constraint == -1){
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		}else{
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(constraint));
		}

		if (certificateProfile.isauthorityKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.authorityKeyIdentifier, certificateProfile.isauthorityKeyInfoCritical(), extUtils.createAuthorityKeyIdentifier(authorityKey));
		}
		if (certificateProfile.issubjectKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.subjectKeyIdentifier, certificateProfile.issubjectKeyInfoCritical(), extUtils.createSubjectKeyIdentifier(publicKey));
		}
		if (certificateProfile.iskeyUsageUse()) {
			String[] KU = certificateProfile.getKeyUsage().split(",");
			boolean isDS = Boolean.parseBoolean(KU[0]);
			boolean isNR = Boolean.parseBoolean(KU[1]);
			boolean isKE = Boolean.parseBoolean(KU[2]);
			boolean isDE = Boolean.parseBoolean(KU[3]);
			boolean isKA = Boolean.parseBoolean(KU[4]);
			boolean isKCS = Boolean.parseBoolean(KU[5]);
			boolean isCS = Boolean.parseBoolean(KU[6]);
			boolean isEO = Boolean.parseBoolean(KU[7]);
			boolean isDO = Boolean.parseBoolean(KU[8]);
			KeyUsage ku = new KeyUsage(
					(isDS ? KeyUsage.digitalSignature : 0)
							| (isNR ? KeyUsage.nonRepudiation : 0) 
							| (isKE ? KeyUsage.keyEncipherment : 0) 
							| (isDE ? KeyUsage.dataEncipherment : 0) 
							| (isKA ? KeyUsage.keyAgreement : 0) 
							| (isKCS ? KeyUsage.keyCertSign : 0) 
							| (isCS ? KeyUsage.cRLSign : 0) 
							| (isEO ? KeyUsage.encipherOnly : 0) 
							| (isDO ? KeyUsage.decipherOnly : 0));
			certificateBuilder.addExtension(Extension.keyUsage, certificateProfile.iskeyUsageCritical(), ku);
		}
		
		if (certificateProfile.isextendedKeyUsageUse()) {
			String[] EKU = certificateProfile.getExtendedKeyUsage().split(",");
			boolean[] ekeyusage = { 
					Boolean.parseBoolean(EKU[0]), 
					Boolean.parseBoolean(EKU[1]),
					Boolean.parseBoolean(EKU[2]), 
					Boolean.parseBoolean(EKU[3]),
					Boolean.parseBoolean(EKU[4]), 
					Boolean.parseBoolean(EKU[5]),
					Boolean.parseBoolean(EKU[6]), 
					Boolean.parseBoolean(EKU[7]), 
					Boolean.parseBoolean(EKU[8]) };
			ASN1EncodableVector purposes = new ASN1EncodableVector();
			if (ekeyusage[0] == true)
				purposes.add(KeyPurposeId.id_kp_serverAuth);
			if (ekeyusage[1] == true)
				purposes.add(KeyPurposeId.id_kp_clientAuth);
			if (ekeyusage[2] == true)
				purposes.add(KeyPurposeId.id_kp_smartcardlogon);
			if (ekeyusage[3] == true)
				purposes.add(KeyPurposeId.id_kp_timeStamping);
			if (ekeyusage[4] == true)
				purposes.add(KeyPurposeId.id_kp_codeSigning);
			if (ekeyusage[5] == true)
				purposes.add(KeyPurposeId.id_kp_emailProtection);
			if (ekeyusage[6] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);
			if (ekeyusage[7] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecTunnel);
			if (ekeyusage[8] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecUser);
			certificateBuilder.addExtension(Extension.extendedKeyUsage,certificateProfile.isextendedKeyUsageCritical(),new DERSequence(purposes));
		}
		if (certificateProfile.isauthorityInfoAccessUse()) {
			String[] AIA = certificateProfile.getAuthorityInfoAccess().split(",");
			ASN1EncodableVector aia_ASN = new ASN1EncodableVector();
			for (int n = 0; n < AIA.length; n++) {
				if (n == 0 && AIA[0] != null) {
					AccessDescription caIssuers = new AccessDescription(AccessDescription.id_ad_caIssuers, 
							  new GeneralName(GeneralName.uniformResourceIdentifier,new DERIA5String(AIA[0])));
					aia_ASN.add(caIssuers);
				}
				if (n == 1 && AIA[1] != null) {
					AccessDescription ocsp = new AccessDescription(AccessDescription.id_ad_ocsp,
							 new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(AIA[1])));
					aia_ASN.add(ocsp);
				}
			}
			certificateBuilder.addExtension(Extension.authorityInfoAccess,certificateProfile.isauthorityInfoAccessCritical(), new DERSequence(aia_ASN));
		}
		// Subject alternative names use the same "ID#DATA" format; an ID outside 0 to 8 leaves a
		// null slot in the array.
		if (certificateProfile.issubjectAlternativeNameUse()) {
			String[] SAN = certificateProfile.getSubjectAlternativeName();
			GeneralName[] sanNames = new GeneralName[SAN.length];
			for (int n = 0; n < SAN.length; n++) {
				String[] data = SAN[n].split("#");
				int SAN_ID = Integer.parseInt(data[0].trim());
				String SAN_DATA = data[1].trim();
				switch (SAN_ID) {
				case 0:
					String[] on_data = SAN_DATA.split("\\^");
					String oid = on_data[0];
					String value = on_data[1];
					ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(oid);
					ASN1EncodableVector ovector = new ASN1EncodableVector();
					ovector.add(type);
					ovector.add(new DERTaggedObject(true, 0, new DERUTF8String(value)));
					DERSequence oseq = new DERSequence(ovector);
					sanNames[n] = new GeneralName(GeneralName.otherName, oseq);
					break;
				case 1:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.rfc822Name, SAN_DATA);
					break;
				case 2:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.dNSName, SAN_DATA);
					break;
				case 3:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.x400Address, new DERIA5String(SAN_DATA));
					break;
				case 4:
					if (SAN_DATA != null && SAN_DATA.length() > 0 && SAN_DATA.charAt(SAN_DATA.length() - 1) == '^') {
						SAN_DATA = SAN_DATA.substring(0, SAN_DATA.length() - 1);
					}
					sanNames[n] = new GeneralName(GeneralName.directoryName, SAN_DATA);
					break;
				case 5:
					String nameAssigner = SAN_DATA.split("\\^")[0].trim();
					String partyName = SAN_DATA.split("\\^")[1].trim();
					ASN1EncodableVector vector = new ASN1EncodableVector();
					vector.add(new DERTaggedObject(true, 0, new DirectoryString(nameAssigner)));
					vector.add(new DERTaggedObject(true, 1, new DirectoryString(partyName)));
					DERSequence seq = new DERSequence(vector);
					sanNames[n] = new GeneralName(GeneralName.ediPartyName, seq);
					break;
				case 6:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.uniformResourceIdentifier, SAN_DATA);
					break;
				case 7:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.iPAddress, SAN_DATA);
					break;
				case 8:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.registeredID, SAN_DATA);
					break;
				}
			}
			certificateBuilder.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(sanNames));
		}
		
		if (certificateProfile.iscertificatePoliciesUse()) {
			String[] CP_DATA = certificateProfile.getCertificatePolicies();
			PolicyInformation[] policyInformation = new PolicyInformation[CP_DATA.length];
			for (int n = 0; n < CP_DATA.length; n++) {
				String id = CP_DATA[n].split("#")[0].trim();
				String data = CP_DATA[n].split("#")[1].trim();
				DEREncodableVector qualifiers = new DEREncodableVector();
				if (!data.split("\\^")[0].isEmpty()) {
                    UserNotice un = new UserNotice(null,new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING,data.split("\\^")[0].trim()));
					PolicyQualifierInfo pqiUNOTICE = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, un);
					qualifiers.add(pqiUNOTICE); 
				}
				if (!data.split("\\^")[1].isEmpty()) {
					PolicyQualifierInfo pqiCPS = new PolicyQualifierInfo(data.split("\\^")[1].trim());
					qualifiers.add(pqiCPS); 
				}
				policyInformation[n] = new PolicyInformation(new DERObjectIdentifier(id), new DERSequence(qualifiers));
			}
			certificateBuilder.addExtension(Extension.certificatePolicies,certificateProfile.iscertificatePoliciesCritical(), new CertificatePolicies(policyInformation));
		}
		if(certificateProfile.iscrlDistPtUse()){
		String CDP_DATA = certificateProfile.getCrlDistPt();
		DistributionPointName distPointName = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,CDP_DATA)));
		DistributionPoint[] distPoints = new DistributionPoint[1];
		distPoints[0] = new DistributionPoint(distPointName, null, null);
		certificateBuilder.addExtension(Extension.cRLDistributionPoints,certificateProfile.iscrlDistPtCritical(),new CRLDistPoint(distPoints));
		}

		// The algorithm name from CSRInfo is used unchanged, so it must name a scheme for the
		// signing key's type, for example "SHA256withRSA" for an RSA CA key.
		ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(signerKey);
		X509Certificate signedCert = new JcaX509CertificateConverter().setProvider(providerBC).getCertificate(certificateBuilder.build(signer));
		
		// A second keystore view on the same token receives the new key and a one-certificate
		// chain under alias serialNumber, with the PIN as the entry password. By the KeyStore
		// contract, an existing entry under that alias is replaced. The store is loaded again
		// after the write.
		KeyStore outStore = KeyStore.getInstance("PKCS11", provider);
		outStore.load(null, pin);
		outStore.setKeyEntry(serialNumber, privateKey, pin, new X509Certificate[]{signedCert});
		outStore.load(null, pin);
		
		
		return signedCert;
		} finally {
		Security.removeProvider(provider.getName());
		provider.clear();
		if (addedBC) Security.removeProvider(providerBC.getName());
		providerBC.clear();
		provider = null;
		providerBC = null;
		store = null;
		System.gc();
		}
		
	}
	
	
	
	/**
	 * Generates the key pair in software with Bouncy Castle and builds a request from CSRInfo to
	 * obtain its subject. It then issues a certificate under the profile and returns a PKCS#12
	 * file holding the private key and certificate under the alias serialNumber, protected by
	 * certificatePassword. The token supplies the CA certificate and key only when the issuer type
	 * is not "self", and nothing is written to it.
	 */
	public byte[] generateKeystoreCertificate(String serialNumber,
			CSRInfo csrDetails, byte[] profileData, String certificatePassword,
			String pkcs11Config, String Pkcs11Pin) throws Exception {
		
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		boolean addedBC = Security.addProvider(providerBC) != -1;
		KeyStore store = null;
		int loadFailed = 0;
		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			try {
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
				} catch (Exception e) {
				e.printStackTrace();
				if("load failed".equalsIgnoreCase(e.getMessage())){
				loadFailed+=1;	
				}
				try{
				Security.removeProvider(tempProvider.getName());
				}catch(Exception ex){
				System.out.println("unable to remove provider");	
				}
				continue;
				}
				}
		
		
		if(loadFailed > 0 && provider == null){
		throw new Exception("load failed");
		}
		if(provider == null){
		  throw new Exception("pkcs11 not found");	
		}
		try {
		
		
		// Requesting the generator by the name "BC" needs a registered Bouncy Castle provider,
		// which the registration above or an earlier one ensures. The private key therefore lives
		// in process memory, not on the token.
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(csrDetails.getKeyAlgorithm(), "BC");
		keyGen.initialize(csrDetails.getKeySize());
		KeyPair pair = keyGen.generateKeyPair();
		PrivateKey privateKey = pair.getPrivate();
		PublicKey publicKey = pair.getPublic();
		String sigAlg = csrDetails.getSignatureAlgorithm();
		Hashtable attrs = new Hashtable();
		if (csrDetails.getCommonname() != null) {
			attrs.put(X509Principal.CN, csrDetails.getCommonname());
		}
		if (csrDetails.getEmail() != null) {
			attrs.put(X509Principal.E, csrDetails.getEmail());
		}
		if (csrDetails.getTelephonenumber() != null) {
			attrs.put(X509Principal.TELEPHONE_NUMBER, csrDetails.getTelephonenumber());
		}
		if (csrDetails.getPseudonym() != null) {
			attrs.put(X509Principal.PSEUDONYM, csrDetails.getPseudonym());
		}
		if (csrDetails.getOrganisation() != null) {
			attrs.put(X509Principal.O, csrDetails.getOrganisation());
		}
		if (csrDetails.getOrganisationUnit() != null) {
			attrs.put(X509Principal.OU, csrDetails.getOrganisationUnit());
		}
		if (csrDetails.getSerialnumber() != null) {
			attrs.put(X509Principal.SERIALNUMBER, csrDetails.getSerialnumber());
		}
		if (csrDetails.getLocality() != null) {
			attrs.put(X509Principal.L, csrDetails.getLocality());
		}
		if (csrDetails.getStreet() != null) {
			attrs.put(X509Principal.STREET, csrDetails.getStreet());
		}
		if (csrDetails.getPostalcode() != null) {
			attrs.put(X509Principal.POSTAL_CODE, csrDetails.getPostalcode());
		}
		if (csrDetails.getState() != null) {
			attrs.put(X509Principal.ST, csrDetails.getState());
		}
		if (csrDetails.getCountry() != null) {
			attrs.put(X509Principal.C, csrDetails.getCountry());
		}
		List<String> custom_oid = csrDetails.getOids();
		 	if(custom_oid.size() > 0){
				for (int n = 0; n < custom_oid.size(); n++) {
					if (custom_oid.get(n) != null && custom_oid.get(n).contains(",")) {
						String[] split = custom_oid.get(n).split(",");
						attrs.put(new DERObjectIdentifier(split[0].trim()), split[1].trim());
						}
					}
				}
		
		PKCS10 pkcs10 = new PKCS10(publicKey);
		Signature signature = Signature.getInstance(sigAlg,"BC");
		signature.initSign(privateKey);
		// The same conversion from the attribute table to the JDK X500Name that the request signer
		// needs, as in generateCoreCertificate.
		sun.security.x509.X500Name x500name = new sun.security.x509.X500Name(new X509Principal(attrs).getEncoded());
		pkcs10.encodeAndSign(x500name, privateKey, sigAlg);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(baos);
		pkcs10.print(stream);
		byte[] csrdata = baos.toByteArray();
		try {
			if (stream != null) {
				stream.close();
			}
			if (baos != null) {
				baos.close();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		String pkcs10Request = new String(csrdata);
		
		
		
		ProfileGenerator profGen = new ProfileGenerator();
		ProfileInfo certificateProfile = profGen.extractCertificateProfile(profileData);
		int validity = certificateProfile.getProfileValidity();
		String signatureAlgorithm = csrDetails.getSignatureAlgorithm();
		String issuerType = certificateProfile.getIssuerType();
		String issuingAlias = certificateProfile.getIssuingCAalias();
		Date issuedDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, validity);
		// Expiry is pushed to 23:59:59 of its day.
		Date expiryDate = getExpiryDate(calendar.getTime());
		PKCS10CertificationRequest csr = parseCSR(pkcs10Request);
		X500Name x500Name = csr.getSubject();
		PublicKey authorityKey = null;
		X509v3CertificateBuilder certificateBuilder = null;
		
		PrivateKey signerKey = null;
		// With issuer type "self", the software key signs its own certificate; the signer is still
		// built on the token provider below.
		if(issuerType.equalsIgnoreCase("self")){
			authorityKey = publicKey;
			signerKey = privateKey;
			certificateBuilder = new JcaX509v3CertificateBuilder(x500Name, new BigInteger(serialNumber), issuedDate, expiryDate, x500Name, publicKey);
		}else{
			X509Certificate caCert = null;
			caCert = (X509Certificate)store.getCertificate(issuingAlias);
			authorityKey = caCert.getPublicKey();
			X500Principal principal = new X500Principal(x500Name.getEncoded());
			signerKey = (PrivateKey) store.getKey(issuingAlias, pin);
			certificateBuilder = new JcaX509v3CertificateBuilder(caCert, new BigInteger(serialNumber), issuedDate, expiryDate, principal, publicKey);
		}
		
		
		
		
				
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		int constraint = certificateProfile.getBasicConstraint();
		if (constraint == 99) {
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}else if(constraint == -1){
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		}else{
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(constraint));
		}

		if (certificateProfile.isauthorityKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.authorityKeyIdentifier, certificateProfile.isauthorityKeyInfoCritical(), extUtils.createAuthorityKeyIdentifier(authorityKey));
		}
		if (certificateProfile.issubjectKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.subjectKeyIdentifier, certificateProfile.issubjectKeyInfoCritical(), extUtils.createSubjectKeyIdentifier(publicKey));
		}
		if (certificateProfile.iskeyUsageUse()) {
			String[] KU = certificateProfile.getKeyUsage().split(",");
			boolean isDS = Boolean.parseBoolean(KU[0]);
			boolean isNR = Boolean.parseBoolean(KU[1]);
			boolean isKE = Boolean.parseBoolean(KU[2]);
			boolean isDE = Boolean.parseBoolean(KU[3]);
			boolean isKA = Boolean.parseBoolean(KU[4]);
			boolean isKCS = Boolean.parseBoolean(KU[5]);
			boolean isCS = Boolean.parseBoolean(KU[6]);
			boolean isEO = Boolean.parseBoolean(KU[7]);
			boolean isDO = Boolean.parseBoolean(KU[8]);
			KeyUsage ku = new KeyUsage(
					(isDS ? KeyUsage.digitalSignature : 0)
							| (isNR ? KeyUsage.nonRepudiation : 0) 
							| (isKE ? KeyUsage.keyEncipherment : 0) 
							| (isDE ? KeyUsage.dataEncipherment : 0) 
							| (isKA ? KeyUsage.keyAgreement : 0) 
							| (isKCS ? KeyUsage.keyCertSign : 0) 
							| (isCS ? KeyUsage.cRLSign : 0) 
							| (isEO ? KeyUsage.encipherOnly : 0) 
							| (isDO ? KeyUsage.decipherOnly : 0));
			
			certificateBuilder.addExtension(Extension.keyUsage, certificateProfile.iskeyUsageCritical(), ku);
		}
		
		if (certificateProfile.isextendedKeyUsageUse()) {
			String[] EKU = certificateProfile.getExtendedKeyUsage().split(",");
			boolean[] ekeyusage = { 
					Boolean.parseBoolean(EKU[0]), 
					Boolean.parseBoolean(EKU[1]),
					Boolean.parseBoolean(EKU[2]), 
					Boolean.parseBoolean(EKU[3]),
					Boolean.parseBoolean(EKU[4]), 
					Boolean.parseBoolean(EKU[5]),
					Boolean.parseBoolean(EKU[6]), 
					Boolean.parseBoolean(EKU[7]), 
					Boolean.parseBoolean(EKU[8]) };
			ASN1EncodableVector purposes = new ASN1EncodableVector();
			if (ekeyusage[0] == true)
				purposes.add(KeyPurposeId.id_kp_serverAuth);
			if (ekeyusage[1] == true)
				purposes.add(KeyPurposeId.id_kp_clientAuth);
			if (ekeyusage[2] == true)
				purposes.add(KeyPurposeId.id_kp_smartcardlogon);
			if (ekeyusage[3] == true)
				purposes.add(KeyPurposeId.id_kp_timeStamping);
			if (ekeyusage[4] == true)
				purposes.add(KeyPurposeId.id_kp_codeSigning);
			if (ekeyusage[5] == true)
				purposes.add(KeyPurposeId.id_kp_emailProtection);
			if (ekeyusage[6] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);
			if (ekeyusage[7] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecTunnel);
			if (ekeyusage[8] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecUser);
			certificateBuilder.addExtension(Extension.extendedKeyUsage,certificateProfile.isextendedKeyUsageCritical(),new DERSequence(purposes));
		}
		if (certificateProfile.isauthorityInfoAccessUse()) {
			String[] AIA = certificateProfile.getAuthorityInfoAccess().split(",");
			ASN1EncodableVector aia_ASN = new ASN1EncodableVector();
			for (int n = 0; n < AIA.length; n++) {
				if (n == 0 && AIA[0] != null) {
					AccessDescription caIssuers = new AccessDescription(AccessDescription.id_ad_caIssuers, 
																		new GeneralName(GeneralName.uniformResourceIdentifier,	new DERIA5String(AIA[0])));
					aia_ASN.add(caIssuers);
				}
				if (n == 1 && AIA[1] != null) {
					AccessDescription ocsp = new AccessDescription(AccessDescription.id_ad_ocsp,
																   new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(AIA[1])));
					aia_ASN.add(ocsp);
				}
			}
			certificateBuilder.addExtension(Extension.authorityInfoAccess,certificateProfile.isauthorityInfoAccessCritical(), new DERSequence(aia_ASN));
		}
		// Subject alternative names use the same "ID#DATA" format and mapping as in
		// generateX509Certificate and are always added as critical.
		if (certificateProfile.issubjectAlternativeNameUse()) {
			String[] SAN = certificateProfile.getSubjectAlternativeName();
			GeneralName[] sanNames = new GeneralName[SAN.length];
			for (int n = 0; n < SAN.length; n++) {
				String[] data = SAN[n].split("#");
				int SAN_ID = Integer.parseInt(data[0].trim());
				String SAN_DATA = data[1].trim();
				switch (SAN_ID) {
				case 0:
					String[] on_data = SAN_DATA.split("\\^");
					String oid = on_data[0];
					String value = on_data[1];
					ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(oid);
					ASN1EncodableVector ovector = new ASN1EncodableVector();
					ovector.add(type);
					ovector.add(new DERTaggedObject(true, 0, new DERUTF8String(value)));
					DERSequence oseq = new DERSequence(ovector);
					sanNames[n] = new GeneralName(GeneralName.otherName, oseq);
					break;
				case 1:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.rfc822Name, SAN_DATA);
					break;
				case 2:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.dNSName, SAN_DATA);
					break;
				case 3:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.x400Address, new DERIA5String(SAN_DATA));
					break;
				case 4:
					if (SAN_DATA != null && SAN_DATA.length() > 0 && SAN_DATA.charAt(SAN_DATA.length() - 1) == '^') {
						SAN_DATA = SAN_DATA.substring(0, SAN_DATA.length() - 1);
					}
					sanNames[n] = new GeneralName(GeneralName.directoryName, SAN_DATA);
					break;
				case 5:
					String nameAssigner = SAN_DATA.split("\\^")[0].trim();
					String partyName = SAN_DATA.split("\\^")[1].trim();
					ASN1EncodableVector vector = new ASN1EncodableVector();
					vector.add(new DERTaggedObject(true, 0, new DirectoryString(nameAssigner)));
					vector.add(new DERTaggedObject(true, 1, new DirectoryString(partyName)));
					DERSequence seq = new DERSequence(vector);
					sanNames[n] = new GeneralName(GeneralName.ediPartyName, seq);
					break;
				case 6:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.uniformResourceIdentifier, SAN_DATA);
					break;
				case 7:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.iPAddress, SAN_DATA);
					break;
				case 8:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.registeredID, SAN_DATA);
					break;
				}
			}
			certificateBuilder.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(sanNames));
		}
		
		if (certificateProfile.iscertificatePoliciesUse()) {
			String[] CP_DATA = certificateProfile.getCertificatePolicies();
			PolicyInformation[] policyInformation = new PolicyInformation[CP_DATA.length];
			for (int n = 0; n < CP_DATA.length; n++) {
				String id = CP_DATA[n].split("#")[0].trim();
				String data = CP_DATA[n].split("#")[1].trim();
				DEREncodableVector qualifiers = new DEREncodableVector();
				if (!data.split("\\^")[0].isEmpty()) {
                    UserNotice un = new UserNotice(null,new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING,data.split("\\^")[0].trim()));
					PolicyQualifierInfo pqiUNOTICE = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, un);
					qualifiers.add(pqiUNOTICE); 
				}
				if (!data.split("\\^")[1].isEmpty()) {
					PolicyQualifierInfo pqiCPS = new PolicyQualifierInfo(data.split("\\^")[1].trim());
					qualifiers.add(pqiCPS); 
				}
				policyInformation[n] = new PolicyInformation(new DERObjectIdentifier(id), new DERSequence(qualifiers));
			}
			certificateBuilder.addExtension(Extension.certificatePolicies,
					certificateProfile.iscertificatePoliciesCritical(), new CertificatePolicies(policyInformation));
				}
		if(certificateProfile.iscrlDistPtUse()){
		String CDP_DATA = certificateProfile.getCrlDistPt();
		DistributionPointName distPointName = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,CDP_DATA)));
		DistributionPoint[] distPoints = new DistributionPoint[1];
		distPoints[0] = new DistributionPoint(distPointName, null, null);
		certificateBuilder.addExtension(Extension.cRLDistributionPoints,certificateProfile.iscrlDistPtCritical(),new CRLDistPoint(distPoints));
				}

		// signatureAlgorithm is the CSRInfo name, used unchanged as in generateCoreCertificate, so
		// it must suit the signing key's type.
		ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(signerKey);
		X509Certificate signedCert = new JcaX509CertificateConverter().setProvider(providerBC).getCertificate(certificateBuilder.build(signer));
		
		ByteArrayOutputStream kaos = new ByteArrayOutputStream();
		// load(null, null) initialises an empty Bouncy Castle PKCS#12 store. certificatePassword
		// protects both the key entry and the file, and the returned bytes are the whole encoded
		// file.
		KeyStore pkcs12Store = KeyStore.getInstance("PKCS12", "BC");
		pkcs12Store.load(null, null);
		pkcs12Store.setKeyEntry(serialNumber, privateKey, certificatePassword.toCharArray(), new X509Certificate[] { signedCert });
		pkcs12Store.store(kaos, certificatePassword.toCharArray());
		
		pkcs12Store = null;
		return kaos.toByteArray();
		} finally {
		// Same cleanup as in generateX509Certificate; the token is only read during this call.
		Security.removeProvider(provider.getName());
		provider.clear();
		if (addedBC) Security.removeProvider(providerBC.getName());
		providerBC.clear();
		provider = null;
		providerBC = null;
		store = null;
		System.gc();
		}
	}
		
		
		
	/**
	 * Issues a certificate for a supplied PEM request, but for a freshly generated 2048-bit RSA
	 * key rather than the request's own key. The request provides the subject and the digest of
	 * its signature algorithm, and the profile provides the rest. Returns a map with a Base64
	 * "keystore" (PKCS#12) and "certificate" (a serialized certificate object). When
	 * isrecoveryEnabled is true it also returns the recovery copies "privatekey" and
	 * "encryptedkeystore"; otherwise both are empty strings.
	 */
	public Map<String, String> generateKeystoreCertificateX509(String serialNumber,
			String csrdata, byte[] profileData, String certificatePassword,boolean isrecoveryEnabled,
			String pkcs11Config, String Pkcs11Pin) throws Exception {
		
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		boolean addedBC = Security.addProvider(providerBC) != -1;
		KeyStore store = null;
		int loadFailed = 0;
		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			try {
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
				} catch (Exception e) {
				e.printStackTrace();
				if("load failed".equalsIgnoreCase(e.getMessage())){
				loadFailed+=1;	
				}
				try{
				Security.removeProvider(tempProvider.getName());
				}catch(Exception ex){
				System.out.println("unable to remove provider");	
				}
				continue;
				}
				}
		
		
		if(loadFailed > 0 && provider == null){
		throw new Exception("load failed");
		}
		if(provider == null){
		  throw new Exception("pkcs11 not found");	
		}
		try {
		
		
		// Key algorithm and size are fixed here rather than taken from the request or the profile.
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "BC");
		keyGen.initialize(2048);
		KeyPair pair = keyGen.generateKeyPair();
		PrivateKey privateKey = pair.getPrivate();
		PublicKey publicKey = pair.getPublic();
		String pkcs10Request = new String(csrdata);
		ProfileGenerator profGen = new ProfileGenerator();
		ProfileInfo certificateProfile = profGen.extractCertificateProfile(profileData);
		// Same manual split of the request as in generateX509Certificate. Only the algorithm
		// identifier is used from it, and the NEW CERTIFICATE REQUEST framing is required.
		String csrPEM = csrdata.replaceAll("-----BEGIN NEW CERTIFICATE REQUEST-----", "").replaceAll("-----END NEW CERTIFICATE REQUEST-----", "");
		byte[] csrPEMdecoded = Base64.decode(csrPEM);
		DerInputStream in = new DerInputStream(csrPEMdecoded);
		DerValue[] csrParts = in.getSequence(3);
		if (csrParts.length != 3) {
			throw new IllegalArgumentException("not a PKCS #10 request");
		}
		csrPEMdecoded = csrParts[0].toByteArray();
		AlgorithmId algId = AlgorithmId.parse(csrParts[1]);
		
		int validity = certificateProfile.getProfileValidity();
		String signatureAlgorithm = algId.toString();
		String issuerType = certificateProfile.getIssuerType();
		String issuingAlias = certificateProfile.getIssuingCAalias();
		Date issuedDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, validity);
		// There is no getExpiryDate here, so notAfter keeps the current time of day: a call at
		// 10:15 with validity 30 expires at 10:15 thirty days later.
		Date expiryDate = calendar.getTime();
		PKCS10CertificationRequest csr = parseCSR(pkcs10Request);
		csr.getSignatureAlgorithm();
		X500Name x500Name = csr.getSubject();
		PublicKey authorityKey = null;
		X509v3CertificateBuilder certificateBuilder = null;
		
		PrivateKey signerKey = null;
		// Self-issued means signed by the newly generated RSA key, with the request's subject as
		// both issuer and subject.
		if(issuerType.equalsIgnoreCase("self")){
			authorityKey = publicKey;
			signerKey = privateKey;
			certificateBuilder = new JcaX509v3CertificateBuilder(x500Name, new BigInteger(serialNumber), issuedDate, expiryDate, x500Name, publicKey);
		}else{
			X509Certificate caCert = null;
			caCert = (X509Certificate)store.getCertificate(issuingAlias);
			authorityKey = caCert.getPublicKey();
			X500Principal principal = new X500Principal(x500Name.getEncoded());
			signerKey = (PrivateKey) store.getKey(issuingAlias, pin);
			certificateBuilder = new JcaX509v3CertificateBuilder(caCert, new BigInteger(serialNumber), issuedDate, expiryDate, principal, publicKey);
		}
		
		
		
		
				
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		int constraint = certificateProfile.getBasicConstraint();
		if (constraint == 99) {
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}else if(constraint == -1){
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		}else{
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(constraint));
		}

		if (certificateProfile.isauthorityKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.authorityKeyIdentifier, certificateProfile.isauthorityKeyInfoCritical(), extUtils.createAuthorityKeyIdentifier(authorityKey));
		}
		if (certificateProfile.issubjectKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.subjectKeyIdentifier, certificateProfile.issubjectKeyInfoCritical(), extUtils.createSubjectKeyIdentifier(publicKey));
		}
		if (certificateProfile.iskeyUsageUse()) {
			String[] KU = certificateProfile.getKeyUsage().split(",");
			boolean isDS = Boolean.parseBoolean(KU[0]);
			boolean isNR = Boolean.parseBoolean(KU[1]);
			boolean isKE = Boolean.parseBoolean(KU[2]);
			boolean isDE = Boolean.parseBoolean(KU[3]);
			boolean isKA = Boolean.parseBoolean(KU[4]);
			boolean isKCS = Boolean.parseBoolean(KU[5]);
			boolean isCS = Boolean.parseBoolean(KU[6]);
			boolean isEO = Boolean.parseBoolean(KU[7]);
			boolean isDO = Boolean.parseBoolean(KU[8]);
			KeyUsage ku = new KeyUsage(
					(isDS ? KeyUsage.digitalSignature : 0)
							| (isNR ? KeyUsage.nonRepudiation : 0) 
							| (isKE ? KeyUsage.keyEncipherment : 0) 
							| (isDE ? KeyUsage.dataEncipherment : 0) 
							| (isKA ? KeyUsage.keyAgreement : 0) 
							| (isKCS ? KeyUsage.keyCertSign : 0) 
							| (isCS ? KeyUsage.cRLSign : 0) 
							| (isEO ? KeyUsage.encipherOnly : 0) 
							| (isDO ? KeyUsage.decipherOnly : 0));
			
			certificateBuilder.addExtension(Extension.keyUsage, certificateProfile.iskeyUsageCritical(), ku);
		}
		
		if (certificateProfile.isextendedKeyUsageUse()) {
			String[] EKU = certificateProfile.getExtendedKeyUsage().split(",");
			boolean[] ekeyusage = { 
					Boolean.parseBoolean(EKU[0]), 
					Boolean.parseBoolean(EKU[1]),
					Boolean.parseBoolean(EKU[2]), 
					Boolean.parseBoolean(EKU[3]),
					Boolean.parseBoolean(EKU[4]), 
					Boolean.parseBoolean(EKU[5]),
					Boolean.parseBoolean(EKU[6]), 
					Boolean.parseBoolean(EKU[7]), 
					Boolean.parseBoolean(EKU[8]) };
			ASN1EncodableVector purposes = new ASN1EncodableVector();
			if (ekeyusage[0] == true)
				purposes.add(KeyPurposeId.id_kp_serverAuth);
			if (ekeyusage[1] == true)
				purposes.add(KeyPurposeId.id_kp_clientAuth);
			if (ekeyusage[2] == true)
				purposes.add(KeyPurposeId.id_kp_smartcardlogon);
			if (ekeyusage[3] == true)
				purposes.add(KeyPurposeId.id_kp_timeStamping);
			if (ekeyusage[4] == true)
				purposes.add(KeyPurposeId.id_kp_codeSigning);
			if (ekeyusage[5] == true)
				purposes.add(KeyPurposeId.id_kp_emailProtection);
			if (ekeyusage[6] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);
			if (ekeyusage[7] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecTunnel);
			if (ekeyusage[8] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecUser);
			certificateBuilder.addExtension(Extension.extendedKeyUsage,certificateProfile.isextendedKeyUsageCritical(),new DERSequence(purposes));
		}
		if (certificateProfile.isauthorityInfoAccessUse()) {
			String[] AIA = certificateProfile.getAuthorityInfoAccess().split(",");
			ASN1EncodableVector aia_ASN = new ASN1EncodableVector();
			for (int n = 0; n < AIA.length; n++) {
				if (n == 0 && AIA[0] != null) {
					AccessDescription caIssuers = new AccessDescription(AccessDescription.id_ad_caIssuers, 
							  new GeneralName(GeneralName.uniformResourceIdentifier,new DERIA5String(AIA[0])));
					aia_ASN.add(caIssuers);
				}
				if (n == 1 && AIA[1] != null) {
					AccessDescription ocsp = new AccessDescription(AccessDescription.id_ad_ocsp,
							 new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(AIA[1])));
					aia_ASN.add(ocsp);
				}
			}
			certificateBuilder.addExtension(Extension.authorityInfoAccess,certificateProfile.isauthorityInfoAccessCritical(), new DERSequence(aia_ASN));
		}
		if (certificateProfile.issubjectAlternativeNameUse()) {
			String[] SAN = certificateProfile.getSubjectAlternativeName();
			GeneralName[] sanNames = new GeneralName[SAN.length];
			for (int n = 0; n < SAN.length; n++) {
				String[] data = SAN[n].split("#");
				int SAN_ID = Integer.parseInt(data[0].trim());
				String SAN_DATA = data[1].trim();
				switch (SAN_ID) {
				case 0:
					String[] on_data = SAN_DATA.split("\\^");
					String oid = on_data[0];
					String value = on_data[1];
					ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(oid);
					ASN1EncodableVector ovector = new ASN1EncodableVector();
					ovector.add(type);
					ovector.add(new DERTaggedObject(true, 0, new DERUTF8String(value)));
					DERSequence oseq = new DERSequence(ovector);
					sanNames[n] = new GeneralName(GeneralName.otherName, oseq);
					break;
				case 1:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.rfc822Name, SAN_DATA);
					break;
				case 2:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.dNSName, SAN_DATA);
					break;
				case 3:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.x400Address, new DERIA5String(SAN_DATA));
					break;
				case 4:
					if (SAN_DATA != null && SAN_DATA.length() > 0 && SAN_DATA.charAt(SAN_DATA.length() - 1) == '^') {
						SAN_DATA = SAN_DATA.substring(0, SAN_DATA.length() - 1);
					}
					sanNames[n] = new GeneralName(GeneralName.directoryName, SAN_DATA);
					break;
				case 5:
					String nameAssigner = SAN_DATA.split("\\^")[0].trim();
					String partyName = SAN_DATA.split("\\^")[1].trim();
					ASN1EncodableVector vector = new ASN1EncodableVector();
					vector.add(new DERTaggedObject(true, 0, new DirectoryString(nameAssigner)));
					vector.add(new DERTaggedObject(true, 1, new DirectoryString(partyName)));
					DERSequence seq = new DERSequence(vector);
					sanNames[n] = new GeneralName(GeneralName.ediPartyName, seq);
					break;
				case 6:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.uniformResourceIdentifier, SAN_DATA);
					break;
				case 7:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.iPAddress, SAN_DATA);
					break;
				case 8:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.registeredID, SAN_DATA);
					break;
				}
			}
			certificateBuilder.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(sanNames));
		}
		if (certificateProfile.iscertificatePoliciesUse()) {
			String[] CP_DATA = certificateProfile.getCertificatePolicies();
			PolicyInformation[] policyInformation = new PolicyInformation[CP_DATA.length];
			for (int n = 0; n < CP_DATA.length; n++) {
				String id = CP_DATA[n].split("#")[0].trim();
				String data = CP_DATA[n].split("#")[1].trim();
				DEREncodableVector qualifiers = new DEREncodableVector();
				if (!data.split("\\^")[0].isEmpty()) {
                    UserNotice un = new UserNotice(null,new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING,data.split("\\^")[0].trim()));
					PolicyQualifierInfo pqiUNOTICE = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, un);
					qualifiers.add(pqiUNOTICE); 
				}
				if (!data.split("\\^")[1].isEmpty()) {
					PolicyQualifierInfo pqiCPS = new PolicyQualifierInfo(data.split("\\^")[1].trim());
					qualifiers.add(pqiCPS); 
				}
				policyInformation[n] = new PolicyInformation(new DERObjectIdentifier(id), new DERSequence(qualifiers));
			}
			certificateBuilder.addExtension(Extension.certificatePolicies,
					certificateProfile.iscertificatePoliciesCritical(), new CertificatePolicies(policyInformation));
		}
		if(certificateProfile.iscrlDistPtUse()){
		String CDP_DATA = certificateProfile.getCrlDistPt();
		DistributionPointName distPointName = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,CDP_DATA)));
		DistributionPoint[] distPoints = new DistributionPoint[1];
		distPoints[0] = new DistributionPoint(distPointName, null, null);
		certificateBuilder.addExtension(Extension.cRLDistributionPoints,certificateProfile.iscrlDistPtCritical(),new CRLDistPoint(distPoints));
		}

		// the digest comes from the request, the key algorithm from the key that signs
		signatureAlgorithm = signatureAlgorithm.replaceAll("with.*", "with" + signerKey.getAlgorithm().replace("EC", "ECDSA"));
		ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(signerKey);
		X509Certificate signedCert = new JcaX509CertificateConverter().setProvider(providerBC).getCertificate(certificateBuilder.build(signer));
		ByteArrayOutputStream kaos = new ByteArrayOutputStream();
		
		// The PKCS#12 entry uses alias serialNumber and a one-certificate chain, and
		// certificatePassword guards both the key and the file.
		KeyStore pkcs12Store = KeyStore.getInstance("PKCS12", "BC");
		pkcs12Store.load(null, null);
		Certificate[] certChain = {signedCert};
		pkcs12Store.setKeyEntry(serialNumber, privateKey, certificatePassword.toCharArray(), certChain);
		pkcs12Store.store(kaos, certificatePassword.toCharArray());
		// Flushing and closing a ByteArrayOutputStream have no effect, so toByteArray still
		// returns the complete store.
		kaos.flush();
		kaos.close();
		byte[] storeData = kaos.toByteArray();
		
		Map<String, String> response = new HashMap<String, String>();
		String keystoreData = new String(Base64.encode(storeData));
		// When recovery is on, the Base64 of the private key's encoded form is passed to
		// KeyRecoverySystem.encryptKRSCertificate and its result is stored. Otherwise the entry is
		// an empty string.
		String secretkey = isrecoveryEnabled ? new KeyRecoverySystem().encryptKRSCertificate(new String(Base64.encode(privateKey.getEncoded()))) : "";
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(outStream);
		// This is Java serialization of the certificate object, not its DER encoding, so a reader
		// must decode the Base64 and then deserialize it with ObjectInputStream.
		os.writeObject(signedCert);
		byte[] certData = Base64.encode(outStream.toByteArray());
		String encryptedKeystore = "";
		// The recovery copy of the PKCS#12 bytes is AES-CBC with PKCS#5 padding under mkey. A
		// fresh random 16-byte IV is placed in front of the ciphertext so a reader can split it
		// off. Example: a 2,500-byte store pads to 2,512 bytes of ciphertext, 2,528 bytes with the
		// IV, and 3,372 Base64 characters.
		if(isrecoveryEnabled){
			byte[] decodedKey = Base64.decode(mkey);
		    SecretKey key = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
		    byte[] iv = new byte[16];
		    new SecureRandom().nextBytes(iv);
		    IvParameterSpec ivspec = new IvParameterSpec(iv);
		    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		    cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
		    byte[] encrypted = cipher.doFinal(storeData);
		    byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
		    System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
		    System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
			encryptedKeystore = new String(Base64.encode(ivAndEncrypted));
		}
		// All four keys are always present; without recovery, two of them hold empty strings.
		response.put("keystore", keystoreData);
		response.put("privatekey", secretkey);
		response.put("certificate", new String(certData));
		response.put("encryptedkeystore", encryptedKeystore);
		pkcs12Store = null;
		return response;
		} finally {
		// Same cleanup as in generateX509Certificate, run on success and on failure.
		Security.removeProvider(provider.getName());
		provider.clear();
		if (addedBC) Security.removeProvider(providerBC.getName());
		providerBC.clear();
		provider = null;
		providerBC = null;
		store = null;
		System.gc();
		}
	}
		
	
	/**
	 * As in generateKeystoreCertificate, the key pair is made in software and returned in a
	 * PKCS#12 file, here protected by password. The certificate is always signed by the token key
	 * under the profile's issuing alias, because the issuer type is not read. The result is the
	 * same four-entry map as generateKeystoreCertificateX509, with the same optional recovery
	 * copies.
	 */
	public Map<String,String> createSoftTokenCertificate(String serialNumber,CSRInfo csrDetails,byte[] profileData,boolean isrecoveryEnabled,String password,String pkcs11Config,String Pkcs11Pin) throws Exception{
		
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		boolean addedBC = Security.addProvider(providerBC) != -1;
		KeyStore store = null;
		int loadFailed = 0;
		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			try {
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
				} catch (Exception e) {
				e.printStackTrace();
				if("load failed".equalsIgnoreCase(e.getMessage())){
				loadFailed+=1;	
				}
				try{
				Security.removeProvider(tempProvider.getName());
				}catch(Exception ex){
				System.out.println("unable to remove provider");	
				}
				continue;
				}
				}
		
		
		if(loadFailed > 0 && provider == null){
		throw new Exception("load failed");
		}
		if(provider == null){
		  throw new Exception("pkcs11 not found");	
		}
		try {
		
		
		
		
		
		ProfileGenerator profGen = new ProfileGenerator();
		ProfileInfo certificateProfile = profGen.extractCertificateProfile(profileData);
		int validity = certificateProfile.getProfileValidity();
		String signatureAlgorithm = csrDetails.getSignatureAlgorithm();
		String issuingAlias = certificateProfile.getIssuingCAalias();
		// The algorithm is fixed to RSA; only the key size comes from CSRInfo, and CSRInfo's key
		// algorithm is not read here.
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "BC");
		keyGen.initialize(csrDetails.getKeySize());
		KeyPair pair = keyGen.generateKeyPair();
		PrivateKey privateKey = pair.getPrivate();
		PublicKey publicKey = pair.getPublic();
		Hashtable attrs = new Hashtable();
		if (csrDetails.getCommonname() != null) {
			attrs.put(X509Principal.CN, csrDetails.getCommonname());
		}
		if (csrDetails.getEmail() != null) {
			attrs.put(X509Principal.E, csrDetails.getEmail());
		}
		if (csrDetails.getTelephonenumber() != null) {
			attrs.put(X509Principal.TELEPHONE_NUMBER, csrDetails.getTelephonenumber());
		}
		if (csrDetails.getPseudonym() != null) {
			attrs.put(X509Principal.PSEUDONYM, csrDetails.getPseudonym());
		}
		if (csrDetails.getOrganisation() != null) {
			attrs.put(X509Principal.O, csrDetails.getOrganisation());
		}
		if (csrDetails.getOrganisationUnit() != null) {
			attrs.put(X509Principal.OU, csrDetails.getOrganisationUnit());
		}
		if (csrDetails.getSerialnumber() != null) {
			attrs.put(X509Principal.SERIALNUMBER, csrDetails.getSerialnumber());
		}
		if (csrDetails.getLocality() != null) {
			attrs.put(X509Principal.L, csrDetails.getLocality());
		}
		if (csrDetails.getStreet() != null) {
			attrs.put(X509Principal.STREET, csrDetails.getStreet());
		}
		if (csrDetails.getPostalcode() != null) {
			attrs.put(X509Principal.POSTAL_CODE, csrDetails.getPostalcode());
		}
		if (csrDetails.getState() != null) {
			attrs.put(X509Principal.ST, csrDetails.getState());
		}
		if (csrDetails.getCountry() != null) {
			attrs.put(X509Principal.C, csrDetails.getCountry());
		}
		List<String> custom_oid = csrDetails.getOids();
		
		// Custom attributes use "oid:value" here. The list is used without a null check, so
		// getOids must return a list, possibly an empty one.
		if(custom_oid.size() > 0){
				for (int n = 0; n < custom_oid.size(); n++) {
					if (custom_oid.get(n) != null && custom_oid.get(n).contains(":")) {
						String[] split = custom_oid.get(n).split(":");
						attrs.put(new DERObjectIdentifier(split[0].trim()), split[1].trim());
					}
				}
			}
		
		
		System.out.println("providerBC:" + providerBC);
		PKCS10 pkcs10 = new PKCS10(publicKey);
		// The Signature comes from the BC Provider object itself, so it does not depend on that
		// instance being the registered one.
		Signature signature = Signature.getInstance(signatureAlgorithm, providerBC);
		signature.initSign(privateKey);
		sun.security.x509.X500Name x500name = new sun.security.x509.X500Name(new X509Principal(attrs).getEncoded());
		pkcs10.encodeAndSign(x500name, privateKey, signatureAlgorithm);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(baos);
		pkcs10.print(stream);
		byte[] csrdata = baos.toByteArray();
		try {
			if (stream != null) {
				stream.close();
			}
			if (baos != null) {
				baos.close();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		String pkcs10Request = new String(csrdata);
		
		// This check only prints; the method goes on to parse the request either way.
		if(pkcs10Request != null && !"".equals(pkcs10Request)){
			System.out.println("PKCS10 Request generated successfully !!!!");
		}else{
			System.out.println("Error in PKCS10 Request generation !!");
		}
		
		
		Date issuedDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, validity);
		// Expiry keeps the current time of day, as in generateKeystoreCertificateX509.
		Date expiryDate = calendar.getTime();
		PKCS10CertificationRequest csr = parseCSR(pkcs10Request);
		X500Name x500Name = csr.getSubject();
		PublicKey authorityKey = null;
		PrivateKey signerKey = null;
		 X509v3CertificateBuilder certificateBuilder = null;
				 X509Certificate caCert = null;
				// There is no self-signed path here. issuingAlias must name a certificate and
				// private key on the token; otherwise getCertificate returns null and the next
				// line throws.
				caCert = (X509Certificate) store.getCertificate(issuingAlias);
				authorityKey = caCert.getPublicKey();
				X500Principal principal = new X500Principal(x500Name.getEncoded());
			    signerKey = (PrivateKey)store.getKey(issuingAlias, pin);
				// The issuer name is taken from the CA certificate's subject, and the subject from
				// the generated request.
				certificateBuilder = new JcaX509v3CertificateBuilder(caCert, new BigInteger(serialNumber), issuedDate, expiryDate, principal, publicKey);

		
		     // Extensions follow the same profile formats and rules as in generateX509Certificate.
		     JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
				int constraint = certificateProfile.getBasicConstraint();
				if (constraint == 99) {
					certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
				}else if(constraint == -1){
					certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
				}else{
					certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(constraint));
				}

				if (certificateProfile.isauthorityKeyInfoUse()) {
					certificateBuilder.addExtension(Extension.authorityKeyIdentifier, certificateProfile.isauthorityKeyInfoCritical(), extUtils.createAuthorityKeyIdentifier(authorityKey));
				}
				if (certificateProfile.issubjectKeyInfoUse()) {
					certificateBuilder.addExtension(Extension.subjectKeyIdentifier, certificateProfile.issubjectKeyInfoCritical(), extUtils.createSubjectKeyIdentifier(publicKey));
				}
				if (certificateProfile.iskeyUsageUse()) {
					String[] KU = certificateProfile.getKeyUsage().split(",");
					boolean isDS = Boolean.parseBoolean(KU[0]);
					boolean isNR = Boolean.parseBoolean(KU[1]);
					boolean isKE = Boolean.parseBoolean(KU[2]);
					boolean isDE = Boolean.parseBoolean(KU[3]);
					boolean isKA = Boolean.parseBoolean(KU[4]);
					boolean isKCS = Boolean.parseBoolean(KU[5]);
					boolean isCS = Boolean.parseBoolean(KU[6]);
					boolean isEO = Boolean.parseBoolean(KU[7]);
					boolean isDO = Boolean.parseBoolean(KU[8]);
					KeyUsage ku = new KeyUsage(
							(isDS ? KeyUsage.digitalSignature : 0)
									| (isNR ? KeyUsage.nonRepudiation : 0) 
									| (isKE ? KeyUsage.keyEncipherment : 0) 
									| (isDE ? KeyUsage.dataEncipherment : 0) 
									| (isKA ? KeyUsage.keyAgreement : 0) 
									| (isKCS ? KeyUsage.keyCertSign : 0) 
									| (isCS ? KeyUsage.cRLSign : 0) 
									| (isEO ? KeyUsage.encipherOnly : 0) 
									| (isDO ? KeyUsage.decipherOnly : 0));
					
					certificateBuilder.addExtension(Extension.keyUsage, certificateProfile.iskeyUsageCritical(), ku);
				}
				
				if (certificateProfile.isextendedKeyUsageUse()) {
					String[] EKU = certificateProfile.getExtendedKeyUsage().split(",");
					boolean[] ekeyusage = { 
							Boolean.parseBoolean(EKU[0]), 
							Boolean.parseBoolean(EKU[1]),
							Boolean.parseBoolean(EKU[2]), 
							Boolean.parseBoolean(EKU[3]),
							Boolean.parseBoolean(EKU[4]), 
							Boolean.parseBoolean(EKU[5]),
							Boolean.parseBoolean(EKU[6]), 
							Boolean.parseBoolean(EKU[7]), 
							Boolean.parseBoolean(EKU[8]) };
					ASN1EncodableVector purposes = new ASN1EncodableVector();
					if (ekeyusage[0] == true)
						purposes.add(KeyPurposeId.id_kp_serverAuth);
					if (ekeyusage[1] == true)
						purposes.add(KeyPurposeId.id_kp_clientAuth);
					if (ekeyusage[2] == true)
						purposes.add(KeyPurposeId.id_kp_smartcardlogon);
					if (ekeyusage[3] == true)
						purposes.add(KeyPurposeId.id_kp_timeStamping);
					if (ekeyusage[4] == true)
						purposes.add(KeyPurposeId.id_kp_codeSigning);
					if (ekeyusage[5] == true)
						purposes.add(KeyPurposeId.id_kp_emailProtection);
					if (ekeyusage[6] == true)
						purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);
					if (ekeyusage[7] == true)
						purposes.add(KeyPurposeId.id_kp_ipsecTunnel);
					if (ekeyusage[8] == true)
						purposes.add(KeyPurposeId.id_kp_ipsecUser);
					certificateBuilder.addExtension(Extension.extendedKeyUsage,certificateProfile.isextendedKeyUsageCritical(),new DERSequence(purposes));
				}
				if (certificateProfile.isauthorityInfoAccessUse()) {
					String[] AIA = certificateProfile.getAuthorityInfoAccess().split(",");
					ASN1EncodableVector aia_ASN = new ASN1EncodableVector();
					for (int n = 0; n < AIA.length; n++) {
						if (n == 0 && AIA[0] != null) {
							AccessDescription caIssuers = new AccessDescription(AccessDescription.id_ad_caIssuers, 
									  new GeneralName(GeneralName.uniformResourceIdentifier,new DERIA5String(AIA[0])));
							aia_ASN.add(caIssuers);
						}
						if (n == 1 && AIA[1] != null) {
							AccessDescription ocsp = new AccessDescription(AccessDescription.id_ad_ocsp,
									 new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(AIA[1])));
							aia_ASN.add(ocsp);
						}
					}
					certificateBuilder.addExtension(Extension.authorityInfoAccess,certificateProfile.isauthorityInfoAccessCritical(), new DERSequence(aia_ASN));
				}
				if (certificateProfile.issubjectAlternativeNameUse()) {
					String[] SAN = certificateProfile.getSubjectAlternativeName();
					GeneralName[] sanNames = new GeneralName[SAN.length];
					for (int n = 0; n < SAN.length; n++) {
						String[] data = SAN[n].split("#");
						int SAN_ID = Integer.parseInt(data[0].trim());
						String SAN_DATA = data[1].trim();
						switch (SAN_ID) {
						case 0:
							String[] on_data = SAN_DATA.split("\\^");
							String oid = on_data[0];
							String value = on_data[1];
							ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(oid);
							ASN1EncodableVector ovector = new ASN1EncodableVector();
							ovector.add(type);
							ovector.add(new DERTaggedObject(true, 0, new DERUTF8String(value)));
							DERSequence oseq = new DERSequence(ovector);
							sanNames[n] = new GeneralName(GeneralName.otherName, oseq);
							break;
						case 1:
							SAN_DATA = SAN_DATA.replace("^", "").trim();
							sanNames[n] = new GeneralName(GeneralName.rfc822Name, SAN_DATA);
							break;
						case 2:
							SAN_DATA = SAN_DATA.replace("^", "").trim();
							sanNames[n] = new GeneralName(GeneralName.dNSName, SAN_DATA);
							break;
						case 3:
							SAN_DATA = SAN_DATA.replace("^", "").trim();
							sanNames[n] = new GeneralName(GeneralName.x400Address, new DERIA5String(SAN_DATA));
							break;
						case 4:
							if (SAN_DATA != null && SAN_DATA.length() > 0 && SAN_DATA.charAt(SAN_DATA.length() - 1) == '^') {
								SAN_DATA = SAN_DATA.substring(0, SAN_DATA.length() - 1);
							}
							sanNames[n] = new GeneralName(GeneralName.directoryName, SAN_DATA);
							break;
						case 5:
							String nameAssigner = SAN_DATA.split("\\^")[0].trim();
							String partyName = SAN_DATA.split("\\^")[1].trim();
							ASN1EncodableVector vector = new ASN1EncodableVector();
							vector.add(new DERTaggedObject(true, 0, new DirectoryString(nameAssigner)));
							vector.add(new DERTaggedObject(true, 1, new DirectoryString(partyName)));
							DERSequence seq = new DERSequence(vector);
							sanNames[n] = new GeneralName(GeneralName.ediPartyName, seq);
							break;
						case 6:
							SAN_DATA = SAN_DATA.replace("^", "").trim();
							sanNames[n] = new GeneralName(GeneralName.uniformResourceIdentifier, SAN_DATA);
							break;
						case 7:
							SAN_DATA = SAN_DATA.replace("^", "").trim();
							sanNames[n] = new GeneralName(GeneralName.iPAddress, SAN_DATA);
							break;
						case 8:
							SAN_DATA = SAN_DATA.replace("^", "").trim();
							sanNames[n] = new GeneralName(GeneralName.registeredID, SAN_DATA);
							break;
						}
					}
					certificateBuilder.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(sanNames));
				}
				
				if (certificateProfile.iscertificatePoliciesUse()) {
					String[] CP_DATA = certificateProfile.getCertificatePolicies();
					PolicyInformation[] policyInformation = new PolicyInformation[CP_DATA.length];
					for (int n = 0; n < CP_DATA.length; n++) {
						String id = CP_DATA[n].split("#")[0].trim();
						String data = CP_DATA[n].split("#")[1].trim();
						DEREncodableVector qualifiers = new DEREncodableVector();
						if (!data.split("\\^")[0].isEmpty()) {
		                    UserNotice un = new UserNotice(null,new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING,data.split("\\^")[0].trim()));
							PolicyQualifierInfo pqiUNOTICE = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, un);
							qualifiers.add(pqiUNOTICE); 
						}
						if (!data.split("\\^")[1].isEmpty()) {
							PolicyQualifierInfo pqiCPS = new PolicyQualifierInfo(data.split("\\^")[1].trim());
							qualifiers.add(pqiCPS); 
						}
						policyInformation[n] = new PolicyInformation(new DERObjectIdentifier(id), new DERSequence(qualifiers));
					}
					certificateBuilder.addExtension(Extension.certificatePolicies,
							certificateProfile.iscertificatePoliciesCritical(), new CertificatePolicies(policyInformation));
				}
				if(certificateProfile.iscrlDistPtUse()){
				String CDP_DATA = certificateProfile.getCrlDistPt();
				DistributionPointName distPointName = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,CDP_DATA)));
				DistributionPoint[] distPoints = new DistributionPoint[1];
				distPoints[0] = new DistributionPoint(distPointName, null, null);
				certificateBuilder.addExtension(Extension.cRLDistributionPoints,certificateProfile.iscrlDistPtCritical(),new CRLDistPoint(distPoints));
				}

				// signatureAlgorithm is the CSRInfo name, used unchanged, so it must suit the CA
				// key's type.
				ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(signerKey);
				X509Certificate signedCert = new JcaX509CertificateConverter().setProvider(providerBC).getCertificate(certificateBuilder.build(signer));
				ByteArrayOutputStream kaos = new ByteArrayOutputStream();
				KeyStore pkcs12Store = KeyStore.getInstance("PKCS12", "BC");
				pkcs12Store.load(null, null);
				Certificate[] certChain = {signedCert};
				// Alias serialNumber and a one-certificate chain, with password protecting both
				// the entry and the file.
				pkcs12Store.setKeyEntry(serialNumber, privateKey, password.toCharArray(), certChain);
				pkcs12Store.store(kaos,password.toCharArray());
				kaos.flush();
				kaos.close();
				byte[] storeData = kaos.toByteArray();
				Map<String, String> response = new HashMap<String, String>();
				String keystoreData = new String(Base64.encode(storeData));
				String secretkey = isrecoveryEnabled ? new KeyRecoverySystem().encryptKRSCertificate(new String(Base64.encode(privateKey.getEncoded()))) : "";
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				ObjectOutputStream os = new ObjectOutputStream(outStream);
				os.writeObject(signedCert);
				byte[] certData = Base64.encode(outStream.toByteArray());
				String encryptedKeystore = "";
				// Same IV-prefixed AES-CBC layout under mkey as in
				// generateKeystoreCertificateX509.
				if(isrecoveryEnabled){
					byte[] decodedKey = Base64.decode(mkey);
				    SecretKey key = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
				    byte[] iv = new byte[16];
				    new SecureRandom().nextBytes(iv);
				    IvParameterSpec ivspec = new IvParameterSpec(iv);
				    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
				    cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
				    byte[] encrypted = cipher.doFinal(storeData);
				    byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
				    System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
				    System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
					encryptedKeystore = new String(Base64.encode(ivAndEncrypted));
				}
				response.put("keystore", keystoreData);
				response.put("privatekey", secretkey);
				response.put("certificate", new String(certData));
				response.put("encryptedkeystore", encryptedKeystore);
				pkcs12Store = null;
				return response;
				} finally {
				// Same cleanup as in generateX509Certificate, run on success and on failure.
				Security.removeProvider(provider.getName());
				provider.clear();
				if (addedBC) Security.removeProvider(providerBC.getName());
				providerBC.clear();
				provider = null;
				providerBC = null;
				store = null;
				System.gc();
				}
	}
	
	
	
	/**
	 * Copies the first key entry of a PKCS#12 file into the token under aliasName.
	 * certificatePassword opens the file and its key, and the PIN opens the token and serves as
	 * the new entry's password. Returns true on success; any failure is thrown instead.
	 */
	public boolean importKeyStore(String aliasName,byte[] CertificateData,String certificatePassword,String pkcs11Config,String Pkcs11Pin) throws Exception{
		
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		boolean addedBC = Security.addProvider(providerBC) != -1;
		KeyStore store = null;
		int loadFailed = 0;
		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			try {
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
				} catch (Exception e) {
				e.printStackTrace();
				if("load failed".equalsIgnoreCase(e.getMessage())){
				loadFailed+=1;	
				}
				try{
				Security.removeProvider(tempProvider.getName());
				}catch(Exception ex){
				System.out.println("unable to remove provider");	
				}
				continue;
				}
				}
		
		
		if(loadFailed > 0 && provider == null){
		throw new Exception("load failed");
		}
		if(provider == null){
		  throw new Exception("pkcs11 not found");	
		}
		try {
		
		
		
		// The PKCS#12 keystore comes from the default provider lookup, not explicitly from BC.
		KeyStore ostore = KeyStore.getInstance("PKCS12");
		// The same password both checks and decrypts the file.
		ostore.load(new ByteArrayInputStream(CertificateData), certificatePassword.toCharArray());
		// Only the first alias is used, and any further entries are left behind. An empty file
		// makes nextElement throw NoSuchElementException.
		String oalias = ostore.aliases().nextElement();
	    PrivateKey key = (PrivateKey) ostore.getKey(oalias, certificatePassword.toCharArray());
		// Only this end certificate is carried over, so the new entry's chain has one certificate.
		X509Certificate certificate = (X509Certificate) ostore.getCertificate(oalias);
		// A separate keystore view on the chosen token. By the KeyStore contract, setKeyEntry
		// replaces an existing entry under aliasName.
		KeyStore nstore = KeyStore.getInstance("PKCS11", provider);
		nstore.load(null, Pkcs11Pin.toCharArray());
		nstore.setKeyEntry(aliasName, key, Pkcs11Pin.toCharArray(), new X509Certificate[] { certificate });
		System.out.println("Successfully imported the certificate");
		
		nstore = null;
		return true;
		} finally {
		Security.removeProvider(provider.getName());
		provider.clear();
		if (addedBC) Security.removeProvider(providerBC.getName());
		providerBC.clear();
		provider = null;
		providerBC = null;
		store = null;
		System.gc();
		}
	}
		
	/**
	 * Replaces the certificate of an existing token key entry. The private key already stored
	 * under aliasName is read and written back with the supplied certificate as a one-certificate
	 * chain. CertificateData is Base64 text of the certificate and is decoded before parsing.
	 * Returns true on success.
	 */
	public boolean importCertificate(String aliasName,byte[] CertificateData,String pkcs11Config,String Pkcs11Pin) throws Exception{
		
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		boolean addedBC = Security.addProvider(providerBC) != -1;
		KeyStore store = null;
		int loadFailed = 0;
		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			try {
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
				} catch (Exception e) {
				e.printStackTrace();
				if("load failed".equalsIgnoreCase(e.getMessage())){
				loadFailed+=1;	
				}
				try{
				Security.removeProvider(tempProvider.getName());
				}catch(Exception ex){
				System.out.println("unable to remove provider");	
				}
				continue;
				}
				}
		
		
		if(loadFailed > 0 && provider == null){
		throw new Exception("load failed");
		}
		if(provider == null){
		  throw new Exception("pkcs11 not found");	
		}
		try {
		
		
		// The X.509 factory comes from the default providers and parses the decoded DER bytes.
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		// The bytes are Base64-decoded first, so they must be Base64 of the DER certificate; PEM
		// header lines are not stripped here.
		InputStream in = new ByteArrayInputStream(Base64.decode(CertificateData));
		X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
		// aliasName must already hold a private key on this token. The entry is rewritten in the
		// same store the configuration search opened.
		PrivateKey pkey= (PrivateKey) store.getKey(aliasName, pin);
		store.setKeyEntry(aliasName, pkey, pin, new Certificate[]{cert});
		
		System.out.println("Successfully imported certificate");
		
		return true;
		} finally {
		Security.removeProvider(provider.getName());
		provider.clear();
		if (addedBC) Security.removeProvider(providerBC.getName());
		providerBC.clear();
		provider = null;
		providerBC = null;
		store = null;
		System.gc();
		}
	}
	
	
	
	/**
	 * Reads the first PEM object from the text and returns it when it is a PKCS#10 request. Any
	 * other object, or an I/O error (which is printed), gives null. PEMParser understands both
	 * "NEW CERTIFICATE REQUEST" and "CERTIFICATE REQUEST" framing, and callers use the result
	 * without a null check.
	 */
	private PKCS10CertificationRequest parseCSR(final String pem) {
		// Adds a new BC instance on each call; if a provider named BC is already installed, this
		// does nothing.
		Security.addProvider(new BouncyCastleProvider());
		PKCS10CertificationRequest csr = null;
		ByteArrayInputStream pemStream = null;
		try {
			// UTF-8 is always supported by the platform, so this catch is not reached in practice
			// and pemStream is always set.
			pemStream = new ByteArrayInputStream(pem.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		Reader pemReader = new BufferedReader(new InputStreamReader(pemStream));
		PEMParser pemParser = new PEMParser(pemReader);
		try {
			final Object parsedObj = pemParser.readObject();
			logger.info("PemParser returned: " + parsedObj);
			if (parsedObj instanceof PKCS10CertificationRequest) {
				csr = (PKCS10CertificationRequest) parsedObj;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return csr;
	}
	
	/**
	 * Returns the same calendar day as date, with the clock set to 23:59:59 in the default time
	 * zone. The milliseconds field is not reset, so 10:15:30.250 becomes 23:59:59.250 of that day.
	 */
	private static Date getExpiryDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(year, month, day, 23, 59, 59);
		return calendar.getTime();
	}
	
	
	
	/**
	 * Follows generateCoreCertificate: a new key pair on the token, a request from CSRInfo for the
	 * subject, and a certificate that is self-signed or signed by the profile's issuing alias. The
	 * key and certificate are stored on the token under alias serialNumber. It differs in reading
	 * a tenth extended key usage flag, which adds OCSPSigning.
	 */
	public X509Certificate generateOcspCertificate(String serialNumber,
			CSRInfo csrDetails, byte[] profileData, String pkcs11Config,
			String Pkcs11Pin) throws Exception {
		
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		boolean addedBC = Security.addProvider(providerBC) != -1;
		KeyStore store = null;
		int loadFailed = 0;
		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			try {
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
				} catch (Exception e) {
				e.printStackTrace();
				if("load failed".equalsIgnoreCase(e.getMessage())){
				loadFailed+=1;	
				}
				try{
				Security.removeProvider(tempProvider.getName());
				}catch(Exception ex){
				System.out.println("unable to remove provider");	
				}
				continue;
				}
				}
		
		
		if(loadFailed > 0 && provider == null){
		throw new Exception("load failed");
		}
		if(provider == null){
		  throw new Exception("pkcs11 not found");	
		}
		try {
		
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);
		
		System.out.println("KeyAlgorithm:-" + csrDetails.getKeyAlgorithm());
		// Key generation runs on the token provider, so the new private key stays on the token.
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(csrDetails.getKeyAlgorithm(), provider);
		keyGen.initialize(csrDetails.getKeySize());
		KeyPair pair = keyGen.generateKeyPair();
		PrivateKey privateKey = pair.getPrivate();
		PublicKey publicKey = pair.getPublic();
		// This CSRInfo algorithm name signs both the request and, unchanged, the certificate.
		String sigAlg = csrDetails.getSignatureAlgorithm();
		Hashtable attrs = new Hashtable();
		if (csrDetails.getCommonname() != null) {
			attrs.put(X509Principal.CN, csrDetails.getCommonname());
		}
		if (csrDetails.getEmail() != null) {
			attrs.put(X509Principal.E, csrDetails.getEmail());
		}
		if (csrDetails.getTelephonenumber() != null) {
			attrs.put(X509Principal.TELEPHONE_NUMBER, csrDetails.getTelephonenumber());
		}
		if (csrDetails.getPseudonym() != null) {
			attrs.put(X509Principal.PSEUDONYM, csrDetails.getPseudonym());
		}
		if (csrDetails.getOrganisation() != null) {
			attrs.put(X509Principal.O, csrDetails.getOrganisation());
		}
		if (csrDetails.getOrganisationUnit() != null) {
			attrs.put(X509Principal.OU, csrDetails.getOrganisationUnit());
		}
		if (csrDetails.getSerialnumber() != null) {
			attrs.put(X509Principal.SERIALNUMBER, csrDetails.getSerialnumber());
		}
		if (csrDetails.getLocality() != null) {
			attrs.put(X509Principal.L, csrDetails.getLocality());
		}
		if (csrDetails.getStreet() != null) {
			attrs.put(X509Principal.STREET, csrDetails.getStreet());
		}
		if (csrDetails.getPostalcode() != null) {
			attrs.put(X509Principal.POSTAL_CODE, csrDetails.getPostalcode());
		}
		if (csrDetails.getState() != null) {
			attrs.put(X509Principal.ST, csrDetails.getState());
		}
		if (csrDetails.getCountry() != null) {
			attrs.put(X509Principal.C, csrDetails.getCountry());
		}
	 	// Custom attributes use "oid:value", and a null list is skipped.
	 	if(csrDetails.getOids() != null){
			if(csrDetails.getOids().size() > 0){
				List<String> custom_oid = csrDetails.getOids();
				for (int n = 0; n < custom_oid.size(); n++) {
					if (custom_oid.get(n) != null && custom_oid.get(n).contains(":")) {
						String[] split = custom_oid.get(n).split(":");
						attrs.put(new DERObjectIdentifier(split[0].trim()), split[1].trim());
					}
				}
			}
		}
	 	
		
		PKCS10 pkcs10 = new PKCS10(publicKey);
		Signature signature = Signature.getInstance(sigAlg,provider);
		signature.initSign(privateKey);
		sun.security.x509.X500Name x500name = new sun.security.x509.X500Name(new X509Principal(attrs).getEncoded());
		pkcs10.encodeAndSign(x500name, privateKey, sigAlg);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(baos);
		pkcs10.print(stream);
		byte[] csrdata = baos.toByteArray();
		try {
			if (stream != null) {
				stream.close();
			}
			if (baos != null) {
				baos.close();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		String pkcs10Request = new String(csrdata);
		ProfileGenerator profGen = new ProfileGenerator();
		ProfileInfo certificateProfile = profGen.extractCertificateProfile(profileData);
		int validity = certificateProfile.getProfileValidity();
		String issuerType = certificateProfile.getIssuerType();
		String issuingAlias = certificateProfile.getIssuingCAalias();
		Date issuedDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, validity);
		// Expiry is pushed to 23:59:59 of its day, as in generateCoreCertificate.
		Date expiryDate = getExpiryDate(calendar.getTime());
		PKCS10CertificationRequest csr = parseCSR(pkcs10Request);
		X500Name x500Name = csr.getSubject();
		PublicKey authorityKey = null;
		X509v3CertificateBuilder certificateBuilder = null;
		
		PrivateKey signerKey = null;
		if(issuerType.equalsIgnoreCase("self")){
			authorityKey = publicKey;
			signerKey = privateKey;
			certificateBuilder = new JcaX509v3CertificateBuilder(x500Name, new BigInteger(serialNumber), issuedDate, expiryDate, x500Name, publicKey);
		}else{
			X509Certificate caCert = null;
			caCert = (X509Certificate)store.getCertificate(issuingAlias);
			authorityKey = caCert.getPublicKey();
			X500Principal principal = new X500Principal(x500Name.getEncoded());
			signerKey = (PrivateKey) store.getKey(issuingAlias, pin);
			certificateBuilder = new JcaX509v3CertificateBuilder(caCert, new BigInteger(serialNumber), issuedDate, expiryDate, principal, publicKey);
		}
		
		
		
		
				
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		int constraint = certificateProfile.getBasicConstraint();
		if (constraint == 99) {
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}else if(constraint == -1){
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		}else{
			certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(constraint));
		}

		if (certificateProfile.isauthorityKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.authorityKeyIdentifier, certificateProfile.isauthorityKeyInfoCritical(), extUtils.createAuthorityKeyIdentifier(authorityKey));
		}
		if (certificateProfile.issubjectKeyInfoUse()) {
			certificateBuilder.addExtension(Extension.subjectKeyIdentifier, certificateProfile.issubjectKeyInfoCritical(), extUtils.createSubjectKeyIdentifier(publicKey));
		}
		if (certificateProfile.iskeyUsageUse()) {
			String[] KU = certificateProfile.getKeyUsage().split(",");
			boolean isDS = Boolean.parseBoolean(KU[0]);
			boolean isNR = Boolean.parseBoolean(KU[1]);
			boolean isKE = Boolean.parseBoolean(KU[2]);
			boolean isDE = Boolean.parseBoolean(KU[3]);
			boolean isKA = Boolean.parseBoolean(KU[4]);
			boolean isKCS = Boolean.parseBoolean(KU[5]);
			boolean isCS = Boolean.parseBoolean(KU[6]);
			boolean isEO = Boolean.parseBoolean(KU[7]);
			boolean isDO = Boolean.parseBoolean(KU[8]);
			KeyUsage ku = new KeyUsage(
					(isDS ? KeyUsage.digitalSignature : 0)
							| (isNR ? KeyUsage.nonRepudiation : 0) 
							| (isKE ? KeyUsage.keyEncipherment : 0) 
							| (isDE ? KeyUsage.dataEncipherment : 0) 
							| (isKA ? KeyUsage.keyAgreement : 0) 
							| (isKCS ? KeyUsage.keyCertSign : 0) 
							| (isCS ? KeyUsage.cRLSign : 0) 
							| (isEO ? KeyUsage.encipherOnly : 0) 
							| (isDO ? KeyUsage.decipherOnly : 0));
			certificateBuilder.addExtension(Extension.keyUsage, certificateProfile.iskeyUsageCritical(), ku);
		}
		if (certificateProfile.isextendedKeyUsageUse()) {
			// This profile must carry ten extended key usage flags: positions 0 to 8 as in
			// generateX509Certificate and position 9 for OCSPSigning. A nine-flag profile throws
			// ArrayIndexOutOfBoundsException here. Example: nine "false" entries followed by
			// "true" give an extension with OCSPSigning alone.
			String[] EKU = certificateProfile.getExtendedKeyUsage().split(",");
			boolean[] ekeyusage = { 
					Boolean.parseBoolean(EKU[0]), 
					Boolean.parseBoolean(EKU[1]),
					Boolean.parseBoolean(EKU[2]), 
					Boolean.parseBoolean(EKU[3]),
					Boolean.parseBoolean(EKU[4]), 
					Boolean.parseBoolean(EKU[5]),
					Boolean.parseBoolean(EKU[6]), 
					Boolean.parseBoolean(EKU[7]), 
					Boolean.parseBoolean(EKU[8]),
					Boolean.parseBoolean(EKU[9])};
			ASN1EncodableVector purposes = new ASN1EncodableVector();
			if (ekeyusage[0] == true)
				purposes.add(KeyPurposeId.id_kp_serverAuth);
			if (ekeyusage[1] == true)
				purposes.add(KeyPurposeId.id_kp_clientAuth);
			if (ekeyusage[2] == true)
				purposes.add(KeyPurposeId.id_kp_smartcardlogon);
			if (ekeyusage[3] == true)
				purposes.add(KeyPurposeId.id_kp_timeStamping);
			if (ekeyusage[4] == true)
				purposes.add(KeyPurposeId.id_kp_codeSigning);
			if (ekeyusage[5] == true)
				purposes.add(KeyPurposeId.id_kp_emailProtection);
			if (ekeyusage[6] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);
			if (ekeyusage[7] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecTunnel);
			if (ekeyusage[8] == true)
				purposes.add(KeyPurposeId.id_kp_ipsecUser);
			if (ekeyusage[9] == true)
				purposes.add(KeyPurposeId.id_kp_OCSPSigning);
			certificateBuilder.addExtension(Extension.extendedKeyUsage,certificateProfile.isextendedKeyUsageCritical(),new DERSequence(purposes));
		}
		if (certificateProfile.isauthorityInfoAccessUse()) {
			String[] AIA = certificateProfile.getAuthorityInfoAccess().split(",");
			ASN1EncodableVector aia_ASN = new ASN1EncodableVector();
			for (int n = 0; n < AIA.length; n++) {
				if (n == 0 && AIA[0] != null) {
					AccessDescription caIssuers = new AccessDescription(AccessDescription.id_ad_caIssuers, 
							  new GeneralName(GeneralName.uniformResourceIdentifier,new DERIA5String(AIA[0])));
					aia_ASN.add(caIssuers);
				}
				if (n == 1 && AIA[1] != null) {
					AccessDescription ocsp = new AccessDescription(AccessDescription.id_ad_ocsp,
							 new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(AIA[1])));
					aia_ASN.add(ocsp);
				}
			}
			certificateBuilder.addExtension(Extension.authorityInfoAccess,certificateProfile.isauthorityInfoAccessCritical(), new DERSequence(aia_ASN));
		}
		// Subject alternative names follow the same "ID#DATA" mapping and are always critical.
		if (certificateProfile.issubjectAlternativeNameUse()) {
			String[] SAN = certificateProfile.getSubjectAlternativeName();
			GeneralName[] sanNames = new GeneralName[SAN.length];
			for (int n = 0; n < SAN.length; n++) {
				String[] data = SAN[n].split("#");
				int SAN_ID = Integer.parseInt(data[0].trim());
				String SAN_DATA = data[1].trim();
				switch (SAN_ID) {
				case 0:
					String[] on_data = SAN_DATA.split("\\^");
					String oid = on_data[0];
					String value = on_data[1];
					ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(oid);
					ASN1EncodableVector ovector = new ASN1EncodableVector();
					ovector.add(type);
					ovector.add(new DERTaggedObject(true, 0, new DERUTF8String(value)));
					DERSequence oseq = new DERSequence(ovector);
					sanNames[n] = new GeneralName(GeneralName.otherName, oseq);
					break;
				case 1:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.rfc822Name, SAN_DATA);
					break;
				case 2:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.dNSName, SAN_DATA);
					break;
				case 3:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.x400Address, new DERIA5String(SAN_DATA));
					break;
				case 4:
					if (SAN_DATA != null && SAN_DATA.length() > 0 && SAN_DATA.charAt(SAN_DATA.length() - 1) == '^') {
						SAN_DATA = SAN_DATA.substring(0, SAN_DATA.length() - 1);
					}
					sanNames[n] = new GeneralName(GeneralName.directoryName, SAN_DATA);
					break;
				case 5:
					String nameAssigner = SAN_DATA.split("\\^")[0].trim();
					String partyName = SAN_DATA.split("\\^")[1].trim();
					ASN1EncodableVector vector = new ASN1EncodableVector();
					vector.add(new DERTaggedObject(true, 0, new DirectoryString(nameAssigner)));
					vector.add(new DERTaggedObject(true, 1, new DirectoryString(partyName)));
					DERSequence seq = new DERSequence(vector);
					sanNames[n] = new GeneralName(GeneralName.ediPartyName, seq);
					break;
				case 6:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.uniformResourceIdentifier, SAN_DATA);
					break;
				case 7:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.iPAddress, SAN_DATA);
					break;
				case 8:
					SAN_DATA = SAN_DATA.replace("^", "").trim();
					sanNames[n] = new GeneralName(GeneralName.registeredID, SAN_DATA);
					break;
				}
			}
			certificateBuilder.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(sanNames));
		}
		
		if (certificateProfile.iscertificatePoliciesUse()) {
			String[] CP_DATA = certificateProfile.getCertificatePolicies();
			PolicyInformation[] policyInformation = new PolicyInformation[CP_DATA.length];
			for (int n = 0; n < CP_DATA.length; n++) {
				String id = CP_DATA[n].split("#")[0].trim();
				String data = CP_DATA[n].split("#")[1].trim();
				DEREncodableVector qualifiers = new DEREncodableVector();
				if (!data.split("\\^")[0].isEmpty()) {
                    UserNotice un = new UserNotice(null,new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING,data.split("\\^")[0].trim()));
					PolicyQualifierInfo pqiUNOTICE = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, un);
					qualifiers.add(pqiUNOTICE); 
				}
				if (!data.split("\\^")[1].isEmpty()) {
					PolicyQualifierInfo pqiCPS = new PolicyQualifierInfo(data.split("\\^")[1].trim());
					qualifiers.add(pqiCPS); 
				}
				policyInformation[n] = new PolicyInformation(new DERObjectIdentifier(id), new DERSequence(qualifiers));
			}
			certificateBuilder.addExtension(Extension.certificatePolicies,
					certificateProfile.iscertificatePoliciesCritical(), new CertificatePolicies(policyInformation));
		}
		if(certificateProfile.iscrlDistPtUse()){
		String CDP_DATA = certificateProfile.getCrlDistPt();
		DistributionPointName distPointName = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,CDP_DATA)));
		DistributionPoint[] distPoints = new DistributionPoint[1];
		distPoints[0] = new DistributionPoint(distPointName, null, null);
		certificateBuilder.addExtension(Extension.cRLDistributionPoints,certificateProfile.iscrlDistPtCritical(),new CRLDistPoint(distPoints));
		}

		// The CSRInfo algorithm name signs unchanged, so it must suit the signing key's type.
		ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider(provider).build(signerKey);
		X509Certificate signedCert = new JcaX509CertificateConverter().setProvider(providerBC).getCertificate(certificateBuilder.build(signer));
		
		// Stored on the token as in generateCoreCertificate: alias serialNumber, the PIN as entry
		// password, a chain of one, replacing any entry under that alias.
		KeyStore outStore = KeyStore.getInstance("PKCS11", provider);
		outStore.load(null, pin);
		outStore.setKeyEntry(serialNumber, privateKey, pin, new X509Certificate[]{signedCert});
		outStore.load(null, pin);
		
		
		outStore = null;
		return signedCert;
		} finally {
		// Same cleanup as in generateX509Certificate, run on success and on failure.
		Security.removeProvider(provider.getName());
		provider.clear();
		if (addedBC) Security.removeProvider(providerBC.getName());
		providerBC.clear();
		provider = null;
		providerBC = null;
		store = null;
		System.gc();
		}
		
	}

	
	

}
