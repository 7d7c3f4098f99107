/*
 * Converts certificate profiles to and from bytes with Java serialization, and finds which PKCS#11
 * token configuration accepts a PIN. createCertificateProfile writes a ProfileInfo and
 * extractCertificateProfile reads one back through a filter that admits only that class and
 * strings. createKeyProfile walks a "~"-separated list of inline SunPKCS11 configurations and logs
 * in with the first one that loads. It then unregisters the providers it added, logs out and
 * reports "success", "load failed" or "failure".
 */
package bratafen.profiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.pkcs11.SunPKCS11;

public class ProfileGenerator 
{
	//Function to extract ProfileInfo object from byte array
	public ProfileInfo extractCertificateProfile(byte[] data) throws Exception
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bais);
		// Any other class is rejected with InvalidClassException; arrays are matched by element
		// type, so ProfileInfo's String[] fields pass, but a new field of another object type
		// would make reads fail.
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("bratafen.profiles.ProfileInfo;java.lang.String;!*"));
		ProfileInfo obj = (ProfileInfo) ois.readObject();
		ois.close();
		return obj;
	}
	//Function to generate byte array from ProfileInfo object
		public byte[] createCertificateProfile(ProfileInfo obj) throws Exception
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			byte[] data = baos.toByteArray();
			return data;
		}
		 //Function to try each "~"-separated PKCS#11 configuration until a token loads with the given password
	public String createKeyProfile(String profilename,String tokenPassword,String pkcs11Config) throws Exception
	{
		SunPKCS11 provider=null;
		SunPKCS11 tempProvider=null;
		// Entries are tried in the order written; an empty string yields a single empty entry.
		String []pkcs11ConfigData=pkcs11Config.split("~");
		char []pin=tokenPassword.toCharArray();
		Provider providerBC = new BouncyCastleProvider();
		// addProvider returns -1 when BouncyCastle is already installed, so only a provider added
		// by this call is removed at the end.
		boolean addedBC = Security.addProvider(providerBC) != -1;
		int loadFailed=0;
		KeyStore store=null;
		
		for(int i=0;i<pkcs11ConfigData.length;i++)
		{
			try
			{
				//pkcs11Config contains the configuration for various types of tokens
				tempProvider=(SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigData[i]);
				Security.addProvider(tempProvider);
				store = KeyStore.getInstance("PKCS11",tempProvider);
				//loading keystore with appropriate token using password provided
				store.load(null,pin);	
				System.out.println("loaded successfully");
				provider=tempProvider;	
				break;
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
				// Only failures whose message is exactly "load failed", ignoring case, are
				// counted; the count decides between the two failure results below.
				if("load failed".equalsIgnoreCase(e.getMessage()))
				{
					loadFailed++;
				}
				try
				{
					// If configure itself threw, tempProvider still holds the previous attempt's
					// provider or null; the inner catch keeps either case from stopping the loop.
					Security.removeProvider(tempProvider.getName());
				}
				catch(Exception e1)
				{
					System.out.println("unable to remove provider");
				}
			}
		}
		// Example: with three configurations where two throw "load failed" and one throws
		// something else, the result is "load failed"; if none matched that message, it is
		// "failure".
		if(loadFailed>0 && provider==null)
		{
			return "load failed";
		}
		if(provider==null)
		{
			return "failure";
		}
		Security.removeProvider(provider.getName());
		provider.clear();
		if (addedBC)
			Security.removeProvider(providerBC.getName());
		providerBC.clear();
		
		System.out.println("logging out-------------");
		// After the break, tempProvider is the same provider that loaded, so this logs out of the
		// session opened by store.load.
		AuthProvider aprov=tempProvider;
		aprov.logout();
		System.out.println("logged out successfully");

		  
		provider=null;
		providerBC=null;
		store=null;
		System.gc();
		return "success";
	}
	
	
	
	public static void main(String []str)
	{
		ProfileGenerator generator = new ProfileGenerator();
		//The following configuration is for Trustkey SmartCard
		String pkcs11Config=
		"name = Trustkey\n" +
		"library =  D:/trustkey/WDPKCS.dll\n" +
		"attributes(generate,*,*) = {\n" +
		"CKA_TOKEN = true\n" +
		"}\n" +
		"attributes(generate,CKO_PUBLIC_KEY,*) = {\n" +
		"CKA_ENCRYPT = true\n" +
		"CKA_VERIFY = true\n" +
		"CKA_WRAP = true\n" +
		"}\n" +
		"attributes(generate, CKO_PRIVATE_KEY,*) = {\n" +
		"CKA_EXTRACTABLE = false\n" +
		"CKA_DECRYPT = true\n" +
		"CKA_SIGN = true\n" +
		"CKA_UNWRAP = true\n" +
		"}";
		try
		{
			String result=generator.createKeyProfile("eToken", "TOKEN_PIN_PLACEHOLDER", pkcs11Config);
			System.out.println(result);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


		
	}
}
