/*
 * Builds an updated certificate revocation list from fixed inputs and writes it to disk. An
 * existing CRL is decoded from Base64 and parsed as X.509, two certificates are restored from
 * Base64 Java-serialized objects, and a PKCS#11 configuration is read from a file. These go to
 * CRLGenerator.revokeCertificateBulk along with a CRLInfo describing the new list, a signer alias
 * and a PIN. The returned bytes are written to an output file. The configuration must be read
 * before that call, because a read failure ends main early.
 */
import bratafen.CRL.CRLGenerator;
import bratafen.CRL.CRLInfo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

public class CrlTest {

	public static void main(String[] args) throws Exception {
		CRLGenerator generator = new CRLGenerator();
		
		// CRLInfo carries the name, number, validity, date and signature algorithm of the list
		// being produced, and the current time from new Date() becomes its date.
		CRLInfo crlInfo = new CRLInfo();
		crlInfo.setCRLName("testCRL");
		crlInfo.setCRLNumber(1);
		crlInfo.setCRLValidity(20);
		crlInfo.setCRLDate(new Date());
		crlInfo.setSignatureAlgorithm("SHA256WITHRSA");
		
		String crldata = "MIIBMjCBnAIBATANBgkqhkiG9w0BAQsFADAXMRUwEwYDVQQDDAxDQ0FJbmRpYUNlcnQXDTE3MDcyMTA1MDU1MloXDTE3MDgxMDA1MDU1M1qgUTBPMEEGA1UdIwQ6MDiAFItcoqDcbmNMZapVTCkQr4PuCQWDoRukGTAXMRUwEwYDVQQDDAxDQ0FJbmRpYUNlcnSCAw9CQTAKBgNVHRQEAwIBATANBgkqhkiG9w0BAQsFAAOBgQCA4ppfYb+yCUq7o3K2BNbLdZ3fkylacj8vOucdt7fV17Ljtd/ItjlChEN5lWXBZOFfB8gj6S1wOkAeoMJI18mi0SRI9qgcILQ+EFV7J7rwXAxjLguQ5FNJburZcSw+jNlR1dS/7Xyka9oazMAyGrgEF3sErCWWwzBX0uRIegYrrw==";
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(crldata));

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// generateCRL reads the DER bytes produced by Base64.decode; if they are not a well-formed
		// CRL it throws CRLException, and because main declares throws Exception the program stops
		// here.
		X509CRL crl = (X509CRL) cf.generateCRL(byteArrayInputStream);

		String certData1 = "rO0ABXNyAC1qYXZhLnNlY3VyaXR5LmNlcnQuQ2VydGlmaWNhdGUkQ2VydGlmaWNhdGVSZXCJJ2qdya48DAIAAlsABGRhdGF0AAJbQkwABHR5cGV0ABJMamF2YS9sYW5nL1N0cmluZzt4cHVyAAJbQqzzF/gGCFTgAgAAeHAAAAJaMIICVjCCAb+gAwIBAgIDLcbBMA0GCSqGSIb3DQEBBQUAMBgxFjAUBgNVBAMMDWVNdWRocmFDQUNlcnQwHhcNMTcwNzIxMDUwMjEwWhcNMTgwNzMxMTgyOTU5WjBpMRAwDgYDVQQKDAdlbXVkaHJhMR0wGwYJKoZIhvcNAQkBFg51c2VyMUBtYWlsLmNvbTELMAkGA1UECAwCa2ExDDAKBgNVBAcMA2JnbDELMAkGA1UEBhMCaW4xDjAMBgNVBAMMBXVzZXIxMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC6uTXaj231sa/xHB3OFxyXISuIvOoGZGvYzqvDdbOlqBEywWYKpg35aS0VX2S9FbGFF2tnC9cnOfnNxthnl6fZe/mXZMy3v7UrBo2Z1Xsu/w3FhKl1PIsmCZ3QGhBO4ADGavU8EAcIW6FOtrRn4G1SknPOSKJik2NAjYfcAmT5BQIDAQABo10wWzAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFIEb5x20qqRWo8TALV3V/0hkarFaMB0GA1UdDgQWBBTIHD6EXm9kJKwMWnGg6uyDFI/OJzALBgNVHQ8EBAMCBsAwDQYJKoZIhvcNAQEFBQADgYEAGPNHu8/uO9a9++dKCsR5Kbfc7fwaxnUN3zEYs9Yi/v1h30rMOh+Nn8UScVG9fhoG/PJcO9eDSGe18SY0ncS0k1uIagZmjWCCOfyDAK2bwbwPi81EE9bGnXFeTt693cfKIjPodJEnQDL7pxdBak4PFAkazjGfR1VNUvLL9rj1TEV0AAVYLjUwOQ==";
		ByteArrayInputStream in = new ByteArrayInputStream(Base64.decode(certData1));
		// The decoded bytes form a Java serialization stream, so ObjectInputStream rebuilds the
		// certificate object directly rather than through a CertificateFactory; the cast throws
		// ClassCastException if the stored object is not an X509Certificate.
		ObjectInputStream is = new ObjectInputStream(in);
		X509Certificate certificate = (X509Certificate) is.readObject();
		
		// Encoding to Base64 and decoding again gives back the same bytes, so cData1 holds the
		// certificate's DER encoding from getEncoded.
		String pubKey = Base64.toBase64String(certificate.getEncoded());
		byte[] cData1 = Base64.decode(pubKey);
		
		String certData2 = "rO0ABXNyAC1qYXZhLnNlY3VyaXR5LmNlcnQuQ2VydGlmaWNhdGUkQ2VydGlmaWNhdGVSZXCJJ2qdya48DAIAAlsABGRhdGF0AAJbQkwABHR5cGV0ABJMamF2YS9sYW5nL1N0cmluZzt4cHVyAAJbQqzzF/gGCFTgAgAAeHAAAAKLMIIChzCCAfCgAwIBAgIDLcbCMA0GCSqGSIb3DQEBBQUAMBgxFjAUBgNVBAMMDWVNdWRocmFDQUNlcnQwHhcNMTcwNzIxMTIyNzU0WhcNMTgwNzMxMTgyOTU5WjCBmTEVMBMGA1UECgwMb2NzcHRlc3R1c2VyMSQwIgYJKoZIhvcNAQkBFhVvY3NwdGVzdHVzZXJAbWFpbC5jb20xFTATBgNVBAgMDG9jc3B0ZXN0dXNlcjEVMBMGA1UEBwwMb2NzcHRlc3R1c2VyMRUwEwYDVQQGEwxvY3NwdGVzdHVzZXIxFTATBgNVBAMMDG9jc3B0ZXN0dXNlcjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAtKKRriNFM8Rv+ikkl2zOIgW00CLMXHsG6t0B7ldzRb38Egfuf6EuBqkgUnvrF77y9vMGIRaAm/QEF7hMSSl7hAaOgkSbkNWNWczYVZ9Hz4u9cgAuW1LfC0j7CDb5a5XR0C6GAKsmtUIpl583gB+pfn7LNsmaDMmmWDrvyTzHc08CAwEAAaNdMFswDAYDVR0TAQH/BAIwADAfBgNVHSMEGDAWgBSBG+cdtKqkVqPEwC1d1f9IZGqxWjAdBgNVHQ4EFgQUALyVe8Yfb1nZTXSxeh7u4A6djX8wCwYDVR0PBAQDAgbAMA0GCSqGSIb3DQEBBQUAA4GBAIotGIpM99Cwox9FfGHc4nYRGg3tRiKjREY7JxjtY/Dc8Tps4RImesAXkCjamPV1wQ7UHMmlbyTLhTRSboVbXvsF4rrhMuuYkMy3QpiFygRip0QH4LEOA7tL+vN3lQ6i4+X6/0/KRkqrv7G+WFo0sM9yMPT2EssrcKZjpWL3fOTPdAAFWC41MDk=";
		ByteArrayInputStream in2 = new ByteArrayInputStream(Base64.decode(certData2));
		ObjectInputStream is2 = new ObjectInputStream(in2);
		// Same deserialization as for the first certificate, and cData2 below likewise holds the
		// second certificate's DER bytes.
		X509Certificate certificate2 = (X509Certificate) is2.readObject();
		
		String pubKey2 = Base64.toBase64String(certificate2.getEncoded());
		byte[] cData2 = Base64.decode(pubKey2);
		
		
		byte data[]= null;
		try
		{
		    FileInputStream fis=new FileInputStream("D:\\etokenconfig.cfg");
		    // The buffer is sized from available() and filled by a single read, and the file
		    // content is echoed and then reused as the PKCS#11 configuration text.
		    data= new byte[fis.available()];
		    fis.read(data);
		    fis.close();
		    System.out.println(new String(data));
		}catch(Exception ex)
		{
			ex.printStackTrace();
			// Returning here means no CRL is generated and no output file is written when the
			// configuration cannot be read.
			return;
		}
		String pkcs11Config = new String(data);
		
		String signerAlias = "2000002";
		String pkcs11Pin = "PKCS11_PIN_PLACEHOLDER";
		
		// The pattern gives day name, month name, day, time, zone and year, and the date part of
		// each key below follows that layout.
		DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
		Date d1 = new Date();
		String date = df.format(d1);
		
		// keys are "serial~reason~date"
		Map<String,byte[]> userCert = new HashMap<String,byte[]>();
		userCert.put("3000001~3~"+date, cData1);
		userCert.put("3000002~2~"+date, cData2);
		
		// Both entries travel in one map, and since HashMap keeps no insertion order, the order in
		// which the generator meets the two serials is not fixed.
		byte[] updatedCrl = generator.revokeCertificateBulk(crlInfo, crl, userCert ,signerAlias ,pkcs11Config ,pkcs11Pin);
		
		// The returned bytes are written unchanged, so the file holds whatever encoding
		// revokeCertificateBulk produced.
		FileOutputStream fos = new FileOutputStream("D:\\updated.crl");
		fos.write(updatedCrl);
		fos.close();
	}

}
