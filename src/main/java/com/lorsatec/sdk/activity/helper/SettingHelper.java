/*
 * Connects the device-setup screens to the camera, Wi-Fi scanning, the camera database table and
 * stored login settings. Password commands go to the camera as zero-padded byte payloads. Scanning
 * keeps only access points whose SSID starts with "HD-". updateDatabase writes a device's name, ID
 * and view password, then tells the caller which list position to select. The admin password is
 * kept Base64-encoded in a named SharedPreferences file next to an auto-login flag, and read back
 * decoded.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.Arrays;
import java.util.List;

public class SettingHelper {

    private SharedPreferences mSharedPreferences = null;
    private P2PDev m_curCamera;
    public SettingHelper(P2PDev curCamera){
        this.m_curCamera = curCamera;
    }

    /**
     * Sends a 40-byte packet: up to 32 password bytes, then zero padding. Returns the camera's
     * send result unchanged.
     */
    public int sendAdminPassword(String pwd)
    {
        byte[] byPwd = pwd.getBytes();

        byte[] param = new byte[32 + 8];
        Arrays.fill(param, (byte) 0);

        // password is truncated to 32 bytes
        System.arraycopy(byPwd, 0, param, 0, byPwd.length <= 32 ? byPwd.length : 32);

        return this.m_curCamera.sendIOCtrl_outer(47, param, 40);
    }

    public List<ScanResult> scanSoftAP(WifiManager mWifiManager){
        // startScan runs asynchronously, so the results read next are whatever the system holds at
        // that moment.
        mWifiManager.startScan();
        List<ScanResult> scanAPList = mWifiManager.getScanResults();
        if (scanAPList.size() > 0) {
            int size = scanAPList.size() - 1;
            // Walks backwards so each remove leaves the indices still to visit unchanged. The list
            // from WifiManager is edited in place.
            for (int i = size; i >= 0; i--) {
                if (scanAPList.get(i).SSID.startsWith("HD-") == false) {
                    scanAPList.remove(i);
                }
            }
        }
        return scanAPList;
    }

    /**
     * Returns the list position to select. An edit keeps p2PPosition, a successful add returns the
     * index of the appended device, and a failed insert or an unknown mode returns 0.
     */
    public int updateDatabase(Context context, P2PDev devNew, String camNickName, String mode, List<P2PDev> listP2PDevs, int p2PPosition) {
        int newP2PPosition = 0;
        ContentValues values = new ContentValues();
        values.put("cam_name", camNickName);
        values.put("dev_id1", DatabaseHelper.encodeString(devNew.getDev_id1()));
        values.put("view_pwd", DatabaseHelper.encodeString(devNew.getView_pwd()));
        // mode must not be null; any value other than the two shown writes nothing.
        if (mode.equals("edit_device")) {

            devNew.assembleUID();
            long id = devNew.get_id();
            try {
                DatabaseHelper.update(context, "TabCameras", values, (int) id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            newP2PPosition = p2PPosition;

        } else if (mode.equals("add_device")) {

            try {
                long id = DatabaseHelper.insert(context, "TabCameras", values);
                devNew.set_id(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: with three devices listed, a successful insert appends the new one and
            // returns 3.
            if (devNew.get_id() < 0) {
                newP2PPosition = 0;
            } else {
                devNew.assembleUID();
                listP2PDevs.add(devNew);
                newP2PPosition = listP2PDevs.size() - 1;
            }
        } else {
            newP2PPosition = 0;
        }
        return newP2PPosition;
    }

    public void setAdminPassword(String oldPassword, String newPassword) {

        if (m_curCamera != null) {
            byte[] param = new byte[64];
            Arrays.fill(param, (byte) 0);
            byte[] byPwd = oldPassword.getBytes();
            System.arraycopy(byPwd, 0, param, 0, byPwd.length);
            byte[] byNewPwd = newPassword.getBytes();
            System.arraycopy(byNewPwd, 0, param, 0x20, byNewPwd.length);
            m_curCamera.sendIOCtrl_outer(49, param, param.length);
        }
    }

    private void saveAutoLoginParameters(Context context, String fileNameHideName, Boolean bFlag, String currentPwd) {

        String strCurrentPwd = null;
        if (currentPwd != null) {
            // Base64.DEFAULT adds a line break at the end of the output; getAdminPassword decodes
            // with the same flag. A null password stores null, which removes the key.
            strCurrentPwd = Base64.encodeToString(currentPwd.getBytes(), Base64.DEFAULT);
        }
        mSharedPreferences = context.getSharedPreferences(fileNameHideName, Context.MODE_PRIVATE);
        mSharedPreferences.edit().putBoolean("flagAutoLogin", bFlag)
                .putString("AdminPassword", strCurrentPwd)
                .commit();
    }

    public void saveAdmainPassword(Context context, String fileNameHideName, String strPwd) {
        // Turns auto-login on and stores this password.
        saveAutoLoginParameters(context, fileNameHideName, true, strPwd);
    }

    public void initAutoLoginParameters(Context context, String fileNameHideName) {
        // Turns auto-login off and clears the stored password.
        saveAutoLoginParameters(context, fileNameHideName, false, null);
    }

    public boolean getFlagAutoLogin(Context context, String fileNameHideName) {
        mSharedPreferences = context.getSharedPreferences(fileNameHideName, Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean("flagAutoLogin", false);
    }

    public String getAdminPassword(Context context, String fileNameHideName) {
        mSharedPreferences = context.getSharedPreferences(fileNameHideName, Context.MODE_PRIVATE);
        String strCurrentPwd = null;
        // A missing key yields "123456", encoded as a stored value is, so decoding gives it back.
        strCurrentPwd = mSharedPreferences.getString("AdminPassword", Base64.encodeToString("123456".getBytes(), Base64.DEFAULT));
        if (strCurrentPwd != null) {
            // Throws IllegalArgumentException if the stored text is not valid Base64.
            byte[] byPwd = Base64.decode(strCurrentPwd, Base64.DEFAULT);
            strCurrentPwd = new String(byPwd);
        }
        return strCurrentPwd;
    }
}
