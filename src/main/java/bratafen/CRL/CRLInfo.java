/*
 * Mutable holder of the CRL parameters that CRLProvider reads. The fields are public and are also
 * reachable through plain setters and getters.
 */
package bratafen.CRL;

import java.util.Date;

public class CRLInfo {

	public String CRLName;
	/**
	 * Number of days added to the current time to get nextUpdate, so 7 means one week after
	 * signing.
	 */
	public int CRLValidity;
	public Date CRLDate;
	public int CRLNumber;
	public String signatureAlgorithm;

	
	public void setSignatureAlgorithm(String signatureAlgorithm)
	{
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public void setCRLDate(Date crlDate)
	{
		this.CRLDate = crlDate;
	}

	public void setCRLName(String crlName)
	{
		this.CRLName = crlName;
	}

	public void setCRLNumber(int crlNumber)
	{
		this.CRLNumber = crlNumber;
	}

	public void setCRLValidity(int crlValidity)
	{
		this.CRLValidity = crlValidity;
	}


	public Date getCRLDate()
	{
		return this.CRLDate;
	}

	public String getCRLName()
	{
		return this.CRLName;
	}

	
	public int getCRLNumber()
	{
		return this.CRLNumber;
	}

	public int getCRLValidity()
	{
		return this.CRLValidity;
	}

	public String getSignatureAlgorithm()
	{
		return this.signatureAlgorithm;
	}
}
