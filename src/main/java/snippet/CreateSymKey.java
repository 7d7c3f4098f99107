/*
 * Manages keys on a PKCS#11 token through the JCA. It can create an AES secret key or RSA key
 * pairs, list aliases, encrypt and decrypt with a stored secret key, and attach certificates to
 * stored private keys. Every public instance method repeats the same setup on its own: it
 * registers Bouncy Castle, derives a SunPKCS11 provider from inline configuration text, registers
 * that provider, and logs into the token's key store with the PIN. No state is kept between calls.
 * Private keys are stored with a one-certificate chain, built either by the static self-signing
 * helper or by the JDK's internal key-and-certificate generator.
 */
package snippet;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import sun.security.pkcs11.SunPKCS11;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public class CreateSymKey {

	public void createSymmetricKey(String pkcs11Data,String pkcsPin) throws Exception  {

		// This runs on every call; if a provider with this name is already installed, addProvider
		// leaves the list unchanged and returns -1, so repeating it has no further effect.
		Security.addProvider(new BouncyCastleProvider());

		// A configuration string starting with "--" makes SunPKCS11 treat the rest as the
		// configuration text itself rather than a file name, so pkcs11Data must hold the full
		// configuration content.
		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		// The provider object is also passed directly to every getInstance below, so lookups do
		// not depend on whether this registration succeeded.
		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		// A PKCS#11 key store has no backing stream, so null is passed; the PIN performs the token
		// login, and a wrong PIN makes load throw.
		keyStore.load(null, pin);

		KeyGenerator keygenerator=KeyGenerator.getInstance("AES",provider);

		SecretKey aesKey = keygenerator.generateKey();

		// The key is stored under the fixed alias des with no password and no chain, which a
		// secret-key entry does not need; a second call replaces the earlier key under that alias.
		keyStore.setKeyEntry("des", aesKey, null, null);

		System.out.println("Successfully created key");


	}

	public void createAsymmetricKeypair(String pkcs11Data,String pkcsPin) throws Exception{

		Security.addProvider(new BouncyCastleProvider());

		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);

		KeyPairGenerator keygenerator=KeyPairGenerator.getInstance("RSA",provider);
		keygenerator.initialize(2048);

		KeyPair rsakey = keygenerator.generateKeyPair();

		// A private-key entry must carry a certificate chain, so a certificate for the new public
		// key is built and signed with the new private key; any existing entry under alias rsa is
		// replaced.
		keyStore.setKeyEntry("rsa", rsakey.getPrivate(), pin, new Certificate[] {generateCertificate(rsakey.getPublic(), rsakey.getPrivate())});

		System.out.println("Successfully created key");

	}

	public void getKeys(String pkcs11Data,String pkcsPin) throws Exception{

		Security.addProvider(new BouncyCastleProvider());

		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);
		// This prints alias names only; listAliases also prints each entry's certificate subject.
		Enumeration<String> aliases=keyStore.aliases();

		while(aliases.hasMoreElements()){
			System.out.println(aliases.nextElement());
		}
	}

	public byte[] encrypt(String alias,byte[] tbedata,String pkcs11Data,String pkcsPin) throws Exception		
	{
		Security.addProvider(new BouncyCastleProvider());

		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);

		// The alias must name a secret-key entry: a private-key entry fails the cast, and an
		// absent alias yields null, which then fails on getAlgorithm.
		SecretKey key=(SecretKey)keyStore.getKey(alias, pin);

		// The transformation is built from the stored key's algorithm, so an AES key gives
		// AES/ECB/PKCS5Padding; padding fills up to the next whole 16-byte block, so 5 input bytes
		// encrypt to 16 and 16 bytes encrypt to 32.
		Cipher cipher=Cipher.getInstance(key.getAlgorithm() + "/ECB/PKCS5Padding", provider);

		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] data=cipher.doFinal(tbedata);

		// The result is Base64 text as bytes, not raw ciphertext: 16 cipher bytes become 24
		// characters, and decrypt expects this form back as a String.
		return Base64.encode(data);


	}

	public void decrypt(String alias,String tbddata,String pkcs11Data,String pkcsPin)throws Exception{

		Security.addProvider(new BouncyCastleProvider());

		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);

		SecretKey key=(SecretKey)keyStore.getKey(alias, pin);

		// Decryption needs the same key and transformation encrypt used; otherwise the padding
		// check in doFinal throws or the output differs from the original.
		Cipher cipher=Cipher.getInstance(key.getAlgorithm() + "/ECB/PKCS5Padding", provider);

		cipher.init(Cipher.DECRYPT_MODE, key);

		byte[] data=cipher.doFinal(Base64.decode(tbddata));

		// The plaintext is printed using the platform default charset and is not returned.
		System.out.println(new String(data));		
	}

	public void getKeytool(String pkcs11Data,String pkcsPin) throws Exception {

		Security.addProvider(new BouncyCastleProvider());	

		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);


		// The generator is given the token provider's name, so its key pair comes from the token
		// like the keys in the other methods.
		CertAndKeyGen keypair= new CertAndKeyGen("RSA","SHA256WithRSA",provider.getName());

		X500Name x500Name=new  X500Name("CN = Test");

		keypair.generate(2048);

		PrivateKey privKey=keypair.getPrivateKey();

		X509Certificate[] chain=new X509Certificate[1];

		// The validity argument is in seconds, so 864000 gives a certificate valid for ten days
		// from now.
		chain[0]=keypair.getSelfCertificate(x500Name, new Date(), 864000);		

		// This uses the same alias rsa as createAsymmetricKeypair, so each of the two methods
		// replaces the other's entry.
		keyStore.setKeyEntry("rsa", privKey, pin, chain);

		System.out.println("Successfully generated keypair");
	}

	/**
	 * Builds a self-signed certificate with issuer and subject set to one name and the serial
	 * number fixed at 1, signed with prk, so pbk and prk must be a matching pair for the signature
	 * to verify against the embedded key.
	 */
	public static X509Certificate generateCertificate(PublicKey pbk,PrivateKey prk) throws Exception {

		X509V3CertificateGenerator cert = new X509V3CertificateGenerator();

		cert.setSerialNumber(BigInteger.ONE);

		cert.setSubjectDN(new X509Principal("CN=Do not delete the certificate"));

		cert.setIssuerDN(new X509Principal("CN=Do not delete the certificate")); //same since it is self-signed  

		cert.setPublicKey(pbk);  

		cert.setNotAfter(new java.util.Date());  

		cert.setNotBefore(new java.util.Date());  

		cert.setSignatureAlgorithm("SHA1WithRSA");  

		PrivateKey signingKey = prk;  

		return cert.generate(signingKey);  

	}

	public void importCertificate(String alias,String certdata, String pkcs11Data,String pkcsPin) throws Exception {

		Security.addProvider(new BouncyCastleProvider());

		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);

		// Load the certificate

		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

		// certdata is Base64 of an encoded X.509 certificate; the factory parses the decoded
		// bytes.
		InputStream in=new ByteArrayInputStream(Base64.decode(certdata));

		X509Certificate cert = (X509Certificate)certFactory.generateCertificate(in);

		// The existing private key is read back so its entry can be rewritten with the imported
		// certificate as its whole chain; the key itself stays the same.
		PrivateKey pkey=(PrivateKey)keyStore.getKey(alias, pin); 

		keyStore.setKeyEntry(alias, pkey, pin, new Certificate[] {cert});

		System.out.println("Successfully imported certificate");

	}

	public void listAliases(String pkcs11Data,String pkcsPin)throws Exception{


		Security.addProvider(new BouncyCastleProvider());

		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);

		Enumeration<String> aliases=keyStore.aliases();	

		while(aliases.hasMoreElements()){
			// Each alias has its own try, so an entry without an X.509 certificate, such as a
			// secret key whose getCertificate yields null, prints the exception and the loop moves
			// on to the next alias.
			try {
				String alias=aliases.nextElement();
				System.out.println(alias);
				Principal subjectDN = ((X509Certificate) keyStore.getCertificate(alias)).getSubjectDN();
				System.out.println(subjectDN);
			} catch (Exception e) {
				System.out.println(e);
			}
		}	
		}

	public void createAsymmetricKeypairWithAlias(String Alias,String pkcs11Data,String pkcsPin) throws Exception {


		Security.addProvider(new BouncyCastleProvider());

		Provider provider=Security.getProvider("SunPKCS11").configure("--" + pkcs11Data);

		Security.addProvider(provider);

		char[] pin=pkcsPin.toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);

		KeyPairGenerator keygenerator=KeyPairGenerator.getInstance("RSA",provider);
		keygenerator.initialize(2048);

		KeyPair rsakey = keygenerator.generateKeyPair();

		// This matches createAsymmetricKeypair except that the caller picks the alias; an existing
		// entry with that name is replaced.
		keyStore.setKeyEntry(Alias, rsakey.getPrivate(), pin, new Certificate[] {generateCertificate(rsakey.getPublic(), rsakey.getPrivate())});

		System.out.println("Successfully created key");


	}


	public static void main(String args[]){		

		try {


			//Assign your PKCS11 configuration

			FileInputStream fis = new FileInputStream("D:\\etokenconfig.cfg");
			// available() is taken as the file size so the whole configuration is read in one
			// call; the bytes become text using the default charset.
			byte dt[]   = new byte[fis.available()];
			fis.read(dt);
			fis.close();
			String pkcs11  = new String(dt); 

			String pin        =   "<PKCS11_PIN>";

			String certData   =   "MIICMDCCAZmgAwIBAgIBZDANBgkqhkiG9w0BAQsFADAhMQswCQYDVQQGEwJJTjESMBAGA1UEAwwJRGVlcGFucmFqMB4XDTE2MTIzMDExMTQwMVoXDTE3MDQwOTExMTQwMVowITELMAkGA1UEBhMCSU4xEjAQBgNVBAMMCURlZXBhbnJhajCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA4tH0HvaIDaVdWVN0TcqVITgKwIhUG6jy/v4OLFg34z8T+i48/QXYzErWrH7AVdepKGFZtAZLXSB74HLS/N1XQgRTnWS+Y1PH3e8/LILIFwqwHkke+XtQxiCE/5zzZiB2j2dXGHRinhRu25gBe4Yy/2BDflDJipMkHN9+9PfWk7sCAwEAAaN4MHYwDAYDVR0TAQH/BAIwADALBgNVHQ8EBAMCBeAwKQYDVR0lBCIwIAYIKwYBBQUHAwEGCCsGAQUFBwMCBgorBgEEAYI3FAICMC4GA1UdHwQnMCUwI6AhoB+GHWh0dHBzOi8vd3d3LnRlc3QuY29tL3Rlc3QuY3JsMA0GCSqGSIb3DQEBCwUAA4GBAJ5I0x9qN2nYQhIWIIeJLCgckH5VH8WdlhZc7mnbGDEPNH8sHRvYWbyd1enUp/vxeHdFRdSM3omUbjUv9JaVLsC8UYotOymfrkhRgap7P7YECOEYYi0tNuQbon5kgGJIx2WxLNN7KPWmSDB7tuRykycnmK+pp715wxhli2KkQWyr";


			CreateSymKey symkey=new CreateSymKey();


			// Only the alias listing runs here; the other operations take the same configuration
			// text and PIN.
			symkey.listAliases(pkcs11, pin);

		} catch (Exception ex) {
			ex.printStackTrace();			
		}

	}
}
