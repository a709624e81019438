package com.lorsatec.sdk.p2p.device;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.general.DebugLog;
import com.lorsatec.sdk.p2p.device.extend.CustomerNameEnum;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLNetworkExtendInfo;
import com.lorsatec.sdk.p2p.device.features.Features;
import com.lorsatec.sdk.p2p.device.intercom.AudioRecordPara;
import com.lorsatec.sdk.p2p.device.io.DeviceInfo;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import com.p2p.pppp_api.PPPP_APIs;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

public class P2PDev {

    
    public static final int
        CONN_INFO_UNKNOWN = 5000,
        CONN_INFO_CONNECTING = 5001,
        CONN_INFO_NO_NETWORK = 5002,
        CONN_INFO_CONNECT_WRONG_DID = 5003,
        CONN_INFO_CONNECT_WRONG_PWD = 5004,
        CONN_INFO_CONNECT_FAIL = 5005,
        CONN_INFO_SESSION_CLOSED = 5006,
        CONN_INFO_NOT_INITIALIZED = 5007,
        CONN_INFO_CONNECTE_COUNTDOWN = 5008,
        CONN_INFO_CONNECTED = 5009;


    /**
     * Static, so the lock and the network flag are shared by every device instance.
     */
    protected static Object m_syncObj = new Object();
    protected static boolean ms_bNetworkAvailable = false;

    public static final int
            COMMAND_RESP_SUCCESSFUL = 0,
            COMMAND_RESP_FETCH_DEVICE_INFO = 2,
            COMMAND_RESP_OPEN_DOOR_LOCK_1 = 3,
            COMMAND_RESP_OPEN_DOOR_LOCK_2 = 4,
            COMMAND_RESP_LIVE_VIEW_CONNECTION_FULL = 5,
            COMMAND_RESP_SET_ADMIN_PASSWORD = 6,
            COMMAND_RESP_FETCH_EVENT_LIST = 7,
            COMMAND_RESP_FETCH_OPTEX_DOOR_CHIME_INFO = 1001,
            COMMAND_RESP_START_OPTEX_DI_PAIRING = 1002,
            COMMAND_RESP_SET_OPTEX_DI_NAME = 1003,
            COMMAND_RESP_DELETE_OPTEX_DI_DEVICE = 1004,
            COMMAND_RESP_SET_OPTEX_DOOR_CHIME_RINGTONE = 1005,
            COMMAND_RESP_SET_OPTEX_DI_RELAY_TIME = 1006,
            COMMAND_RESP_OPEN_OPTEX_DI_LOCK = 1007,
            COMMAND_RESP_EXT_POWER_STATUS_CHANGED = 1008,

            // i/o control error
            COMMAND_RESP_FAIL = -1,
            COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD = -2,
            COMMAND_RESP_FAIL_TIMEOUT = -3,
            COMMAND_RESP_FAIL_INTEGRITY_FAILURE = -4,
            COMMAND_RESP_FAIL_LOCKED_BY_OTHER_USER = -5,
            COMMAND_RESP_AUTH_ADMIN_PASSWORD = 11,
            COMMAND_RESP_SET_PASSWORD = 12,

            COMMAND_RESP_DOWNLOAD_EVENT = 8,
            COMMAND_RESP_DOWNLOAD_UPDATE_STATE = 9,
            COMMAND_RESP_DOWNLOAD_UPDATE_END = 10;

    protected static final int
            COMMAND_TYPE_GM8126 = 0,
            COMMAND_TYPE_OV788 = 1;

    /**
     * Read once when the class loads, so a later change of external storage is not picked up.
     */
    private static final String
            EXTERNAL_STORAGE_ROOT_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath(),
            WAKE_UP_URL = "https://apigw.vendor.example/cgi-bin/wakeup.cgi",
            FIRMWARE_DOWNLOAD_URL = "https://fw.vendor.example/download/";





    protected DeviceInfo deviceInfo;
    protected Features features;


    public static final int
            // ANDROID RETEURN ERROR
            ER_ANDROID_NULL = -5000,
            ER_ANDROID_WRONG_PWD = -5001,
            ER_ANDROID_CMD_INVALID = -5002,
            ER_ANDROID_CMD_NOTSUPPORT = -5003,
            ER_ANDROID_CMD_WAS_BUSY = -5004;


    public static final int	CONN_MODE_P2P = 0;
    public static final int	CONN_MODE_RLY = 1;
    public static final int CONN_MODE_UNKNOWN = -1;
    /**
     * Shares the value 0 with CONN_MODE_P2P. The initial connection mode uses CONN_MODE_UNKNOWN
     * (-1) instead.
     */
    public static final int CONN_MODE_UNKNWN = 0;
    public static final byte
        CHANNEL_AVDATA_DtoC = 1,
        CHANNEL_AVDATA_CtoD = 2,
        CHANNEL_PLAYBACK_DtoC = 3,
        CHANNEL_DOWNLOAD_DtoC = 4;


    public final static int
            STATUS_UNKNOW = -1,
            STATUS_ENABLE = 1,
            STATUS_DISABLE = 0,
            VIDEO_BRIGHTNESS_MODE_5 = 5,
            VIDEO_BRIGHTNESS_MODE_7 = 7,

            VIDEO_FLIP_MODE_4 = 4,

            VIDEO_QUALITY_MODE_2 = 2,
            VIDEO_QUALITY_MODE_4 = 4,
            ENVIRONMENT_MODE_3 = 3,
            VIDEO_QUALITY_MODE_3 = 3;


    //av
    protected static final byte CHANNEL_IOCTRL = 0;
    public static final int
            AV_TYPE_REALAV = 1,
            AV_TYPE_PLAYBACK = 2,
            AV_TYPE_DOWNLOAD = 3,
            AV_TYPE_PLAYBACK_LOCAL = 4,
            VIDEO_STATUS_GET_I_FRAME = 1,


            AUDIO_OUTPUT_MODE_SPEAKER = 0,
            AUDIO_OUTPUT_MODE_RECEIVER = 1,
            AUDIO_OUTPUT_MODE_HEADSET = 2,


            STATUS_UPDATE_REMOTE_RECORDING = 9001,
            STATUS_UPDATE_VIDEO = 9002,
            STATUS_UPDATE_ONLINE_NUMBER = 9003,
            STATUS_UPDATE_CONNECT_MODE = 9004;

    /**
     * Also fixed at class load. The subfolder names are relative and start with a slash, ready to
     * append to a root path.
     */
    private static final String
            RECORD_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record",
            SNAPSHOT_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot",
            FIRMWARE_SUBFOLDER_PATH = "/firmware",
            SCREENSHOT_SUBFOLDER_PATH = "/screenshot",
            DOWNLOAD_SD_FILE_SUBFOLDER_PATH = "/sd";
    protected static final String PREFIX_DWS_AS = "AS";
    /**
     * Starts at the record folder and is shared by all instances.
     */
    private static String rootFolderPath = RECORD_FOLDER_PATH;



    /**
     * 62 characters: digits, then lowercase, then uppercase letters.
     */
    private static final String RULE_SECURITY_CODE = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Security codes are at most 15 characters.
     */
    private static final int SECURITY_CODE_MAX_LENGTH = 15;

    public static final int
    //MESSAGE CONSTANT
    OM_IOCTRL_RECORD_PLAY_END = 5211,
            OM_SHOW_DEVICE_VIDEO = 5212,
            OM_SHOW_OFFLINE_PIC = 5213,
            OM_SNAPSHOT_DECODE = 5216,
            OM_GET_ONE_PIC_FROM_STREAM = 5210,
            OM_UPDATE_LAST_PIC_FROM_STREAM = 5217,
            OM_GET_ONE_PIC_TIMEOUT = 5214,
            OM_RECV_DOWNLOAD_RESP_TIMEOUT = 5215,
            // SD card status
            SD_CARD_STATUS_AVAILABLE = 0,
            SD_CARD_STATUS_RECORDING = 1,
            SD_CARD_STATUS_FORMATING = 2,
            SD_CARD_STATUS_NO_CARD = 3,
            SD_CARD_STATUS_BUSY = -1,
            SD_CARD_STATUS_FAULT = 15,

    //p2p service info
    STATUS_INFO_AV_ONLINENUM = 5111,
            STATUS_INFO_AV_RESOLUTION = 5112,
            STATUS_INFO_CAM_INDEX_FROM_DEV = 5113,
            STATUS_INFO_REMOTE_RECORDING = 5114,

    //CAM INFO
    STATUS_INFO_GET_FRAME = 5115,
            STATUS_INFO_TRY_AGAIN_LATER = 5116,
            STATUS_INFO_LAST_I_FRAME = 5117;

    private byte m_nextXorKeyForIO = 2;
    private static boolean ppppInitialized = false;
    private final String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
    private final static boolean DEBUG = true;
    protected Handler handler;
    protected volatile boolean m_bGetRealPic = false;
    protected volatile boolean m_bEnterLiveView = false;
    protected volatile boolean m_bPlaybackPause = false;
    protected volatile boolean m_bPlaybackEnd = false;
    protected volatile boolean m_bDownloadEnd = false;
    protected volatile boolean m_SoundOn = true;
    protected volatile boolean m_bDownloadStart = false;
    protected volatile boolean m_finalVideoData = false;
    protected volatile boolean enablePTZ = false;
    protected volatile boolean enableIntercom = false;
    protected volatile boolean enableAES = true;
    protected volatile boolean m_bSessionKeyOk = false;
    protected volatile boolean m_bAuthRespFromDev = false;
    protected volatile boolean m_bRunning = false;
    protected int frameIndex = 0;
    /**
     * -1 until a camera index is known.
     */
    protected int m_nCurCamIndex = -1;
    /**
     * Connection state starts as unknown, and the mode starts as CONN_MODE_UNKNOWN, not the P2P
     * value 0.
     */
    protected int m_nConnInfo = CONN_INFO_UNKNOWN;
    protected int m_nConnMode = CONN_MODE_UNKNOWN;
    protected int mWaitTime_ms = 0;
    /**
     * -1 means no session is open. isConnected treats any negative handle as disconnected.
     */
    protected int m_handleSession = -1;
    protected int frameRate = 0;
    protected int fwVersionInt = 0;
    protected int mcuVersionInt = 0;
    protected int frameWidth = 0;
    protected int frameHeight = 0;
    protected int sdCardStatus;
    protected int batteryMode = -1;
    protected int disconnectTimeInSec = Integer.MAX_VALUE;
    protected long _id = 0;
    protected long m_playbackUTCTime = 0;
    protected long lastSendIoTime = 0;
    protected long remainingCapacity = 0;
    protected int photoNumber;
    protected FIFO m_fifoAudio = new FIFO();
    protected FIFO m_fifoVideo = new FIFO();
    protected FIFO m_fifoFile = new FIFO();
    protected byte m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
    /**
     * Holds a 32-byte session key. resetAuthorizeStatus zeroes it instead of replacing the array.
     */
    protected byte[] m_bytSessionKey = new byte[32];
    protected String cam_name = "";
    protected String dev_id1 = "";
    protected String view_pwd = "";
    protected String strModelOfDevInfo = "";
    protected String m_devID = "";
    protected String deviceType = null;
    protected String loginAdminPassword = null;
    protected String macAddress = "";
    protected String lowerMac = "";
    protected Bitmap snapshot = null;
    protected Ex_IOCTRLNetworkExtendInfo networkExtendInfo;
    protected boolean bNeedDropPFrame = false;
    protected boolean getIFrame = false;
    protected boolean m_bStartAV = false;
    protected boolean m_bEmailAlert = false;
    protected boolean m_bEventNotify = false;
    protected boolean m_bManuRecStatus = false;
    protected boolean m_bAutoDelRec = false;
    protected boolean m_bSoftAP = false;
    protected boolean m_bWifiCtrl = false;
    protected boolean m_bInitAudio = false;
    protected boolean b_new_firmware = false;
    protected boolean dropAudioData = false;
    protected boolean ms_bWaitApConnected = false;
    protected AudioTrack m_AudioTrack = null;
    public ModelHelperSDK mParam = new ModelHelperSDK();
    protected HwH264Decoder m_decoder = null;
    protected ThreadDownload m_threadDownload = null;
    protected ThreadIntercom m_threadIntercom = null;
    protected ThreadPlayAudio m_threadPlayAudio = null;
    protected ThreadPlayVideo m_threadPlayVideo = null;
    protected CustomerNameEnum customerName = CustomerNameEnum.None;
    protected ThreadSensorCamDownload m_threadSensorCamDownload = null;

    protected LinkedList<IAVListener> m_avListener = new LinkedList<>();
    protected LinkedList<IRecvIOCtrlListener> m_recvIOCtrlListener = new LinkedList<>();

    protected P2PDevBaseOpt p2pDevOpt;
    /**
     * The handler looper is set up before the listener list is created.
     */
    public P2PDev(){
        initHandlerLooper();
        p2pListenerList = new LinkedList<>();
    }

    private LinkedList<P2PListener> p2pListenerList;
    private static AudioRecordPara audioRecordPara = AudioRecordPara.getAudioRecordPara();


    /**
     * Created lazily on first use and reused afterwards.
     */
    protected HwH264Decoder getDecoder() {
        if(m_decoder == null)
            m_decoder = new HwH264Decoder();
        return m_decoder;
    }

    private Surface displaySurface = null;
    /**
     * Each call re-initializes the decoder against the new surface, even if the surface is
     * unchanged.
     */
    public void setSurface(Surface displaySrf){
        displaySurface = displaySrf;
        initHwH264Decoder();
    }
    /**
     * Synchronized so a surface change and an internal re-init cannot both initialize the decoder
     * at once. Nothing happens unless hardware decoding is in use.
     */
    protected synchronized void initHwH264Decoder(){
        if(HwH264Decoder.isUseHardwareDecoer()) {
            // Cleared on every re-init, so a new decoder starts with getIFrame false.
            getIFrame = false;
            // Frame size is 0 until the stream reports it, so the decoder starts at 640x480 in
            // that case.
            int w = frameWidth == 0? 640 : frameWidth;
            int h = frameHeight == 0? 480 : frameHeight;
            // One retry after 300 ms. The result of the second init is not checked.
            if(!getDecoder().init(displaySurface, w, h)) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getDecoder().init(displaySurface, w, h);
            }
        }
    }
    /**
     * 524288 bytes = 512 KiB.
     */
    protected static final int MAX_SIZE_BUF = 524288;

    private static final String[]
            OV_PREFIX_LIST = {"CO", "DO"};


    @Deprecated
    public void assembleUID() {
        m_devID = dev_id1;
    }

    /**
     * Treats null and the empty string alike.
     */
    protected boolean isNullField(String strText) {
        return strText == null || strText.length() == 0;
    }

    /**
     * Also clears bArmedReceived, so getAmarmStatus goes back to -1 until the device reports
     * again.
     */
    private void resetCameraParameters() {
        m_bEmailAlert = false;
        m_bEventNotify = false;
        m_bManuRecStatus = false;
        m_bAutoDelRec = false;
        m_bSoftAP = false;
        m_bArmed = false;
        bArmedReceived = false;
        m_bWifiCtrl = false;
    }

    /**
     * Zeroes the 32-byte session key and both auth flags, so isAuthorized and isViewPwdOK report
     * unauthorized until a new key arrives.
     */
    private void resetAuthorizeStatus() {
        m_bSessionKeyOk = false;
        m_bAuthRespFromDev = false;
        Arrays.fill(m_bytSessionKey, (byte) 0);
    }

    private boolean checkPPPPSessionInfo() {
        return getPPPPSession() != null;
    }

    public boolean openWifiController() {
        return m_bWifiCtrl;
    }
    public boolean isEmailAlert()
    {
        return m_bEmailAlert;
    }

    public boolean isEventNotify()
    {
        return m_bEventNotify;
    }

    public boolean isAutoDelRec()
    {
        return m_bAutoDelRec;
    }


    /**
     * A handle of -1 means no session. Both a non-negative handle and a live PPPP session are
     * needed.
     */
    public boolean isConnected()
    {
        return m_handleSession >= 0 && checkPPPPSessionInfo();
    }


    /**
     * The session key flag counts only while connected. A dropped session reports unauthorized
     * even if the flag is still set.
     */
    public boolean isAuthorized()
    {
        return isConnected() && m_bSessionKeyOk;
    }

    public boolean isStartAV()
    {
        return isConnected() && m_bStartAV;
    }

    public boolean isDownload()  { return m_threadDownload.bDownloading; }

    public boolean isRecvIOCtrlAlive()
    {
        DebugLog.d(TAG, "isRecvIOCtrlAlive, null?"+(m_threadRecvIOCtrl == null)
                +" Alive:" +(m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.isAlive())
                +" bRecving:"+(m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.bRecvingIO)
                +" m_bRunning:"+m_bRunning);
        return m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.isAlive() && m_threadRecvIOCtrl.bRecvingIO;
    }

    public boolean isPTZ()
    {
        return enablePTZ;
    }

    public boolean isIntercom()
    {
        return enableIntercom;
    }

    public boolean isGetRealPic() { return m_bGetRealPic; }

    /**
     * @return 0: device answered and authorized, 1: device answered but not authorized,
     *         -1: authorized without an answer from the device, -2: neither
     */
    public int isViewPwdOK()
    {
        if(m_bAuthRespFromDev)
        {
            if(isAuthorized())
                return 0;
            else
                return 1;
        }
        else
        {
            if(isAuthorized())
                return -1;
            else
                return -2;
        }
    }

    public void setPlaybackPause(boolean bPause) { m_bPlaybackPause = bPause; }

    public void setPlaybackEnd(boolean bEnd) { m_bPlaybackEnd = bEnd; }

    @Deprecated
    public void setSound(boolean bOpenSound) { m_SoundOn = bOpenSound; }

    public long getTotalReceiveAvData()
    {
        if(m_threadRecvAVData != null)
            return m_threadRecvAVData.totalReceiveByte;
        return 0;
    }

    public long getAvgReceiveAvDataBps()
    {
        if(m_threadRecvAVData != null)
            return m_threadRecvAVData.getAvgBps();
        return 0;
    }

    /**
     * Returns -1 with no receive thread, unlike the byte and rate getters, which return 0.
     */
    public long getReceiveStartTime()
    {
        if(m_threadRecvAVData != null)
            return m_threadRecvAVData.nExitTick0;
        return -1;
    }

    public int getFifoVideo()
    {
        return m_fifoVideo.getNum();
    }

    public int getFifoAudio()
    {
        return m_fifoAudio.getNum();
    }

    /**
     * Returns {write, read} for the current session's AV data channel. The one-element arrays act
     * as output parameters for the native call.
     */
    public int[] getPpppBuffer()
    {
        int writeBuf[] = {0};
        int readBuf[] = {0};
        int buf[] = new int[2];
        PPPP_APIs.PPPP_Check_Buffer(m_handleSession, m_nAVDataChannel, writeBuf, readBuf);
        buf[0] = writeBuf[0];
        buf[1] = readBuf[0];
        return buf;
    }

    HandlerThread handlerThread = new HandlerThread("HandlerThread");

    protected boolean bArmedReceived = false;
    protected boolean m_bArmed = false;

    private String packageName = null;
    protected ThreadConnect m_threadConnect = null;
    protected ThreadStartAV m_threadStartAV = null;
    private ActivityManager activityManager = null;
    protected ThreadRecvAVData m_threadRecvAVData = null;
    protected ThreadRecvIOCtrl m_threadRecvIOCtrl = null;

    /**
     * 5120 bytes = 5 KiB for one I/O control message.
     */
    protected static final int MAX_SIZE_IOCTRL_BUF = 5120;
    private static final int THREAD_JOIN_TIMEOUT = 500;
    protected Ex_IOCTRLDeviceInfoResp stDevInfo = null;


    /**
     * -1 until an arm state has been received, then 1 for armed and 0 for disarmed.
     */
    public int getAmarmStatus() {
        if(!bArmedReceived)
            return -1;
        return m_bArmed ? 1 : 0;
    }

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    private static final String HEXES = "0123456789ABCDEF";
    /**
     * -1 until an amplitude has been set.
     */
    private float intercomAmp = -1;
    private float intercomAmpRange[] = new float[]{ 2f, 3.5f, 5f };
    /**
     * Returns the array itself, so a caller's changes alter the ranges this instance uses.
     */
    public float[] getIntercomAmpRange() { return intercomAmpRange; }
    public float getIntercomAmp() { return intercomAmp; }

    private int audioOutputMode = 0; //0 speaker 1 receiver 2 headset
    public int unlockIndex = -1;


    /**
     * Guarded by m_bInitAudio, so a second call returns false until deinitAudioDev clears it. The
     * flag is set only after the AudioTrack is built, so any false return leaves no track behind.
     */
    public synchronized boolean initAudioDev(int sampleRateInHz, int audioChannel, int audioFormat) {
        if(m_bInitAudio)
            return false;

        int channel;
        // Only the value 1 selects stereo; 0 and every other value give mono.
        if(audioChannel == 1)
            channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        else
            channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;

        int encoding;
        int bitSize = audioFormat;
        // Only the value 1 selects 16-bit PCM; every other value gives 8-bit.
        if(bitSize == 1)
            encoding = AudioFormat.ENCODING_PCM_16BIT;
        else
            encoding = AudioFormat.ENCODING_PCM_8BIT;

        // The track buffer is exactly the platform minimum for these settings. Invalid rate,
        // channel or encoding combinations are caught here and return false.
        int miniBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channel, encoding);
        if (AudioTrack.ERROR_BAD_VALUE == miniBufSize || miniBufSize == AudioTrack.ERROR) {
            return false;
        }

        try {

            int mode;
            // Only the OV series with bidirectional intercom plays on the stream type from the
            // shared AudioRecordPara. Every other device plays as music.
            if(isOvSerial()){
                mode = isBiDirectionalIntercomSupported() ? audioRecordPara.getAudioMode() : AudioManager.STREAM_MUSIC;
            }else {
                mParam.isSupportBiDirectionalIntercom();
                mode = AudioManager.STREAM_MUSIC;
            }
            m_AudioTrack = new AudioTrack(mode, sampleRateInHz, channel, encoding , miniBufSize, AudioTrack.MODE_STREAM);
            System.out.println("Initial AudioTrack sampleRate:"+sampleRateInHz+" channel:"+channel+" audioFomat:"+encoding+" miniBufSize:"+miniBufSize);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            return false;
        }
        m_bInitAudio = true;
        return true;
    }

    /**
     * Stop and flush run only while the track is playing; a paused or stopped track goes straight
     * to release. If stop throws, the method returns before release and before clearing
     * m_bInitAudio.
     */
    public synchronized void deinitAudioDev() {
        if(!m_bInitAudio)
            return;

        if(m_AudioTrack != null) {
            if(m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try{
                    m_AudioTrack.stop();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                    return;
                }
                m_AudioTrack.flush();
            }
            m_AudioTrack.release();
            m_AudioTrack = null;
        }
        m_bInitAudio = false;
    }


}
