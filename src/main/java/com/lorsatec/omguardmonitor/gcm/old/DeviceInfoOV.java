/*
 * Wraps a device-info response parsed from a byte array and converts between raw device values and
 * zero-based UI level indexes. The static from* methods turn a level chosen in the UI into the
 * byte the device expects, and the private to* methods map raw values read back into levels. The
 * constructor copies ringtone, volume, relay triggers and record mode into fields that the setters
 * then change locally. The other getters log and read the parsed response on every call. SD card
 * sizes come in MB and can also be formatted as decimal-unit strings.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.util.Log;

import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorCamDeviceInfoResp;

import java.util.Locale;

public class DeviceInfoOV {

    private static final int RECCYCLE_5 = 5;
    private static final int RECCYCLE_10 = 10;
    private static final int RECCYCLE_15 = 15;
    private static final int RECCYCLE_30 = 30;
    private static final int RECCYCLE_60 = 60;

    private static final int FRAMERATE_15 = 15;
    private static final int FRAMERATE_30 = 30;

    private static final int SAVINGTIME_LV_0 = 30;
    private static final int SAVINGTIME_LV_1 = 60;
    private static final int SAVINGTIME_LV_2 = 90;
    private static final int SAVINGTIME_LV_3 = 120;

    private static final int RELAY_TRIGGER_1_SEC = 1;
    private static final int RELAY_TRIGGER_3_SEC = 3;
    private static final int RELAY_TRIGGER_5_SEC = 5;

    private static final int MAX_BRIGHTNESS_LEVEL = 7;

    /**
     * These are the device-side codes sent by fromFramerateLevel; FRAMERATE_15 and FRAMERATE_30
     * are separate thresholds applied to the framerate read back.
     */
    static final int VALUE_FFRAME_10 = 1;
    static final int VALUE_FFRAME_15 = 2;
    static final int VALUE_FFRAME_30 = 5;

    /**
     * Adds 1, the reverse of getEnvironmentMode subtracting 1: level 0 becomes byte 1.
     */
    public static byte fromEnvironmentModeLevel(int level) {
        return (byte) (level + 1);
    }

    /**
     * The order is reversed: level 0 gives 4 and level 4 gives 0.
     */
    public static byte fromRecordModeLevel(int level) {
        return (byte) (4 - level);
    }

    /**
     * Level 0 gives 1 and level 1 gives 2; every other level, negatives included, gives 5.
     */
    public static byte fromFramerateLevel(int level) {
        if (0 == level) {
            return VALUE_FFRAME_10;
        }
        else if (1 == level) {
            return VALUE_FFRAME_15;
        }
        else {
            return VALUE_FFRAME_30;
        }
    }

    public static byte fromBooleanLevel(boolean level) {
        return (byte) (level ? 0x01 : 0x00);
    }

    /**
     * Scales by 43 and clamps to 0..255 before narrowing. Level 3 gives 129, held in the byte as
     * 0x81 (read as -127 in Java), and level 6 gives 258, which is clamped to 255.
     */
    public static byte fromBrightnessLevel(int level) {
        int _value = level * 43;
        if (0 > _value) {
            _value = 0;
        }
        if (_value > 255) {
            _value = 255;
        }
        return (byte) _value;
    }

    /**
     * Levels 0 to 3 map to 5, 10, 15 and 30; any other level, negative ones too, maps to 60.
     */
    public static byte fromRecCycleLevel(int level) {
        if (0 == level) {
            return RECCYCLE_5;
        }
        if (1 == level) {
            return RECCYCLE_10;
        }
        if (2 == level) {
            return RECCYCLE_15;
        }
        if (3 == level) {
            return RECCYCLE_30;
        }

        return RECCYCLE_60;
    }

    /**
     * Levels 0 to 2 map to 30, 60 and 90; any other level maps to 120.
     */
    public static byte fromSavingPowerLevel(int level) {
        if (0 == level) {
            return SAVINGTIME_LV_0;
        }
        if (1 == level) {
            return SAVINGTIME_LV_1;
        }
        if (2 == level) {
            return SAVINGTIME_LV_2;
        }

        return SAVINGTIME_LV_3;
    }

    /**
     * Level 1 gives 3 and level 2 gives 5; level 0 and any unlisted level give 1.
     */
    public static byte fromRelayTriggerLevel(int level) {
        switch (level) {
            case 1:
                return RELAY_TRIGGER_3_SEC;
            case 2:
                return RELAY_TRIGGER_5_SEC;
            default:
                return RELAY_TRIGGER_1_SEC;
        }
    }

    Ex_IOCTRLSensorCamDeviceInfoResp devInfo;
    int recordMode;
    int ringtone;
    int volume;
    int relayTriggerdoorbell;
    int relayTriggerLock1;
    int relayTriggerLock2;

    /**
     * Parses from offset 0. The ringtone is kept one below the device track number, so track 1 is
     * stored as 0. Relay slots 0, 1 and 2 are lock 1, lock 2 and the doorbell, each turned into a
     * level.
     */
    public DeviceInfoOV(byte[] b) {
        devInfo = new Ex_IOCTRLSensorCamDeviceInfoResp();
        devInfo.setData(b, 0);

        ringtone = devInfo.getDoorBellTrack() - 1;
        volume = devInfo.getDoorBellVolume();
        relayTriggerLock1 = toRelayTriggerLevel(devInfo.getRelayTrigger(0));
        relayTriggerLock2 = toRelayTriggerLevel(devInfo.getRelayTrigger(1));
        relayTriggerdoorbell = toRelayTriggerLevel(devInfo.getRelayTrigger(2));
        recordMode = devInfo.getRecordMode();
    }

    public int getEnvironmentMode() {
        Log.v("hsc", "DeviceInfoOV: getEnvironmentMode = " + devInfo.getSensorFrequency());
        // Subtracts 1 from the raw sensor frequency, so a frequency of 1 reads as level 0.
        return devInfo.getSensorFrequency() - 1;
    }

    public int getRecordMode() {
        Log.v("hsc", "DeviceInfoOV: getRecordMode = " + devInfo.getRecordMode());
        // Returns the cached field, which setRecordMode may have changed; the log still shows the
        // parsed value.
        return recordMode;
    }

    public void setRecordMode(int level) {
        recordMode = level;
    }

    public int getPowerSavingTime() {
        Log.v("hsc", "DeviceInfoOV: getPowerSavingTime = " + devInfo.getSavingTime());
        return toSavingPowerLevel(devInfo.getSavingTime());
    }

    public boolean getNotifyEnable() {
        Log.v("hsc", "DeviceInfoOV: getNotifyEnable = " + devInfo.isNotifyEnable());
        return devInfo.isNotifyEnable();
    }

    public boolean getMotionDetection() {
        Log.v("hsc", "DeviceInfoOV: getMotionDetection = " + devInfo.isMotionDetect());
        return devInfo.isMotionDetect();
    }

    public boolean getNightMode(){
        Log.v("hsc", "DeviceInfoOV: getNightMode = " + devInfo.isWhiteLightEnabled());
        return devInfo.isWhiteLightEnabled();
    }

    public boolean getOverwriteSdCard() {
        Log.v("hsc", "DeviceInfoOV: getOverwriteSdCard = " + devInfo.isSdcardOverwrite());
        return devInfo.isSdcardOverwrite();
    }

    public boolean getDeviceRemoteAccess() {
        Log.v("hsc", "DeviceInfoOV: getDeviceRemoteAccess = " + devInfo.getWifiWakeUpSwitch());
        return devInfo.getWifiWakeUpSwitch();
    }

    public int getVideoFramerate() {
        Log.v("hsc", "DeviceInfoOV: getVideoFramerate = " + devInfo.getFramerate());
        return toFramerateLevel(devInfo.getFramerate());
    }

    public int getVideoResolution() {
        Log.v("hsc", "DeviceInfoOV: getVideoResolution = " + devInfo.getResolution());
        return (devInfo.getResolution());
    }

    public int getBrightness() {
        Log.v("hsc", "DeviceInfoOV: getBrightness = " + devInfo.getBrightness());
        return toBrightnessLevel(devInfo.getBrightness());
    }

    public int getRecordCycleTime() {
        Log.v("hsc", "DeviceInfoOV: getRecordCycleTime = " + devInfo.getRecCycle());
        return toRecCycleLevel(devInfo.getRecCycle());
    }

    public void setDoorbellRingtoneAndVolume(int ringtone, int volume) {
        Log.v("hsc", "DeviceInfoOV: setDoorbellRingtoneAndVolume = " + devInfo.getDoorBellTrack());
        // Subtracts 1 the way the constructor does, so callers pass a device track number and
        // getDoorbellRingtone returns it minus one. The volume is stored as given.
        this.ringtone = ringtone - 1;
        this.volume = volume;
    }

    public int getDoorbellRingtone() {
        Log.v("hsc", "DeviceInfoOV: getDoorbellRingtone = " + devInfo.getDoorBellTrack());
        return this.ringtone;
    }

    public int getDoorbellVolume() {
        Log.v("hsc", "DeviceInfoOV: getDoorbellVolume = " + devInfo.getDoorBellVolume());
        return this.volume;
    }

    /**
     * Arguments go through toRelayTriggerLevel, so they are raw seconds. setRelayTrigger(5, 3, 7)
     * stores levels 2, 1 and 0, because any unknown value falls to 0.
     */
    public void setRelayTrigger(int lock1, int lock2, int doorbell) {
        Log.v("hsc", "DeviceInfoOV: setRelayTrigger = " + devInfo.getRelayTrigger(0));
        this.relayTriggerLock1 = toRelayTriggerLevel(lock1);
        this.relayTriggerLock2 = toRelayTriggerLevel(lock2);
        this.relayTriggerdoorbell = toRelayTriggerLevel(doorbell);
    }

    public int getRelayTriggerLock1() {
        Log.v("hsc", "DeviceInfoOV: getRelayTriggerLock1 = " + devInfo.getRelayTrigger(0));
        return this.relayTriggerLock1;
    }

    public int getRelayTriggerLock2() {
        Log.v("hsc", "DeviceInfoOV: getRelayTriggerLock2 = " + devInfo.getRelayTrigger(1));
        return this.relayTriggerLock2;
    }

    public int getRelayTriggerDoorbell() {
        Log.v("hsc", "DeviceInfoOV: getRelayTriggerDoorbell = " + devInfo.getRelayTrigger(2));
        return this.relayTriggerdoorbell;
    }

    public String getModel() {
        return devInfo.getDeviceType();
    }

    public String getCamVersion() {
        return devInfo.getFWVersion();
    }

    public String getMcuVersion() {
        return devInfo.getMcuVersion();
    }

    public long getSdCardTotalSizeInMB() {
        return devInfo.getTotal();
    }

    public String getSdCardTotalSizeInByteCount() {
        // The MB count times 1,000,000 gives bytes, formatted in SI units: 500 MB becomes
        // 500,000,000 bytes and then "500.0 MB".
        return humanReadableByteCount(devInfo.getTotal()*1000000, true);
    }

    public long getSdCardFreeSizeInMB() {
        return devInfo.getFree();
    }

    public String getSdCardFreeSizeInByteCount() {
        return humanReadableByteCount(devInfo.getFree()*1000000, true);
    }

    public String getWifiSsid() {
        return devInfo.getSsid();
    }

    public String getWifiPassword() {
        return devInfo.getPassword();
    }

    /**
     * Below 15 gives 0, 15 to 29 gives 1, and 30 or more gives 2; a raw 25 gives 1.
     */
    private int toFramerateLevel(int type) {
        if (FRAMERATE_15 > type) {
            return 0;
        }
        if (FRAMERATE_30 > type) {
            return 1;
        }

        return 2;
    }

    /**
     * The thresholds are inclusive: up to 5 gives 0, 6 to 10 gives 1, 11 to 15 gives 2, 16 to 30
     * gives 3, and above 30 gives 4. A raw 20 gives 3.
     */
    private int toRecCycleLevel(int type) {
        if (RECCYCLE_5 >= type) {
            return 0;
        }
        if (RECCYCLE_10 >= type) {
            return 1;
        }
        if (RECCYCLE_15 >= type) {
            return 2;
        }
        if (RECCYCLE_30 >= type) {
            return 3;
        }

        return 4;
    }

    /**
     * Up to 30 gives 0, 31 to 60 gives 1, 61 to 90 gives 2, and above 90 gives 3.
     */
    private int toSavingPowerLevel(int time) {
        if (SAVINGTIME_LV_0 >= time) {
            return 0;
        }
        if (SAVINGTIME_LV_1 >= time) {
            return 1;
        }
        if (SAVINGTIME_LV_2 >= time) {
            return 2;
        }

        return 3;
    }

    /**
     * Any duration other than 1, 3 or 5 seconds falls back to level 0, the same as 1 second.
     */
    private int toRelayTriggerLevel(int time) {
        switch (time) {
            case RELAY_TRIGGER_1_SEC:
                return 0;
            case RELAY_TRIGGER_3_SEC:
                return 1;
            case RELAY_TRIGGER_5_SEC:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Integer division by 42, clamped to 0..6. This reverses fromBrightnessLevel: level 3 is sent
     * as 129 and 129 / 42 reads back as 3, while 255 reads as 6.
     */
    private int toBrightnessLevel(int value) {
        int _level = value / 42; // 255 / 6
        if (_level < 0 ) {
            _level = 0;
        }
        if (_level >= 6) {
            _level = 6;
        }
        return _level;
    }

    /**
     * si picks units of 1000 or 1024, and values below one unit print as plain bytes. exp is the
     * largest power of the unit not above the count, and the result uses one decimal in the
     * default locale, so the separator may be a comma.
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Index exp-1 because an exp of 1 is kilo, the first letter.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
