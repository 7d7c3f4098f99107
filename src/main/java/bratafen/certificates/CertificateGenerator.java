package bratafen.certificates;

import bratafen.CSR.CSRInfo;
import bratafen.profiles.ProfileGenerator;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * Thin entry point that hands each request to a fresh CertificateProvider, so no provider state is
 * shared between calls.
 */
public class CertificateGenerator
{

	/***
	 * This method issues a certificate for a PEM request, signed by the profile's issuing CA
	 * @param serialNumber
	 * @param CSRData
	 * @param profileData
	 * @param pkcs11ConfigData
	 * @param Pkcs11Pin
	 * @return
	 * @throws Exception
	 */
	public X509Certificate createX509Certificate(String serialNumber,String CSRData,byte[] profileData,String pkcs11ConfigData,String Pkcs11Pin) throws Exception
	{
	// The signer alias is the profile's issuing CA alias.
	String signerAlias = new ProfileGenerator().extractCertificateProfile(profileData).getIssuingCAalias();
	CertificateProvider provider =new  CertificateProvider();
	// The signer alias is the same alias that the profile names. A "ca" profile and the signer
	// therefore point at one CA.
	X509Certificate certificate = provider.generateX509Certificate(serialNumber, CSRData, profileData, pkcs11ConfigData, Pkcs11Pin, signerAlias);
	return certificate;
	}


	/***
	 * This method creates a key pair on the Token and a root certificate stored under the serial
	 * @param serialNumber
	 * @param csrDetails
	 * @param profileData
	 * @param pkcs11ConfigData
	 * @param Pkcs11Pin
	 * @return
	 * @throws Exception
	 */
	public X509Certificate createRootCertificate(String serialNumber,CSRInfo csrDetails,byte[] profileData,String pkcs11ConfigData,String Pkcs11Pin) throws Exception
	{
	CertificateProvider provider =new  CertificateProvider();
	// The root is stored on the token under serialNumber. Callers later pass that serial as the
	// issuing CA alias.
	X509Certificate certificate = provider.generateCoreCertificate(serialNumber, csrDetails, profileData, pkcs11ConfigData, Pkcs11Pin);
	return certificate;
	}


	/***
	 * This method creates a software key pair and its certificate, and returns them as PKCS#12 bytes
	 * @param serialNumber
	 * @param csrDetails
	 * @param profileData
	 * @param isrecoveryEnabled
	 * @param password
	 * @param pkcs11ConfigData
	 * @param Pkcs11Pin
	 * @return
	 * @throws Exception
	 */
	public byte[] createKeyStoreCertificate(String serialNumber,CSRInfo csrDetails,byte[] profileData,boolean isrecoveryEnabled,String password,String pkcs11ConfigData,String Pkcs11Pin) throws Exception
	{
	CertificateProvider provider =new  CertificateProvider();
	Map<String, String> result = provider.createSoftTokenCertificate(serialNumber, csrDetails, profileData, isrecoveryEnabled, password, pkcs11ConfigData, Pkcs11Pin);
	// Only the PKCS#12 entry is returned, and every other entry of the result map is dropped.
	return Base64.decode(result.get("keystore"));
	}

}
