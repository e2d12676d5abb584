package com.quavinor.digicode.user.data;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.R;

/**
 * Identity-type document record; all fields except the type are free-form strings, and the dates
 * are not parsed.
 */
public class Document extends CDVIObject {
	private Constants.CDVIUserDocumentType documentType;
	private String filename;
	private String label;
	private String number;
	private String validityDate;
	private String deliveryDate;
	private String Authority;
	private String comment;
	/**
	 * @return the documentType
	 */
	public Constants.CDVIUserDocumentType getDocumentType() {
		return documentType;
	}
	/**
	 * @param documentType the documentType to set
	 */
	public void setDocumentType(Constants.CDVIUserDocumentType documentType) {
		this.documentType = documentType;
	}
	

	/**
	 * Maps the document type to a string resource for display. Any other type, including null,
	 * gives 0, which is not a valid resource id, so callers passing it to getString get a lookup
	 * failure.
	 */
	public int getDocumentTypeStringRes() {
		int result;
		if (documentType == Constants.CDVIUserDocumentType.identity){
			result = R.string.id_card;
		}
		else if (documentType == Constants.CDVIUserDocumentType.passport){
			result = R.string.passport;
		}
		else if (documentType == Constants.CDVIUserDocumentType.driver){
			result = R.string.driver_licence;
		}
		else if (documentType == Constants.CDVIUserDocumentType.bank){
			result = R.string.bank_card;
		}
		else result = 0;
		return result;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}
	/**
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}
	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}
	/**
	 * @return the validityDate
	 */
	public String getValidityDate() {
		return validityDate;
	}
	/**
	 * @param validityDate the validityDate to set
	 */
	public void setValidityDate(String validityDate) {
		this.validityDate = validityDate;
	}
	/**
	 * @return the deliveryDate
	 */
	public String getDeliveryDate() {
		return deliveryDate;
	}
	/**
	 * @param deliveryDate the deliveryDate to set
	 */
	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	/**
	 * @return the authority
	 */
	public String getAuthority() {
		return Authority;
	}
	/**
	 * @param authority the authority to set
	 */
	public void setAuthority(String authority) {
		// Writes the capitalised field Authority; the getter and setter are the only access to it.
		Authority = authority;
	}
	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}
	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

}
