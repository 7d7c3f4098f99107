/*
 * Issues one soft-token certificate with key recovery enabled and checks the recovery entries of
 * the returned map against the KeyRecoverySystem methods. The map is made once and shared by all
 * tests. Its "keystore" entry is the Base64 PKCS#12 and "encryptedkeystore" the recovery copy of
 * it. "privatekey" holds the key in encrypted form and "certificate" a Java-serialized
 * certificate.
 */
package bratafen.krs;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.certificates.CertificateProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyRecoverySystemTest {

	private static Map<String, String> issued;
	private final KeyRecoverySystem krs = new KeyRecoverySystem();

	@BeforeAll
	static void issueWithRecovery() throws Exception {
		X509Certificate ca = rootCa("KrsCa");
		// The fourth argument true asks for the recovery entries; the keystore password is
		// "secret".
		issued = new CertificateProvider().createSoftTokenCertificate(serial(), subject("Recovered"),
				profile("ca", ca.getSerialNumber().toString(), -1), true, "secret", config("Krs"), PIN);
	}

	@Test
	void recoveryCopyIsTheKeystoreEncryptedWithTheMasterKeyBehindItsIv() throws Exception {
		byte[] copy = Base64.decode(issued.get("encryptedkeystore"));
		// The copy must be longer than the 16-byte IV it starts with.
		assertTrue(copy.length > 16);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		// Decrypts by hand with AES-CBC under the Base64 master key mkey, taking the first 16
		// bytes as IV and the rest as ciphertext, so the stored layout is pinned apart from
		// decryptKRSCertificate.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(krs.mkey), "AES"),
				new IvParameterSpec(Arrays.copyOf(copy, 16)));
		byte[] keystore = cipher.doFinal(copy, 16, copy.length - 16);
		assertArrayEquals(Base64.decode(issued.get("keystore")), keystore);
	}

	@Test
	void encryptThenDecryptGivesTheInputBackUnderAFreshIv() throws Exception {
		String keystore = issued.get("keystore");
		String encrypted = krs.encryptKRSCertificate(keystore);

		assertNotEquals(keystore, encrypted);
		// Two encryptions of the same input must differ, which holds only if each call draws its
		// own IV.
		assertNotEquals(encrypted, krs.encryptKRSCertificate(keystore));
		assertEquals(keystore, krs.decryptKRSCertificate(encrypted));
		// The copy made at issue time must decrypt with the same master key.
		assertEquals(keystore, krs.decryptKRSCertificate(issued.get("encryptedkeystore")));
	}

	@Test
	void convertsKeyAndCertificateToAKeystoreUnderTheSerial() throws Exception {
		X509Certificate cert = (X509Certificate) new ObjectInputStream(
				new ByteArrayInputStream(Base64.decode(issued.get("certificate")))).readObject();

		String key = krs.decryptKRSCertificate(issued.get("privatekey"));
		// The decrypted key is Base64 DER; joined with the certificate it must become a PKCS#12
		// under the new password "other", with the certificate's decimal serial as alias.
		String pfx = krs.ConvertKRSKeytoCert(key, issued.get("certificate"), "other");

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(Base64.decode(pfx)), "other".toCharArray());
		String alias = cert.getSerialNumber().toString();
		assertEquals(cert, store.getCertificate(alias));
		assertArrayEquals(Base64.decode(key), store.getKey(alias, "other".toCharArray()).getEncoded());
		KeyStore issuedStore = KeyStore.getInstance("PKCS12");
		issuedStore.load(new ByteArrayInputStream(Base64.decode(issued.get("keystore"))), "secret".toCharArray());
		// The map's privatekey entry must not equal the plain encoding of the key held in the
		// issued keystore.
		assertFalse(Arrays.equals(Base64.decode(issued.get("privatekey")), issuedStore.getKey(alias, "secret".toCharArray()).getEncoded()));
	}

	@Test
	void aSerializedObjectOtherThanACertificateIsNotRead() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new Date());
		String key = krs.decryptKRSCertificate(issued.get("privatekey"));

		// Any serialized class other than a certificate must be rejected with
		// InvalidClassException before conversion.
		assertThrows(InvalidClassException.class, () -> krs.ConvertKRSKeytoCert(key, Base64.toBase64String(bytes.toByteArray()), "other"));
	}
}
