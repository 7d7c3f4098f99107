/*
 * Signs CRLs with a private key held on a PKCS#11 token. Each public method registers BouncyCastle
 * and builds a SunPKCS11 provider from inline configuration. It logs into the provider's key store
 * with the PIN, parses the CA certificate and fetches the signing key by alias, then hands all of
 * them to CRLProvider, which returns the DER-encoded CRL. The token provider sits in the global
 * Security list only for the length of the call, so concurrent calls share that registry.
 */
package bratafen.CRL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.pkcs11.SunPKCS11;

public class CRLGenerator {

	/**
	 * Builds a CRL with no revoked entries. pkcs11Config may hold several inline SunPKCS11
	 * configurations separated by "~". They are tried in order and the first whose key store opens
	 * with the PIN is used, so "cfgA~cfgB" falls back to cfgB only if cfgA throws. certData may be
	 * DER or PEM, as CertificateFactory accepts both.
	 */
	public byte[] createCRL(CRLInfo crldetails, byte[] certData, String signerAlias, String pkcs11Config, String pkcs11Pin) throws Exception
	{
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;

		String[] pkcs11ConfigData = pkcs11Config.split("~");

		char[] pin = pkcs11Pin.toCharArray();

		Provider providerBC = new BouncyCastleProvider();
		// addProvider returns -1 without adding anything when a provider of that name is already
		// installed, so calling this on every request registers BouncyCastle only once.
		Security.addProvider(providerBC);

		KeyStore store = null;

		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			
			// The "--" prefix makes configure read the rest of the string as the configuration
			// text itself rather than as a file path, and each call yields a new provider
			// instance.
			try {
				/* create new config stream using string of each provider */
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11",tempProvider);
				// A null stream means the token is opened by logging in with the PIN. A wrong PIN
				// or unavailable slot throws here, and the catch moves on to the next entry.
				store.load(null,pin);
				
				System.out.println("loaded successfully");
				
				provider = tempProvider;
				break;
			} catch (Exception e) {
				
				e.printStackTrace();
			
				try {
					// A failed entry is deregistered so that it is not left in the global provider
					// list. If configuring the SunPKCS11 provider itself threw, tempProvider still holds
					// the previous entry (or null), so this may remove the wrong provider or
					// throw.
					Security.removeProvider(tempProvider.getName());
				} catch(Exception ex) {
					System.out.println("unable to remove provider");
				}
			
			}
		}
		
		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream in 				   = new ByteArrayInputStream(certData);
			X509Certificate caCert         = (X509Certificate) certFactory.generateCertificate(in);
			// The PIN doubles as the key password. KeyStore.getKey returns null when the alias is
			// absent.
			PrivateKey signerKey 		   = (PrivateKey) store.getKey(signerAlias, pkcs11Pin.toCharArray());
			CRLProvider crl				   = new CRLProvider();
			byte[] crlData				   = crl.createCRL(crldetails, caCert, signerKey, provider);
				
			// CRLProvider has already removed and cleared this provider in its finally block, and
			// removeProvider returns silently for a name that is no longer registered.
			Security.removeProvider(provider.getName());
			provider.clear();
			return crlData;
		}
		catch(Exception e) { 
			// On failure the token provider is removed before rethrowing so that a later call can
			// register a provider under the same name. If no config entry loaded, there is none.
			if (provider != null) Security.removeProvider(provider.getName());
			throw e; 

		} 
	}
	
	/**
	 * Uses the same token selection as createCRL, but the new CRL carries over the revoked entries
	 * of existingCRL, re-signed with fresh dates and the CRL number from crldetails.
	 */
	public byte[] updateCRL(CRLInfo crldetails, X509CRL existingCRL, byte[] certData, String signerAlias, String pkcs11Config, String pkcs11Pin) throws Exception
	{
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;

		String[] pkcs11ConfigData = pkcs11Config.split("~");

		char[] pin = pkcs11Pin.toCharArray();

		Provider providerBC = new BouncyCastleProvider();
		Security.addProvider(providerBC);

		KeyStore store = null;

		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			
			try {
				/* create new config stream using string of each provider */
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11",tempProvider);
				store.load(null,pin);
				
				System.out.println("loaded successfully");
				
				provider = tempProvider;
				break;
			} catch (Exception e) {
				
				e.printStackTrace();
			
				try {
					Security.removeProvider(tempProvider.getName());
				} catch(Exception ex) {
					System.out.println("unable to remove provider");
				}
			
			}
		}

		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream in 				   = new ByteArrayInputStream(certData);
			X509Certificate caCert         = (X509Certificate) certFactory.generateCertificate(in);
			PrivateKey signerKey 		   = (PrivateKey) store.getKey(signerAlias, pkcs11Pin.toCharArray());
			CRLProvider crl				   = new CRLProvider();
			byte[] crlData				   = crl.updateCRL(crldetails, caCert, signerKey, existingCRL, provider); 
			
			Security.removeProvider(provider.getName());
			provider.clear();

			return crlData;
		}
		catch(Exception e) { 
			if (provider != null) Security.removeProvider(provider.getName());
			throw e; 

		}
	}

	/**
	 * Adds one revoked serial to the entries copied from existingCRL. serialnumber is read as a
	 * decimal string, so "4660" gives serial 0x1234. A non-numeric value throws inside the try, so
	 * the token provider is still deregistered.
	 */
	public byte[] revokeCertificate(CRLInfo crldetails, X509CRL existingCRL, byte[] certData, String serialnumber, int revoke_mode, String signerAlias, String pkcs11Config, String pkcs11Pin) throws Exception
	{
		SunPKCS11 provider = null;
		SunPKCS11 tempProvider = null;

		String[] pkcs11ConfigData = pkcs11Config.split("~");

		char[] pin = pkcs11Pin.toCharArray();

		Provider providerBC = new BouncyCastleProvider();
		Security.addProvider(providerBC);

		KeyStore store = null;

		for (int i = 0; i < pkcs11ConfigData.length; i++) {
			
			try {
				/* create new config stream using string of each provider */
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11",tempProvider);
				store.load(null,pin);
				
				System.out.println("loaded successfully");
				
				provider = tempProvider;
				break;
			} catch (Exception e) {
				
				e.printStackTrace();
			
				try {
					Security.removeProvider(tempProvider.getName());
				} catch(Exception ex) {
					System.out.println("unable to remove provider");
				}
			
			}
		}

		try
		{			
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream in 				   = new ByteArrayInputStream(certData);
			X509Certificate caCert         = (X509Certificate) certFactory.generateCertificate(in);
			PrivateKey signerKey 		   = (PrivateKey) store.getKey(signerAlias, pkcs11Pin.toCharArray());
			CRLProvider crl				   = new CRLProvider();
			BigInteger sn        		   = new BigInteger(serialnumber);
			byte[] crlData				   = crl.revokeCertificate(crldetails, caCert, signerKey, existingCRL, provider, sn,revoke_mode); 

			Security.removeProvider(provider.getName());
			provider.clear();

			return crlData;
		}
		catch(Exception e) { 
			if (provider != null) Security.removeProvider(provider.getName());
			throw e; 

		}

	}



	/**
	 * Uses a single inline configuration with no "~" fallback. Each map key has the form
	 * "serial~mode~date" and each value is an encoded certificate, and no separate CA certificate
	 * is parsed here.
	 */
	public byte[] revokeCertificateBulk(CRLInfo crldetails, X509CRL existingCRL, Map<String,byte[]> userCert, String signerAlias, String pkcs11Config, String pkcs11Pin) throws Exception
	{
		
		// configure runs before the try, so a bad configuration throws with nothing registered.
		// From addProvider onward, any failure deregisters the provider.
		Provider provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11Config);
			
		try
		{
			Security.addProvider(provider);
			KeyStore store = KeyStore.getInstance("PKCS11", provider);
			store.load(null,pkcs11Pin.toCharArray());
			
			PrivateKey signerKey = (PrivateKey) store.getKey(signerAlias, pkcs11Pin.toCharArray());
			CRLProvider crl		 = new CRLProvider();
			byte[] crlData		 = crl.revokeCertificateBulk(crldetails, signerKey, existingCRL, userCert, provider);

			Security.removeProvider(provider.getName());
			provider.clear();
			
			return crlData;
		}
		catch(Exception e) { 
			Security.removeProvider(provider.getName());
			throw e; 
		}
	}
}
