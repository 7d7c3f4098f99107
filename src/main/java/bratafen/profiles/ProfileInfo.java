/*
 * Stores one certificate profile as a serializable bean: its name, validity, issuer type,
 * signature algorithm, issuing CA alias and basic constraint value, plus eight extension values.
 * Each extension is paired with two flags, one saying whether to use it and one saying whether to
 * mark it critical, and all sixteen flags start false. ProfileGenerator turns instances into bytes
 * and back, and its read filter admits only this class and strings, which limits the field types
 * that can be added. Setters store values as given and getters return them unchanged.
 */
package bratafen.profiles;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class; adding, removing or
 * retyping a field makes bytes written earlier fail to read through extractCertificateProfile.
 */
public class ProfileInfo  implements Serializable 
{
	String profileName;
	/**
	 * profileValidity and basicConstraint are ints that read 0 until set; strings and arrays read
	 * null.
	 */
	int profileValidity;
	String issuerType;
	String signatureAlgorithm;
    String issuingCAalias;
    int basicConstraint;
    String authorityKeyInfo;
    String subjectKeyInfo;
    /**
     * The array fields hold several values each; the read filter checks arrays by element type, so
     * they must stay arrays of String to deserialize.
     */
    String[] subjectAlternativeName;
    String authorityInfoAccess;
    String keyUsage;
    String extendedKeyUsage;
    String[] certificatePolicies;
    String crlDistPt;
    /**
     * Use and Critical flags are independent: a value can be marked critical while its Use flag is
     * false, or a Use flag can be true with a null value, so readers must check both.
     */
    boolean isauthorityKeyInfoUse=false;
    boolean issubjectKeyInfoUse=false;
    boolean issubjectAlternativeNameUse=false;
    boolean isauthorityInfoAccessUse=false;
    boolean iskeyUsageUse=false;
    boolean isextendedKeyUsageUse=false;
    boolean iscertificatePoliciesUse=false;
    boolean iscrlDistPtUse=false;
    /**
     * The Critical flags follow the Use flags field for field, in the same extension order.
     */
    boolean isauthorityKeyInfoCritical=false;
    boolean issubjectKeyInfoCritical=false;
    boolean issubjectAlternativeNameCritical=false;
    boolean isauthorityInfoAccessCritical=false;
    boolean iskeyUsageCritical=false;
    boolean isextendedKeyUsageCritical=false;
    boolean iscertificatePoliciesCritical=false;
    boolean iscrlDistPtCritical=false;
    
	public void setIssuerType(String issuerType) {
		this.issuerType = issuerType;
	}
	public void setBasicConstraint(int basicConstraint) {
		this.basicConstraint = basicConstraint;
	}
	public void setAuthorityInfoAccess(String authorityInfoAccess) {
		this.authorityInfoAccess = authorityInfoAccess;
	}
	public void setAuthorityKeyInfo(String authorityKeyInfo) {
		this.authorityKeyInfo = authorityKeyInfo;
	}
	/**
	 * The caller's array is kept as is, so later edits to it by the caller show up in this profile
	 * and in anything serialized afterwards.
	 */
	public void setCertificatePolicies(String[] certificatePolicies) {
		this.certificatePolicies = certificatePolicies;
	}
	public void setCrlDistPt(String crlDistPt) {
		this.crlDistPt = crlDistPt;
	}
	public void setExtendedKeyUsage(String extendedKeyUsage) {
		this.extendedKeyUsage = extendedKeyUsage;
	}
	/**
	 * Each flag setter writes only its own field; setting a Critical flag does not turn on the
	 * matching Use flag.
	 */
	public void setIsauthorityInfoAccessCritical(
			boolean isauthorityInfoAccessCritical) {
		this.isauthorityInfoAccessCritical = isauthorityInfoAccessCritical;
	}
	public void setIsauthorityInfoAccessUse(boolean isauthorityInfoAccessUse) {
		this.isauthorityInfoAccessUse = isauthorityInfoAccessUse;
	}
	public void setIsauthorityKeyInfoCritical(boolean isauthorityKeyInfoCritical) {
		this.isauthorityKeyInfoCritical = isauthorityKeyInfoCritical;
	}
	public void setIsauthorityKeyInfoUse(boolean isauthorityKeyInfoUse) {
		this.isauthorityKeyInfoUse = isauthorityKeyInfoUse;
	}
	public void setIscertificatePoliciesCritical(
			boolean iscertificatePoliciesCritical) {
		this.iscertificatePoliciesCritical = iscertificatePoliciesCritical;
	}
	public void setIscertificatePoliciesUse(boolean iscertificatePoliciesUse) {
		this.iscertificatePoliciesUse = iscertificatePoliciesUse;
	}
	public void setIscrlDistPtCritical(boolean iscrlDistPtCritical) {
		this.iscrlDistPtCritical = iscrlDistPtCritical;
	}
	public void setIscrlDistPtUse(boolean iscrlDistPtUse) {
		this.iscrlDistPtUse = iscrlDistPtUse;
	}
	public void setIsextendedKeyUsageCritical(boolean isextendedKeyUsageCritical) {
		this.isextendedKeyUsageCritical = isextendedKeyUsageCritical;
	}
	public void setIsextendedKeyUsageUse(boolean isextendedKeyUsageUse) {
		this.isextendedKeyUsageUse = isextendedKeyUsageUse;
	}
	public void setIskeyUsageCritical(boolean iskeyUsageCritical) {
		this.iskeyUsageCritical = iskeyUsageCritical;
	}
	public void setIskeyUsageUse(boolean iskeyUsageUse) {
		this.iskeyUsageUse = iskeyUsageUse;
	}
	public void setIssubjectAlternativeNameCritical(
			boolean issubjectAlternativeNameCritical) {
		this.issubjectAlternativeNameCritical = issubjectAlternativeNameCritical;
	}
	public void setIssubjectAlternativeNameUse(boolean issubjectAlternativeNameUse) {
		this.issubjectAlternativeNameUse = issubjectAlternativeNameUse;
	}
	public void setIssubjectKeyInfoCritical(boolean issubjectKeyInfoCritical) {
		this.issubjectKeyInfoCritical = issubjectKeyInfoCritical;
	}
	public void setIssubjectKeyInfoUse(boolean issubjectKeyInfoUse) {
		this.issubjectKeyInfoUse = issubjectKeyInfoUse;
	}
	public void setIssuingCAalias(String issuingCAalias) {
		this.issuingCAalias = issuingCAalias;
	}
	public void setKeyUsage(String keyUsage) {
		this.keyUsage = keyUsage;
	}
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public void setProfileValidity(int profileValidity) {
		this.profileValidity = profileValidity;
	}
	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}
	public void setSubjectAlternativeName(String[] subjectAlternativeName) {
		this.subjectAlternativeName = subjectAlternativeName;
	}
	public void setSubjectKeyInfo(String subjectKeyInfo) {
		this.subjectKeyInfo = subjectKeyInfo;
	}

	public String getAuthorityInfoAccess() {
		return authorityInfoAccess;
	}
	public String getAuthorityKeyInfo() {
		return authorityKeyInfo;
	}
	/**
	 * Returns the stored array itself, so a caller that edits it changes this profile too.
	 */
	public String[] getCertificatePolicies() {
		return certificatePolicies;
	}
	public String getCrlDistPt() {
		return crlDistPt;
	}
	public String getExtendedKeyUsage() {
		return extendedKeyUsage;
	}
	
	public String getIssuingCAalias() {
		return issuingCAalias;
	}
	public String getKeyUsage() {
		return keyUsage;
	}
	public String getProfileName() {
		return profileName;
	}
	public int getProfileValidity() {
		return profileValidity;
	}
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	public String[] getSubjectAlternativeName() {
		return subjectAlternativeName;
	}
	public String getSubjectKeyInfo() {
		return subjectKeyInfo;
	}

	/**
	 * These getters take the lowercase is-prefix of the field names, so JavaBeans introspection
	 * treats them and the setIs setters as separate properties.
	 */
	public boolean isauthorityInfoAccessCritical() {
		return isauthorityInfoAccessCritical;
	}
	public boolean isauthorityInfoAccessUse() {
		return isauthorityInfoAccessUse;
	}

	public boolean isauthorityKeyInfoCritical() {
		return isauthorityKeyInfoCritical;
	}
	public boolean isauthorityKeyInfoUse() {
		return isauthorityKeyInfoUse;
	}

	public boolean iscertificatePoliciesCritical() {
		return iscertificatePoliciesCritical;
	}
	public boolean iscertificatePoliciesUse() {
		return iscertificatePoliciesUse;
	}

	public boolean iscrlDistPtCritical() {
		return iscrlDistPtCritical;
	}
	public boolean iscrlDistPtUse() {
		return iscrlDistPtUse;
	}
	public boolean isextendedKeyUsageCritical() {
		return isextendedKeyUsageCritical;
	}

	public boolean isextendedKeyUsageUse() {
		return isextendedKeyUsageUse;
	}
	public boolean iskeyUsageCritical() {
		return iskeyUsageCritical;
	}

	public boolean iskeyUsageUse() {
		return iskeyUsageUse;
	}
	public boolean issubjectAlternativeNameCritical() {
		return issubjectAlternativeNameCritical;
	}

	public boolean issubjectAlternativeNameUse() {
		return issubjectAlternativeNameUse;
	}
	public boolean issubjectKeyInfoCritical() {
		return issubjectKeyInfoCritical;
	}

	public boolean issubjectKeyInfoUse() {
		return issubjectKeyInfoUse;
	}
	/**
	 * No range is enforced, so zero or negative values are returned exactly as they were set.
	 */
	public int getBasicConstraint() {
		return basicConstraint;
	}
	public String getIssuerType() {
		return issuerType;
	}
	
}
