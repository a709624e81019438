package com.lorsatec.sdk.cloud.drive;

/**
 * The drive bound to a DID, as the cloud service reports it. Binding type 0: bound to the drive
 * named by getBindingDrive, reached with getDriveToken; -2: the DID has no drive; -1: the request
 * failed.
 */
public class DriveObject {
	private int bindingType;
	private String bindingDrive;
	private String driveToken;

	public DriveObject(int bindingType, String bindingDrive, String driveToken) {
		this.bindingType = bindingType;
		this.bindingDrive = bindingDrive;
		this.driveToken = driveToken;
	}

	public int getBindingType() {
		return bindingType;
	}

	public String getBindingDrive() {
		return bindingDrive;
	}

	public String getDriveToken() {
		return driveToken;
	}
}
