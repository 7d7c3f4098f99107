/*
 * Runs an end-to-end issuance against a PKCS#11 token using the bratafen library. It builds a
 * certificate profile and saves it, generates a CSR for the key already stored under alias rsa,
 * then issues a certificate from that CSR and profile and exports it. main sets the order: the
 * profile file must be written before it is read back as bytes, and the CSR must exist before
 * issuance. The token configuration is read from a file as text and passed with the PIN to each
 * token call. Two further methods hand a profile and CSR details to CertificateGenerator, and one
 * of them saves the returned store bytes to a file.
 */
package snippet;

import bratafen.CSR.CSRInfo;
import bratafen.CSR.CSRProvider;
import bratafen.certificates.CertificateGenerator;
import bratafen.certificates.CertificateProvider;
import bratafen.profiles.ProfileGenerator;
import bratafen.profiles.ProfileInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

public class TestClass {
	
	public void createProfile(String filename) throws Exception{
		
		ProfileInfo certprof = new ProfileInfo();

		certprof.setSignatureAlgorithm("SHA256WithRSA");
		certprof.setProfileValidity(100);
		certprof.setBasicConstraint(-1);
		certprof.setIssuerType("self");
		certprof.setIssuingCAalias("100");
		certprof.setIskeyUsageUse(true);
		certprof.setKeyUsage("true,true,true,false,false,false,false,false,false");
		certprof.setIsextendedKeyUsageUse(true);
		certprof.setExtendedKeyUsage("true,true,true,false,false,false,false,false,false");
		certprof.setIscrlDistPtUse(true);
		certprof.setCrlDistPt("https://www.test.com/test.crl");


		ProfileGenerator profGen = new ProfileGenerator();
		byte[] profileData = profGen.createCertificateProfile(certprof);
		// The profile bytes go to the given file, and main reads them back from the same path
		// later instead of keeping them in memory.
		FileOutputStream fos = new FileOutputStream(filename);
		fos.write(profileData);
		fos.close();
		System.out.println("Profile created successfully");
	}
			
	public String generateCSR(String pkcs11,String pin) throws Exception{
		
		CSRInfo info = new CSRInfo();
		
		info.setKeyAlgorithm("RSA");
		info.setKeySize(1024);
		info.setSignatureAlgorithm("SHA256WITHRSA");
		info.setCommonname("John Sample");
		info.setCountry("IN");
		
		CSRProvider  provider = new CSRProvider();
		
		// The CSR is made for a key that must already exist on the token under alias rsa; no new
		// key is generated here.
		String csr = provider.generateCSRForExistingKey("rsa", info, pkcs11, pin); 
		
		FileOutputStream fos = new FileOutputStream("D:/csr.txt");
		// The CSR text is saved using the platform default charset.
		fos.write(csr.getBytes());
		fos.close();
		
		System.out.println("CSR created successfully");
		
		return csr;
		
	}
		
	public void generateRootCertificate(String serialNumber,CSRInfo csrDetails,byte[] profileData,String pkcs11ConfigData, String Pkcs11Pin) throws Exception {
		   	
	
		CertificateGenerator generator=new CertificateGenerator();
		
		generator.createRootCertificate(serialNumber, csrDetails, profileData, pkcs11ConfigData, Pkcs11Pin);
		
		
		
		
	}
	
    public void generateCompleteCertificate(String serialNumber,CSRInfo csrDetails,byte[] profileData,boolean recover,String password,String pkcs11ConfigData, String Pkcs11Pin) throws Exception{
		
		CertificateGenerator generator=new CertificateGenerator();
		
		// The returned store bytes are written unchanged to a .pfx file.
		byte[] store = generator.createKeyStoreCertificate(serialNumber, csrDetails, profileData, recover, password, pkcs11ConfigData, Pkcs11Pin);
		
		FileOutputStream fos = new FileOutputStream("D:/store.pfx");
		fos.write(store);
		fos.close();
		
		System.out.println("Certificate generated successfully");
		
	} 
    
    public static void main(String args[]){
		
		try {
						
	           TestClass test = new TestClass();
			
		       String filename = "D:/userprof.txt";
		       
		       test.createProfile(filename);
			
			   FileInputStream fis = new FileInputStream("D:\\eMCA\\certificate_manager\\v2.0\\config\\_dftp\\default.cfg");
			   // available() is taken as the file size so the whole configuration is read in one
			   // call and turned into text.
			   byte dt[]   = new byte[fis.available()];
			   fis.read(dt);
			   fis.close();
			   String pkcs11  = new String(dt);
			
			   String  pin = "<PKCS11_PIN>";
			
			   String csr =  test.generateCSR(pkcs11, pin);
			   
			   // This reads back the profile written by createProfile earlier in the same run.
			   FileInputStream fis1 = new FileInputStream("D:/userprof.txt");
			   byte pf[]   = new byte[fis1.available()];
			   fis1.read(pf);
			   fis1.close();
			
			   CertificateProvider certProvider = new CertificateProvider();
			   
			   // The value 100 is the same value set as the issuing CA alias in createProfile, and
			   // rsa is the alias of the key behind the CSR.
			   X509Certificate  TestCertificate =certProvider.generateX509Certificate("100", csr, pf, pkcs11, pin, "rsa");
			   
			   //Export the certificate
				
				FileOutputStream fos1 = new FileOutputStream("D:/user_emca.cer");
				// getEncoded returns the DER encoding of the certificate, which is what the .cer
				// file receives.
				fos1.write(TestCertificate.getEncoded());			
				fos1.close(); 
			   
			} catch (Exception ex) {

			  ex.printStackTrace();
			
		}
		
	}

}
