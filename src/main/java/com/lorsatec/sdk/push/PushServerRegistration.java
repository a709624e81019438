package com.lorsatec.sdk.push;

import android.content.Context;
import android.database.Cursor;

import com.lorsatec.sdk.database.DatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class is used to register the device to the push message server
 * and to fetch the unique ID preference.
 */
public class PushServerRegistration {
	private Context mActivity = null;
	private DeviceUniqueID mDeviceUniqueID = null;
	
	public PushServerRegistration(Context mContext) {
		mActivity = mContext;
		mDeviceUniqueID = new DeviceUniqueID(mActivity);
	}
	
	/**
	 * Interface for server registration.</br>
	 * 
	 * @param senderID 
	 * 		Sender ID of GCM server 
	 * @param url
	 * 		Url of push message server
	 */
	public void registerGCM(final String senderID, final String url) {
		// The saved ID is URL-encoded once here and later sent as the cuid parameter.
		String mUniqueID = mDeviceUniqueID.getPreference(DeviceUniqueID.KEY_UNIQUE_ID);
		try {
			if (mUniqueID != null) {
				mUniqueID = URLEncoder.encode(mUniqueID,"utf-8");
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			mUniqueID = null;
			
		}
		ServerUtilities.getInstance().setSenderID(senderID);
		ServerUtilities.getInstance().setServerURL(url);
		String regId = ServerUtilities.getInstance().getRegID(mActivity, mUniqueID);
		// An empty ID means registration was only just requested. Nothing is sent to the server
		// until a later call finds an ID.
		if (regId == null || regId.equals("")) {
			return;
		}
		ServerUtilities.getInstance().registClient();
		
		// Reads the device table off the calling thread. Column 1 is the alias and column 2 the
		// encoded DID, so rows (A, d1) and (B, d2) give aliases "A,B" and DIDs "d1,d2". Only the
		// alias string is URL-encoded. With no rows, both strings stay empty and are still sent.
		new Thread(new Runnable() {	
			@Override
			public void run() {
				String didString = "";
				String aliasString = "" ;
				DatabaseHelper mDatabaseHelper =new DatabaseHelper(mActivity);
				Cursor result = null;
				try {
					result = mDatabaseHelper.loadAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result != null && result.getCount() > 0) {
					result.moveToFirst();
					aliasString = result.getString(1);
					didString = DatabaseHelper.decodeString(result.getString(2));
					for (int i = 1; i < result.getCount(); i++) {
						result.moveToNext();
						aliasString = aliasString +  "," + result.getString(1);
						didString = didString + "," + DatabaseHelper.decodeString(result.getString(2));
					}
					
					try {
						aliasString = URLEncoder.encode(aliasString,"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					result.close();
					mDatabaseHelper.close();
				} else {
					if (result != null) {
						result.close();
					}
					mDatabaseHelper.close();
				}

				ServerUtilities.getInstance().registerAllDevice(didString, aliasString);
			}
		}).start();
		
	}
	
	/**
	 * Retrieve the type of the unique identifier.</br>
	 * 
	 * @return String
	 * 		The unique identifier type.
	 */
	public String getUniqueIdType() {
		return mDeviceUniqueID.getPreference(DeviceUniqueID.KEY_UNIQUE_ID_TYPE);
	}
}
