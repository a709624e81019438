package com.lorsatec.sdk.p2p.device.ovseries;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Commands sent over HTTP to the web interface of a camera while the phone is joined to the
 * camera's own Wi-Fi access point. The calls block, so they must not run on the UI thread.
 */
public class HttpCommand {
	private static final String TAG = HttpCommand.class.getSimpleName();

	/**
	 * System property naming the camera's address on its access point, as host or host:port.
	 */
	public static final String PROPERTY_CAMERA_AP_HOST = "lorsatec.camera.ap.host";
	/**
	 * Used when the property is not set. The camera is the DHCP server and gateway of its access
	 * point network (SearchAndConnectDeviceFragment logs that address as the host); the code names
	 * no fixed address, so this is the usual gateway address of such a network.
	 */
	public static final String DEFAULT_CAMERA_AP_HOST = "192.168.1.1";

	private static final String PATH_SET_WIFI = "/setwifi";
	private static final int TIMEOUT_CONNECTION = 5000;
	private static final int TIMEOUT_SOCKET = 5000;

	private static String getCameraApHost() {
		return System.getProperty(PROPERTY_CAMERA_AP_HOST, DEFAULT_CAMERA_AP_HOST);
	}

	/**
	 * Tells the camera which Wi-Fi network to join: POSTs the form fields ssid and pwd (UTF-8) to
	 * http://host/setwifi.
	 * @return true when the camera answers 200, false for any other answer or a failed request
	 */
	public static boolean setWifi(String ssid, String pwd) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_SOCKET);
		try {
			HttpPost request = new HttpPost("http://" + getCameraApHost() + PATH_SET_WIFI);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("ssid", ssid));
			params.add(new BasicNameValuePair("pwd", pwd));
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.v(TAG, "setWifi statusCode = " + statusCode);
			return statusCode == 200;
		} catch (Exception e) {
			Log.e(TAG, "setWifi failed", e);
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
