package com.quavinor.digicode.user.data;

import com.quavinor.digicode.user.Constants;

/**
 * Row model for search results; the file name is used to load a contact picture.
 */
public class SearchItem {
	private final String LOG_TAG = "SearchItem";
	private Constants.CDVIUserSearchType searchType;
	/**
	 * Defaults to offline, so items that never set a mode show no Bluetooth icon.
	 */
	private Constants.CDVIUserAccessMode accessMode = Constants.CDVIUserAccessMode.CDVIUserOffline;
	private String title;
	private String filename;
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the serach type
	 */
	public Constants.CDVIUserSearchType getSearchType() {
		return searchType;
	}
	/**
	 * @param searchType the type to set
	 */
	public void setSearchType(Constants.CDVIUserSearchType searchType) {
		this.searchType = searchType;
	}
	/**
	 * @return the access mode
	 */
	public Constants.CDVIUserAccessMode getAccessMode() {
		return accessMode;
	}
	/**
	 * @param accessMode the mode to set
	 */
	public void setAccessMode(Constants.CDVIUserAccessMode accessMode) {
		this.accessMode = accessMode;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
}
