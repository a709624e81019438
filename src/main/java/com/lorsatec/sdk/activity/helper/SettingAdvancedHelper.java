/*
 * Builds fixed-size command payloads for a connected camera and sends each one through
 * P2PDev.sendIOCtrl_outer under a numeric command code. Fields go at set byte offsets, and
 * multi-byte integers are little-endian. Several settings share one code and differ only in a
 * selector byte. The fetch methods only send requests, so replies come back through the device's
 * own listener path. Firmware upload is two steps: Send_Firmware_Image streams 1024-byte chunks,
 * then Send_Firmware_Finish sends the checksum and version. The auto-login helpers read and write
 * a flag in a named SharedPreferences file.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.SeekBar;

import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLGetVideoBrightnessResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_LIGHTING;
import com.lorsatec.sdk.p2p.device.extend.Ex_schedule;

import java.util.Arrays;

public class SettingAdvancedHelper {

    /**
     * Left null by the no-arg constructor. The fetch, detect-level and password methods check it,
     * but the reboot, video, motion, time-zone, firmware and schedule methods need it to be set.
     */
    P2PDev m_curCamera;
    SharedPreferences mSharedPreferences = null;

    public SettingAdvancedHelper(){

    }

    public SettingAdvancedHelper(P2PDev curCamera) {
        this.m_curCamera = curCamera;
    }

    public void fetchTimeZone() {
        if (m_curCamera != null) {
            byte[] param = new byte[8];
            Arrays.fill(param, (byte) 0);
            m_curCamera.sendIOCtrl_outer(56, param, param.length);
        }
    }

    public void getDeviceInfoFromRemoteSite()
    {
        if (m_curCamera != null) {
            byte[] param = new byte[128];
            Arrays.fill(param, (byte) 0);
            // Sends two requests back to back, a 128-byte one and then a 4-byte one, both all
            // zeros.
            m_curCamera.sendIOCtrl_outer(83, param, param.length);

            byte[] param2 = new byte[4];
            Arrays.fill(param2, (byte) 0);
            m_curCamera.sendIOCtrl_outer(5, param2, param2.length);
        }
    }

    public void fetchVideoSetting() {
        if (m_curCamera != null) {
            byte[] param = new byte[8];
            Arrays.fill(param, (byte) 0);
            m_curCamera.sendIOCtrl_outer(25, param, param.length);

            byte[] params = new byte[8];
            Arrays.fill(params, (byte) 0);
            // Only the second request sets byte 0 to 1; the first is all zeros.
            params[0] = (byte) 0x01;
            m_curCamera.sendIOCtrl_outer(128, params, params.length);
        }
    }

    public void fetchRVDPSwitchStatus() {
        if (m_curCamera != null) {
            byte[] param = new byte[8];
            Arrays.fill(param, (byte) 0);
            m_curCamera.sendIOCtrl_outer(156, param, param.length);
        }
    }

    public void rebootSystem() {
        byte[] param = new byte[8];
        Arrays.fill(param, (byte) 0);
        // Command 79 is shared with rebootSystem_FWupgrad. Here bytes 0 and 1 are {1,0}; there
        // they are {0,1}.
        param[0] = (byte) 0x01;
        param[1] = (byte) 0;
        m_curCamera.sendIOCtrl_outer(79, param, param.length);
    }

    public void rebootSystem_FWupgrad() {
        byte[] param2 = new byte[8];
        Arrays.fill(param2, (byte) 0);
        param2[0] = (byte) 0x0;
        param2[1] = (byte) 0x1;
        m_curCamera.sendIOCtrl_outer(79, param2, param2.length);
    }

    /**
     * Reads the 16 bytes at offsets 0x10 through 0x1F, so param needs at least 32 bytes. Each NUL
     * is removed wherever it appears, not only at the end. Example: "CAM1" followed by twelve zero
     * bytes gives "CAM1". Bytes at or above 0x80 sign-extend when cast to char.
     */
    public String getIPCAMName(byte[] param)
    {
        String name = "";
        String deviceName = "";
        for (int i = 0x10; i < 0x10 + 0x10; i++) {
            deviceName += (char) param[i];
        }
        for (int j = 0; j < deviceName.length(); j++) {
            char ch = deviceName.charAt(j);
            if (ch != '\0') {
                name += ch;
            }
        }
        return name;
    }

    public void getDetectModeLevel()
    {
        DebugName.Debug(DebugName.SENSITIVITY_SETTING, "getDetectModeLevel", "SettingAdvancedHelper");

        byte[] param = new byte[2];
        Arrays.fill(param, (byte) 0);
        if (m_curCamera != null) {
            m_curCamera.sendIOCtrl_outer(77, param, param.length);
        }
    }

    public void setDetectModeLevel(SeekBar progressMotionDetectDay, SeekBar progressMotionDetectNight)
    {
        DebugName.Debug(DebugName.SENSITIVITY_SETTING, "setDetectModeLevel", "SettingAdvancedHelper", "progressMotionDetectDay=" + progressMotionDetectDay.getProgress() + " progressMotionDetectNight=" + progressMotionDetectNight.getProgress());

        byte[] param = new byte[2];
        Arrays.fill(param, (byte) 0);
        // The device level is the inverse of the slider. Day progress 30 sends 70, and progress
        // 100 sends 0. Byte 0 is day and byte 1 is night.
        param[0] = (byte) (100 - progressMotionDetectDay.getProgress());
        param[1] = (byte) (100 - progressMotionDetectNight.getProgress());
        if (m_curCamera != null) {
            m_curCamera.sendIOCtrl_outer(75, param, param.length);
        }
    }

    /**
     * Prefix match is case-sensitive, and devId must not be null.
     */
    public boolean isSupportPasswordJudgment(String devId)
    {
        if (devId.startsWith("CGSN") || devId.startsWith("DGSN") || devId.startsWith("CGLE")
                || devId.startsWith("DGLE") || devId.startsWith("CGLA") || devId.startsWith("DGLA")) {

            return true;
        }
        return false;

    }

    /**
     * The old password goes at offset 0 and the new one at 0x20. Each must encode, in the platform
     * charset, to at most 32 bytes to stay in its own field. A longer old password runs into the
     * new field and is then overwritten, and a longer new password throws.
     */
    public String setDevicePassword(String oldPassword, String newPassword, String defaultPassword) {
        if (m_curCamera != null) {
            byte[] param = new byte[64];
            Arrays.fill(param, (byte) 0);
            byte[] byPwd = oldPassword.getBytes();
            System.arraycopy(byPwd, 0, param, 0, byPwd.length);
            byte[] byNewPwd = newPassword.getBytes();
            System.arraycopy(byNewPwd, 0, param, 0x20, byNewPwd.length);
            int ret = m_curCamera.sendIOCtrl_outer(21, param, param.length);
            // The new password is returned only when the send result is positive. On failure, or
            // with no camera, the caller gets defaultPassword back.
            if (ret > 0) {
                return newPassword;
            }
        }
        return defaultPassword;
    }

    public void setAdminPassword(String oldPassword, String newPassword) {
        if (m_curCamera != null) {
            byte[] param = new byte[64];
            Arrays.fill(param, (byte) 0);
            byte[] byPwd = oldPassword.getBytes();
            System.arraycopy(byPwd, 0, param, 0, byPwd.length);
            byte[] byNewPwd = newPassword.getBytes();
            System.arraycopy(byNewPwd, 0, param, 0x20, byNewPwd.length);
            // Same 64-byte layout as setDevicePassword, but under a different command, and the
            // send result is ignored.
            m_curCamera.sendIOCtrl_outer(49, param, param.length);
        }
    }

    public void setOutdoorbellEnable(boolean enabled) {
        byte[] param = new byte[8];
        Arrays.fill(param, (byte) 0);
        if (enabled) {
            // The flag goes in byte 1; bytes 0 and 2–7 stay zero.
            param[1] = 0x1;
        } else {
            param[1] = 0x0;
        }
        m_curCamera.sendIOCtrl_outer(159, param, param.length);
    }

    public void updateVideoFlip(int flip) {
        byte[] param = new byte[8];
        Arrays.fill(param, (byte) 0);
        // Command 23 is shared with updateEnvironmentMode. Here byte 1 is 2 and the value is in
        // byte 3; there byte 1 is 4 and the value is in byte 4.
        param[1] = (byte) 0x02;
        param[3] = (byte) flip;

        Log.v("spinVideoFlip", Byte.toString(param[3]));

        m_curCamera.sendIOCtrl_outer(23, param, param.length);
    }

    public void updateVideoBright(int level) {
        byte param1[] = new byte[8];
        Arrays.fill(param1, (byte) 0);
        param1[0] = (byte) 1;
        Ex_IOCTRLGetVideoBrightnessResp test = new Ex_IOCTRLGetVideoBrightnessResp();
        // The UI level is first mapped to a device brightness. That int then fills bytes 1–4,
        // little-endian, after the marker 1 in byte 0.
        int brightness = test.getBrightnessArrayValue(level);
        byte param2[] = Packet.intToByteArray_Little(brightness);
        System.arraycopy(param2, 0, param1, 1, 4);
        m_curCamera.sendIOCtrl_outer(130, param1, param1.length);
    }

    public void updateEnvironmentMode(int mode) {
        byte[] param = new byte[8];
        Arrays.fill(param, (byte) 0);
        param[1] = 4;
        param[4] = (byte) mode;
        m_curCamera.sendIOCtrl_outer(23, param, param.length);
    }

    public void updateMotionDetection(Boolean isLevel, int value)
    {
        // isLevel is a boxed Boolean, so passing null throws when it is unboxed.
        if (isLevel == true) {
            // value packs the day level in the low three digits and the night level above them
            byte param[] = new byte[2];
            Arrays.fill(param, (byte) 0);
            int value1 = value % 1000;
            int value2 = value / 1000;
            param[0] = (byte) (100 - value1);
            // Example: value 40070 gives day 70 and night 40, so the bytes sent are 30 and 60.
            // This is the same command and inversion as setDetectModeLevel.
            param[1] = (byte) (100 - value2);
            m_curCamera.sendIOCtrl_outer(75, param, param.length);
        } else {
            byte param[] = new byte[8];
            Arrays.fill(param, (byte) 0);
            byte[] valueBytes = Packet.intToByteArray_Little(value);
            // Any other value is sent as a little-endian int in bytes 4–7, with bytes 0–3 left
            // zero.
            System.arraycopy(valueBytes, 0, param, 4, 4);
            m_curCamera.sendIOCtrl_outer(31, param, param.length);
        }
    }

    public void updateTimeZone(String timeZone, boolean dst) {
        byte[] btTimeZone = timeZone.getBytes();
        byte[] param = new byte[16];
        // timeZone must encode to at most 14 bytes so it stays clear of the DST flag at index 14.
        // More than 16 bytes throws.
        System.arraycopy(btTimeZone, 0, param, 0, btTimeZone.length);

        if (dst)
            param[14] = (byte) 0x01;
        else
            param[14] = (byte) 0;

        m_curCamera.sendIOCtrl_outer(54, param, param.length);
    }

    public void Send_Firmware_Image(byte[] byImage) {
        final int MAX_PACKET_SIZE = 1024;

        // Example: a 2500-byte image gives two whole 1024-byte sections and a last section of 452
        // bytes.
        int nWholeSectionSize = byImage.length / MAX_PACKET_SIZE;
        int nLastSectionSize = byImage.length % MAX_PACKET_SIZE;

        // each packet: 4-byte little-endian chunk length followed by the chunk data
        int nOffset = 0;
        for (int i = 0; i < nWholeSectionSize; i++) {

            byte[] param = new byte[MAX_PACKET_SIZE + 4];
            Arrays.fill(param, (byte) 0);
            // Writes the chunk length little-endian by hand, lowest byte first at index 0.
            param[3] = (byte) ((MAX_PACKET_SIZE & 0xFF000000) >>> 24);
            param[2] = (byte) ((MAX_PACKET_SIZE & 0x00FF0000) >>> 16);
            param[1] = (byte) ((MAX_PACKET_SIZE & 0x0000FF00) >>> 8);
            param[0] = (byte) (MAX_PACKET_SIZE & 0x000000FF);
            System.arraycopy(byImage, nOffset, param, 4, MAX_PACKET_SIZE);
            nOffset += MAX_PACKET_SIZE;
            m_curCamera.sendIOCtrl_outer(87, param, param.length);
        }

        // The final packet is always sent and always 1028 bytes long, zero-padded after the data.
        // For a 2048-byte image it carries length 0 and no data.
        byte[] param = new byte[MAX_PACKET_SIZE + 4];
        Arrays.fill(param, (byte) 0);
        param[3] = (byte) ((nLastSectionSize & 0xFF000000) >>> 24);
        param[2] = (byte) ((nLastSectionSize & 0x00FF0000) >>> 16);
        param[1] = (byte) ((nLastSectionSize & 0x0000FF00) >>> 8);
        param[0] = (byte) (nLastSectionSize & 0x000000FF);
        System.arraycopy(byImage, nOffset, param, 4, nLastSectionSize);
        m_curCamera.sendIOCtrl_outer(87, param, param.length);

        // Only a hint to the runtime after all the chunk buffers have been allocated.
        System.gc();
    }

    public void Send_Firmware_Finish(int nPayloadChecksum, String strVersion) {
        byte[] param = new byte[40];
        Arrays.fill(param, (byte) 0);
        // The checksum goes in bytes 0–3, little-endian, matching the chunk headers.
        param[3] = (byte) ((nPayloadChecksum & 0xFF000000) >>> 24);
        param[2] = (byte) ((nPayloadChecksum & 0x00FF0000) >>> 16);
        param[1] = (byte) ((nPayloadChecksum & 0x0000FF00) >>> 8);
        param[0] = (byte) (nPayloadChecksum & 0x000000FF);

        char[] aryVersion = new char[strVersion.length()];
        for (int i = 0; i < strVersion.length(); i++) {
            aryVersion[i] = strVersion.charAt(i);
            // Each char keeps only its low byte. The version must be at most 32 chars to stay
            // before index 36; more than 36 chars throws.
            param[i + 4] = (byte) aryVersion[i];
        }
        // Byte 36 is a fixed marker set to 2; bytes 37–39 stay zero.
        param[36] = (byte) 2;
        m_curCamera.sendIOCtrl_outer(85, param, param.length);
    }

    public void cancelAutoLogin(Context context, String fileNameHideName) {
        mSharedPreferences = context.getSharedPreferences(fileNameHideName, Context.MODE_PRIVATE);
        // Putting null for AdminPassword removes the key. commit writes synchronously before
        // returning.
        mSharedPreferences.edit().putBoolean("flagAutoLogin", false)
                .putString("AdminPassword", null)
                .commit();
    }

    public boolean getFlagAutoLogin(Context context, String fileNameHideName) {
        mSharedPreferences = context.getSharedPreferences(fileNameHideName, Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean("flagAutoLogin", false);
    }

    /**
     * Returns -1 without sending when mLighting is null. Otherwise it returns the camera's send
     * result.
     */
    public int updateTimeSchedule(Ex_schedule start, Ex_schedule end, Ex_IOCTRL_LIGHTING mLighting)
    {
        if(mLighting == null)
        {
            return -1;
        }

        // Changes the caller's lighting object: auto mode is set to 0 before the on/off schedules
        // are stored and the bytes are sent.
        mLighting.setAutoMode(0);

        mLighting.setScheduleOn(start);
        mLighting.setScheduleOff(end);

        return m_curCamera.sendIOCtrl_LightingControl(mLighting.getBytes());
    }
}
