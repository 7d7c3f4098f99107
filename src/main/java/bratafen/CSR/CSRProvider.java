/*
 * Creates PKCS#10 certificate signing requests with keys held on a PKCS#11 token. Both public
 * methods first try each '~'-separated token configuration in turn until one opens the token
 * keystore with the PIN. They then build an X.500 subject from the non-null CSRInfo fields plus
 * extra identifier/value pairs, sign the request with the token's private key and return its text
 * form. generateTokenCSR makes a new key pair on the token and stores it under the alias with a
 * self-signed certificate, while generateCSRForExistingKey reads the private key and certificate
 * already stored under an alias. Each call registers its providers in the JVM-wide Security list
 * and removes them in a finally block.
 */
package bratafen.CSR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import sun.security.pkcs10.PKCS10;
import sun.security.pkcs11.SunPKCS11;
import sun.security.x509.X500Name;

public class CSRProvider
{

	@SuppressWarnings({ "unchecked", "deprecation" })
	public String generateTokenCSR(String aliasName,
			CSRInfo csrDetails, String pkcs11Config,String Pkcs11Pin) throws Exception
	{

		String pkcs10Request = null;
		SunPKCS11 tempProvider = null;
		// Each '~'-separated segment is one inline configuration, so "cfgA~cfgB" gives two
		// attempts. An empty string gives a single attempt with an empty configuration.
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		SunPKCS11 provider = null;
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		// addProvider returns -1 when a provider with that name is already installed, so addedBC
		// is true only when this call did the registration.
		boolean addedBC = Security.addProvider(providerBC) != -1;
		KeyPairGenerator keyGen = null;
		int loadFailed = 0,i=0;
		KeyStore store = null;
		while (i < pkcs11ConfigData.length)
		{
			try
			{

				// A "--" prefix makes SunPKCS11.configure read the rest as configuration text
				// instead of a file name, and each attempt yields a new provider instance.
				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure(
						"--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				// Loading with the PIN logs in to the token. If anything in this block throws, the
				// loop moves on to the next segment; the first success sets provider and stops the
				// loop.
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
			} catch (Exception e)
			{
				e.printStackTrace();
				// Only failures whose message is "load failed" (ignoring case) are counted, which
				// separates a token that refused the load from having no usable configuration at
				// all.
				if ("load failed".equalsIgnoreCase(e.getMessage()))
					loadFailed++;
				try
				{
					// Any exception from removing the provider is printed and ignored, including
					// one from a null tempProvider when configure itself failed.
					Security.removeProvider(tempProvider.getName());
				} catch (Exception ex)
				{
					System.out.println("unable to remove provider");
				}

			}
			i++;
		}
		// Reached with provider null only when no segment loaded. A counted load failure takes
		// precedence: for example, two failed attempts where one said "load failed" raise "load
		// failed" rather than "pkcs11 not found".
		if (loadFailed > 0 && provider == null)
		{
			throw new Exception("load failed");
		}
		if (provider == null)
		{
			throw new Exception("pkcs11 not found");
		}
		try
		{
		// The generator comes from the token provider, so the new private key is created on the
		// token. The key size must be one the token accepts for the algorithm.
		keyGen = KeyPairGenerator.getInstance(
				csrDetails.getKeyAlgorithm(), provider);
		keyGen.initialize(csrDetails.getKeySize());

		KeyPair pair = keyGen.generateKeyPair();

		PrivateKey privateKey = pair.getPrivate();
		PublicKey publicKey = pair.getPublic();
		Hashtable attrs = new Hashtable();

		// Only non-null fields become subject attributes; an empty string is still added.
		if (csrDetails.getCommonname() != null)
		{
			attrs.put(X509Principal.CN, csrDetails.getCommonname());
		}
		if (csrDetails.getEmail() != null)
		{
			attrs.put(X509Principal.E, csrDetails.getEmail());
		}
		if (csrDetails.getTelephonenumber() != null)
		{
			attrs.put(X509Principal.TELEPHONE_NUMBER,
					csrDetails.getTelephonenumber());
		}
		if (csrDetails.getPseudonym() != null)
		{
			attrs.put(X509Principal.PSEUDONYM, csrDetails.getPseudonym());
		}
		if (csrDetails.getOrganisation() != null)
		{
			attrs.put(X509Principal.O, csrDetails.getOrganisation());
		}
		if (csrDetails.getOrganisationUnit() != null)
		{
			attrs.put(X509Principal.OU, csrDetails.getOrganisationUnit());
		}
		if (csrDetails.getSerialnumber() != null)
		{
			attrs.put(X509Principal.SERIALNUMBER, csrDetails.getSerialnumber());
		}
		if (csrDetails.getLocality() != null)
		{
			attrs.put(X509Principal.L, csrDetails.getLocality());
		}
		if (csrDetails.getStreet() != null)
		{
			attrs.put(X509Principal.STREET, csrDetails.getStreet());
		}

		if (csrDetails.getPostalcode() != null)
		{
			attrs.put(X509Principal.POSTAL_CODE, csrDetails.getPostalcode());
		}

		if (csrDetails.getState() != null)
		{
			attrs.put(X509Principal.ST, csrDetails.getState());
		}
		if (csrDetails.getCountry() != null)
		{
			attrs.put(X509Principal.C, csrDetails.getCountry());
		}

		List<String> custom_oid = csrDetails.getOids();

		if (custom_oid.size() > 0)
		{
			for (int i1 = 0; i1 < custom_oid.size(); i1++)
			{
				if (null != custom_oid.get(i1) && custom_oid.get(i1).contains(","))
				{
					String[] split = custom_oid.get(i1).split(",");
					attrs.put(new DERObjectIdentifier(split[0].trim()),
							split[1].trim());
				}
			}
		}
		String sigAlg = csrDetails.getSignatureAlgorithm();
		PKCS10 pkcs10 = new PKCS10(publicKey);
		// initSign throws if the private key does not suit sigAlg.
		Signature signature = Signature.getInstance(sigAlg, provider);
		signature.initSign(privateKey);
		// Bouncy Castle encodes the attribute table, and the result is reparsed into the JDK
		// X500Name type that PKCS10 needs.
		X500Name x500name = new X500Name(new X509Principal(attrs).getEncoded());

		// encodeAndSign signs the request with the private key and sigAlg. print then writes it as
		// text into baos, and new String turns those bytes into the returned request using the
		// platform default charset.
		pkcs10.encodeAndSign(x500name, privateKey, sigAlg);
		byte[] csrdata;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(baos);
		pkcs10.print(stream);
		csrdata = baos.toByteArray();
		try
		{
			if (stream != null)
			{
				stream.close();
			}
			if (baos != null)
			{
				baos.close();
			}
		} catch (Throwable th)
		{
			th.printStackTrace();
		}
		pkcs10Request = new String(csrdata);

		if (null != pkcs10Request && !"".equals(pkcs10Request))
		{
			System.out.println("PKCS10 Request generated successfully !!!!");
		} else
		{
			System.out.println("Error in PKCS10 Request generation !!");
		}

		// A certificate is built because a private key can be stored in a keystore only together
		// with a certificate chain. It is self-signed with subject and issuer CN=alias and serial
		// 1, and its validity starts and ends at the time of the call.
		X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
		cert.setSerialNumber(BigInteger.ONE);
		cert.setSubjectDN(new X509Principal("CN=" + aliasName));
		cert.setIssuerDN(new X509Principal("CN=" + aliasName)); // note: same as
																// subject
		cert.setPublicKey(publicKey);
		cert.setNotAfter(new Date());
		cert.setNotBefore(new Date());
		cert.setSignatureAlgorithm(csrDetails.getSignatureAlgorithm());

		X509Certificate selfCertificate = cert.generate(privateKey,
				provider.getName());
		// The entry is saved under aliasName with the PIN as its password, and it replaces any
		// entry already stored under that alias.
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);
		keyStore.setKeyEntry(aliasName, privateKey, pin, new X509Certificate[]
		{ selfCertificate });
		System.out.println("Successfully generated PKCS10 request and self signed certificate");

		keyStore = null;
		return pkcs10Request;
		} finally
		{
		// Both providers are removed from the global Security list, on failure too, so every call
		// starts with a fresh registration. Bouncy Castle stays when the caller had registered it.
		Security.removeProvider(provider.getName());
		// provider is never null here, because both not-found paths throw before the try block is
		// entered.
		provider.clear();

		if (addedBC)
			Security.removeProvider(providerBC.getName());
		providerBC.clear();
		provider = null;
		providerBC = null;
		store = null;
		System.gc();
		}
	}

	@SuppressWarnings({  "unchecked", "deprecation" })
	public String generateCSRForExistingKey(String alias,
			CSRInfo csrDetails, String pkcs11Config,String Pkcs11Pin) throws Exception
	{
		SunPKCS11 tempProvider = null;
		String[] pkcs11ConfigData = pkcs11Config.split("~");
		SunPKCS11 provider = null;
		char[] pin = Pkcs11Pin.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		boolean addedBC = Security.addProvider(providerBC) != -1;
		int loadFailed = 0,i=0;
		KeyStore store = null;
		while (i < pkcs11ConfigData.length)
		{
			try
			{

				tempProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure(
						"--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11", tempProvider);
				store.load(null, pin);
				System.out.println("loaded successfully");
				provider = tempProvider;
				break;
			} catch (Exception e)
			{
				e.printStackTrace();
				if ("load failed".equalsIgnoreCase(e.getMessage()))
					loadFailed++;
				try
				{
					Security.removeProvider(tempProvider.getName());
				} catch (Exception ex)
				{
					System.out.println("unable to remove provider");
				}

			}
			i++;
		}
		if (loadFailed > 0 && provider == null)
		{
			throw new Exception("load failed");
		}
		if (provider == null)
		{
			throw new Exception("pkcs11 not found");
		}
		try
		{

		PrivateKey privateKey = (PrivateKey) store.getKey(alias, pin);
		// The alias must name a key entry that has a certificate, such as one generateTokenCSR
		// writes. If no certificate is stored, getCertificate returns null and this line throws,
		// but the finally block still removes the providers.
		PublicKey publicKey = store.getCertificate(alias).getPublicKey();
		Hashtable attrs = new Hashtable();

		if (csrDetails.getCommonname() != null)
		{
			attrs.put(X509Principal.CN, csrDetails.getCommonname());
		}
		if (csrDetails.getEmail() != null)
		{
			attrs.put(X509Principal.E, csrDetails.getEmail());
		}
		if (csrDetails.getTelephonenumber() != null)
		{
			attrs.put(X509Principal.TELEPHONE_NUMBER,
					csrDetails.getTelephonenumber());
		}
		if (csrDetails.getPseudonym() != null)
		{
			attrs.put(X509Principal.PSEUDONYM, csrDetails.getPseudonym());
		}
		if (csrDetails.getOrganisation() != null)
		{
			attrs.put(X509Principal.O, csrDetails.getOrganisation());
		}
		if (csrDetails.getOrganisationUnit() != null)
		{
			attrs.put(X509Principal.OU, csrDetails.getOrganisationUnit());
		}
		if (csrDetails.getSerialnumber() != null)
		{
			attrs.put(X509Principal.SERIALNUMBER, csrDetails.getSerialnumber());
		}
		if (csrDetails.getLocality() != null)
		{
			attrs.put(X509Principal.L, csrDetails.getLocality());
		}
		if (csrDetails.getStreet() != null)
		{
			attrs.put(X509Principal.STREET, csrDetails.getStreet());
		}

		if (csrDetails.getPostalcode() != null)
		{
			attrs.put(X509Principal.POSTAL_CODE, csrDetails.getPostalcode());
		}

		if (csrDetails.getState() != null)
		{
			attrs.put(X509Principal.ST, csrDetails.getState());
		}
		if (csrDetails.getCountry() != null)
		{
			attrs.put(X509Principal.C, csrDetails.getCountry());
		}

		List<String> custom_oid = csrDetails.getOids();

		if (custom_oid.size() > 0)
		{
			for (int i1 = 0; i1 < custom_oid.size(); i1++)
			{
				if (null != custom_oid.get(i1) && custom_oid.get(i1).contains(","))
				{
					String[] split = custom_oid.get(i1).split(",");
					attrs.put(new DERObjectIdentifier(split[0].trim()),
							split[1].trim());
				}
			}
		}
		String sigAlg = csrDetails.getSignatureAlgorithm();
		PKCS10 pkcs10 = new PKCS10(publicKey);
		Signature signature = Signature.getInstance(sigAlg, provider);
		signature.initSign(privateKey);
		X500Name x500name = new X500Name(new X509Principal(attrs).getEncoded());

		pkcs10.encodeAndSign(x500name, privateKey, sigAlg);
		byte[] csrdata;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(baos);
		pkcs10.print(stream);
		csrdata = baos.toByteArray();
		try
		{
			if (stream != null)
			{
				stream.close();
			}
			if (baos != null)
			{
				baos.close();
			}
		} catch (Throwable th)
		{
			th.printStackTrace();
		}
		String pkcs10Request = new String(csrdata);

		if (null != pkcs10Request && !"".equals(pkcs10Request))
		{
			System.out.println("PKCS10 Request generated successfully !!!!");
		} else
		{
			System.out.println("Error in PKCS10 Request generation !!");
		}

		return pkcs10Request;
		} finally
		{
		// Same cleanup as in generateTokenCSR, without clearing the references or requesting
		// garbage collection.
		Security.removeProvider(provider.getName());
		provider.clear();

		if (addedBC)
			Security.removeProvider(providerBC.getName());
		providerBC.clear();
		}
	}

}
