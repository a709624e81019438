/*
 * Turns a push message Bundle into display text. It finds a device ID in "msg", looks up that
 * device's system name in the database, and returns "name - message" with the ID removed. It
 * returns null when no name is found. pickupGoogleSentTime reads the send time in milliseconds and
 * gives 0 when it is absent.
 */
package com.lorsatec.omguardmonitor.gcm.model;

import android.content.Context;
import android.os.Bundle;

import com.lorsatec.sdk.database.DatabaseHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessServerMessage {
	public String sysName;
	public String sysPassword;
	public int sysIndex;
	public String msg;
	public String strDID;
	public Bundle message;
	public Context context;
	
	public ProcessServerMessage(Context context, Bundle message) {
    	this.message = message;
    	this.context = context;
	}
	
	public String combineServerMessage() {
		String strMessge;
		// A bundle without "msg" yields "no message", which contains no ID.
		strMessge = message.getString("msg", "no message");
		
		strDID = findDidInServerMessage(strMessge);
		
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		
		try {
			sysName	=	dbHelper.querySystemName(strDID);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		dbHelper.close();
		// No name found, whether from no ID, no database row or a caught exception, gives null
		// instead of a label.
		if(sysName == null) {
			return null;
		}
	
		// strDID is used as a regex, but its letters, digits and hyphens match only themselves, so
		// each literal copy is removed.
		strMessge = strMessge.replaceAll(strDID, "");
		
		return sysName + " - " + strMessge;
		
	}

	public String findDidInServerMessage(String strMessge) {
		String strDID = null;
		// 17 is 4+1+6+1+5, the length of one match, so shorter text cannot hold one; for
		// "ABCD-123456-EFGHI offline" the substring is "ABCD-123456-EFGHI".
		if(strMessge != null && strMessge.length() >= 17) {
			Pattern p = Pattern.compile("[a-zA-Z]{4}-[0-9]{6}-[a-zA-Z]{5}");
	
			Matcher m = p.matcher(strMessge);
	
			if (m.find()) {
				strDID = strMessge.substring(m.start(), m.start()+17);
			}
			
		}
		return strDID;
	}

	public long pickupGoogleSentTime() {
        Long sent_time = message.getLong(
                        "google.sent_time", -1); //milliseconds
        long timestart = 0;
        // The -1 default marks a missing "google.sent_time" and is turned into 0.
        if(sent_time == -1) {
                timestart = 0;
        } else {
                timestart = sent_time;
        }
        return timestart;

	}

}
