package com.lorsatec.sdk.cloud.web;

import com.lorsatec.sdk.cloud.drive.DriveObject;

/**
 * Result of JswOmgWebController.getDriveObject, delivered on the main thread; never null.
 */
public interface OnGetDriveObjectListener {
	void onResponse(DriveObject driveObject);
}
