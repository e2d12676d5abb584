package com.quavinor.digicode.user.data;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.R;

/**
 * Photo or video record: a type, a label and a comment; the picture itself is a separate png
 * file next to the record.
 */
public class Media extends CDVIObject {
	/**
	 * Null until set, in which case getMediaTypeStringRes returns 0.
	 */
	private Constants.CDVIUserMediaType mediaType;
	/**
	 * Null until set. Label and comment start empty.
	 */
	private String filename;
	private String label = "";
	private String comment = "";
	/**
	 * @return the mediaType
	 */
	public Constants.CDVIUserMediaType getMediaType() {
		return mediaType;
	}
	/**
	 * @param mediaType the mediaType to set
	 */
	public void setMediaType(Constants.CDVIUserMediaType mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Maps the media type to a string resource for display. Any other type, including null,
	 * gives 0.
	 */
	public int getMediaTypeStringRes() {
		int result;
		if (mediaType == Constants.CDVIUserMediaType.photo){
			result = R.string.photo;
		}
		else if (mediaType == Constants.CDVIUserMediaType.video){
			result = R.string.video;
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
