package com.quavinor.digicode.user.data;

/**
 * Base type for stored items, identified by a file id.
 */
public class CDVIObject {
	protected String uniqueFileId;

	public CDVIObject(){}
	public CDVIObject(String id){uniqueFileId = id;}
	/**
	 * @return the uniqueFileId
	 */
	public String getUniqueFileId() {
		// Never returns null: an unset id reads as the empty string.
		return ((uniqueFileId == null) ? "" : uniqueFileId);
	}
	/**
	 * @param uniqueFileId the uniqueFileId to set
	 */
	public void setUniqueFileId(String uniqueFileId) {
		this.uniqueFileId = uniqueFileId;
	}

}
