/*
 * Turns recovered key material into a usable keystore, and seals or opens certificate data with
 * one fixed AES key. ConvertKRSKeytoCert pairs a Base64 PKCS#8 RSA private key with a Base64
 * Java-serialized X.509 certificate and returns a Base64 PKCS#12 store protected by the given
 * password. encryptKRSCertificate and decryptKRSCertificate are inverses over Base64 text:
 * encryption puts a fresh random 16-byte IV in front of the CBC ciphertext, and decryption reads
 * the IV back from those first 16 bytes.
 */
package bratafen.krs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class KeyRecoverySystem {

	// Base64-encoded AES master key
	String mkey = "hK9/nX3wAFzRPcBJEJjp0rVKmACwarxz44TqZHhhAW4=";

	public String ConvertKRSKeytoCert(String privateKey, String x509Cert,
			String certPassword) throws Exception {

		// BouncyCastle must be registered for the "BC" store lookup below; a repeat call finds it
		// already installed and adds nothing.
		Security.addProvider(new BouncyCastleProvider());

		KeyFactory kf = KeyFactory.getInstance("RSA");
		PrivateKey sec_key = kf.generatePrivate(new PKCS8EncodedKeySpec(
				Base64.decode(privateKey)));
		ByteArrayOutputStream kaos = new ByteArrayOutputStream();
		KeyStore pkcs12Store = KeyStore.getInstance("PKCS12", "BC");
		// Loading with null initialises an empty store; setKeyEntry would throw on a store that
		// was never loaded.
		pkcs12Store.load(null, null);
		ByteArrayInputStream in = new ByteArrayInputStream(
				Base64.decode(x509Cert));
		ObjectInputStream is = new ObjectInputStream(in);
		// a serialized certificate is written as its type and encoding, and read back through the
		// default X.509 certificate factory; nothing else is read
		is.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.security.cert.Certificate$CertificateRep;sun.security.x509.X509CertImpl;!*"));
		X509Certificate certificate = (X509Certificate) is.readObject();
		Certificate[] certChain = { certificate };
		// The alias is the certificate serial number in decimal, and the same password protects
		// both the key entry and the whole store, so a null certPassword fails here.
		pkcs12Store.setKeyEntry(certificate.getSerialNumber().toString(),
				sec_key, certPassword.toCharArray(), certChain);

		pkcs12Store.store(kaos, certPassword.toCharArray());
		kaos.flush();
		kaos.close();
		byte[] storeData = kaos.toByteArray();
		String keystoreData = new String(Base64.encode(storeData));
		return keystoreData;
	}

	public String decryptKRSCertificate(String encryptedCertificate)
			throws Exception {
		byte[] decodedKey = Base64.decode(mkey);
		SecretKey key = new SecretKeySpec(decodedKey, 0, decodedKey.length,
				"AES");
		byte[] ivAndEncrypted = Base64.decode(encryptedCertificate);
		// Input must hold at least 16 bytes, the IV followed by ciphertext, exactly as
		// encryptKRSCertificate lays it out; a different key or altered data usually fails on
		// padding in doFinal.
		IvParameterSpec ivspec = new IvParameterSpec(ivAndEncrypted, 0, 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
		byte[] original = cipher.doFinal(ivAndEncrypted, 16, ivAndEncrypted.length - 16);
		return new String(Base64.encode(original));

	}

	public String encryptKRSCertificate(String orignalCertificate)
			throws Exception {
		byte[] decodedKey = Base64.decode(mkey);
		SecretKey key = new SecretKeySpec(decodedKey, 0, decodedKey.length,
				"AES");
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
		byte[] encrypted = cipher.doFinal(Base64.decode(orignalCertificate));
		// Example: 100 plaintext bytes pad to 112 bytes of ciphertext, giving 128 bytes with the
		// IV and 172 Base64 characters.
		byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
		System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
		String encryptedKeystore = new String(Base64.encode(ivAndEncrypted));
		return encryptedKeystore;
	}

}
