/*
 * Holds the settings that CSRProvider reads: subject name fields, extra attribute entries, and the
 * key and signature algorithm choices. It is a mutable holder with one setter and one getter per
 * field and no checks of its own. The provider adds a subject attribute to the request only for
 * fields left non-null.
 */
package bratafen.CSR;

import java.util.ArrayList;
import java.util.List;

public class CSRInfo
{

private String  Commonname;
private String Email;
private String Telephonenumber;
private String Pseudonym;
private String Organisation;
private String OrganisationUnit;
private String Serialnumber;
private String Locality;
private String Street;
private String Postalcode;
private String State;
private String  Country;
private List<String> oids = new ArrayList<String>();
private String keyAlgorithm;
/**
 * Stays 0 until set, and the provider passes it unchanged to the key generator's initialize.
 */
private int keySize;
private String signatureAlgorithm;


public void setCommonname(String commonname)
{
	Commonname = commonname;
}
public void setCountry(String country)
{
	Country = country;
}
public void setEmail(String email)
{
	Email = email;
}
public void setKeyAlgorithm(String keyAlgorithm)
{
	this.keyAlgorithm = keyAlgorithm;
}
public void setKeySize(int keySize)
{
	this.keySize = keySize;
}
public void setLocality(String locality)
{
	Locality = locality;
}
/**
 * Replaces the list rather than copying it. The provider calls size() on it, so a null list here
 * makes request generation fail.
 */
public void setOids(List<String> oids)
{
	this.oids = oids;
}
public void setOrganisation(String organisation)
{
	Organisation = organisation;
}
public void setOrganisationUnit(String organisationUnit)
{
	OrganisationUnit = organisationUnit;
}
public void setPostalcode(String postalcode)
{
	Postalcode = postalcode;
}
public void setPseudonym(String pseudonym)
{
	Pseudonym = pseudonym;
}
public void setSerialnumber(String serialnumber)
{
	Serialnumber = serialnumber;
}
public void setSignatureAlgorithm(String signatureAlgorithm)
{
	this.signatureAlgorithm = signatureAlgorithm;
}
public void setState(String state)
{
	State = state;
}
public void setStreet(String street)
{
	Street = street;
}
public void setTelephonenumber(String telephonenumber)
{
	Telephonenumber = telephonenumber;
}
public String getCommonname()
{
	return Commonname;
}
public String getCountry()
{
	return Country;
}
public String getEmail()
{
	return Email;
}
public String getKeyAlgorithm()
{
	return keyAlgorithm;
}
public int getKeySize()
{
	return keySize;
}
public String getLocality()
{
	return Locality;
}
public List<String> getOids()
{
	return oids;
}
public String getOrganisation()
{
	return Organisation;
}
public String getOrganisationUnit()
{
	return OrganisationUnit;
}
public String getPostalcode()
{
	return Postalcode;
}
public String getPseudonym()
{
	return Pseudonym;
}
public String getSerialnumber()
{
	return Serialnumber;
}
public String getSignatureAlgorithm()
{
	return signatureAlgorithm;
}
public String getState()
{
	return State;
}
public String getStreet()
{
	return Street;
}
public String getTelephonenumber()
{
	return Telephonenumber;
}
}
