package bratafen.encoder;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

/**
 * Thin wrapper over the JDK-internal Xerces Base64 class; decode(encode(b)) gives back the same
 * bytes.
 */
public class DataEncoder 
{
	// Constructor
	public DataEncoder(){
		
	}
	
	//Function to encode byte data to base64 encoded string
	public String encode(byte[] data){
		String encodedData = new String( Base64.encode(data));
		return encodedData;	
	}
	
	//Encoded data to original data- bytes
	public byte[] decode(String encodedData){
		byte[] decodedData=Base64.decode(encodedData);
		return decodedData;
	}
}
