/*
 * Codes for events posted on the default EventBus between the advanced-settings list, its panels
 * and the landscape container. Most name the panel to open; SET_TITLE_TEXT asks the container to
 * set its header from a string resource id passed as the object.
 */
package com.lorsatec.omguardmonitor.gcm.old;

/**
 * Receivers switch on these values, so each must stay unique: two equal constants in one switch
 * fail to compile as duplicate case labels.
 */
public class FragmentScAdvancedSettingListEvent extends BaseEvent {
    // 裝置Title
    public static final int SET_TITLE_TEXT = 0;
    // 裝置管理者密碼
    public static final int ADMIN_PASSWORD = 1;
    // 裝置安全碼
    public static final int DEVICE_SECURITY_CODE = 2;
    // 雲端設定
    public static final int CLOUD_SETTING = 3;
    // 時間設定
    public static final int TIME_SETUP = 4;
    // 操作環境設定
    public static final int ENVIRONMENT_MODE = 5;
    // 省電模式時間設定
    public static final int POWER_SAVING_TIME = 6;
    // 無線網路設定
    public static final int WIFI_SETTING = 7;
    // 通知啟用設定
    public static final int NOTIFY_ENABLE = 8;
    // 移動偵測設定
    public static final int MOTION_DETECTION = 9;
    // 夜視模式設定
    public static final int NIGHT_MODE = 10;
    // 覆寫SD卡記錄
    public static final int OVERWRITE_SD_CARD = 11;
    // 錄影模式設定
    public static final int RECORD_MODE = 12;
    // 亮度
    public static final int BRIGHTNESS = 13;
    // 錄影時間長度
    public static final int RECORD_CYCLE_TIME = 14;
    // 影格率設定
    public static final int VIDEO_FRAMERATE = 15;
    // 解析度設定
    public static final int VIDEO_RESOLUTION = 16;
    // 鈴聲設定
    public static final int DOORBELL_RINGTONE = 17;
    // 音量設定
    public static final int DOORBELL_VOLUME = 18;
    // 繼電器1設定
    public static final int RELAY_TRIGGER_LOCK_1 = 19;
    // 繼電器2設定
    public static final int RELAY_TRIGGER_LOCK_2 = 20;
    // 繼電器3設定
    public static final int RELAY_TRIGGER_DOORBELL = 21;
    //设备信息
    public static final int DEVICE_INFORMATION = 22;
    //DI设定
    public static final int DI_SETUP = 23;
    //云台设定
    public static final int CLOUD_SETUP = 25;
}
