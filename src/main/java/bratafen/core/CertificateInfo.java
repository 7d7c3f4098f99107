/*
 * Holds the details of one certificate and its key as a plain serializable record: subject name
 * parts, serial number, issuer, signature and key algorithms, key size, validity, an encoded
 * certificate string and PKCS#11 token settings. Every field has a matching getter and setter with
 * no checks, so values are stored and returned exactly as given.
 */
package bratafen.core;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape; adding or
 * retyping a field can make instances serialized earlier unreadable.
 */
public class CertificateInfo implements Serializable 
{
	
	/**
	 * Fields are package-private, so code in bratafen.core can read and write them without the
	 * accessors; strings that were never set stay null.
	 */
	String alias;
	String certificate;
	String commonname;
	String email;
	String organisation;
	String locality;
	String country;
	String serialNumber;
	String signatureAlgorithm;
	String keyAlgorithm;
	/**
	 * keySize and validity are primitives, so an object that never had them set reports 0 rather
	 * than null.
	 */
	int keySize;
	String issuer;
	int validity;
	String  pkcs11Data;
	/**
	 * The PIN is an ordinary non-transient String, so it is written out with the rest of the
	 * object whenever an instance is serialized.
	 */
	String pkcs11Pin;

	public CertificateInfo() 
	{
	}
	
	public void setPkcs11Data(String pkcs11Data){this.pkcs11Data=pkcs11Data;}
	
	public void setPkcs11Pin(String pkcs11Pin){this.pkcs11Pin=pkcs11Pin;}
	
	public String getPkcs11Data(){return pkcs11Data;}
	
	public String getPkcs11Pin(){return pkcs11Pin;}
	
	public void setKeySize(int keySize){
		this.keySize=keySize;
	}
	public int getKeySize(){return keySize;}
	
	public void setKeyAlgorithm(String keyAlgorithm){
		this.keyAlgorithm=keyAlgorithm;
	}
	public String getKeyAlgorithm(){return keyAlgorithm;}

	public void setCommonname(String commonname) {
		this.commonname = commonname;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public void setValidity(int validity) {
		this.validity = validity;
	}
	public String getCommonname() {
		return commonname;
	}

	public String getCountry() {
		return country;
	}

	public String getEmail() {
		return email;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getLocality() {
		return locality;
	}

	public String getOrganisation() {
		return organisation;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public int getValidity() {
		return validity;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

}
