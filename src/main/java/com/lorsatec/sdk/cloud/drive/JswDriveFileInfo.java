package com.lorsatec.sdk.cloud.drive;

/**
 * A file on the drive. dateTime is the event time in milliseconds (UTC); photoNumber is the order
 * of a photo within its event. Both are set by JswDriveManager from the file list.
 */
public class JswDriveFileInfo {
	private String title;
	private String id;
	private String downloadUrl;
	private String thumbUrl;
	private JswDriveFileEnum type;
	private long dateTime;
	private int photoNumber;

	public JswDriveFileInfo(String title, String id, String downloadUrl, String thumbUrl, JswDriveFileEnum type) {
		this.title = title;
		this.id = id;
		this.downloadUrl = downloadUrl;
		this.thumbUrl = thumbUrl;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public JswDriveFileEnum getType() {
		return type;
	}

	public long getDateTime() {
		return dateTime;
	}

	public int getPhotoNumber() {
		return photoNumber;
	}

	void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	void setPhotoNumber(int photoNumber) {
		this.photoNumber = photoNumber;
	}
}
