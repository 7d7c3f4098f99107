package bratafen.CSR;

/**
 * Thin entry point that hands each request to a fresh CSRProvider, so no provider state is shared
 * between calls.
 */
public class CSRGenerator
{
	
	/****
	 * This method generates CSR for Token
	 * @param aliasName
	 * @param csrDetails
	 * @param pkcs11ConfigData
	 * @param Pkcs11Pin
	 * @return
	 * @throws Exception
	 */
	public String generateTokenCSR(String aliasName,CSRInfo csrDetails,String pkcs11ConfigData,String Pkcs11Pin) throws Exception
	{
	// Creates a new key pair on the token, signs the request with it and stores the key under
	// aliasName.
	CSRProvider provider =new  CSRProvider();
	String CSR = provider.generateTokenCSR(aliasName, csrDetails, pkcs11ConfigData, Pkcs11Pin );
	return CSR;
	}
	
	
	/***
	 * This method generates CSR for pre-generated key-pair in the Token
	 * @param aliasName
	 * @param csrDetails
	 * @param pkcs11ConfigData
	 * @param Pkcs11Pin
	 * @return
	 * @throws Exception
	 */
	public String generateCSRForExistingKey(String aliasName,CSRInfo csrDetails,String pkcs11ConfigData,String Pkcs11Pin) throws Exception
	{
	// Signs with a key already on the token under aliasName; no new key is created.
	CSRProvider provider =new  CSRProvider();
	String CSR = provider.generateCSRForExistingKey(aliasName, csrDetails, pkcs11ConfigData, Pkcs11Pin );
	return CSR;
	}
	
}
