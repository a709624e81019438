/*
 * Each of the four steps (initialising, getting the folder, getting its files and downloading)
 * reports through one success callback and one failure callback; a download also reports its
 * progress.
 */
package com.lorsatec.sdk.cloud.drive;

import java.util.List;

/**
 * Results of JswDriveManager, delivered on the main thread.
 */
public interface OnJswDriveListener {
	void OnInitSuccess();

	void OnInitFail(int errorCode);

	void OnGetFolderSuccess(JswDriveFolderInfo driveFolderInfo);

	void OnGetFolderFail(int errorCode);

	void OnGetFileSuccess(List<JswDriveFileInfo> list);

	void OnGetFileFail(int errorCode);

	void OnDownloadProgress(int progress);

	void OnDownloadFinish(String fileName);

	void OnDownloadFail(int errorCode);
}
