package com.lorsatec.sdk.cloud.drive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorsatec.sdk.cloud.web.JswOmgWebController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the drive a DID records to (see DriveObject): finds the camera's folder, lists its
 * files in a time range, deletes and downloads files. One manager is kept per drive, so the token
 * given to initDrive still holds for a later download from another screen. Results reach the
 * listener on the main thread.
 *
 * Protocol (plain JSON over HTTP). The drive API lives under the cloud service:
 * DRIVE = BASE + "/drive", BASE as in JswOmgWebController. Every call names the drive in the query
 * parameter "drive" (the binding drive) and carries "Authorization: Bearer DT", DT being the
 * drive token. Request bodies are JSON; a status other than 2xx is a failed request.
 *
 *   GET  DRIVE/api/init?drive=NAME                   -> {"code": 0}; any other code: refused
 *   GET  DRIVE/api/folder?drive=NAME&name=F          -> {"code": 0, "id": ID, "name": F}
 *                                                    -> {"code": -2}  no such folder
 *   GET  DRIVE/api/files?drive=NAME&folder=ID&start=MS&end=MS
 *        -> {"code": 0, "files": [{"id": FID, "title": T, "type": "image" | "video",
 *                                  "dateTime": MS, "photoNumber": N,
 *                                  "downloadUrl": URL, "thumbUrl": URL}, ...]}
 *        the folder's files whose dateTime (UTC milliseconds) is within start..end
 *   POST DRIVE/api/delete?drive=NAME  {"id": FID}    -> {"code": 0}
 *   GET  downloadUrl (a full URL, or a path under BASE) -> the file's bytes, with Content-Length
 *
 * A failure on the client's side (no connection, a non-2xx status, bad JSON, a file that cannot be
 * written) is reported as error code -1; a refusal reports the service's code.
 */
public class JswDriveManager {
	private static final String TAG = "JswDriveManager";

	private static JswDriveManager instance;

	private final String bindingDrive;
	private final String baseUrl;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnJswDriveListener listener;
	private String token;

	private JswDriveManager(Context context, String bindingDrive) {
		this.bindingDrive = bindingDrive;
		this.baseUrl = JswOmgWebController.getBaseUrl(context);
	}

	public static synchronized JswDriveManager getInstatnce(Context context, String bindingDrive) {
		if (instance == null || instance.bindingDrive == null || !instance.bindingDrive.equals(bindingDrive)) {
			instance = new JswDriveManager(context, bindingDrive);
		}
		return instance;
	}

	public void setListener(OnJswDriveListener listener) {
		this.listener = listener;
	}

	public void initDrive(final String driveToken) {
		token = driveToken;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				try {
					code = request("GET", "/drive/api/init?drive=" + encode(bindingDrive), null).getInt("code");
				} catch (IOException | JSONException e) {
					Log.d(TAG, "initDrive: " + e);
					code = -1;
				}
				final int result = code;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (result == 0) {
							listener.OnInitSuccess();
						} else {
							listener.OnInitFail(result);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Deletes a file, returning once the drive has answered (the caller runs it off the main
	 * thread and counts each file done); nothing is reported back.
	 */
	public void deleteDriveFile(final String fileId) {
		try {
			JSONObject body = new JSONObject();
			body.put("id", fileId);
			JSONObject reply = request("POST", "/drive/api/delete?drive=" + encode(bindingDrive), body);
			Log.d(TAG, "deleteDriveFile " + fileId + " code=" + reply.optInt("code", -1));
		} catch (IOException | JSONException e) {
			Log.d(TAG, "deleteDriveFile: " + e);
		}
	}

	public void getDriveFolder(final String folderName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				JswDriveFolderInfo folder = null;
				try {
					JSONObject reply = request("GET", "/drive/api/folder?drive=" + encode(bindingDrive)
							+ "&name=" + encode(folderName), null);
					code = reply.getInt("code");
					if (code == 0) {
						folder = new JswDriveFolderInfo(reply.getString("id"), reply.optString("name", folderName));
					}
				} catch (IOException | JSONException e) {
					Log.d(TAG, "getDriveFolder: " + e);
					code = -1;
				}
				final int result = code;
				final JswDriveFolderInfo resultFolder = folder;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (result == 0) {
							listener.OnGetFolderSuccess(resultFolder);
						} else {
							listener.OnGetFolderFail(result);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Lists the folder's files from startTime to endTime (UTC milliseconds). A file of another
	 * type than image or video has a null type.
	 */
	public void getDriveFiles(final JswDriveFolderInfo folder, final long startTime, final long endTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				List<JswDriveFileInfo> files = new ArrayList<JswDriveFileInfo>();
				try {
					JSONObject reply = request("GET", "/drive/api/files?drive=" + encode(bindingDrive)
							+ "&folder=" + encode(folder == null ? null : folder.getId())
							+ "&start=" + startTime + "&end=" + endTime, null);
					code = reply.getInt("code");
					if (code == 0) {
						JSONArray array = reply.getJSONArray("files");
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							String type = item.optString("type");
							JswDriveFileInfo info = new JswDriveFileInfo(item.optString("title"), item.optString("id"),
									item.optString("downloadUrl"), item.optString("thumbUrl"),
									"image".equals(type) ? JswDriveFileEnum.IMAGE
											: "video".equals(type) ? JswDriveFileEnum.VIDEO : null);
							info.setDateTime(item.optLong("dateTime"));
							info.setPhotoNumber(item.optInt("photoNumber"));
							files.add(info);
						}
					}
				} catch (IOException | JSONException e) {
					Log.d(TAG, "getDriveFiles: " + e);
					code = -1;
				}
				final int result = code;
				final List<JswDriveFileInfo> resultFiles = files;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (result == 0) {
							listener.OnGetFileSuccess(resultFiles);
						} else {
							listener.OnGetFileFail(result);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Downloads the file at info's download URL to destPath, reporting each new percentage; a
	 * partly written file is removed on failure.
	 */
	public void startDownloadFile(final String destPath, final JswDriveFileInfo info) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File destFile = new File(destPath);
				HttpURLConnection connection = null;
				try {
					String url = info.getDownloadUrl();
					connection = JswOmgWebController.open("GET", url.contains("://") ? url : baseUrl + url, token);
					int status = connection.getResponseCode();
					if (status < 200 || status >= 300) {
						throw new IOException("HTTP " + status + " for " + url);
					}
					long total = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(destFile);
					try {
						byte[] buffer = new byte[8192];
						long done = 0;
						int lastProgress = -1;
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
							done += count;
							if (total > 0) {
								final int progress = (int) (done * 100 / total);
								if (progress != lastProgress) {
									lastProgress = progress;
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (listener != null) {
												listener.OnDownloadProgress(progress);
											}
										}
									});
								}
							}
						}
					} finally {
						out.close();
						in.close();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.OnDownloadFinish(destPath);
							}
						}
					});
				} catch (IOException e) {
					Log.d(TAG, "startDownloadFile: " + e);
					destFile.delete();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.OnDownloadFail(-1);
							}
						}
					});
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
		return JswOmgWebController.requestUrl(method, baseUrl + path, token, body);
	}
}
