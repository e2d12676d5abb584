package com.quavinor.digicode.user.data;

/**
 * Free-form note record: a title, the data, a password and a comment, all plain strings.
 */
public class Note extends CDVIObject {
	/**
	 * Starts as null, unlike the other four fields, which start as empty strings. A note never
	 * given a filename returns null from getFilename, while the other getters return null only
	 * when their setter was passed null.
	 */
	private String filename;
	private String title = "";
	private String data = "";
	private String password = "";
	private String comment = "";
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
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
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
