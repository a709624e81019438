/*
 * Drive file kinds, parsed from the file list's "image" or "video" type; any other type becomes
 * null.
 */
package com.lorsatec.sdk.cloud.drive;

public enum JswDriveFileEnum {
	IMAGE,
	VIDEO
}
