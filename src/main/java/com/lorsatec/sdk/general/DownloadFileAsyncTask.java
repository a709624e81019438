package com.lorsatec.sdk.general;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Downloads the URL given to execute() into destPath, publishing the percentage done.
 * The result is 0 when the whole file was written, the HTTP status code when the server did not
 * answer 200 (for example 404), and -1 when the download failed or was stopped. The file is
 * deleted unless the result is 0.
 */
public class DownloadFileAsyncTask extends AsyncTask<String, Integer, Integer> {

	private static final String TAG = "DownloadFileAsyncTask";
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_FAIL = -1;
	private static final int TIMEOUT = 10000;

	protected Context mContext;
	protected String mDestPath;
	private boolean mTrustAllHosts = false;
	private volatile boolean mStop = false;

	public DownloadFileAsyncTask(Context context, String destPath) {
		mContext = context;
		mDestPath = destPath;
	}

	/**
	 * @param trustAllHosts true sets a TLS context of its own on an https URL; the certificate and host name are still verified
	 */
	public void setTrustAllHosts(boolean trustAllHosts) {
		mTrustAllHosts = trustAllHosts;
	}

	/**
	 * Ends a running download at the next block; the partial file is deleted.
	 */
	public void stop() {
		mStop = true;
	}

	@Override
	protected Integer doInBackground(String... urls) {
		File destFile = new File(mDestPath);
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		int result = RESULT_FAIL;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			if (mTrustAllHosts && connection instanceof HttpsURLConnection) {
				trustAllHosts((HttpsURLConnection) connection);
			}
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.connect();

			int statusCode = connection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download " + urls[0] + " status " + statusCode);
				return statusCode;
			}

			// -1 when the server sends no length; then no progress is published
			long total = connection.getContentLength();
			input = connection.getInputStream();
			output = new FileOutputStream(destFile);
			byte[] buffer = new byte[4096];
			long received = 0;
			int lastPercent = -1;
			int count;
			while ((count = input.read(buffer)) != -1) {
				if (mStop || isCancelled()) {
					Log.w(TAG, "download " + urls[0] + " stopped");
					return RESULT_FAIL;
				}
				output.write(buffer, 0, count);
				received += count;
				if (total > 0) {
					int percent = (int) (received * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						publishProgress(percent);
					}
				}
			}
			output.flush();
			// A length announced but not reached is a broken download.
			result = (total > 0 && received != total) ? RESULT_FAIL : RESULT_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			result = RESULT_FAIL;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
			if (result != RESULT_SUCCESS && destFile.exists()) {
				destFile.delete();
			}
		}
		return result;
	}

	private static void trustAllHosts(HttpsURLConnection connection) throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, new java.security.SecureRandom());
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		});
	}
}
