package com.lorsatec.sdk.cloud.drive;

/**
 * A folder on the drive; each camera's files are kept in a folder named by its DID.
 */
public class JswDriveFolderInfo {
	private String id;
	private String name;

	public JswDriveFolderInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
