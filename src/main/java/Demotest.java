/*
 * Issues a certificate from a fixed PEM certificate request by calling
 * CertificateGenerator.createX509Certificate with a profile, a PKCS#11 configuration read from a
 * file, and a PIN. The profile is kept as Base64 text and decoded only at the call. The
 * configuration file is read inside the same try block, so a read failure skips issuing. Any
 * exception from reading or issuing is printed rather than thrown.
 */
import bratafen.certificates.CertificateGenerator;

import java.io.FileInputStream;

import org.bouncycastle.util.encoders.Base64;

public class Demotest {

	public static void main(String[] args) 
	{
		CertificateGenerator generator = new CertificateGenerator();
        
        // getBytes turns the Base64 text into bytes, which stay Base64-encoded until Base64.decode
        // at the createX509Certificate call.
        byte[] profileData = "rO0ABXNyAB5lbXVkaHJhY20ucHJvZmlsZXMuUHJvZmlsZUluZm8FAgbIiHdjGwIAHkkAD2Jhc2ljQ29uc3RyYWludFoAHWlzYXV0aG9yaXR5SW5mb0FjY2Vzc0NyaXRpY2FsWgAYaXNhdXRob3JpdHlJbmZvQWNjZXNzVXNlWgAaaXNhdXRob3JpdHlLZXlJbmZvQ3JpdGljYWxaABVpc2F1dGhvcml0eUtleUluZm9Vc2VaAB1pc2NlcnRpZmljYXRlUG9saWNpZXNDcml0aWNhbFoAGGlzY2VydGlmaWNhdGVQb2xpY2llc1VzZVoAE2lzY3JsRGlzdFB0Q3JpdGljYWxaAA5pc2NybERpc3RQdFVzZVoAGmlzZXh0ZW5kZWRLZXlVc2FnZUNyaXRpY2FsWgAVaXNleHRlbmRlZEtleVVzYWdlVXNlWgASaXNrZXlVc2FnZUNyaXRpY2FsWgANaXNrZXlVc2FnZVVzZVoAIGlzc3ViamVjdEFsdGVybmF0aXZlTmFtZUNyaXRpY2FsWgAbaXNzdWJqZWN0QWx0ZXJuYXRpdmVOYW1lVXNlWgAYaXNzdWJqZWN0S2V5SW5mb0NyaXRpY2FsWgATaXNzdWJqZWN0S2V5SW5mb1VzZUkAD3Byb2ZpbGVWYWxpZGl0eUwAE2F1dGhvcml0eUluZm9BY2Nlc3N0ABJMamF2YS9sYW5nL1N0cmluZztMABBhdXRob3JpdHlLZXlJbmZvcQB+AAFbABNjZXJ0aWZpY2F0ZVBvbGljaWVzdAATW0xqYXZhL2xhbmcvU3RyaW5nO0wACWNybERpc3RQdHEAfgABTAAQZXh0ZW5kZWRLZXlVc2FnZXEAfgABTAAKaXNzdWVyVHlwZXEAfgABTAAOaXNzdWluZ0NBYWxpYXNxAH4AAUwACGtleVVzYWdlcQB+AAFMAAtwcm9maWxlTmFtZXEAfgABTAASc2lnbmF0dXJlQWxnb3JpdGhtcQB+AAFbABZzdWJqZWN0QWx0ZXJuYXRpdmVOYW1lcQB+AAJMAA5zdWJqZWN0S2V5SW5mb3EAfgABeHAAAABjAAAAAQAAAAAAAAABAAAAAQAABE1wcHBwdAA1ZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2V0AAZyb290NTB0AAcxMDAwMDAydAAyZmFsc2UsZmFsc2UsZmFsc2UsZmFsc2UsdHJ1ZSx0cnVlLHRydWUsZmFsc2UsZmFsc2V0AAljYXByb2ZpbGV0AAtTSEExV2l0aFJTQXBw".getBytes();
        String csrData = null;
        
		byte data[]= null;
		try
		{
		    FileInputStream fis=new FileInputStream("D:\\etokenconfigold.cfg");
		    // The buffer is sized from available() and filled with one read, and its content
		    // becomes pkcs11Config below.
		    data= new byte[fis.available()];
		    fis.read(data);
		    fis.close();
		    System.out.println(new String(data));
		    
		    // The PEM request is written with embedded newline characters and is passed on as a
		    // string, not decoded here.
		    String csrPEM = "-----BEGIN NEW CERTIFICATE REQUEST-----\nMIIB4TCCAUoCAQAwgaAxDTALBgNVBBQTBG51bGwxDTALBgNVBBEMBG51bGwxEzARBgkqhkiG9w0B\nCQEWBG51bGwxDTALBgNVBAkMBG51bGwxDTALBgNVBAgMBG51bGwxDTALBgNVBAsMBG51bGwxDTAL\nBgNVBAoMBG51bGwxDTALBgNVBAYTBG51bGwxDTALBgNVBEEMBG51bGwxETAPBgNVBAMMCHJvb3Qy\nZ2ZnMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSIphd+fLfMS/jucGIuVT7mnn2x7oo7fJh\nxkHNAyIOhEqHgAs4PUDw3J9aH6Opu1j5YADshOHUBXu2Q8HAvwA5QwwkXezR0l4Rt9Xj0NxglCpO\nslQqyxbcRUZWF+bn46Ze6eCJaaxcBJrLc3Al52cOiZJ1tDE7un85+xpAfpc8sQIDAQABoAAwDQYJ\nKoZIhvcNAQEFBQADgYEAVjbPORSs1aMckqxrAhqzifrKoFtWiQ5fkSSDGWV+YzMjWeBdRpkAUpdQ\nhSyzER6lRsu6q9+s86rJ1UMbe5xKSFgkIyaFowIK8OjPN0N0gjrh2MGCrZyy+sUTivUZso4VO/Rp\nadHhoSg/Pw0Z/rbXjgSvRJzZC+1Mzzs4ToOldHw=\n-----END NEW CERTIFICATE REQUEST-----\n";
		    
			String pkcs11Config = new String(data);
			
			String pkcs11Pin = "PKCS11_PIN_PLACEHOLDER";
			
	        // The result of createX509Certificate is not kept, and the println that follows only
	        // shows that the call returned without throwing.
	        generator.createX509Certificate("1234523", csrPEM, Base64.decode(profileData), pkcs11Config, new String(pkcs11Pin));
	        System.out.println("adfhj");
		}catch(Exception ex)
		{
			// There is no return here as there is in CrlTest, but nothing follows the try block,
			// so main ends either way.
			ex.printStackTrace();
		}
        
		
        
	}

}
