/*
 * Keeps one shared client for the push message server. getRegID obtains the GCM registration ID
 * and remembers the context and the client identifier. registClient then registers the client and
 * registerAllDevice sends the device ID list, each as an HTTP GET run on AsyncTask's thread pool.
 * Each request is skipped while a one-day flag in the "com.lorsatec.gcm" preferences shows the
 * same registration or list was accepted, and the response callbacks refresh those flags.
 * setSenderID and setServerURL come before getRegID, which comes before the other two.
 */
package com.lorsatec.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lorsatec.sdk.push.gcm.GCMRegistrar;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Helper class used to communicate with the push message server.
 */
public class ServerUtilities {
	public String reg_client = null;
	public String reg_mapping = null;
	/**
	 * Created lazily by getInstance. All registration state lives on this object plus the static
	 * regId.
	 */
	private static ServerUtilities uniqInstance;
    
    private static final String TAG = "ServerUtilities";
    /**
     * Set through the setters and getRegID, and reused by every later request.
     */
    private String SENDER_ID = null;
    public String SERVER_URL = null;
    private String encodeWifiMAC="";
    
    /**
     * Static, and starts as the text "null" rather than null. getRegID overwrites it, and an empty
     * value makes registClient and registerAllDevice return early.
     */
    public static String regId = "null"; 
    private static String RECEIVE_PUSH_MESSAGE = "Haven't receive anything !";
    private static String SERVER_REGISTRATION_RESULT = "Open dialog again";
    /**
     * Held weakly, so the singleton does not keep the caller's context alive. Each use checks
     * get() for null and then does nothing.
     */
    public WeakReference<Context> weakContextRef;
    /**
     * preference keys
     */
    private static final String PREFERENCES = "com.lorsatec.gcm";
    private static final String REGISTERED_ON_SERVER = "registeredOnServer";
    private static final String PROPERTY_REGISTERED_SERVER_EXPIRATION_TIME = "registeredServerExpirationTime";
    private static final String DID_LIST_ON_SERVER = "didListOnServer";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
    
    public static synchronized ServerUtilities getInstance() {
    	if (uniqInstance == null) {
            uniqInstance = new ServerUtilities();
        }
        return uniqInstance;
    }
    
    /**
     * get GCM registration ID
     * @param context
     * @return GCM registration ID
     */
    public String getRegID(Context context , String wifiMAC) {
    	// Returns null when GCMRegistrar rejects the device or manifest. If no ID is stored yet,
    	// it clears both server flags, starts registration with SENDER_ID and returns the empty
    	// ID. PushServerRegistration treats that as not ready.
    	Log.w(TAG, "enter registerGCM");
    	weakContextRef = new WeakReference<Context>(context);
    	encodeWifiMAC = wifiMAC;
    	boolean checkDevice = false; 
    	try {
    		GCMRegistrar.checkDevice(context);
    		GCMRegistrar.checkManifest(context);
    	} catch (IllegalStateException e) {
    		checkDevice = true;
    	}
    	if (checkDevice) return null;
    	
    	SERVER_REGISTRATION_RESULT = "Open dialog again";
    	
    	// Get GCM registration id
        regId = GCMRegistrar.getRegistrationId(context);

        // Check if regid already presents
        if (regId.equals("")) {
        	setRegisteredOnServer(context, false);
        	setDIDListOnServer(context, null);
      	  	GCMRegistrar.register(context, SENDER_ID);
        } 
        return regId;
    }
    
    /**
     * Registers this client to the push message server.
     */
    public void registClient() {
    	Log.w(TAG, "enter registClient");
		if (regId == null || regId.equals("")) {
			return;
		}
		Context context = weakContextRef.get();
		if(context == null) return;
		if (!isRegisteredOnServer(context)) {
			// Sent only when the one-day flag is unset or expired. The second argument given to
			// getRegID goes out as cuid.
			reg_client = "cmd=reg_client&token=" + regId + "&appid=" + context.getPackageName() + "&alias=0&pst=gcm&cuid=" + encodeWifiMAC;
			Log.w(TAG, "reg_client = " + reg_client);
			try {
				getServerRequest(reg_client, new OnRequestTaskListener() {
					@Override
					public void onPostExecute(String result) {
						Log.w(TAG, "reg_client response = " + result);
						// Any other body leaves the flag unset, so the next call sends again.
						if (result.contains("Success to register")) {
							Log.v(TAG, "Success to register on server");
							
							Context context = weakContextRef.get();
							if(context == null) return;
							setRegisteredOnServer(context, true);	
						}
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}  
    }
    /**
     * get preferences holding the saved registration settings
     * @param context
     * @return SharedPreferences
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
    
    /**
     * Check whether this device registered on server
     * @param context
     * @return true: registered, false: not
     */
    private boolean isRegisteredOnServer(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        boolean isRegistered = prefs.getBoolean(REGISTERED_ON_SERVER, false);
        Log.v(TAG, "Is registered on server: " + isRegistered);
        // A missing expiry reads as -1, so an unset flag always counts as expired and false is
        // returned.
        long expirationTime = prefs.getLong(PROPERTY_REGISTERED_SERVER_EXPIRATION_TIME, -1);
        // checks if the information is not stale
        if (System.currentTimeMillis() > expirationTime) {
        	Log.v(TAG, "flag expired on: " + new Timestamp(expirationTime));
            return false; 
        }
        
        return isRegistered;
    }
    
    /**
     * Set the registered-on-server flag, valid for one day
     * @param context
     * @param flag
     */
    private void setRegisteredOnServer(Context context, boolean flag) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(REGISTERED_ON_SERVER, flag);
        // set the flag's expiration date
        long expirationTime = System.currentTimeMillis() + 86400000L;
        Log.v(TAG, "Setting setRegisteredOnServer status until " +  new Timestamp(expirationTime));
        // The expiry is now plus 86,400,000 ms, i.e. 24 hours. It is stamped for false too,
        // including when getRegID clears the flag.
        editor.putLong(PROPERTY_REGISTERED_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }
    
    /**
     * Receives the response body. RequestTask calls it on its background thread.
     */
    public interface OnRequestTaskListener {
    	abstract void onPostExecute(String result);
    }
    
    /**
     * Sends the params to the server asynchronously.
     * @param params
     * @throws IOException
     */
    public void getServerRequest(String params, OnRequestTaskListener requestTaskListener ) throws IOException {
        String url;
        // params are appended unchanged, so any URL encoding has to be done by the caller, as
        // PushServerRegistration does for the alias and unique ID.
        url = SERVER_URL + "/apns.php" + "?" + params;
        
        RequestTask  mRequestTask = new RequestTask  (requestTaskListener);
        // The thread pool lets client and mapping requests run side by side instead of queueing on
        // AsyncTask's serial executor.
        mRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
    }
    
    /**
     * Register all user's created device ID to server.</br>
     * @param dids
     * 		The DIDs of the user's devices.
     * @param alias
     * 		The aliases of the devices.
     */
    public boolean registerAllDevice(String dids, String alias) {
		// Returns false only when there is no registration ID or context, or an IOException is
		// caught. true means the request was sent or skipped as unchanged.
		if (regId == null || regId.equals("")) {
			return false;
		}
		
		
		Context context = weakContextRef.get();
		if(context == null) return false;
			// Skipped when the same comma-separated list was stored within the last day.
			if (!equalsDIDListOnServer(context, dids)) {
			reg_mapping = "cmd=reg_mapping&token=" + regId + "&did=" + dids + "&appid=" + context.getPackageName() + "&alias=" + alias + "&pst=gcm&cuid=" + encodeWifiMAC;
			Log.w(TAG, "reg_mapping = " + reg_mapping);
			
			try {
				getServerRequest(reg_mapping, new OnRequestTaskListener() {
					@Override
					public void onPostExecute(String result) {
						Log.w(TAG, "reg_mapping response = " + result);
						if (result != "") {
							String devids = "";
							Context context = weakContextRef.get();
							if(context == null) return;
							// The body is split on the literal [service] marker, and the piece
							// before the first marker is skipped. A body with no marker stores an
							// empty list, so a non-empty list is sent again next time.
							String[] dids = result.split("\\[service\\]");
							Log.v(TAG, "dids.length = " + dids.length);
							if (dids.length < 1) return;
							
							if (dids.length == 1) {
								setDIDListOnServer(context, "");
								return;
							}
							
							for (int i = 1; i < dids.length; i++) {
								String indexDid = dids[i];
								if(indexDid.contains("mapping is OK")) {
									int startPos = indexDid.indexOf("Device(");
									if (startPos != -1) {
										if (devids.length() > 0)  devids = devids + ",";
										 // For a piece like "Device(A1) mapping is OK", the text
										 // between "Device(" (7 characters) and the next ")" gives
										 // A1. Matching IDs are joined with commas and stored as
										 // the accepted list.
										 devids = devids +indexDid.substring(startPos + 7, indexDid.indexOf(")", startPos));
									}
								}
							}
							Log.v(TAG, "didListOnServer = " + devids);
							setDIDListOnServer(context, devids);
						}
					}
				});
			} catch (IOException e) {
				e.printStackTrace();		
				return false;
			}
		}  
    	return true;
    }
    
    /**
     * check DID list on server
     * @param context
     * @param didList
     * @return true: no change since last sent, false: has new dids transfer to server
     */
    private boolean equalsDIDListOnServer(Context context, String didList) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String didListOnServer = prefs.getString(DID_LIST_ON_SERVER, null);
        Log.v(TAG, "DID list on server: " + didListOnServer);
        
        if (didListOnServer != null) {
			// Compared ignoring case. A match whose day has passed still counts as different, and
			// having no stored list always counts as different.
			boolean isEquals = didListOnServer.equalsIgnoreCase(didList);
			if (isEquals) {
				long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
	            // checks if the information is not stale
	            if (System.currentTimeMillis() > expirationTime) {
	            	Log.v(TAG, "flag expired on: " + new Timestamp(expirationTime));
	                return false;
	            }
			}
			return isEquals;
		}
        
        return false;
    }
    
    /**
     * Set the device IDs already put into registration
     * @param context
     * @param didListOnServer
     */
    private void setDIDListOnServer(Context context, String didListOnServer) {
        // Stores the list with a fresh 24-hour expiry. getRegID passes null here to forget the
        // list.
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DID_LIST_ON_SERVER, didListOnServer);
        // set the flag's expiration date
        long expirationTime = System.currentTimeMillis() + 86400000L;
        Log.v(TAG, "Setting setDIDListOnServer status until " +  new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }
    
    public void setSenderID(String sender) {
    	SENDER_ID = sender;
    }
    
    public void setServerURL(String url) {
    	SERVER_URL = url;
    }
    
    /**
     * Static holders for the last push message and the last server response body, shared by every
     * caller.
     */
    public static void setPushMessage(String msg) {
    	RECEIVE_PUSH_MESSAGE = msg;
    }
    
    public static String getPushMessage() {
    	return RECEIVE_PUSH_MESSAGE;
    }
    
    public static String getServerRegistrationResult() {
    	return SERVER_REGISTRATION_RESULT;
    }
    
    public static String setServerRegistrationResult(String str) {
    	SERVER_REGISTRATION_RESULT = str;
    	return str;
    }
    
    /**
     * This class extend from AsyncTask.This class is used to get data from
     * server.
     * 
     */
    public class RequestTask extends AsyncTask<String, String, String> {
	
	OnRequestTaskListener listener;
	
	public RequestTask (OnRequestTaskListener listener) {
		this.listener = listener;
	}
	@Override
	protected String doInBackground(String... uri) {
	    String responseString = null;
	    try {

		Log.w(TAG, "url:" + uri[0]);
		HttpGet mHttpGet = new HttpGet(uri[0]);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(mHttpGet);
		HttpEntity httpEntity = response.getEntity();
		if (httpEntity != null) {
			String result = EntityUtils.toString(httpEntity, "utf-8");
			setServerRegistrationResult(result);
			// The listener runs here, inside doInBackground, before the body is returned. Any
			// exception it throws is caught below, like a network error.
			listener.onPostExecute(result);
			Log.w(TAG, "result:" + result);
			responseString = result;
		}
	    } catch (Exception e) {
		// On any failure the exception text is returned, and the listener is not called unless it
		// was the failing step.
		responseString = e.toString();
	    }

	    return responseString;
	}

	/**
	 * Empty, since the listener was already called in doInBackground.
	 */
	@Override
	protected void onPostExecute(String result) {
		
	}

	@Override
	protected void onProgressUpdate(String... progess) {

	}
   }
}
