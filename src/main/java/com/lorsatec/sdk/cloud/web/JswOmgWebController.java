package com.lorsatec.sdk.cloud.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorsatec.sdk.cloud.drive.DriveObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the cloud sign-in service: the account's sign-in, the DIDs bound to it and the drive
 * each DID records to. The account itself is made and edited on the service's web pages, which
 * the app shows in a WebView (CloudSettingWeb); those pages hand the app an account name and a
 * login key, and login() trades them for a token. Account, key, token and the logged-in flag are
 * kept in SharedPreferences; the DID, name and view password of the camera being handled are set
 * on the controller before the calls and URLs that use them.
 *
 * Protocol (plain JSON over HTTP). BASE is the domain the app passes: a base URL such as
 * "http://127.0.0.1:8080", or a bare host, which stands for "https://host". Request bodies are
 * JSON (Content-Type: application/json); every API reply is a JSON object; a status other than
 * 2xx is a failed request. Once signed in, API calls carry "Authorization: Bearer TOKEN".
 *
 *   POST BASE/api/login        {"account": A, "key": K}
 *                              -> {"code": 0, "token": T}; any other code: refused
 *   POST BASE/api/logout       {}                                  -> {"code": 0}
 *   GET  BASE/api/did/status?did=D
 *                              -> {"code": 0, "did": D, "name": N}  D is bound to the account
 *                              -> {"code": -1}                      D is not bound
 *   POST BASE/api/did/edit     {"did": D, "name": N, "password": P} -> {"code": 0}
 *   GET  BASE/api/drive?did=D
 *                              -> {"bindingType": 0, "bindingDrive": NAME, "driveToken": DT}
 *                              -> {"bindingType": -2}               D records to no drive
 *
 * Web pages (HTML for the WebView):
 *   GET  BASE/web/account[?token=T]                 sign in, sign up, edit the account
 *   GET  BASE/web/login[?did=D&name=N]              sign in, then go on to bind D
 *   GET  BASE/web/omg/devices[?did=D&name=N&token=T] the account's device list; binds D as N
 *   GET  BASE/web/wapp/devices[?...]                the device list as shown for WAPP cameras
 * Pages the service sends the WebView to, which the app catches instead of showing:
 *   BASE/app/setup-done?account=A&key=K    setup finished
 *   BASE/app/setup-later[?account=A&key=K] the user leaves setup for later
 *   BASE/app/close                         close the web view
 * The two device list pages may carry account and key too. Whenever they are present,
 * saveWebInfoAndLogin keeps them and signs in with them.
 */
public class JswOmgWebController {
	private static final String TAG = "JswOmgWebController";
	private static final String PREFERENCES = "com.lorsatec.cloud.web";
	private static final String KEY_BASE_URL = "baseUrl";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_LOGIN_KEY = "loginKey";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_LOGINED = "logined";
	private static final int TIMEOUT = 15000;

	private static final String PAGE_ACCOUNT = "/web/account";
	private static final String PAGE_LOGIN = "/web/login";
	private static final String PAGE_OMG_DEV_LIST = "/web/omg/devices";
	private static final String PAGE_WAPP_DEV_LIST = "/web/wapp/devices";
	private static final String PAGE_SETUP_DONE = "/app/setup-done";
	private static final String PAGE_SETUP_LATER = "/app/setup-later";
	private static final String PAGE_CLOSE = "/app/close";

	private static JswOmgWebController instance;

	private final String domain;
	private final String baseUrl;
	private final SharedPreferences preferences;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnOmgWebListener listener;
	private String did;
	private String name;
	private String password;

	private JswOmgWebController(Context context, String domain) {
		this.domain = domain;
		String url = domain.trim();
		if (!url.contains("://")) {
			url = "https://" + url;
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		baseUrl = url;
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_BASE_URL, baseUrl).apply();
	}

	/**
	 * One controller is shared while the domain stays the same, so the DID set on it in one place
	 * is read in another. The setting cloud.domain (a Java system property) takes the place of the
	 * domain the app passes, e.g. to reach a service on this machine.
	 */
	public static synchronized JswOmgWebController getWebController(Context context, String domain) {
		domain = System.getProperty("cloud.domain", domain);
		if (instance == null || !instance.domain.equals(domain)) {
			instance = new JswOmgWebController(context, domain);
		}
		return instance;
	}

	/**
	 * The base URL of the service the controller was last made for; the drive API lives under it.
	 */
	public static String getBaseUrl(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(KEY_BASE_URL, null);
	}

	public boolean isLogined() {
		return preferences.getBoolean(KEY_LOGINED, false);
	}

	public void setListener(OnOmgWebListener listener) {
		this.listener = listener;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Signs in with the saved account and login key; the listener hears the result.
	 */
	public void login() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String account = preferences.getString(KEY_ACCOUNT, null);
				String key = preferences.getString(KEY_LOGIN_KEY, null);
				JswOmgWebFailEnum fail = null;
				if (account == null || key == null) {
					fail = JswOmgWebFailEnum.NO_ACCOUNT;
				} else {
					try {
						JSONObject body = new JSONObject();
						body.put("account", account);
						body.put("key", key);
						JSONObject reply = request("POST", "/api/login", null, body);
						if (reply.optInt("code", -1) == 0) {
							preferences.edit()
									.putString(KEY_TOKEN, reply.getString("token"))
									.putBoolean(KEY_LOGINED, true)
									.apply();
						} else {
							fail = JswOmgWebFailEnum.AUTH_FAILED;
						}
					} catch (IOException | JSONException e) {
						Log.d(TAG, "login: " + e);
						fail = JswOmgWebFailEnum.NETWORK_ERROR;
					}
				}
				final JswOmgWebFailEnum result = fail;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (result == null) {
							listener.onLoginSuccess();
						} else {
							listener.onLoginFail(result);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Forgets the sign-in at once, then tells the service to end the token.
	 */
	public void logout() {
		final String token = preferences.getString(KEY_TOKEN, null);
		preferences.edit()
				.remove(KEY_ACCOUNT)
				.remove(KEY_LOGIN_KEY)
				.remove(KEY_TOKEN)
				.putBoolean(KEY_LOGINED, false)
				.apply();
		if (token == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					request("POST", "/api/logout", token, new JSONObject());
				} catch (IOException | JSONException e) {
					Log.d(TAG, "logout: " + e);
				}
			}
		}).start();
	}

	/**
	 * Sends the DID's name and view password to the service; the result is only logged.
	 */
	public void editDid() {
		final String token = preferences.getString(KEY_TOKEN, null);
		final String editDid = did;
		final String editName = name;
		final String editPassword = password;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("did", editDid);
					body.put("name", editName);
					body.put("password", editPassword);
					JSONObject reply = request("POST", "/api/did/edit", token, body);
					Log.d(TAG, "editDid " + editDid + " code=" + reply.optInt("code", -1));
				} catch (IOException | JSONException e) {
					Log.d(TAG, "editDid: " + e);
				}
			}
		}).start();
	}

	public void getDIDStatus(final OnGetDIDStatusListener statusListener) {
		final String token = preferences.getString(KEY_TOKEN, null);
		final String statusDid = did;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				DIDStatus status = null;
				try {
					JSONObject reply = request("GET", "/api/did/status?did=" + encode(statusDid), token, null);
					code = reply.getInt("code");
					if (code >= 0) {
						status = new DIDStatus(reply.optString("did", statusDid), reply.optString("name", null));
					}
				} catch (IOException | JSONException e) {
					Log.d(TAG, "getDIDStatus: " + e);
					code = -2;
				}
				final int resultCode = code;
				final DIDStatus resultStatus = status;
				handler.post(new Runnable() {
					@Override
					public void run() {
						statusListener.onResponse(resultCode, resultStatus);
					}
				});
			}
		}).start();
	}

	public void getDriveObject(final OnGetDriveObjectListener driveListener) {
		final String token = preferences.getString(KEY_TOKEN, null);
		final String driveDid = did;
		new Thread(new Runnable() {
			@Override
			public void run() {
				DriveObject driveObject;
				try {
					JSONObject reply = request("GET", "/api/drive?did=" + encode(driveDid), token, null);
					driveObject = new DriveObject(reply.getInt("bindingType"),
							reply.optString("bindingDrive", null), reply.optString("driveToken", null));
				} catch (IOException | JSONException e) {
					Log.d(TAG, "getDriveObject: " + e);
					driveObject = new DriveObject(-1, null, null);
				}
				final DriveObject result = driveObject;
				handler.post(new Runnable() {
					@Override
					public void run() {
						driveListener.onResponse(result);
					}
				});
			}
		}).start();
	}

	public String getAccountUrl() {
		Uri.Builder builder = Uri.parse(baseUrl + PAGE_ACCOUNT).buildUpon();
		appendParameter(builder, "token", preferences.getString(KEY_TOKEN, null));
		return builder.build().toString();
	}

	public String getDevListUrl() {
		Uri.Builder builder = Uri.parse(baseUrl + PAGE_OMG_DEV_LIST).buildUpon();
		appendParameter(builder, "did", did);
		appendParameter(builder, "name", name);
		appendParameter(builder, "token", preferences.getString(KEY_TOKEN, null));
		return builder.build().toString();
	}

	public String getAdvSettingLoginUrl() {
		Uri.Builder builder = Uri.parse(baseUrl + PAGE_LOGIN).buildUpon();
		appendParameter(builder, "did", did);
		appendParameter(builder, "name", name);
		return builder.build().toString();
	}

	public boolean isCloudSetupDoneUrl(String url) {
		return isPage(url, PAGE_SETUP_DONE);
	}

	public boolean isCloudSetupLaterUrl(String url) {
		return isPage(url, PAGE_SETUP_LATER);
	}

	public boolean isCloseWebViewUrl(String url) {
		return isPage(url, PAGE_CLOSE);
	}

	public boolean isOmgDevListUrl(String url) {
		return isPage(url, PAGE_OMG_DEV_LIST);
	}

	public boolean isWappDevListUrl(String url) {
		return isPage(url, PAGE_WAPP_DEV_LIST);
	}

	/**
	 * True when the URL is on the service's host and port.
	 */
	public boolean isInDomain(String url) {
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(baseUrl);
		Uri uri = Uri.parse(url);
		return base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
				&& base.getPort() == uri.getPort();
	}

	/**
	 * Keeps the account and login key the page's URL carries, if any, then signs in.
	 */
	public void saveWebInfoAndLogin(String url) {
		Uri uri = Uri.parse(url);
		String account = uri.getQueryParameter("account");
		String key = uri.getQueryParameter("key");
		if (account != null && key != null) {
			preferences.edit()
					.putString(KEY_ACCOUNT, account)
					.putString(KEY_LOGIN_KEY, key)
					.apply();
		}
		login();
	}

	private boolean isPage(String url, String page) {
		if (!isInDomain(url)) {
			return false;
		}
		String basePath = Uri.parse(baseUrl).getPath();
		return ((basePath == null ? "" : basePath) + page).equals(Uri.parse(url).getPath());
	}

	private static void appendParameter(Uri.Builder builder, String key, String value) {
		if (value != null) {
			builder.appendQueryParameter(key, value);
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private JSONObject request(String method, String path, String token, JSONObject body) throws IOException, JSONException {
		return requestUrl(method, baseUrl + path, token, body);
	}

	/**
	 * Opens a connection with the time-outs and, when there is one, the bearer token. JswDriveManager
	 * uses it too.
	 */
	public static HttpURLConnection open(String method, String url, String token) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		return connection;
	}

	/**
	 * Sends the JSON body, if any, and returns the JSON reply; a status other than 2xx throws.
	 */
	public static JSONObject requestUrl(String method, String url, String token, JSONObject body) throws IOException, JSONException {
		HttpURLConnection connection = open(method, url, token);
		try {
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				text.write(buffer, 0, count);
			}
			in.close();
			return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}
}
