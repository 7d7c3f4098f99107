/*
 * Builds and signs version-2 X.509 CRLs with BouncyCastle's X509V2CRLGenerator. Every method reads
 * validity, number, date and algorithm from a CRLInfo and sets the issuer, update times and
 * signature algorithm. It adds a non-critical authority key identifier and CRL number, copies
 * existing entries and appends revocations where needed, then signs through the named token
 * provider and returns DER bytes. Each method deregisters and clears the token provider in its
 * finally block, so a provider serves one call only.
 */
package bratafen.CRL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

public class CRLProvider {

	/**
	 * Registration is skipped if BouncyCastle is already installed, and exceptions here are only
	 * printed.
	 */
	public CRLProvider()
	{
		Provider providerBC = null;
		try {
			 providerBC = new BouncyCastleProvider();
			Security.addProvider(providerBC);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * nextUpdate is counted from the current clock, not from CRLDate. With validity 7 and CRLDate
	 * set to the day before, thisUpdate is that earlier day and nextUpdate is seven days from now.
	 */
	public byte[] createCRL(CRLInfo crldetails, X509Certificate caCrlCert, PrivateKey caCrlPrivateKey, Provider tokenprovider ) throws Exception
	{
		try {
		int validity		= crldetails.getCRLValidity();
		int crlnumber		= crldetails.getCRLNumber();
		Date startDate      = crldetails.getCRLDate();
		String signatureAlgo= crldetails.getSignatureAlgorithm();

		X509V2CRLGenerator crlGen = new X509V2CRLGenerator();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE,validity);
		Date nextUpdate = calendar.getTime();
		crlGen.setIssuerDN(caCrlCert.getSubjectX500Principal());
		crlGen.setThisUpdate(startDate);
		crlGen.setNextUpdate(nextUpdate);
		crlGen.setSignatureAlgorithm(signatureAlgo);
		// The identifier is derived from the CA certificate, so it changes only if a different CA
		// certificate is passed.
		crlGen.addExtension(X509Extensions.AuthorityKeyIdentifier,
                false, new AuthorityKeyIdentifierStructure(caCrlCert));
		crlGen.addExtension(X509Extensions.CRLNumber,false,new CRLNumber(BigInteger.valueOf(crlnumber)));

		// Signing uses the token provider's name, so it has to still be registered at this point.
		// It is removed only after encoding, or when anything fails.
		X509CRL crl = crlGen.generateX509CRL(caCrlPrivateKey, tokenprovider.getName() );
		byte[] crldata = crl.getEncoded();

		return crldata;
		} finally {
		// Runs on success and failure alike, so a new provider must be configured for every call.
		Security.removeProvider(tokenprovider.getName());
		tokenprovider.clear();
		}

	}


	public byte[] updateCRL(CRLInfo crldetails, X509Certificate caCrlCert, PrivateKey caCrlPrivateKey, X509CRL existingCRL, Provider tokenprovider ) throws Exception
	{
		try {
		int validity		= crldetails.getCRLValidity();
		int crlnumber		= crldetails.getCRLNumber();
		Date startDate      = crldetails.getCRLDate();
		String signatureAlgo= crldetails.getSignatureAlgorithm();
		
		X509V2CRLGenerator crlGen = new X509V2CRLGenerator();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE,validity);
		Date nextUpdate = calendar.getTime();
		crlGen.setIssuerDN(caCrlCert.getSubjectX500Principal());
		crlGen.setThisUpdate(startDate);
		crlGen.setNextUpdate(nextUpdate);
		crlGen.setSignatureAlgorithm(signatureAlgo);
		// The revoked entries of existingCRL are copied into this generator. Its dates, number and
		// extensions are replaced by the values set here.
		crlGen.addCRL(existingCRL);
		crlGen.addExtension(X509Extensions.AuthorityKeyIdentifier,
                false, new AuthorityKeyIdentifierStructure(caCrlCert));
		crlGen.addExtension(X509Extensions.CRLNumber,false,new CRLNumber(BigInteger.valueOf(crlnumber)));

		X509CRL crl = crlGen.generateX509CRL(caCrlPrivateKey,tokenprovider.getName());
		byte[] crldata = crl.getEncoded();
		
		return crldata;
		} finally {
		Security.removeProvider(tokenprovider.getName());
		tokenprovider.clear();
		}

	}


	public byte[] revokeCertificate(CRLInfo crldetails, X509Certificate caCrlCert, PrivateKey caCrlPrivateKey, X509CRL existingCRL, Provider tokenprovider, BigInteger serialnumber, int revoke_mode ) throws Exception
	{
		try {
		int validity		= crldetails.getCRLValidity();
		int crlnumber		= crldetails.getCRLNumber();
		Date startDate      = crldetails.getCRLDate();
		String signatureAlgo= crldetails.getSignatureAlgorithm();
		
		X509V2CRLGenerator crlGen = new X509V2CRLGenerator();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE,validity);
		Date nextUpdate = calendar.getTime();
		crlGen.setIssuerDN(caCrlCert.getSubjectX500Principal());
		crlGen.setThisUpdate(startDate);
		crlGen.setNextUpdate(nextUpdate);
		crlGen.setSignatureAlgorithm(signatureAlgo);
		
		crlGen.addCRL(existingCRL);

		// Codes outside 0–9 keep the value 0, which is CRLReason.unspecified, the same as code 9.
		// For example, revoke_mode 5 maps to keyCompromise, whose value is 1.
		int crlrevoke_mode = 0;

		/* map the caller's revoke mode to a CRL reason code */
		if(revoke_mode == 0 ) crlrevoke_mode = CRLReason.aACompromise; 
		if(revoke_mode == 1 ) crlrevoke_mode = CRLReason.affiliationChanged; 
		if(revoke_mode == 2 ) crlrevoke_mode = CRLReason.cACompromise; 
		if(revoke_mode == 3 ) crlrevoke_mode = CRLReason.certificateHold; 
		if(revoke_mode == 4 ) crlrevoke_mode = CRLReason.cessationOfOperation; 
		if(revoke_mode == 5 ) crlrevoke_mode = CRLReason.keyCompromise; 
		if(revoke_mode == 6 ) crlrevoke_mode = CRLReason.privilegeWithdrawn; 
		if(revoke_mode == 7 ) crlrevoke_mode = CRLReason.removeFromCRL; 
		if(revoke_mode == 8 ) crlrevoke_mode = CRLReason.superseded; 
		if(revoke_mode == 9 ) crlrevoke_mode = CRLReason.unspecified; 
		

		// The revocation date is CRLDate, the same instant as thisUpdate. A serial already present
		// in existingCRL is appended as a second entry rather than replaced.
		crlGen.addCRLEntry(serialnumber,startDate,crlrevoke_mode);

		crlGen.addExtension(X509Extensions.AuthorityKeyIdentifier,
                false, new AuthorityKeyIdentifierStructure(caCrlCert));

		
		crlGen.addExtension(X509Extensions.CRLNumber,false,new CRLNumber(BigInteger.valueOf(crlnumber)));

		X509CRL crl = crlGen.generateX509CRL(caCrlPrivateKey, tokenprovider.getName());
		byte[] crldata = crl.getEncoded();
		
		return crldata;
		} finally {
		Security.removeProvider(tokenprovider.getName());
		tokenprovider.clear();
		}

	}

	/**
	 * The map must hold at least one entry, because both the issuer name and the authority key
	 * identifier come from the certificate parsed last. When it holds several, the map's iteration
	 * order decides which certificate that is.
	 */
	public byte[] revokeCertificateBulk(CRLInfo crldetails, PrivateKey caCrlPrivateKey, X509CRL existingCRL, Map<String,byte[]> userCert, Provider tokenprovider ) throws Exception
	{
		try {

		int validity		= crldetails.getCRLValidity();
		int crlnumber		= crldetails.getCRLNumber();
		Date startDate      = crldetails.getCRLDate();
		String signatureAlgo= crldetails.getSignatureAlgorithm();

		X509V2CRLGenerator crlGen = new X509V2CRLGenerator();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE,validity);
		Date nextUpdate = calendar.getTime();
		
		X509Certificate caCrlCertall = null;
			
		int crlrevoke_mode = 0;

		if(userCert.size() > 0 ) {
			Iterator it = userCert.entrySet().iterator();

			while (it.hasNext()) {

				Map.Entry pair = (Map.Entry) it.next();

				
				/* parsing user related info: key is "serial~mode~date" */

				DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

				byte[] certData     = null;
				BigInteger serialnumber = null;
				int revoke_mode         = 0;
				Date revokeDate         = null;

				// "4660~5~<date>" gives serial 4660, reason keyCompromise and the parsed
				// revocation date. The pattern matches Date.toString() output and reads day and
				// month names in the default locale. A missing part or bad value throws, and the
				// finally block still removes the provider.
				String[] snoAndMode = ((String) pair.getKey()).split("~");
				serialnumber        = new BigInteger(snoAndMode[0]);
				revoke_mode         = Integer.parseInt(snoAndMode[1]);
				revokeDate          = df.parse(snoAndMode[2]);
				certData            = (byte[]) pair.getValue();

				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				InputStream in = new ByteArrayInputStream(certData);
				caCrlCertall   = (X509Certificate) certFactory.generateCertificate(in);

				// Each certificate's subject overwrites the previous issuer. The issuer is never
				// taken from existingCRL.
				crlGen.setIssuerDN(caCrlCertall.getSubjectX500Principal());

				crlrevoke_mode = 0;

				if(revoke_mode == 0 ) crlrevoke_mode = CRLReason.aACompromise; 
				if(revoke_mode == 1 ) crlrevoke_mode = CRLReason.affiliationChanged; 
				if(revoke_mode == 2 ) crlrevoke_mode = CRLReason.cACompromise; 
				if(revoke_mode == 3 ) crlrevoke_mode = CRLReason.certificateHold; 
				if(revoke_mode == 4 ) crlrevoke_mode = CRLReason.cessationOfOperation; 
				if(revoke_mode == 5 ) crlrevoke_mode = CRLReason.keyCompromise; 
				if(revoke_mode == 6 ) crlrevoke_mode = CRLReason.privilegeWithdrawn; 
				if(revoke_mode == 7 ) crlrevoke_mode = CRLReason.removeFromCRL; 
				if(revoke_mode == 8 ) crlrevoke_mode = CRLReason.superseded; 
				if(revoke_mode == 9 ) crlrevoke_mode = CRLReason.unspecified; 


				crlGen.addCRLEntry(serialnumber,revokeDate,crlrevoke_mode);

			}
		}

		crlGen.addExtension(X509Extensions.AuthorityKeyIdentifier,
                	false, new AuthorityKeyIdentifierStructure(caCrlCertall));

		// These values are set after the loop, and addCRL appends the old entries after the new
		// revocations, so the encoded list starts with this call's entries.
		crlGen.setThisUpdate(startDate);
		crlGen.setNextUpdate(nextUpdate);
		crlGen.setSignatureAlgorithm(signatureAlgo);
		crlGen.addCRL(existingCRL);

		crlGen.addExtension(X509Extensions.CRLNumber,false,new CRLNumber(BigInteger.valueOf(crlnumber)));

		X509CRL crl = crlGen.generateX509CRL(caCrlPrivateKey, tokenprovider.getName());
		byte[] crldata = crl.getEncoded();
		
		return crldata;
		} finally {
		Security.removeProvider(tokenprovider.getName());
		tokenprovider.clear();
		}

	}

}
