/*
 * Issues a software-held RSA certificate whose CA signing key lives on a PKCS#11 token, and
 * returns the new private key and certificate as one Base64-encoded PKCS#12 store.
 * createSoftTokenCertificate makes the key pair in memory with Bouncy Castle and builds a subject
 * name from the CSRInfo fields. It signs a PKCS#10 request with the new key and re-parses that
 * request through parseCSR to get the subject. The CA certificate and key are fetched from the
 * token by the profile's alias, and the profile's flags and strings decide which X.509 extensions
 * go into the certificate. The token provider is configured and registered for each call and
 * removed in the finally block. main reads a token config file and an embedded profile and hands
 * them, with an embedded PEM request, to a certificate generator.
 */
package bratafen.certificates;

import bratafen.CSR.CSRInfo;
import bratafen.profiles.ProfileGenerator;
import bratafen.profiles.ProfileInfo;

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
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.DirectoryString;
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
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import sun.security.pkcs10.PKCS10;
import sun.security.pkcs11.SunPKCS11;
import sun.security.x509.X500Name;

public class CreateSoftCertificate {

    /**
     * Set to a new Bouncy Castle instance on every call to createSoftTokenCertificate;
     * JcaX509CertificateConverter uses it to turn the built certificate into a JCA
     * X509Certificate.
     */
    Provider providerBC;
    
    /**
     * serialNumber must be a decimal integer string, since it becomes the certificate serial
     * through new BigInteger, and it is also the PKCS#12 alias. password protects both the key
     * entry and the whole store. keySize is the RSA modulus size in bits, and profileData is the
     * serialized profile given to ProfileGenerator.
     */
    public String createSoftTokenCertificate(CSRInfo csrDetails, String password, String serialNumber, 
            int keySize, byte[] profileData,String pkcs11ConfigData,String Pkcs11Pin) throws Exception
    {
        SunPKCS11 provider = null;
        providerBC = new BouncyCastleProvider();
        // Security.addProvider does nothing and returns -1 when a provider named "BC" is already
        // installed, so on later calls the "BC" lookups below resolve to the first instance
        // registered.
        Security.addProvider(providerBC);
        
        //PKCS11
        provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData);
        Security.addProvider(provider);
        // Everything that uses the token sits inside this try, so the finally block unregisters
        // the provider even when key lookup, parsing or signing throws.
        try {
        char[] pin = Pkcs11Pin.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        // A PKCS11 keystore takes no input stream; load(null, pin) logs in to the token, and a
        // wrong PIN throws here before any key is generated.
        keyStore.load(null, pin);

        ProfileGenerator profGen=new ProfileGenerator();
        // The profile supplies the validity in days, the issuing CA alias, the basic-constraint
        // code and, for each extension, a use flag, a critical flag and its data string.
        ProfileInfo certificateProfile=profGen.extractCertificateProfile(profileData);
        int validity =certificateProfile.getProfileValidity();
        String signatureAlgorithm = csrDetails.getSignatureAlgorithm();
        String issuingAlias=certificateProfile.getIssuingCAalias();
        
        // The key pair is made in software by Bouncy Castle, not on the token, which is why the
        // private key can be exported into the PKCS#12 store at the end.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "BC");
        keyGen.initialize(keySize);
        KeyPair pair = keyGen.generateKeyPair();
        PrivateKey privateKey = pair.getPrivate();
        PublicKey publicKey = pair.getPublic();

        // Maps X509Principal attribute OIDs to values. Only non-null CSRInfo fields are added, so
        // an empty string still becomes an attribute with an empty value.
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
        if (custom_oid.size() > 0) {
            for (int i = 0; i < custom_oid.size(); i++) {
                if (custom_oid.get(i) != null) {
                    if (custom_oid.get(i).contains(",")) {
                        String[] split = custom_oid.get(i).split(",");
                        attrs.put((new DERObjectIdentifier(split[0].trim())), split[1].trim());
                    }
                }
            }

        }
        //generate
        String sigAlg = csrDetails.getSignatureAlgorithm();

        // The request carries the new public key and is signed by encodeAndSign with the matching
        // private key under the CSR's signature algorithm, with the subject DER built from attrs.
        PKCS10 pkcs10 = new PKCS10(publicKey);
        Signature signature = Signature.getInstance(sigAlg, provider);
        signature.initSign(privateKey);

        X500Name x500name = new X500Name(new X509Principal(attrs).getEncoded());
        pkcs10.encodeAndSign(x500name, privateKey, sigAlg);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(baos);
        // print writes the request as PEM text; the later steps read the subject back out of this
        // text rather than using attrs directly.
        pkcs10.print(stream);
        byte[] csrdata = baos.toByteArray();
        try {
            if(stream!=null)
                stream.close();
            if(baos!=null)
                baos.close();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // The success check only logs. Processing continues in both branches, and a bad request
        // shows up later as a null from parseCSR.
        String pkcs10Request = new String(csrdata);
        if (pkcs10Request != null && !"".equals(pkcs10Request)) {
            System.out.println("PKCS10 Request generated successfully !!!!");
        } else {
            System.out.println("Error in PKCS10 Request generation !!");
        }


        
        Date issuedDate = new Date();
        Calendar calendar = Calendar.getInstance();
        // Validity is a count of days added to the current time. A profile validity of 365 gives
        // an expiry one year after issuedDate, to within the milliseconds between the two clock
        // reads.
        calendar.add(Calendar.DATE, validity);
        Date expiryDate = calendar.getTime();
        
        //certificate Generation
        PKCS10CertificationRequest csr = parseCSR(pkcs10Request);
        org.bouncycastle.asn1.x500.X500Name x500Name = csr.getSubject();
        PublicKey authorityKey = null;
        PrivateKey signerKey = null;
        X509v3CertificateBuilder certificateBuilder=null;      
        X509Certificate caCert = null;
        // A second keystore handle on the same token, logged in with the same PIN. If issuingAlias
        // has no certificate, getCertificate returns null and the following line throws.
        KeyStore store = KeyStore.getInstance("PKCS11", provider);
        store.load(null, pin);
        
        caCert = (X509Certificate) store.getCertificate(issuingAlias);
        authorityKey = caCert.getPublicKey();
        // Building the principal from the encoded subject keeps the exact DER of the request's
        // name in the certificate.
        X500Principal principal = new X500Principal(x500Name.getEncoded());
        
        // With the PKCS#11 provider this returns a handle to a key kept on the token, so the
        // signature made by the ContentSigner later is computed by the token.
        signerKey = (PrivateKey) store.getKey(issuingAlias, pin);
        
        // The issuer name is taken from the CA certificate's subject; a serialNumber that is not a
        // decimal integer throws NumberFormatException here.
        certificateBuilder = new JcaX509v3CertificateBuilder(caCert, new BigInteger(serialNumber),
                issuedDate, expiryDate, principal, publicKey);
       
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
        
        // The profile code picks the constraint: 99 gives a CA with no path-length limit, -1 gives
        // an end-entity certificate, and any other value n gives a CA with path length n, so 0
        // allows signing end-entity certificates only. The extension is always marked critical.
        int constraint=certificateProfile.getBasicConstraint();
        if(constraint==99)
        {
        certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        else if(constraint==-1)
        {
        certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        }
        else 
        {
            certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(constraint));
        }
        
        // add authority key identifier extension
        if(certificateProfile.isauthorityKeyInfoUse())
        {
        // The authority key identifier is derived from the CA certificate's public key, so it
        // matches that CA's own subject key identifier only when both use the same derivation.
        certificateBuilder.addExtension(Extension.authorityKeyIdentifier, certificateProfile.isauthorityKeyInfoCritical(), extUtils.createAuthorityKeyIdentifier(authorityKey));
        }
        // add subject key identifier extension
        if(certificateProfile.issubjectKeyInfoUse())
        {
        // The subject key identifier is computed from the newly generated public key.
        certificateBuilder.addExtension(Extension.subjectKeyIdentifier, certificateProfile.issubjectKeyInfoCritical(), extUtils.createSubjectKeyIdentifier(publicKey));
        }         

     //key usage profile check
     if(certificateProfile.iskeyUsageUse())
     {
     // The key usage string must hold at least nine comma-separated booleans, in the order
     // digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement,
     // keyCertSign, cRLSign, encipherOnly, decipherOnly. Any piece other than "true", ignoring
     // case, counts as false. For example, "true,false,true,false,false,false,false,false,false"
     // yields digitalSignature | keyEncipherment.
     String[] KU=certificateProfile.getKeyUsage().split(",");    
     boolean isDS = Boolean.parseBoolean(KU[0]);
     boolean isNR = Boolean.parseBoolean(KU[1]);
     boolean isKE = Boolean.parseBoolean(KU[2]);
     boolean isDE = Boolean.parseBoolean(KU[3]);
     boolean isKA = Boolean.parseBoolean(KU[4]);
     boolean isKCS = Boolean.parseBoolean(KU[5]);
     boolean isCS = Boolean.parseBoolean(KU[6]);
     boolean isEO = Boolean.parseBoolean(KU[7]);
     boolean isDO = Boolean.parseBoolean(KU[8]);
     
     
     // Each enabled flag ORs in its KeyUsage bit constant, and disabled flags contribute 0.
     KeyUsage ku = new KeyUsage((isDS ? KeyUsage.digitalSignature : 0) | (isNR ? KeyUsage.nonRepudiation : 0)
                             | (isKE ? KeyUsage.keyEncipherment : 0) | (isDE ? KeyUsage.dataEncipherment : 0) |
                             (isKA ? KeyUsage.keyAgreement : 0) | (isKCS ? KeyUsage.keyCertSign : 0) |
                             (isCS ? KeyUsage.cRLSign : 0) | (isEO ? KeyUsage.encipherOnly : 0) | 
                             (isDO ? KeyUsage.decipherOnly : 0));
     certificateBuilder.addExtension(Extension.keyUsage, certificateProfile.iskeyUsageCritical(), ku);
     }
     
 
    //extendedKeyUsage profile check
    if(certificateProfile.isextendedKeyUsageUse())
     {
    // Nine comma-separated booleans select, in order, serverAuth, clientAuth, smartcardlogon,
    // timeStamping, codeSigning, emailProtection, ipsecEndSystem, ipsecTunnel and ipsecUser. Fewer
    // than nine pieces throw ArrayIndexOutOfBoundsException.
    String[] EKU=certificateProfile.getExtendedKeyUsage().split(",");
    boolean[] ekeyusage={Boolean.parseBoolean(EKU[0]),Boolean.parseBoolean(EKU[1]),Boolean.parseBoolean(EKU[2]),
                         Boolean.parseBoolean(EKU[3]),Boolean.parseBoolean(EKU[4]),Boolean.parseBoolean(EKU[5]),
                         Boolean.parseBoolean(EKU[6]),Boolean.parseBoolean(EKU[7]),Boolean.parseBoolean(EKU[8])};
    ASN1EncodableVector purposes = new ASN1EncodableVector();
    if (ekeyusage[0]) {
                    purposes.add(KeyPurposeId.id_kp_serverAuth);
                }

                if (ekeyusage[1]) {
                    purposes.add(KeyPurposeId.id_kp_clientAuth);
                }

                if (ekeyusage[2]) {
                    purposes.add(KeyPurposeId.id_kp_smartcardlogon);
                }

                if (ekeyusage[3]) {
                    purposes.add(KeyPurposeId.id_kp_timeStamping);
                }

                if (ekeyusage[4]) {
                    purposes.add(KeyPurposeId.id_kp_codeSigning);
                }

                if (ekeyusage[5]) {
                    purposes.add(KeyPurposeId.id_kp_emailProtection);
                }

                if (ekeyusage[6]) {
                    purposes.add(KeyPurposeId.id_kp_ipsecEndSystem);
                }

                if (ekeyusage[7]) {
                    purposes.add(KeyPurposeId.id_kp_ipsecTunnel);
                }

                if (ekeyusage[8]) {
                    purposes.add(KeyPurposeId.id_kp_ipsecUser);
                }

                // The extension is added whenever the profile enables it, even if no purpose flag
                // is true, in which case the sequence is empty.
                certificateBuilder.addExtension(Extension.extendedKeyUsage, certificateProfile.isextendedKeyUsageCritical(), new DERSequence(purposes));
     }
            
    
    // AIA
    if(certificateProfile.isauthorityInfoAccessUse())
    {
    // The first comma-separated part becomes the caIssuers URI and the second the OCSP URI, and
    // any further parts are ignored. A leading comma, as in ",x", yields an empty caIssuers URI
    // followed by the OCSP entry.
    String[] AIA=certificateProfile.getAuthorityInfoAccess().split(",");    
    ASN1EncodableVector aia_ASN = new ASN1EncodableVector();
    for (int i = 0; i < AIA.length; i++) {

                    if (i == 0) {
                        //ca issuers
                        if (AIA[0] != null) {
                            AccessDescription caIssuers = new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(AIA[0])));
                            aia_ASN.add(caIssuers);
                        }
                    }
                    if (i == 1) {
                        if (AIA[1] != null) {
                            AccessDescription ocsp = new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(AIA[1])));
                            aia_ASN.add(ocsp);
                        }
                    }

                }
    
    certificateBuilder.addExtension(Extension.authorityInfoAccess, certificateProfile.isauthorityInfoAccessCritical(), new DERSequence(aia_ASN));
    }
       
    
     // SAN
    if(certificateProfile.issubjectAlternativeNameUse())
    {
    // Each entry has the form "type#data", where type is the GeneralName tag number 0 to 8 and '^'
    // separates subfields inside data. A type outside 0 to 8 matches no case and leaves that array
    // slot unset. The extension is marked critical regardless of the profile's critical flag.
    String[] SAN=certificateProfile.getSubjectAlternativeName();    
    GeneralName sanNames[] = new GeneralName[SAN.length];
    for (int i = 0; i < SAN.length; i++) {
                    String[] data = SAN[i].split("#");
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
                            sanNames[i] = new GeneralName(GeneralName.otherName, oseq);
                            break;
                        case 1:
                            // For the single-valued types, every '^' is removed, so a trailing
                            // separator such as "user@host^" leaves only the value.
                            SAN_DATA = SAN_DATA.replace("^", "");
                            SAN_DATA = SAN_DATA.trim();
                            sanNames[i] = new GeneralName(GeneralName.rfc822Name, SAN_DATA.trim());
                            break;
                        case 2:
                            SAN_DATA = SAN_DATA.replace("^", "");
                            SAN_DATA = SAN_DATA.trim();
                            sanNames[i] = new GeneralName(GeneralName.dNSName, SAN_DATA);
                            break;
                        case 3:
                            SAN_DATA = SAN_DATA.replace("^", "");
                            SAN_DATA = SAN_DATA.trim();
                            sanNames[i] = new GeneralName(GeneralName.x400Address, new DERIA5String(SAN_DATA));
                            break;
                        case 4:
                            // Only one trailing '^' is stripped here, and the remaining text is
                            // parsed as an X.500 distinguished name by GeneralName.
                            if (SAN_DATA != null && SAN_DATA.length() > 0 && SAN_DATA.charAt(SAN_DATA.length() - 1) == '^') {
                                SAN_DATA = SAN_DATA.substring(0, SAN_DATA.length() - 1);
                            }
                            sanNames[i] = new GeneralName(GeneralName.directoryName, SAN_DATA);
                            break;
                        case 5:
                            // ediPartyName takes "assigner^party"; both parts are required, and
                            // each is wrapped as an explicitly tagged DirectoryString, [0] for the
                            // assigner and [1] for the party.
                            String nameAssigner = SAN_DATA.split("\\^")[0].trim();
                            String partyName = SAN_DATA.split("\\^")[1].trim();
                            ASN1EncodableVector vector = new ASN1EncodableVector();
                            vector.add(new DERTaggedObject(true, 0, new DirectoryString(nameAssigner)));
                            vector.add(new DERTaggedObject(true, 1, new DirectoryString(partyName)));
                            DERSequence seq = new DERSequence(vector);
                            sanNames[i] = new GeneralName(GeneralName.ediPartyName, seq);

                            break;
                        case 6:
                            SAN_DATA = SAN_DATA.replace("^", "");
                            SAN_DATA = SAN_DATA.trim();

                            sanNames[i] = new GeneralName(GeneralName.uniformResourceIdentifier, SAN_DATA);
                            break;
                        case 7:
                            SAN_DATA = SAN_DATA.replace("^", "");
                            SAN_DATA = SAN_DATA.trim();
                            // GeneralName parses the textual IP address, IPv4 or IPv6 with an
                            // optional mask, into its octet form.
                            sanNames[i] = new GeneralName(GeneralName.iPAddress, SAN_DATA);
                            break;
                        case 8:
                            SAN_DATA = SAN_DATA.replace("^", "");
                            SAN_DATA = SAN_DATA.trim();
                            // The string is taken as a dotted OID for the registeredID form.
                            sanNames[i] = new GeneralName(GeneralName.registeredID, SAN_DATA);
                            break;

                    }
               
                }    
    
    certificateBuilder.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(sanNames));
    }
         
    
    
    if(certificateProfile.iscertificatePoliciesUse())
    {
    
        // Each policy entry has the form "oid#notice^cpsUri". The text after '#' must contain '^'
        // with a non-empty CPS part, because String.split drops trailing empty strings and index 1
        // would otherwise not exist.
        String[] CP_DATA=certificateProfile.getCertificatePolicies();
        PolicyInformation[] policyInformation = new PolicyInformation[CP_DATA.length];
        for (int i = 0; i < CP_DATA.length; i++) {
            String id =CP_DATA[i].split("#")[0].trim();
            String data=CP_DATA[i].split("#")[1].trim();
            DEREncodableVector qualifiers = new DEREncodableVector();
            if (!data.split("\\^")[0].isEmpty()) {
               // A non-empty notice becomes a UserNotice with BMPString explicit text and no
               // notice reference.
               UserNotice un = new UserNotice(null, new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING, data.split("\\^")[0].trim()));
               PolicyQualifierInfo pqiUNOTICE = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, un);
               qualifiers.add(pqiUNOTICE);
            }


            if (!data.split("\\^")[1].isEmpty()) {
                // This PolicyQualifierInfo constructor builds a CPS-pointer qualifier holding the
                // given URI string.
                PolicyQualifierInfo pqiCPS = new PolicyQualifierInfo(data.split("\\^")[1].trim());
                qualifiers.add(pqiCPS);

            }

            // Each policy is added with its qualifier sequence, which stays empty when neither
            // part gives a qualifier.
            policyInformation[i] = new PolicyInformation(new DERObjectIdentifier(id), new DERSequence(qualifiers));
        }
        certificateBuilder.addExtension(Extension.certificatePolicies, certificateProfile.iscertificatePoliciesCritical(), new CertificatePolicies(policyInformation));     
        
    }
    
    if(certificateProfile.iscrlDistPtUse())
    {
    // The whole profile string is one URI, placed as the full name of a single distribution point
    // with no reasons or CRL issuer.
    String CDP_DATA=certificateProfile.getCrlDistPt(); 
    DistributionPointName distpointone = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CDP_DATA)));
    DistributionPoint[] distPoints = new DistributionPoint[1];
    distPoints[0] = new DistributionPoint(distpointone, null, null);
    certificateBuilder.addExtension(Extension.cRLDistributionPoints,certificateProfile.iscrlDistPtCritical(), new CRLDistPoint(distPoints)); 
    }
      //sign the certificate with the CA key and pack it with the new key pair into a PKCS12 store
      ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(signerKey);
      X509Certificate signedCert = new JcaX509CertificateConverter().setProvider(providerBC).getCertificate(certificateBuilder.build(signer));
      ByteArrayOutputStream kaos=new ByteArrayOutputStream();
      // load(null, null) initialises an empty in-memory PKCS#12 store before the entry is added.
      KeyStore pkcs12Store = KeyStore.getInstance("PKCS12", "BC");
      pkcs12Store.load(null, null);

      // The chain holds only the new certificate; the CA certificate is not included.
      Certificate[] certChain = { signedCert };
      pkcs12Store.setKeyEntry(serialNumber, privateKey, password.toCharArray(), certChain);
      pkcs12Store.store(kaos,password.toCharArray());
      kaos.flush();
      kaos.close();
      byte[] storeData=kaos.toByteArray();
      // The Base64 text of the PKCS#12 bytes is returned; a caller decodes it and opens it with
      // the same password.
      String keystoreData=new String(Base64.encode(storeData));
      return keystoreData;
        } finally {
            // the token provider serves this call only
            Security.removeProvider(provider.getName());
            // Provider.clear empties the provider's property map so it no longer resolves any
            // algorithm.
            provider.clear();
        }
    }

 
    /**
     * Parses PEM text into a Bouncy Castle PKCS#10 request. It returns null when the first PEM
     * object is not a certification request or when reading fails, so callers must check the
     * result. Registering another Bouncy Castle instance has no effect if one is already
     * installed.
     */
    private PKCS10CertificationRequest parseCSR(String pem) {
        Security.addProvider(new BouncyCastleProvider());
        PKCS10CertificationRequest csr = null;
        ByteArrayInputStream pemStream = null;
        try {
            // Every Java platform supports UTF-8, so the catch branch does not run in practice;
            // PEM text is ASCII.
            pemStream = new ByteArrayInputStream(pem.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        Reader pemReader = new BufferedReader(new InputStreamReader(pemStream));
        PEMParser pemParser = new PEMParser(pemReader);
        try {
            // Only the first PEM object in the text is read, and any that follow are ignored.
            Object parsedObj = pemParser.readObject();
            if (parsedObj instanceof PKCS10CertificationRequest) {
                csr = (PKCS10CertificationRequest) parsedObj;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return csr;
    }
      
 
public static void main(String args[])
{
try
{
byte[] data=null;

try{
// The whole config file is read in one call, using available() as the byte count, and its text is
// echoed. A read failure prints the trace and ends main.
FileInputStream fis=new FileInputStream("D:\\etokenconfigold.cfg");
data = new byte[fis.available()];
fis.read(data);
fis.close();
System.out.println(new String(data));
}
catch(Exception ex)
{
ex.printStackTrace();
return;
}


// The PEM request lines are joined with no line breaks between them, and the result is passed as
// the request argument.
String csrdata="-----BEGIN CERTIFICATE REQUEST-----"+
"MIICzTCCAbUCAQAwgYcxCzAJBgNVBAYTAkdCMRYwFAYDVQQIEw1TdGFmZm9yZHNo"+
"aXJlMRcwFQYDVQQHEw5TdG9rZSBvbiBUcmVudDEjMCEGA1UEChMaUmVkIEtlc3Ry"+
"ZWwgQ29uc3VsdGluZyBMdGQxIjAgBgNVBAMTGXRlc3RjZXJ0LnJlZGtlc3RyZWwu"+
"Y28udWswggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDWLeW88IeAIa3n"+
"23R99i874fh0jetf+STsGPgkfGXGJ++tclKGk3MJE0ijD4PNaxGXUCNULgn2ROyy"+
"bm5sTmGzpEOD+1AAAyV+pLQoFNkHEFuudGqVM6XkPWfqaM2vKvdzUbPPC0X/MfDF"+
"GPxc8AY3TUM385c9c9/WOIF6NUcAvAFIQF0zG7evzJZBqDb4enUnatMSLHmxRWMi"+
"1JeHtfLINXhNitHewEQWgIB3j1xmh7CPO5FeTb6HzQDxc+f7uMisY6s9J/Ph3GeO"+
"CeIDooqU8jnfV5eGEzIMH5CFMZjajrNKF4DYK3YRyUI0K66+v0KILoUntEs++M20"+
"LhOn+VE9AgMBAAGgADANBgkqhkiG9w0BAQUFAAOCAQEAUWE7oBX3SLjYNM53bsBO"+
"lNGnsgAp1P1fiCPpEKaZGEOUJ2xOguIHSu1N1ZigKpWmiAAZxuoagW1R/ANM3jXp"+
"vCLVBRv40AHCFsot9udrdCYjI43aDHAaYvLmT4/Pvpntcn0/7+g//elAHhr9UIoo"+
"MZwwwo6yom67Jwfw/be/g7Mae7mPHZ2lsQTS02hEeqVynIRk2W9meQULrt+/atog"+
"0mqJSBx0WswtHliTc+nXFpQrwFIEzVuPGCOVw7LmCfNmHNCkZVuRSJB/9MdLmrfw"+
"chPI3NeTGSe+BZfsOtpt2/7j+bqeYKFu8B0stLoJBEnihxUoV18uZOmOeuVuX1N6"+
"nA==-----END CERTIFICATE REQUEST-----";

	String pkcs11Config=new String(data);

	String profiledata="rO0ABXNyAB5lbXVkaHJhY20ucHJvZmlsZXMuUHJvZmlsZUluZm8FAgbIiHdjGwIAHkkAD2Jhc2ljQ29uc3RyYWludFoAHWlzYXV0aG9yaXR5SW5mb0FjY2Vzc0NyaXRpY2FsWgAYaXNhdXRob3JpdHlJbmZvQWNjZXNzVXNlWgAaaXNhdXRob3JpdHlLZXlJbmZvQ3JpdGljYWxaABVpc2F1dGhvcml0eUtleUluZm9Vc2VaAB1pc2NlcnRpZmljYXRlUG9saWNpZXNDcml0aWNhbFoAGGlzY2VydGlmaWNhdGVQb2xpY2llc1VzZVoAE2lzY3JsRGlzdFB0Q3JpdGljYWxaAA5pc2NybERpc3RQdFVzZVoAGmlzZXh0ZW5kZWRLZXlVc2FnZUNyaXRpY2FsWgAVaXNleHRlbmRlZEtleVVzYWdlVXNlWgASaXNrZXlVc2FnZUNyaXRpY2FsWgANaXNrZXlVc2FnZVVzZVoAIGlzc3ViamVjdEFsdGVybmF0aXZlTmFtZUNyaXRpY2FsWgAbaXNzdWJqZWN0QWx0ZXJuYXRpdmVOYW1lVXNlWgAYaXNzdWJqZWN0S2V5SW5mb0NyaXRpY2FsWgATaXNzdWJqZWN0S2V5SW5mb1VzZUkAD3Byb2ZpbGVWYWxpZGl0eUwAE2F1dGhvcml0eUluZm9BY2Nlc3N0ABJMamF2YS9sYW5nL1N0cmluZztMABBhdXRob3JpdHlLZXlJbmZvcQB+AAFbABNjZXJ0aWZpY2F0ZVBvbGljaWVzdAATW0xqYXZhL2xhbmcvU3RyaW5nO0wACWNybERpc3RQdHEAfgABTAAQZXh0ZW5kZWRLZXlVc2FnZXEAfgABTAAKaXNzdWVyVHlwZXEAfgABTAAOaXNzdWluZ0NBYWxpYXNxAH4AAUwACGtleVVzYWdlcQB+AAFMAAtwcm9maWxlTmFtZXEAfgABTAASc2lnbmF0dXJlQWxnb3JpdGhtcQB+AAFbABZzdWJqZWN0QWx0ZXJuYXRpdmVOYW1lcQB+AAJMAA5zdWJqZWN0S2V5SW5mb3EAfgABeHAAAABjAAAAAAAAAAAAAAABAAAAAAAAAAp0AAEscHBwdAA1ZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2V0AARzZWxmcHQAMnRydWUsZmFsc2UsZmFsc2UsZmFsc2UsdHJ1ZSxmYWxzZSx0cnVlLGZhbHNlLGZhbHNlcHBwcA==";
        // The embedded Base64 text is decoded into the profile bytes passed to the generator.
        byte[] profileData=Base64.decode(profiledata.getBytes());
	String pkcs11Pin="YOUR_PKCS11_PIN";

	CSRInfo csrDetails=new CSRInfo();
	csrDetails.setCommonname("testuser");
	csrDetails.setSignatureAlgorithm("SHA256WithRSA");
	csrDetails.setKeyAlgorithm("RSA-2048");
	CertificateGenerator generator=new CertificateGenerator();
	// The generator receives serial "1001", the PEM request, the profile bytes, the token config
	// text and the PIN; its return value is not used, and any exception is printed by the outer
	// catch.
	generator.createX509Certificate("1001",csrdata, profileData,pkcs11Config,pkcs11Pin);		
}
catch(Exception ex)
{
ex.printStackTrace();
}
}
    

}
