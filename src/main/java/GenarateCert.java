/*
 * Creates a soft-token certificate through CertificateProvider and saves the returned keystore as
 * a .pfx file. A PKCS#11 configuration is read from a file, a Base64 profile is decoded, and a
 * CSRInfo supplies the common name, key size and signature algorithm. The result map's "keystore"
 * entry is Base64-decoded and written to a file named after the common name. Any exception after
 * the configuration read is caught by the outer handler and printed.
 */
import bratafen.CSR.CSRInfo;
import bratafen.certificates.CertificateProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

public class GenarateCert {

	public static void main(String[] args)
	{
		try {

			byte data[] = null;
			byte data1[] = null;
			String csrData = null;

			try {
				FileInputStream fis = new FileInputStream("D:\\etokenconfigold.cfg");
				data = new byte[fis.available()];
				fis.read(data);
				fis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				// Without the configuration there is nothing to pass to the provider, so main ends
				// here and no file is written.
				return;
			}
			String pkcs11Config = new String(data);
			String emCaProfile = "rO0ABXNyAB5lbXVkaHJhY20ucHJvZmlsZXMuUHJvZmlsZUluZm8FAgbIiHdjGwIAHkkAD2Jhc2ljQ29uc3RyYWludFoAHWlzYXV0aG9yaXR5SW5mb0FjY2Vzc0NyaXRpY2FsWgAYaXNhdXRob3JpdHlJbmZvQWNjZXNzVXNlWgAaaXNhdXRob3JpdHlLZXlJbmZvQ3JpdGljYWxaABVpc2F1dGhvcml0eUtleUluZm9Vc2VaAB1pc2NlcnRpZmljYXRlUG9saWNpZXNDcml0aWNhbFoAGGlzY2VydGlmaWNhdGVQb2xpY2llc1VzZVoAE2lzY3JsRGlzdFB0Q3JpdGljYWxaAA5pc2NybERpc3RQdFVzZVoAGmlzZXh0ZW5kZWRLZXlVc2FnZUNyaXRpY2FsWgAVaXNleHRlbmRlZEtleVVzYWdlVXNlWgASaXNrZXlVc2FnZUNyaXRpY2FsWgANaXNrZXlVc2FnZVVzZVoAIGlzc3ViamVjdEFsdGVybmF0aXZlTmFtZUNyaXRpY2FsWgAbaXNzdWJqZWN0QWx0ZXJuYXRpdmVOYW1lVXNlWgAYaXNzdWJqZWN0S2V5SW5mb0NyaXRpY2FsWgATaXNzdWJqZWN0S2V5SW5mb1VzZUkAD3Byb2ZpbGVWYWxpZGl0eUwAE2F1dGhvcml0eUluZm9BY2Nlc3N0ABJMamF2YS9sYW5nL1N0cmluZztMABBhdXRob3JpdHlLZXlJbmZvcQB+AAFbABNjZXJ0aWZpY2F0ZVBvbGljaWVzdAATW0xqYXZhL2xhbmcvU3RyaW5nO0wACWNybERpc3RQdHEAfgABTAAQZXh0ZW5kZWRLZXlVc2FnZXEAfgABTAAKaXNzdWVyVHlwZXEAfgABTAAOaXNzdWluZ0NBYWxpYXNxAH4AAUwACGtleVVzYWdlcQB+AAFMAAtwcm9maWxlTmFtZXEAfgABTAASc2lnbmF0dXJlQWxnb3JpdGhtcQB+AAFbABZzdWJqZWN0QWx0ZXJuYXRpdmVOYW1lcQB+AAJMAA5zdWJqZWN0S2V5SW5mb3EAfgABeHAAAABjAAAAAAAAAAAAAAABAAEAAAAADkJ0AAEscHBwdAA1ZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2V0AARzZWxmcHQAMnRydWUsZmFsc2UsZmFsc2UsZmFsc2UsdHJ1ZSxmYWxzZSx0cnVlLGZhbHNlLGZhbHNldAAHb25seW9uZXB1cgATW0xqYXZhLmxhbmcuU3RyaW5nO63SVufpHXtHAgAAeHAAAAABdAAfMSNLZXNoYXZhLm5hZ2FyYWp1QGVtdWRocmEuY29tXnA=";
			// The profile text is decoded here, before the call, so createSoftTokenCertificate
			// receives the raw profile bytes.
			byte[] emCaProfile1 = Base64.decode(emCaProfile.getBytes());
			String pkcs11Pin = "PKCS11_PIN_PLACEHOLDER";
			CSRInfo ci = new CSRInfo();
			ci.setCommonname("testuser");
			ci.setKeySize(2048);
			ci.setSignatureAlgorithm("SHA256WithRSA");
			CertificateProvider cp = new CertificateProvider();
			
			// Of the returned map, only the "keystore" value is used below, and any other entries
			// are ignored.
			Map<String, String> result = cp.createSoftTokenCertificate("12345", ci, emCaProfile1, true, "1", pkcs11Config, pkcs11Pin);
			
			 String pfx1 = String.valueOf(result.get("keystore"));
			 // The keystore arrives as Base64 text, so it is decoded to get the raw bytes that are
			 // written to the file.
			 byte[] pfx =Base64.decode(pfx1);
			// With the common name "testuser" the path becomes D:/emCA/testuser.pfx; the directory
			// is not created here, so if it is missing FileOutputStream throws and the outer catch
			// prints the error.
			File file = new File("D:/emCA/" + ci.getCommonname()+".pfx");
			FileOutputStream os = new FileOutputStream(file);
			os.write(pfx);
			os.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
