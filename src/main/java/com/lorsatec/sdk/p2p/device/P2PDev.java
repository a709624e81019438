/*
 * Drives one remote camera or doorbell over the PPPP peer-to-peer library. ThreadConnect opens the
 * session, ThreadRecvIOCtrl reads channel-0 control packets and hands them to p2pDevOpt, and
 * sendIOCtrl frames, encrypts and writes outgoing commands. startAV runs ThreadStartAV, which
 * waits for the auth reply and then starts ThreadRecvAVData to fill the shared audio, video and
 * file FIFOs. ThreadPlayVideo, ThreadPlayAudio, ThreadDownload and ThreadSensorCamDownload drain
 * those FIFOs into listeners, the AudioTrack and files, while ThreadIntercom sends microphone
 * audio back. initAll must run first, setDev_id1 must precede anything using p2pDevOpt, and every
 * worker stops once m_bRunning clears.
 */
package com.lorsatec.sdk.p2p.device;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.webkit.MimeTypeMap;
import androidx.documentfile.provider.DocumentFile;
import com.dalravik.util.AudioGainCtrl;
import com.decoder.util.AESCodec;
import com.decoder.util.AdpcmCodec;
import com.decoder.util.H264Codec;
import com.decoder.util.ImaAdpcmCodec;
import com.lorsatec.sdk.decoder.HwH264Decoder;
import java.util.Base64;
import com.lorsatec.sdk.general.DebugLog;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.extend.AVFrameHead;
import com.lorsatec.sdk.p2p.device.extend.AVIOCtrlHead;
import com.lorsatec.sdk.p2p.device.extend.AVStreamIOHead;
import com.lorsatec.sdk.p2p.device.extend.CustomerNameEnum;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLAVStream;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLCloudStorage;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDoorChimeRingtone;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDoorbellSpeakerVolume;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLExtensionDoorbellFunctions;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLMotionMask;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLNetworkExtendInfo;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOvDoorBellSetting;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOvRelayTrigger;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecord;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecordResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorSetup;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSetCloudServiceReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSetCloudSnReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLTimestamp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_ArmSetting;
import com.lorsatec.sdk.p2p.device.extend.FWVersion;
import com.lorsatec.sdk.p2p.device.features.Features;
import com.lorsatec.sdk.p2p.device.intercom.AudioRecordPara;
import com.lorsatec.sdk.p2p.device.io.DeviceInfo;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class P2PDev {

    
    /**
     * Connection states stored in m_nConnInfo and sent to listeners through updateAVListenerInfo.
     * ThreadStartAV treats the range above CONN_INFO_CONNECTING up to CONN_INFO_CONNECT_FAIL (5002
     * to 5005) as a failure that ends its wait. CONN_INFO_SESSION_CLOSED makes
     * updateAVListenerInfo tear the session down on a separate thread.
     */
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
     * Static lock shared by every instance. ThreadPlayVideo holds it around each myDoVideoData
     * call, so frames from several devices never go through the static H264Codec calls at the same
     * time.
     */
    protected static Object m_syncObj = new Object();
    /**
     * Static, so it applies to every device at once. While false, startConn returns without
     * connecting and ThreadStartAV reports CONN_INFO_NO_NETWORK; setNetworkAvailable is its only
     * setter here.
     */
    protected static boolean ms_bNetworkAvailable = false;

    /**
     * Codes passed to notifyOnCommandRecieved. In this class the download threads report progress
     * with COMMAND_RESP_DOWNLOAD_UPDATE_STATE plus a percentage, and finish with
     * COMMAND_RESP_DOWNLOAD_UPDATE_END plus COMMAND_RESP_SUCCESSFUL or
     * COMMAND_RESP_FAIL_INTEGRITY_FAILURE.
     */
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

    /**
     * Command families; getCommandType returns 1 for a DID accepted by checkSensorCam or checkDdv
     * and 0 for any other.
     */
    protected static final int
            COMMAND_TYPE_GM8126 = 0,
            COMMAND_TYPE_OV788 = 1;

    /**
     * Read once when the class loads. setRootFolder appends a subfolder name to the storage root
     * to form rootFolderPath.
     */
    private static final String
            EXTERNAL_STORAGE_ROOT_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath(),
            WAKE_UP_URL = "https://apigw.vendor.example/cgi-bin/wakeup.cgi",
            FIRMWARE_DOWNLOAD_URL = "https://fw.vendor.example/download/";





    /**
     * Not assigned in this class. getSDCardStatus and getFreeSDCardCapacity treat a null
     * deviceInfo as no card and zero free bytes.
     */
    protected DeviceInfo deviceInfo;
    protected Features features;


    /**
     * Error results that the command methods return as literals: -5000 when there is no session or
     * no authorization, -5001 when sendIOCtrl refuses a non-auth packet before authorization, and
     * -5003 when the model lacks the feature.
     */
    public static final int
            // ANDROID RETEURN ERROR
            ER_ANDROID_NULL = -5000,
            ER_ANDROID_WRONG_PWD = -5001,
            ER_ANDROID_CMD_INVALID = -5002,
            ER_ANDROID_CMD_NOTSUPPORT = -5003,
            ER_ANDROID_CMD_WAS_BUSY = -5004;


    /**
     * Values of m_nConnMode. It starts at CONN_MODE_UNKNOWN and is copied from
     * st_PPPP_Session.getMode() after each successful connect; the player reports it to listeners
     * with every 3-second status update.
     */
    public static final int	CONN_MODE_P2P = 0;
    public static final int	CONN_MODE_RLY = 1;
    public static final int CONN_MODE_UNKNOWN = -1;
    public static final int CONN_MODE_UNKNWN = 0;
    /**
     * PPPP channel numbers. Channel 0 (CHANNEL_IOCTRL) carries control packets. m_nAVDataChannel
     * holds one of the device-to-client channels and decides both which channel ThreadRecvAVData
     * reads and where its frames are routed.
     */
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
    /**
     * AV_TYPE_REALAV, AV_TYPE_PLAYBACK and AV_TYPE_DOWNLOAD are the only types startAV accepts,
     * each mapping to one data channel. STATUS_UPDATE_* values go to P2PListeners through
     * notifyOnStatusUpdated, and AUDIO_OUTPUT_MODE_* selects how ThreadIntercom shapes microphone
     * gain.
     */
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
     * Per-device folders are built by appending the first 11 characters of the DID to these roots,
     * so a DID shorter than 11 characters makes those path getters throw.
     */
    private static final String
            RECORD_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record",
            SNAPSHOT_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot",
            FIRMWARE_SUBFOLDER_PATH = "/firmware",
            SCREENSHOT_SUBFOLDER_PATH = "/screenshot",
            DOWNLOAD_SD_FILE_SUBFOLDER_PATH = "/sd";
    protected static final String PREFIX_DWS_AS = "AS";
    /**
     * Static and shared by every instance. setRootFolder replaces it, and screenshots, firmware
     * and SD downloads are stored beneath it in a per-device folder.
     */
    private static String rootFolderPath = RECORD_FOLDER_PATH;



    /**
     * Character set of 62 letters and digits and a 15-character limit for security codes.
     */
    private static final String RULE_SECURITY_CODE = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int SECURITY_CODE_MAX_LENGTH = 15;

    /**
     * Event codes sent to IAVListener.updateAVInfo through updateAVListenerInfo, SD card states
     * returned by getSDCardStatus, and stream info codes. For example, OM_SHOW_OFFLINE_PIC (5213)
     * is raised by ThreadRecvAVData after repeated read timeouts on the live channel.
     */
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

    /**
     * Rolling XOR key for control packets. EncryptPacket writes it into byte 8 of each type-4
     * packet, then replaces it with byte 0 of that packet XOR the key just used. Example: key 2
     * and an 8-byte payload give byte 0 = 24 (0x18), so the next key is 0x18 ^ 0x02 = 0x1A.
     */
    private byte m_nextXorKeyForIO = 2;
    /**
     * Result of the last PPPP_Initialize or PPPP_DeInitialize. It becomes true after a successful
     * initialize and stays true when deinitialize fails.
     */
    private static boolean ppppInitialized = false;
    /**
     * Includes the identity hash so log lines from several device objects can be told apart.
     */
    private final String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
    private final static boolean DEBUG = true;
    /**
     * Posts work to this instance's handlerThread; stopIntercom(true) uses it to stop the intercom
     * 800 ms later.
     */
    protected Handler handler;
    /**
     * The flags below are written by caller threads and polled by worker loops, hence volatile.
     * m_bGetRealPic marks single-picture mode, in which the receive and video threads end after
     * the first I-frame.
     */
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
    /**
     * When true, outgoing command, download-request and firmware packets go through EncryptPacket
     * (stream types 1 and 6 excepted), and received packets through DecryptPacket. Intercom audio
     * is encrypted either way.
     */
    protected volatile boolean enableAES = true;
    /**
     * isAuthorized needs m_bSessionKeyOk; m_bAuthRespFromDev records that the device answered the
     * auth request at all. Both are cleared by resetAuthorizeStatus before every connect attempt.
     */
    protected volatile boolean m_bSessionKeyOk = false;
    protected volatile boolean m_bAuthRespFromDev = false;
    /**
     * Master run flag: ThreadConnect sets it, stopConn clears it, and every worker loop exits when
     * it is false.
     */
    protected volatile boolean m_bRunning = false;
    /**
     * Position of the current frame in a group of 20 since the last I-frame. It is reset to 0 on
     * each I-frame and drives the P-frame dropping in myDoVideoData.
     */
    protected int frameIndex = 0;
    /**
     * -1 means no camera is selected; sendIOCtrl_chgCamIndex only sends stop commands for the old
     * camera when this is non-negative.
     */
    protected int m_nCurCamIndex = -1;
    protected int m_nConnInfo = CONN_INFO_UNKNOWN;
    protected int m_nConnMode = CONN_MODE_UNKNOWN;
    /**
     * Delay in milliseconds that ThreadConnect waits before its next connect attempt. startConn
     * sets it, and it is reset to 0 once a full wait has elapsed.
     */
    protected int mWaitTime_ms = 0;
    /**
     * PPPP session handle; a negative value means no session. Almost every command checks that it
     * is non-negative before writing.
     */
    protected int m_handleSession = -1;
    protected int frameRate = 0;
    protected int fwVersionInt = 0;
    protected int mcuVersionInt = 0;
    protected int frameWidth = 0;
    protected int frameHeight = 0;
    protected int sdCardStatus;
    protected int batteryMode = -1;
    /**
     * Stored by enableDisconnectInBackground together with the package name that isAppOnForeground
     * tests.
     */
    protected int disconnectTimeInSec = Integer.MAX_VALUE;
    protected long _id = 0;
    protected long m_playbackUTCTime = 0;
    /**
     * Uptime of the last control write, used by sendIOCtrl to keep at least 30 ms between writes
     * to OV-series devices.
     */
    protected long lastSendIoTime = 0;
    protected long remainingCapacity = 0;
    protected int photoNumber;
    /**
     * Hand-off queues between the receive thread and its consumers. Audio and video entries keep
     * their 16-byte frame header, while file entries have it stripped before they are queued.
     */
    protected FIFO m_fifoAudio = new FIFO();
    protected FIFO m_fifoVideo = new FIFO();
    protected FIFO m_fifoFile = new FIFO();
    /**
     * Selected by startAV, startGetOnePicFromRealStream and startSensorCamDownload. The playback
     * and download request commands only go out when it matches their channel.
     */
    protected byte m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
    /**
     * 32 bytes are kept, but AES encryption and decryption use only the first 16 as a 128-bit key.
     * resetAuthorizeStatus zeroes it before each connect.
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

    /**
     * Each list is also its own lock. Callbacks run while it is held and in reverse registration
     * order, so a listener that blocks holds up both the calling worker and any registration call.
     */
    protected LinkedList<IAVListener> m_avListener = new LinkedList<>();
    protected LinkedList<IRecvIOCtrlListener> m_recvIOCtrlListener = new LinkedList<>();

    protected P2PDevBaseOpt p2pDevOpt;
    /**
     * Starts a dedicated HandlerThread for this instance. p2pDevOpt stays null until setDev_id1
     * runs, so the connect thread and delegated commands would hit a NullPointerException before
     * that.
     */
    public P2PDev(){
        initHandlerLooper();
        p2pListenerList = new LinkedList<>();
    }

    private LinkedList<P2PListener> p2pListenerList;
    /**
     * Static settings object shared by all devices; intercom record source, stream type, gains and
     * the echo-cancel switch are read from it.
     */
    private static AudioRecordPara audioRecordPara = AudioRecordPara.getAudioRecordPara();


    /**
     * Created lazily. ThreadPlayVideo uninitializes the decoder and sets m_decoder to null on
     * exit, so the next call builds a fresh one.
     */
    protected HwH264Decoder getDecoder() {
        if(m_decoder == null)
            m_decoder = new HwH264Decoder();
        return m_decoder;
    }

    private Surface displaySurface = null;
    /**
     * Stores the output surface and reinitializes the hardware decoder against it at once.
     */
    public void setSurface(Surface displaySrf){
        displaySurface = displaySrf;
        initHwH264Decoder();
    }
    /**
     * Only acts with hardware decoding. Clears getIFrame so display waits for the next I-frame,
     * uses 640x480 until a frame size is known, and retries init once after 300 ms; the second
     * result is not checked.
     */
    protected synchronized void initHwH264Decoder(){
        if(HwH264Decoder.isUseHardwareDecoer()) {
            getIFrame = false;
            int w = frameWidth == 0? 640 : frameWidth;
            int h = frameHeight == 0? 480 : frameHeight;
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
     * 512 KiB: the size of each AV receive buffer and the largest packet size ThreadRecvAVData
     * accepts before treating the session as closed.
     */
    protected static final int MAX_SIZE_BUF = 524288;

    /**
     * DID prefixes tested by isOVSeries, which picks the option handler in setDev_id1.
     */
    private static final String[]
            OV_PREFIX_LIST = {"CO", "DO"};


    /**
     * Copies dev_id1 into m_devID, the value startConn checks and PPPP_Connect dials; until this
     * runs, startConn returns without connecting.
     */
    @Deprecated
    public void assembleUID() {
        m_devID = dev_id1;
    }

    protected boolean isNullField(String strText) {
        return strText == null || strText.length() == 0;
    }

    /**
     * Clears cached switches and arm state so values from the previous session are not reported
     * after a reconnect.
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
     * Called before each connect attempt, so a new session must authorize again with a fresh key.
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
     * Makes a native PPPP_Check call each time, so the answer reflects the live session rather
     * than only the stored handle.
     */
    public boolean isConnected()
    {
        return m_handleSession >= 0 && checkPPPPSessionInfo();
    }


    public boolean isAuthorized()
    {
        return isConnected() && m_bSessionKeyOk;
    }

    public boolean isStartAV()
    {
        return isConnected() && m_bStartAV;
    }

    /**
     * True only while a ThreadDownload exists and its loop flag is still set.
     */
    public boolean isDownload()  { return m_threadDownload != null && m_threadDownload.bDownloading; }

    /**
     * Alive only when the control receive thread exists, is running and has not been asked to
     * stop; the other values are logged for diagnosis.
     */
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

    /**
     * The counters belong to the current ThreadRecvAVData, so they restart at zero when that
     * thread is replaced and read 0 when none exists.
     */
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
     * nExitTick0 holds the thread's creation time until stopThread overwrites it with the stop
     * time; -1 means no receive thread exists.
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
     * Returns {bytes waiting to be written, bytes waiting to be read} on the current AV data
     * channel, as reported by PPPP_Check_Buffer.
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

    /**
     * One handler thread per device object, started by the constructor.
     */
    HandlerThread handlerThread = new HandlerThread("HandlerThread");

    /**
     * m_bArmed is updated by sendIOCtrl_ArmSetting after a successful write. bArmedReceived gates
     * getAmarmStatus, which reports -1 until it is set.
     */
    protected boolean bArmedReceived = false;
    protected boolean m_bArmed = false;

    private String packageName = null;
    protected ThreadConnect m_threadConnect = null;
    protected ThreadStartAV m_threadStartAV = null;
    private ActivityManager activityManager = null;
    protected ThreadRecvAVData m_threadRecvAVData = null;
    protected ThreadRecvIOCtrl m_threadRecvIOCtrl = null;

    /**
     * Size of the control receive buffers; a control packet claiming more ends ThreadRecvIOCtrl
     * and marks the session closed.
     */
    protected static final int MAX_SIZE_IOCTRL_BUF = 5120;
    /**
     * How long stopConn waits for the connect thread before moving on.
     */
    private static final int THREAD_JOIN_TIMEOUT = 500;
    /**
     * Device info reply used by the firmware-upgrade checks; null means no reply has been stored
     * yet.
     */
    protected Ex_IOCTRLDeviceInfoResp stDevInfo = null;


    public int getAmarmStatus() {
        if(!bArmedReceived)
            return -1;
        return m_bArmed ? 1 : 0;
    }

    /**
     * Formats 14 digits: year, month, day, hour, minute, second. It is shared by dateToString,
     * which sets its time zone before each use.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    private static final String HEXES = "0123456789ABCDEF";
    /**
     * -1 means not yet chosen; startIntercom then fills it from audioRecordPara. ThreadIntercom
     * compares it with the middle range value 3.5 to pick a target level of 70, 75 or 80.
     */
    private float intercomAmp = -1;
    private float intercomAmpRange[] = new float[]{ 2f, 3.5f, 5f };
    public float[] getIntercomAmpRange() { return intercomAmpRange; }
    public float getIntercomAmp() { return intercomAmp; }

    /**
     * Sent to the device by setAudioOutputMode and used by ThreadIntercom to choose between
     * amplifying and normalizing microphone audio.
     */
    private int audioOutputMode = 0; //0 speaker 1 receiver 2 headset
    public int unlockIndex = -1;


    /**
     * Builds the AudioTrack once. Returns false if it already exists, if the sample format is
     * rejected or if the constructor throws. audioChannel 1 means stereo and anything else mono;
     * audioFormat 1 means 16-bit and anything else 8-bit; the buffer is the reported minimum.
     * Example: initAudioDev(16000, 0, 1) from ThreadPlayAudio gives a 16 kHz mono 16-bit track.
     */
    public synchronized boolean initAudioDev(int sampleRateInHz, int audioChannel, int audioFormat) {
        if(m_bInitAudio)
            return false;

        int channel;
        if(audioChannel == 1)
            channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        else
            channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;

        int encoding;
        int bitSize = audioFormat;
        if(bitSize == 1)
            encoding = AudioFormat.ENCODING_PCM_16BIT;
        else
            encoding = AudioFormat.ENCODING_PCM_8BIT;

        int miniBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channel, encoding);
        if (AudioTrack.ERROR_BAD_VALUE == miniBufSize || miniBufSize == AudioTrack.ERROR) {
            return false;
        }

        try {

            // OV-series devices with two-way intercom play through the stream type from
            // audioRecordPara; all other devices use the music stream.
            int mode;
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
     * Stops and flushes a playing track before releasing it. If stop throws, the method returns
     * with the track kept and m_bInitAudio still true, so a later call tries again.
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

	
	/**
	 * Process-wide setup that must run before any device connects. ppppInitialized records whether
	 * the PPPP library accepted its init string; the AES and H.264 codecs are initialized
	 * regardless. Returns the PPPP status, 0 on success.
	 */
	public static int initAll() {
		int status = PPPP_APIs.PPPP_Initialize("ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML".getBytes());
		if (status == 0) {
			ppppInitialized = true;
		} else {
			ppppInitialized = false;
		}
		AESCodec.AES_Init();
		H264Codec.InitCodec((byte) 1);
		return status;
	}
	
	/**
	 * Process-wide teardown mirroring initAll. The codecs are released whatever the PPPP result,
	 * which is returned.
	 */
	public static int deinitAll() {
		int status = PPPP_APIs.PPPP_DeInitialize();
		if (status == 0) {
			ppppInitialized = false;
		} else {
			ppppInitialized = true;
		}
		AESCodec.AES_Deinit();
		H264Codec.H264CleanAllBuf();
		H264Codec.UninitCodec();
		return status;
	}
	
	// ================================================================================
	public void regAVListener(IAVListener l) {
		// Ignores null and listeners already present (compared by equals). New listeners go to the
		// end and are therefore called first.
		synchronized (m_avListener) {
			if (l != null) {
				if(false == m_avListener.contains(l)) {
					m_avListener.addLast(l);
				}
			}
		}
	}

	/**
	 * Removes a single entry, searching from the end and matching by identity.
	 */
	public void unregAVListener(IAVListener l) {
		synchronized (m_avListener) {
			if (l != null && !m_avListener.isEmpty()) {
				for (int i = m_avListener.size() - 1; i >= 0; i--) {
					if (m_avListener.get(i) == l) {
						m_avListener.remove(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Drops every AV listener at once.
	 */
	public void unregAllAVListener() {
		synchronized (m_avListener) {
			if (!m_avListener.isEmpty()) { // remove the complete listener
				m_avListener.clear();
			}
		}
	}
	
	public void regRecvIOCtrlListener(IRecvIOCtrlListener l) {
		synchronized (m_recvIOCtrlListener) {
			if (l != null) {
				if(false == m_recvIOCtrlListener.contains(l)) {
					m_recvIOCtrlListener.addLast(l);
				}
			}
		}
	}

	public void unregRecvIOCtrlListener(IRecvIOCtrlListener l) {
		synchronized (m_recvIOCtrlListener) {
			if (l != null && !m_recvIOCtrlListener.isEmpty()) {
				for (int i = m_recvIOCtrlListener.size() - 1; i >= 0; i--) {
					if (m_recvIOCtrlListener.get(i) == l) {
						m_recvIOCtrlListener.remove(i);
						return;
					}
				}
			}
		}
	}

	public void unregAllRecvIOCtrlListener() {
		synchronized (m_recvIOCtrlListener) {
			if (!m_recvIOCtrlListener.isEmpty()) {
				m_recvIOCtrlListener.clear();
			}
		}
	}

	/**
	 * P2PListeners are told first, then CONN_INFO_SESSION_CLOSED starts the teardown thread, then
	 * IAVListeners are called newest first while holding the list lock. This runs on whatever
	 * worker thread raised the status.
	 */
	protected void updateAVListenerInfo(final int status, int arg0, int arg1) {
		notifyOnStatusUpdated(status, null);
		doSomethingBeforeUpdateAVInfo(status);
		synchronized (m_avListener) {
			for (int i = m_avListener.size() - 1; i >= 0; i--) {
				m_avListener.get(i).updateAVInfo(status, this, arg0, arg1);
			}
		}
	}

	/**
	 * The teardown runs on its own thread because abnormalDisconn joins the worker threads, and
	 * the status usually comes from one of them; a thread joining itself would never return.
	 */
	private void doSomethingBeforeUpdateAVInfo(int status) {
		// status 5006 drops the connection on a separate thread
		if(status == CONN_INFO_SESSION_CLOSED){
			new Thread(new Runnable() {
				@Override
				public void run() {
					abnormalDisconn();
				}
			}).start();
		}
	}

	/**
	 * Like updateAVListenerInfo but for IAVListener.updateAVInfo2 only: P2PListeners are not
	 * notified and no teardown is triggered.
	 */
	protected void updateAVListenerInfo2(int channel, int arg0, int arg1) {
		synchronized (m_avListener) {
			for (int i = m_avListener.size() - 1; i >= 0; i--) {
				m_avListener.get(i).updateAVInfo2(channel, this, arg0, arg1);
			}
		}
	}

	/**
	 * With software decoding, a wide-screen model outside the OV series and a 640-pixel-wide
	 * frame, the bitmap is rescaled to 16:9 before delivery: 640x480 becomes 640x360 (640 * 9 /
	 * 16). The hardware path passes null because its frames go straight to the surface.
	 */
	protected void updateAVListenerVFrame(Bitmap bmp) {
		if(!HwH264Decoder.isUseHardwareDecoer() && bmp != null && mParam.isSupportWideScreen() && !isOvSerial() && bmp.getWidth() == 640 ){
			bmp = zoomImg(bmp,bmp.getWidth() , bmp.getWidth()*9/16);
		}
		synchronized (m_avListener) {
			for (int i = m_avListener.size() - 1; i >= 0; i--) {
				m_avListener.get(i).updateVFrame(bmp,this);
			}
		}
	}
	 /**
	  * Scales with a Matrix to the requested size using filtering and returns a new bitmap.
	  */
	 private Bitmap zoomImg(Bitmap bm, int newWidth ,int newHeight){ 
	        int width = bm.getWidth(); 
	        int height = bm.getHeight(); 
	        Matrix matrix = new Matrix(); 
	        float scaleWidth = ((float)newWidth)/width;  
	        float scaleHeight = ((float)newHeight)/height;
	        matrix.postScale(scaleWidth, scaleHeight);   
	        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true); 
	    }

	/**
	 * Delivers raw control data to every IRecvIOCtrlListener, newest first. The download threads
	 * also call it with type 8 to report progress and results.
	 */
	public void updateRecvIOCtrl(int nType, byte[] ioCtrlData) {
		synchronized (m_recvIOCtrlListener) {
			for (int i = m_recvIOCtrlListener.size() - 1; i >= 0; i--) {
				m_recvIOCtrlListener.get(i).onRecvIOCtrlData(nType, this, ioCtrlData);
			}
		}
	}	
	/**
	 * Copies the payload that follows a 16-byte control header. Returns an empty array when the
	 * declared size is negative or does not fit: with a 40-byte packet, size 24 copies bytes 16 to
	 * 39, while size 25 yields nothing.
	 */
	private byte[] updateRecvIOCtrl(AVIOCtrlHead head, byte[] nData) {
		int dataSize = head.getDataSize();
		if (nData == null || dataSize < 0 || nData.length < 16 || dataSize > nData.length - 16) {
			return new byte[0];
		}
		byte[] data = new byte[dataSize];
		// payload follows the 16-byte IO control header
		System.arraycopy(nData, 16, data, 0, dataSize);
		updateRecvIOCtrl(head.getIOCtrlType(), data);
		return data;
	}

	// ********************************************************************************
	/**
	 * "发送设备控制命令:获取移动侦测状态"
	 */
	public int sendIOCtrl_fetchMotionMaskStatus() {
		// Pattern shared by the fetch and set methods below: -5000 without an authorized session,
		// -5003 when the model lacks the feature, otherwise the PPPP_Write result for a
		// stream-type-4 command (162 here).
		if (isConnected() && isAuthorized() == true) {
			if(!isSupportMotionMask()){
				return -5003;
			}
			byte[] btByteToHeader = Ex_IOCTRLMotionMask.getByteToQueryStatus();
			int ret = this.sendIOCtrl(m_handleSession, 162,
					btByteToHeader, btByteToHeader.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_fetchMotionMaskStatus(): ret=" + ret);
			return ret;
		}
		return -5000;
	}
	
	/**
	 * "发送设备控制命令:获取时间戳状态"
	 */
	public int sendIOCtrl_fetchTimeStampStatus() {
		if (this.isConnected() && isAuthorized() == true) {
			if(!isSupportTimeStamp()){
				return -5003;
			}
			byte[] btByteToHeader = Ex_IOCTRLTimestamp.getByteToQueryStatus();
			int ret = this.sendIOCtrl(m_handleSession, 114,
					btByteToHeader, btByteToHeader.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_fetchTimeStampStatus(): ret=" + ret);
			return ret;
		}
		return -5000;
	}
	
	/**
	 * "发送设备控制命令:获取传感器列表"
	 */
	public int sendIOCtrl_fetchSensorList() {
		// The sensor list query has no feature check and needs only an authorized session.
		if (this.isConnected() && isAuthorized() == true) {
			byte[] btDataGetSensor = Ex_IOCTRLSensorSetup.getBytsForSensorList();
			int ret = this.sendIOCtrl(m_handleSession, 180, btDataGetSensor,
					btDataGetSensor.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_fetchSensorList(): ret=" + ret);
			return ret;
		}
		return -5000;
	}
	
	/**
	 * "发送设备控制命令:获取布防状态"
	 */
	public int sendIOCtrl_fetchArmSetting() {
		// Sends an 8-byte zero payload; the result is only the write status.
		if (this.isConnected() && isAuthorized() == true) {
			DebugName.Debug(DebugName.SIREN, "sendIOCtrl_fetchArmSetting", "P2PDev");
			byte[] btParam = new byte[8];
			int ret = this.sendIOCtrl(m_handleSession, Ex_IOCTRL_ArmSetting.GET_ARM_REQ, btParam,
					btParam.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_fetchArmSetting(): ret=" + ret);
			return ret;
		}
		return -5000;
	}
	
	/**
	 * No session check here; sendIOCtrl still returns -5001 before authorization. The request is
	 * command 200 with a 16-byte zero payload.
	 */
	public int sendIOCtrl_fetchDoorbellSpeakerVolume() {
		byte[] btParam = new byte[16];
		return this.sendIOCtrl(m_handleSession, 200, btParam,
				btParam.length, 4);
	}
	
	public int sendIOCtrl_fetchExtensionDoorbellFunctions() {
		byte[] btParam = new byte[8];
		return this.sendIOCtrl(m_handleSession, Ex_IOCTRLExtensionDoorbellFunctions.GET_RVDP_EXTERN_RELAY_REQ, btParam,
				btParam.length, 4);
	}

	/**
	 * Like the speaker volume query, these chime methods rely on sendIOCtrl alone to reject
	 * unauthorized use.
	 */
	public int sendIOCtrl_fetchDoorChimeRingtone() {
		byte[] btParam = new byte[8];
		return this.sendIOCtrl(m_handleSession, 152, btParam,
				btParam.length, 4);
	}

	/**
	 * Ex_IOCTRLDoorChimeRingtone serializes the ringtone number into the payload of command 97.
	 */
	public int sendIOCtrl_SetDoorChimeRingtone(int doorChimeRingtone) {
		Ex_IOCTRLDoorChimeRingtone param = new Ex_IOCTRLDoorChimeRingtone();
		param.setRF433DoorChimeRingtone(doorChimeRingtone);
		byte[] btParam = param.getBytes();
		return this.sendIOCtrl(m_handleSession, 97, btParam,
				btParam.length, 4);
	}
	
	/**
	 * "发送设备控制命令:布防/撤防"
	 */
	public int sendIOCtrl_ArmSetting(boolean state, String arg3) {
		// m_bArmed changes only when PPPP_Write reports a positive byte count, so a failed write
		// leaves the cached state that sendIOCtrl_SirenSetting resends unchanged.
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRL_ArmSetting Setting = new Ex_IOCTRL_ArmSetting();
			byte[] btParam = Setting.getBytes(state, arg3);
			int ret = sendIOCtrl(m_handleSession, Ex_IOCTRL_ArmSetting.SET_ARM_REQ, btParam,
					btParam.length, 4);
			if (ret > 0) m_bArmed = state;
			DebugLog.d(TAG, "sendIOCtrl_ArmSetting(): ret=" + ret);
			return ret;
		}
		return -5000;
	}
	
	/**
	 * Both lighting methods go through sendIOCtrl_outer, which checks for an authorized session
	 * and returns -5000 otherwise.
	 */
	public int  sendIOCtrl_fetchLightingSetting() {
		DebugName.Debug(DebugName.LIGHTING,"sendIOCtrl_fetchLightingSetting", "Ex_IOCTRL_LIGHTING");
		byte[] btParams = new byte[8];
		return sendIOCtrl_outer(210, btParams,
				btParams.length);
	}
	
	public int sendIOCtrl_LightingControl(byte[] ioCtrlData) {
		DebugName.Debug(DebugName.LIGHTING,"sendIOCtrl_LightingControl", "Ex_IOCTRL_LIGHTING");
		return sendIOCtrl_outer(208, ioCtrlData,
				ioCtrlData.length);
	}

	/**
	 * @param OpenFlag 0 or 1; any other value is sent as 0
	 */
	public int sendIOCtrl_InstantAlarm(int OpenFlag){
		
		// Byte 0 of an 8-byte zeroed payload carries the flag, sent as command 212.
		byte[] btParam = new byte[8];
		Arrays.fill(btParam, (byte) 0);
		if(OpenFlag >= 0 && OpenFlag <= 1){
			btParam[0] = (byte)OpenFlag;
		}else{
			btParam[0] = (byte)0;
		}

		return sendIOCtrl_outer(212, btParam,btParam.length);
	}

	public int sendIOCtrl_fetchInstantAlarmStatus(){
		byte[] btParam = new byte[8];
		Arrays.fill(btParam, (byte) 0);
		return sendIOCtrl_outer(213,btParam,btParam.length);
	}
	
	/**
	 * Reuses the arm command and resends the cached m_bArmed, so changing siren mode or sound file
	 * does not change the arm state.
	 */
	public int sendIOCtrl_SirenSetting(int mode,int wavFileIndex){
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRL_ArmSetting ArmSetting =new Ex_IOCTRL_ArmSetting();
			byte[] btParam = ArmSetting.getBytes(m_bArmed,mode,wavFileIndex);
			return sendIOCtrl(m_handleSession, Ex_IOCTRL_ArmSetting.SET_ARM_REQ, btParam, btParam.length, 4);
		}
		return -5000;

	}

	/**
	 * No session check: Ex_IOCTRLDoorbellSpeakerVolume builds the payload, and sendIOCtrl rejects
	 * the write with -5001 before authorization.
	 */
	public int sendIOCtrl_DoorbellSpeakerVolume(int value){
		Ex_IOCTRLDoorbellSpeakerVolume doorbellSpeakerVolume = new Ex_IOCTRLDoorbellSpeakerVolume();
		byte[] btParam = doorbellSpeakerVolume.setOutVolume(value);
		return sendIOCtrl(m_handleSession, 198, btParam, btParam.length, 4);	
	}
	
	/**
	 * Sends the three extension settings in one request; -5000 without an authorized session.
	 */
	public int sendIOCtrl_ExtensionDoorbellfunctions(int preNotice,int message,int dooropenTipvoice){
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRLExtensionDoorbellFunctions extdoorbellfunctions = new Ex_IOCTRLExtensionDoorbellFunctions();
			byte[] btParam = extdoorbellfunctions.setData(preNotice,message,dooropenTipvoice);	
			return sendIOCtrl(m_handleSession, Ex_IOCTRLExtensionDoorbellFunctions.SET_RVDP_EXTERN_RELAY_REQ, btParam, btParam.length, 4);
		}
		return -5000;
	}
	
	/**
	 * Command 1 with an Ex_IOCTRLAVStream payload of camera, stream type and audio type; there is
	 * no session check beyond sendIOCtrl's own.
	 */
	public int sendIOCtrl_PlayVideo(int channelIndex, int nStreamType, int audioType) {
		byte[] btPlayParam = new Ex_IOCTRLAVStream(channelIndex, nStreamType, audioType).getBytes();
		return sendIOCtrl(m_handleSession, 1, btPlayParam, btPlayParam.length, 4);
	}

	/**
	 * "发送设备控制命令:设置移动侦测范围"
	 */
	public int sendIOCtrl_setMotionMaskBits(int high8bit, int low2bit) {
		// setMask receives the two parts of the mask, which are also logged in binary.
		if (isConnected() && isAuthorized() == true) {
			if(!isSupportMotionMask()){
				return -5003;
			}
			Ex_IOCTRLMotionMask motion = new Ex_IOCTRLMotionMask();
			motion.setMask(high8bit, low2bit);
			byte[] btByteToHeader = motion.getByte();

			int ret = this.sendIOCtrl(m_handleSession, 160,
					btByteToHeader, btByteToHeader.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_setMotionMaskBits(" + Integer.toBinaryString(high8bit)
					+ ", " + Integer.toBinaryString(low2bit) + "): ret=" + ret);
			return ret;
		}
		return -5000;
	}
	
	/**
	 * "发送设备控制命令:设置时间戳"
	 */
	public int sendIOCtrl_setTimeStampFeatures(boolean isAutoTime, int timeZone, int DateMode, int TimeMode, int Language) {
		// All five timestamp settings travel in one Ex_IOCTRLTimestamp payload as command 112.
		if (isConnected() && isAuthorized() == true) {
			if(!isSupportTimeStamp()){
				return -5003;
			}
			Ex_IOCTRLTimestamp tt = new Ex_IOCTRLTimestamp(isAutoTime, timeZone, DateMode, TimeMode, Language);
			byte[] btByteToHeader = tt.getBytes();

			int ret = this.sendIOCtrl(m_handleSession, 112,
					btByteToHeader, btByteToHeader.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_setTimeStampFeatures(" + isAutoTime + ", " + timeZone
					+ ", " + DateMode + ", " + TimeMode + ", " + Language + "): ret=" + ret);
			return ret;
		}
		return -5000;
	}

		
	/**
	 * Switches cameras. Nothing happens without an authorized session or when the index is
	 * unchanged. The old camera's video, and audio when audioOpened, is stopped first with 10 ms
	 * between commands, then the new one is started; a negative index only stops. p2pDevOpt must
	 * already be set.
	 */
	public void sendIOCtrl_chgCamIndex(int nCamIndex, boolean audioOpened) {
		if (m_handleSession >= 0 && isAuthorized()) {
			if(this.m_nCurCamIndex == nCamIndex) {
				return;
			}
			if (this.m_nCurCamIndex >= 0) {
				p2pDevOpt.stopVideo();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(audioOpened){
					p2pDevOpt.stopAudio();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (nCamIndex >= 0) {
				this.m_nCurCamIndex = nCamIndex;
				p2pDevOpt.startVideo();
				if(audioOpened){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					p2pDevOpt.startAudio();
				}
			}
		}
	}
	
	/**
	 * set == true resets the cached switches and queries all of them;
	 * otherwise sends the type and then the value.
	 */
	public int sendIOCtrl_on_off(boolean set, byte type, byte value) {
		// set == true clears the cached switches and sends query command 17 with no payload.
		// Otherwise the type goes out as command 13 and, 4 ms later, the value as command 15, each
		// in byte 0 of a 4-byte payload.
		if (m_handleSession >= 0 && isAuthorized()) {
			int nRet = 0, nRet1 = 0, nRet2 = 0;
			if(set) {
				m_bEmailAlert = false;
				m_bEventNotify = false;
				m_bManuRecStatus = false;
				m_bAutoDelRec = false;
				m_bSoftAP = false;
				m_bWifiCtrl = false;
				nRet = this.sendIOCtrl(m_handleSession, 17, null, 0, 4);
			}
			else
			{
				byte[] buf = new byte[4];
				Arrays.fill(buf, (byte) 0);
				buf[0] = type;
				nRet1 = this.sendIOCtrl(m_handleSession, 13,
						buf, 4, 4);
				
				try {
					Thread.sleep(4);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				Arrays.fill(buf, (byte) 0);
				buf[0] = value;
				nRet2 = this.sendIOCtrl(m_handleSession, 15,
						buf, 4, 4);
				// A negative result from either write is returned; otherwise both write results are
				// combined by bitwise AND. For example, 24 and 24 give 24.
				nRet = (nRet1 < 0 || nRet2 < 0) ? Math.min(nRet1, nRet2) : (nRet1 & nRet2);
				System.out.println(" sendIOCtrl_on_off(set, .) nRet1=" + nRet1 + ", nRet2="
						+ nRet2);
			}
			return nRet;
		}
		return -5000;
	}

	/**
	 * "发送命令:请求回放开始"
	 */
	public int sendIOCtrl_playback(int version) {
		// Only valid while the data channel is the playback channel. m_nCurCamIndex fills both
		// channel fields and m_playbackUTCTime the start time; ThreadStartAV sends version 0 to
		// start and stopAV sends 3 to stop.
		if (m_handleSession >= 0 && isAuthorized() && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
				int channel = m_nCurCamIndex;
				byte[] btParam = Ex_IOCTRLPlayRecord.parseConent(channel,    channel,  version, m_playbackUTCTime);
			
			return this.sendIOCtrl(m_handleSession, 7, btParam, btParam.length,
					4);
		}
		return -5000;
	}

	/**
	 * Same payload as the playback command but gated on the download channel; ThreadStartAV sends
	 * version 16.
	 */
	public int sendIOCtrl_download(int version) {
		if (m_handleSession >= 0 && isAuthorized() && m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC) {
			int channel = m_nCurCamIndex;
			byte[] btParam = Ex_IOCTRLPlayRecord.parseConent(channel,    channel,  version, m_playbackUTCTime);

			return this.sendIOCtrl(m_handleSession, 7, btParam, btParam.length,
					4);
		}
		return -5000;
	}

	/**
	 * Public entry for arbitrary command types: sends with stream type 4 when an authorized
	 * session exists, otherwise logs and returns -5000.
	 */
	public int sendIOCtrl_outer(int type, byte[] buf, int len) {
		if (m_handleSession < 0
				|| isAuthorized() == false) {
			Log.d(TAG, "sendIOCtrl_outer(" + type + "): retCode=" + -5000 + " @ " + dev_id1);
		}
		if (m_handleSession >= 0
				&& isAuthorized() == true) {
			int retCode = sendIOCtrl(m_handleSession, type, buf, len, 4);
			Log.d(TAG, "sendIOCtrl_outer(" + type + "): retCode=" + retCode + " @ " + dev_id1);
			return retCode;
		}
		return -5000;
	}

	/**
	 * sends with stream type 1, used for authentication
	 */
	protected int sendAuthCtrl_outer(int type, byte[] buf, int len) {
		return sendIOCtrl(m_handleSession, type, buf, len, 1);
	}
	
	/**
	 * Auth request: command 0, no payload, stream type 6, so it goes out unencrypted before any
	 * session key exists.
	 */
	protected int sendAuthRequest_outer() {
		return sendIOCtrl(m_handleSession, 0, null, 0, 6);
	}

	/**
	 * Builds a packet of a 20-byte header followed by the data and writes it
	 * to the session. Stream types 1 and 6 are allowed before authorization
	 * and are sent unencrypted.
	 */
	protected int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] data, int dataLen, int nStreamIOType) {
		// A negative length or command type fails with -5000 before anything is written.
		if (dataLen >= 0 && nIOCtrlType >= 0) {
			if (nStreamIOType != 1 && nStreamIOType != 6 && !isAuthorized()) {
				return -5001;
			}
			// Pacing applies only to OV-series devices; a write 12 ms after the previous one first
			// sleeps 18 ms.
			if (isOvSerial()) {
				// keep at least 30 ms between two writes
				long elapsed = Math.abs(SystemClock.uptimeMillis() - lastSendIoTime);
				if (elapsed < 30L) {
					try {
						Thread.sleep(30L - elapsed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				lastSendIoTime = SystemClock.uptimeMillis();
			}
			// Layout: bytes 0-3 hold the little-endian length of everything after them, with byte
			// 3 then overwritten by the stream type; bytes 4-5 the command type, 6-7 the payload
			// length, 8-19 zero; payload from byte 20. Example: command 5 with 4 bytes gives a
			// 24-byte packet starting 20, 0, 0, 4, 5, 0, 4, 0.
			int packetLen = dataLen + 20;
			byte[] packet = new byte[packetLen];
			Arrays.fill(packet, (byte) 0);
			System.arraycopy(Packet.intToByteArray_Little(dataLen + 16), 0, packet, 0, 4);
			packet[3] = (byte) nStreamIOType;
			packet[4] = (byte) nIOCtrlType;
			packet[5] = (byte) (nIOCtrlType >>> 8);
			// A null payload leaves the length bytes at 0 and the payload area zero-filled even
			// when dataLen is positive.
			if (data != null) {
				packet[6] = (byte) dataLen;
				packet[7] = (byte) (dataLen >>> 8);
				System.arraycopy(data, 0, packet, 20, dataLen);
			}
			if (enableAES && nStreamIOType != 1 && nStreamIOType != 6) {
				EncryptPacket(packet, packetLen);
			}
			// Control packets go out on PPPP channel 0; the return value is the PPPP_Write result,
			// negative on failure.
			int nRet = PPPP_APIs.PPPP_Write(handleSession, (byte) 0, packet, packetLen);
			Log.d(TAG, "sendIOCtrl(): nRet=" + nRet + ", handleSession=" + handleSession + ", nStreamIOType="
					+ nStreamIOType + ", nIOCtrlType=0x" + Integer.toHexString(nIOCtrlType));
			return nRet;
		}
		return -5000;
	}
	
	///////////////////////// Function begin /////////////////////////////
	
	/**
	 * 功能：发送音频数据给设备
	 * @param m_hSession
	 * @param btBuf 音频数据源
	 * @param iLen  发送数据长度
	 */
	private int sendAudioDataToDevice(int m_hSession,byte[] btBuf , int iLen , int m_wIndex , byte flag)
	{		
		//协议：0~3，协议包长度（不含这4字节），4~19，协议头16byte，20~，数据
		byte[] bytSendPackage = new byte[4 + 16 + iLen];
		
		// Builds an ADPCM audio frame: stream type 3, codec byte 0x05 at offset 5, the flag at 7,
		// the index at 9 to 11 and the payload length at 12 to 15. Unlike sendIOCtrl it encrypts
		// regardless of enableAES and writes on PPPP channel 1. Returns -1 without writing when
		// btBuf is null.
		int nRet = -1;
		Arrays.fill(bytSendPackage, (byte)0);
		System.arraycopy(Packet.intToByteArray_Little(16+iLen), 0, bytSendPackage, 0, 4);
		bytSendPackage[3] = (byte) 0x03;
		
		if( null != btBuf )
		{
			bytSendPackage[4 + 0] = 0;
			bytSendPackage[4 + 1] = (byte)0x05;
			bytSendPackage[4 + 1 + 2] = flag;
			bytSendPackage[4 + 1 + 2 + 1 + 1] = (byte)(m_wIndex & 0x00FF);
			bytSendPackage[4 + 1 + 2 + 1 + 1 + 1] = (byte)(m_wIndex & 0x00FF);
			bytSendPackage[4 + 1 + 2 + 1 + 1 + 1 + 1] = (byte)((m_wIndex & 0xFF00) >>> 8);
			System.arraycopy(Packet.intToByteArray_Little(iLen), 0, bytSendPackage, 4 + 8, 4);
			
			System.arraycopy(btBuf, 0, bytSendPackage, 4 + 16, iLen);
			EncryptPacket( bytSendPackage , bytSendPackage.length ) ;
			nRet = PPPP_APIs.PPPP_Write( m_hSession , (byte)0x01 , bytSendPackage , bytSendPackage.length );	
		}
		System.out.println(" sendData(PPPP_Write) nRet=" + nRet );
		
		return nRet;
	}
	
	/**
	 * 功能：发送pcm音频数据给设备
	 * @param m_hSession
	 * @param btBuf 音频数据源
	 * @param iLen  发送数据长度
	 */
	private int sendPCMAudioDataToDevice(int m_hSession,byte[] btBuf , int iLen , int m_wIndex , byte flag)
	{		
		//协议：0~3，协议包长度（不含这4字节），4~19，协议头16byte，20~，数据
		byte[] bytSendPackage = new byte[4 + 16 + iLen];
		
		// Same framing as sendAudioDataToDevice, but with 0xFF at offset 4 and codec byte 0x04 at
		// offset 5, for raw PCM written on PPPP channel 2.
		int nRet = -1;
		Arrays.fill(bytSendPackage, (byte)0);
		System.arraycopy(Packet.intToByteArray_Little(16+iLen), 0, bytSendPackage, 0, 4);
		bytSendPackage[3] = (byte) 0x03;
		
		if( null != btBuf )
		{
			bytSendPackage[4 + 0] = (byte) 0xFF;
			bytSendPackage[4 + 1] = (byte)0x04;
			bytSendPackage[4 + 1 + 2] = flag;
			bytSendPackage[4 + 1 + 2 + 1 + 1] = (byte)(m_wIndex & 0x00FF);
			bytSendPackage[4 + 1 + 2 + 1 + 1 + 1] = (byte)(m_wIndex & 0x00FF);
			bytSendPackage[4 + 1 + 2 + 1 + 1 + 1 + 1] = (byte)((m_wIndex & 0xFF00) >>> 8);
			System.arraycopy(Packet.intToByteArray_Little(iLen), 0, bytSendPackage, 4 + 8, 4);
			
			System.arraycopy(btBuf, 0, bytSendPackage, 4 + 16, iLen);
			EncryptPacket( bytSendPackage , bytSendPackage.length ) ;
			nRet = PPPP_APIs.PPPP_Write( m_hSession , (byte)0x02 , bytSendPackage , bytSendPackage.length );	
		}
		Log.v(TAG," send Audio Data(PPPP_Write) nRet=" + nRet );
		
		return nRet;
	}
	
	/**
	 * Stops every worker thread and clears its field. Each stopThread joins without a time limit,
	 * so this must not be called from one of those threads; that is why a worker's closed-session
	 * report runs abnormalDisconn on a separate thread.
	 */
	protected synchronized void waitThreadStop()
	{
		Log.d(TAG, "waitThreadStop():  @ " + dev_id1 );
		
		if ( null != m_threadStartAV )
		{
			m_threadStartAV.stopThread();
			m_threadStartAV = null;
		}
		
		if ( null != m_threadRecvIOCtrl )
		{
			m_threadRecvIOCtrl.stopThread();
			m_threadRecvIOCtrl = null;
		}
		
		if ( null != m_threadRecvAVData )
		{
			m_threadRecvAVData.stopThread();
			m_threadRecvAVData = null;
		}
		
		if ( null != m_threadPlayVideo )
		{
			m_threadPlayVideo.stopThread();
			m_threadPlayVideo = null;
		}
		
		if ( null != m_threadPlayAudio )
		{
			m_threadPlayAudio.stopThread();
			m_threadPlayAudio = null;
		}
		
		if ( null != m_threadDownload )
		{
			m_threadDownload.stopThread();
			m_threadDownload = null;
		}
		
		if ( null != m_threadSensorCamDownload )
		{
			m_threadSensorCamDownload.stopThread();
			m_threadSensorCamDownload = null;
		}
	}
	
	/**
	 * 功能：异常断链处理
	 */
	public synchronized void abnormalDisconn()
	{
		// Cleanup after the session closes on its own: releases p2pDevOpt resources even without a
		// session, then stops the workers and marks the session closed.
		Log.d(TAG, "abnormalDisconn(): m_handleSession=" + m_handleSession  );
		
		m_bGetRealPic = false;
		p2pDevOpt.releaseResources();
		if (m_handleSession < 0)
			return;
		
		waitThreadStop();
		
		m_bStartAV = false;
		m_handleSession = -1;
		m_nConnInfo = CONN_INFO_SESSION_CLOSED;
	}
	
	/**
	 * 功能：开始连接设备
	 */
	
	public void startConn( int nTimeOutMilliSecond )
	{
		// Requires m_devID (see assembleUID) and an available network. The first call starts
		// ThreadConnect; later calls, while it runs, set bManuReconnect, which ends that thread's
		// pre-connect delay or retry pause early. nTimeOutMilliSecond is the delay before the next
		// attempt, 0 for none.
		Log.d(TAG, "startConn(" + nTimeOutMilliSecond + "): "+ m_threadConnect + " @ " + dev_id1);
		if ( isNullField(m_devID) || !ms_bNetworkAvailable )
			return;
		
		mWaitTime_ms = nTimeOutMilliSecond;

		if (m_threadConnect == null) {
			m_threadConnect = new ThreadConnect();
			m_threadConnect.start();
		} else
			m_threadConnect.bManuReconnect = true;
		
	}
	
	/**
	 * 功能：中断所有正在进行的连接
	 */
	public void breakAllConnect()
	{
		// PPPP_Connect_Break takes no handle, so it is not tied to this device's connect attempt.
		PPPP_APIs.PPPP_Connect_Break();
	}
	
	/**
	 * 断开媒体连接并释放资源
	 */
	
	public int stopConn(boolean bForce)
	{
		// Order: interrupt a pending connect when there is no session, clear m_bRunning so every
		// loop ends, release option resources, send stop commands for running players 10 ms apart,
		// then close the session (forced or graceful), stop the connect thread with a 500 ms join
		// and join the rest. Returns the close result, or -5000 when there was no session.
		Log.w(TAG, "stopConn(" + bForce + "): m_handleSession=" + m_handleSession + " @ " + dev_id1);
		
		if (m_handleSession < 0)
			PPPP_APIs.PPPP_Connect_Break();
		
		int nRet = -5000;
		/* 关闭所有线程 */
		m_bRunning = false;
		m_bGetRealPic = false;
		p2pDevOpt.releaseResources();
		if (m_handleSession >= 0) {
			new Ex_IOCTRLAVStream(m_nCurCamIndex).getBytes();

			if (m_threadPlayAudio != null)
			{
				p2pDevOpt.stopAudio();
				
				try
				{
					Thread.sleep(10);
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}
			}

			if ( m_threadPlayVideo != null )
			{
				p2pDevOpt.stopVideo();
				
				try
				{
					Thread.sleep(10);
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}				
			}
			
			if( bForce )
			{
				nRet = PPPP_APIs.PPPP_ForceClose( m_handleSession );
			}
			else
			{
				nRet = PPPP_APIs.PPPP_Close( m_handleSession );
			}
			m_handleSession = -1;		
		}
		
		try {
			if (m_threadConnect != null) {
				if (m_threadConnect.isAlive()) {
					try {
						m_threadConnect.stopThread();
						m_threadConnect.join(THREAD_JOIN_TIMEOUT);
						m_threadConnect = null;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			m_threadConnect = null;
		}
		
		waitThreadStop();
		
		m_bStartAV = false;
		return nRet;		
	}
	
	/**
	 * @param nInput : 1 => 直播 , 2、3 => 按 playbackTimeUTC 取流
	 * @param nChannelIndex 通道
	 * @param playbackTimeUTC : 回放时间
	 */
	
	public void startAV( int nInput , int nChannelIndex , long playbackTimeUTC )
	{
		// Starts video without audio: this resolves to the five-argument overload with startVideo
		// true and startAudio false.
		startAV(nInput , nChannelIndex , playbackTimeUTC , true , false) ;
	}
	
	/**
	 * Resolution and call answer default to 0.
	 */
	public void startAV( int nInput , int nChannelIndex , long playbackTimeUTC , boolean startAudio )
	{
		startAV(nInput , 0 , nChannelIndex , playbackTimeUTC , 0 , startAudio) ;
	}
	
	/**
	 * 功能：启动传输线程
	 * @param nInput : 1 => 直播 , 2、3 => 按 playbackTimeUTC 取流
	 * @param nChannelIndex 通道
	 * @param playbackTimeUTC : 回放时间
	 */
	
	public void startAV( int nInput , int resolution , int nChannelIndex , long playbackTimeUTC , int n_answer , boolean startAudio )
	{
		// Does nothing while a ThreadStartAV is still running. Clears the three FIFOs, selects
		// camera, channel and playback time for the type, and returns for any other type. In live
		// mode an active single-picture capture is stopped first, followed by a 1 s pause taken
		// while holding this object's lock.
		Log.d(TAG, "startAV(): avType=" + nInput + ", camIndex=" + nChannelIndex + ", playTimeUTC=" + playbackTimeUTC + "Call answer="+n_answer );
		
		synchronized (this) {
			if( m_threadStartAV == null )
			{
				m_fifoVideo.removeAll();
				m_fifoAudio.removeAll();
				m_fifoFile.removeAll();
				
				if( nInput == AV_TYPE_REALAV )
				{				
					if( m_bGetRealPic )
					{
						stopGetOnePicFromRealStream();
						
						try
						{
							Thread.sleep(1000);
						}
						catch( InterruptedException e )
						{
							e.printStackTrace();
						}
					}
					
					m_nCurCamIndex = nChannelIndex;
					m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
					m_playbackUTCTime = 0;
				}
				else if( nInput == AV_TYPE_PLAYBACK )
				{
					m_nCurCamIndex = nChannelIndex;
					m_nAVDataChannel = CHANNEL_PLAYBACK_DtoC;
					m_playbackUTCTime = playbackTimeUTC;
				}
				else if ( nInput == AV_TYPE_DOWNLOAD )
				{
					m_nCurCamIndex = nChannelIndex;
					m_nAVDataChannel = CHANNEL_DOWNLOAD_DtoC;

					m_playbackUTCTime = playbackTimeUTC;
				}
				else
				{
					return ;
				}
				
				m_threadStartAV = new ThreadStartAV(resolution , startAudio , n_answer);
				m_threadStartAV.start();
			}
		}

	}
	
	/**
	 * 功能：停止音视频传输
	 */
	
	public int stopAV()
	{
		// Clears the loop flags first so readers stop promptly, sends the playback stop command
		// (version 3) on the playback channel, then the stop-video and stop-audio commands, and
		// finally joins the workers and empties the FIFOs under the lock. For models 1 and 2 the
		// video player keeps its flag until stopThread. Returns the last stop command's result, or
		// -5000 without a session.
		Log.d(TAG, "stopAV(): m_threadStartAV=" + m_threadStartAV + " @ " + dev_id1);
		
		m_bPlaybackPause = false;
		if (m_handleSession < 0)
			return -5000;

		if (m_threadPlayAudio != null)
			m_threadPlayAudio.bPlaying = false;
	
		if (mParam.getModel() != 1 && mParam.getModel() != 2)
		{
			if ( m_threadPlayVideo != null )
				m_threadPlayVideo.bPlaying = false;			
		}
		
		if (m_threadRecvAVData != null)
			m_threadRecvAVData.bRecving = false;
		
		if( m_threadDownload != null )
			m_threadDownload.bDownloading = false;
		
		int nRet = -5000;
		if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) { // 回放
			int nPlaybackRet = sendIOCtrl_playback( 3 );
			System.out.println("ThreadStartAV: playback stop, sendIOCtrl_playback(...)=" + nPlaybackRet );
		}
		
		if( m_threadPlayVideo != null )
		{
			nRet = p2pDevOpt.stopVideo();
			try
			{
				Thread.sleep(10);
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}	
		}
		
		
		if( m_threadPlayAudio != null )
		{
			nRet = p2pDevOpt.stopAudio();
		}
		
		
		synchronized (this) {
			if (m_threadStartAV != null) {
				m_threadStartAV.stopThread();
				m_threadStartAV = null;
			}
			
			if (m_threadRecvAVData != null) {
				m_threadRecvAVData.stopThread();
				m_threadRecvAVData = null;
			}
			
			if(m_threadDownload != null)
			{
				m_threadDownload.stopThread();
				m_threadDownload = null;
			}
			
			if (m_threadPlayVideo != null) {
				m_threadPlayVideo.stopThread();
				m_threadPlayVideo = null;
			}
			
			if (m_threadPlayAudio != null) {
				m_threadPlayAudio.stopThread();
				m_threadPlayAudio = null;
			}
			
			if (m_threadSensorCamDownload != null) 
			{
				m_threadSensorCamDownload.stopThread();
				m_threadSensorCamDownload = null;
			}
			
			m_fifoVideo.removeAll();
			m_fifoAudio.removeAll();
			m_fifoFile.removeAll();
			m_bStartAV = false;
		}
		
		return nRet;
	}
	
	/**
	 * 功能：停止下载
	 */
	public void manuel_stopDownload(boolean bForce)
	{
		// Tells the option handler first, then clears the download and receive flags and joins
		// those threads. ThreadDownload calls this from a new thread because the join would
		// otherwise wait on itself.
		p2pDevOpt.stopDownload(bForce);
		
		if (m_threadRecvAVData != null)
			m_threadRecvAVData.bRecving = false;
		
		if( m_threadDownload != null )
			m_threadDownload.bDownloading = false;
		
		if(m_threadSensorCamDownload != null)
		{
			m_threadSensorCamDownload.bDownloading = false;
		}
		
		synchronized (this) {
			if (m_threadStartAV != null) {
				m_threadStartAV.stopThread();
				m_threadStartAV = null;
			}

			if (m_threadRecvAVData != null) {
				m_threadRecvAVData.stopThread();
				m_threadRecvAVData = null;
			}

			if (m_threadDownload != null) {
				m_threadDownload.stopThread();
				m_threadDownload = null;
			}
			
			if(m_threadSensorCamDownload != null)
			{
				m_threadSensorCamDownload.stopThread();
				m_threadSensorCamDownload = null;
			}
			
			m_fifoFile.removeAll();
		}
	}
	
	/**
	 * Encrypts in place; packets under 20 bytes are left as they are. The payload from byte 20 is
	 * XORed with a key written into byte 8: 0 for audio (type 3), the rolling m_nextXorKeyForIO
	 * for control (type 4); type 5 only gets byte 8 cleared. Bytes 4 to 19 are then AES-128
	 * encrypted with the first 16 session key bytes and written back only when AES reports
	 * success. Bytes 0 to 3 stay plain so the length can be read first.
	 */
	void EncryptPacket( byte[] btBuf , int nLen )
	{
		if (nLen < 4 + 16)
			return;
		
		AVStreamIOHead head = new AVStreamIOHead();
		head.setData(btBuf);
		switch (head.getStreamIOType())
		{
		case 3:
			{
				AVFrameHead frmAVHead = new AVFrameHead();
				frmAVHead.setData(btBuf, 4);
				if (frmAVHead.getDataSize() > 0)
				{
					btBuf[8] = 0;

					for (int i = 20; i < frmAVHead.getDataSize() + 20; i++)
					{
						btBuf[i] = (byte) (btBuf[i] ^ (btBuf[8] & 0x00FF));
					}
				}
			}
			break;
		case 4:
			{
				AVIOCtrlHead frmIOCtrlHead = new AVIOCtrlHead();
				frmIOCtrlHead.setData(btBuf, 4);
				if (frmIOCtrlHead.getDataSize() > 0)
				{
					btBuf[8] = m_nextXorKeyForIO;
					m_nextXorKeyForIO = (byte)(btBuf[0] ^ (btBuf[8] & 0x00FF));
					for (int i = 20; i < frmIOCtrlHead.getDataSize() + 20; i++)
					{
						btBuf[i] = (byte) (btBuf[i] ^ (btBuf[8] & 0x00FF));
					}
				}
			}
			break;
		case 5:
			{
				AVFrameHead frmAVHead = new AVFrameHead();
				frmAVHead.setData(btBuf, 4);
				if (frmAVHead.getDataSize() > 0)
				{
					btBuf[8] = 0;
				}
			}
			break;
		}

		byte[] btAESInBuf = new byte[16];
		byte[] btAESOutBuf = new byte[32];
		Arrays.fill(btAESOutBuf, (byte)0);
		for (int i = 4; i < 4 + 16; i++)
		{
			btAESInBuf[i - 4] = btBuf[i];
		}
		
		int nRet = AESCodec.AES_Encrypt(128, btAESInBuf, btAESInBuf.length, m_bytSessionKey, 16, btAESOutBuf);

		if (nRet > 0)
		{
			for (int i = 0; i < 16; i++)
			{
				btBuf[4 + i] = btAESOutBuf[i];
			}
		}
	}
	
	/**
	 * Decrypts a received packet in place, starting at its 16-byte header. nChannel is the stream
	 * type: 2 and 3 use a frame header, 4 a control header, anything else returns -1. The header
	 * is AES-decrypted, then the rest is XORed with the key it carries. Returns -2 when under 16
	 * bytes, when AES fails, or when header size + 16 differs from btLen; a 56-byte packet needs
	 * size 40.
	 */
	int DecryptPacket( int nChannel , byte[] btBuf , int btLen )
	{
		if (nChannel == 2 || nChannel == 3)
		{
			if ( btLen < 16 )
				return -2;

			byte[] btAESInBuf = new byte[16];
			byte[] btAESOutBuf = new byte[32];

			int i = 0;

			for (i = 0; i < 16; i++)
			{
				btAESInBuf[i] = btBuf[i];
			}

			int nRet = AESCodec.AES_Decrypt(128, btAESInBuf, btAESInBuf.length, m_bytSessionKey, 16, btAESOutBuf);

			if (nRet <= 0)
				return -2;

			for (i = 0; i < 16; i++)
			{
				btBuf[i] = btAESOutBuf[i];
			}

			AVFrameHead frmAVHead= new AVFrameHead();
			frmAVHead.setData(btAESOutBuf, 0);

			byte nXorKey = frmAVHead.getXorKey();

			if (frmAVHead.getDataSize()  + 16 != btLen)
				return -2;

			for (i = 16; i < btLen; i++)
			{
				btBuf[i] = (byte) (btBuf[i] ^ (nXorKey & 0x00FF));
			}
		}
		else if (nChannel == 4)
		{
			if ( btLen < 16 )
				return -2;

			byte[] btAESInBuf = new byte[16];
			byte[] btAESOutBuf = new byte[32];

			for (int i = 0; i < 16; i++)
			{
				btAESInBuf[i] = btBuf[i];
			}

			int nRet = AESCodec.AES_Decrypt(128, btAESInBuf, btAESInBuf.length, m_bytSessionKey, 16, btAESOutBuf);
			
			if (nRet <= 0)
				return -2;

			for (int i = 0; i < 16; i++)
			{
				btBuf[i] = btAESOutBuf[i];
			}

			AVIOCtrlHead frmCtrlHead = new AVIOCtrlHead();
			frmCtrlHead.setData(btAESOutBuf, 0);

			byte nXorKey = frmCtrlHead.getXorKey();

			if (frmCtrlHead.getDataSize()+16 != btLen)
				return -2;

			for (int i = 16; i < btLen; i++)
			{
				btBuf[i] = (byte) (btBuf[i] ^ nXorKey);
			}
		}
		else
		{
			return -1;
		}

		return 0;
	}
	
	/**
	 * Starts a one-frame capture from the live stream without ThreadStartAV. Returns -1 for models
	 * 1, 2 or unknown, or when a capture is already active; -2 without an authorized session or
	 * when the option handler fails. Selects camera 0 on the live channel and starts the receive
	 * and video threads if missing; the player ends at the first decoded I-frame or after its
	 * empty-queue timeout.
	 */
	public int startGetOnePicFromRealStream()
	{
		if (mParam.getModel() == 1
				|| mParam.getModel() == 2 || mParam.getModel() == ModelHelperSDK.MODEL_UNKNOWN)
			return -1;
		
		if( m_bGetRealPic )
			return -1;
		if (m_handleSession < 0 || !isAuthorized() )
			return -2;

		int nRet = p2pDevOpt.startGetOnePicture();
		if (nRet < 0) return -2;
		
		m_nCurCamIndex = 0;
		m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
		m_playbackUTCTime = 0;
		
		m_bGetRealPic = true;
		synchronized( this )
		{
			if( m_threadRecvAVData == null )
			{
				m_threadRecvAVData = new ThreadRecvAVData();
				m_threadRecvAVData.start();
			}
			
			if( m_threadPlayVideo == null )
			{
				m_threadPlayVideo = new ThreadPlayVideo();
				m_threadPlayVideo.start();
			}
		}
		
		System.out.println("  startGetOnePicFromRealStream, 2");
		return 0;
	}
	
	/**
	 * No-op unless a capture is active and the session authorized. The loop flags are cleared
	 * before the stop command so both threads stop reading, then they are joined and the video
	 * queue emptied.
	 */
	public void stopGetOnePicFromRealStream()
	{
		if (!m_bGetRealPic)
			return;

		if (m_handleSession < 0 || !isAuthorized() )
			return;

		if( m_threadRecvAVData != null )
			m_threadRecvAVData.bRecving = false;

		if( m_threadPlayVideo != null )
			m_threadPlayVideo.bPlaying = false;

		p2pDevOpt.stopGetOnePicture();

		
		synchronized( this )
		{
			if( m_threadRecvAVData != null )
			{
				m_threadRecvAVData.stopThread();
				m_threadRecvAVData = null;
			}
			
			if( m_threadPlayVideo != null )
			{
				m_threadPlayVideo.stopThread();
				m_threadPlayVideo = null;
			}	
			
			m_fifoVideo.removeAll();
		}
		
		m_bGetRealPic = false;
	}
	
	/**
	 * Returns session info when PPPP_Check accepts the handle, null otherwise.
	 */
	private st_PPPP_Session getPPPPSession()
	{
		int nRet = -5000;
		st_PPPP_Session sInfo = new st_PPPP_Session();

		nRet = PPPP_APIs.PPPP_Check( m_handleSession , sInfo );
		if( 0 == nRet )
		{
			return sInfo;
		}

		return null;
	}

	/**
	 * Two uppercase hex digits and a space per byte, for bytes start to start+len-1: {0x0A, 0xFF}
	 * gives 0A FF with a trailing space. The clip to raw.length only sizes the builder, so start +
	 * len must stay within raw.
	 */
	public static String getHex( byte[] raw , int start , int len ) {
		if (raw == null) {
			return null;
		}
		
		int rawLen = raw.length;
		if( rawLen > len )
		{
			rawLen = len;
		}
		
		StringBuilder hex = new StringBuilder(2 * rawLen);
		
		len += start;
		for (int i = start; i < len; i++ ) {
			hex.append("0123456789ABCDEF".charAt((raw[i] & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((raw[i] & 0x0F))).append(" ");
		}
		return hex.toString();
	}
	
	/**
	 * Creates but does not start the download thread; the argument becomes its expected total size
	 * in bytes.
	 */
	protected void newThreadDownload( int nCurCamIndex )
	{
		m_threadDownload = new ThreadDownload(nCurCamIndex);
	}
	
	/**
	 * Always stored; while intercom runs it is also sent to the device as command 19.
	 */
	public void setAudioOutputMode(int mode) {
		audioOutputMode = mode;
		if (m_threadIntercom != null) {
			Ex_IOCTRLAVStream exIo = new Ex_IOCTRLAVStream(mode);
			byte[] btData = exIo.getBytes();
			sendIOCtrl(m_handleSession, 19,
					btData, btData.length, 4);
		}
	}

	/**
	 * 0 selects the default: the A-to-D amplification from audioRecordPara, or 2.0 (the low end of
	 * intercomAmpRange) on two-way intercom models. Any other value is used as given.
	 */
	public void setIntercomAmp(float f) {
		if (f == 0) {
			intercomAmp = audioRecordPara.getAmpAtoD();
			if (mParam.isSupportBiDirectionalIntercom()) {
				intercomAmp = intercomAmpRange[0];
			}
		} else {
			intercomAmp = f;
		}
	}
	
	/**
	 * 功能：是否为Sensor/DDV系列
	 * @return
	 */
	public boolean isOvSerial()
	{
		// True when the DID passes checkSensorCam or checkDdv. Many feature checks, the 30 ms send
		// pacing and the intercom audio format depend on it; it differs from isOVSeries, which
		// tests OV_PREFIX_LIST.
		return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());		
	}
	
	/**
	 * 功能：是否为Sensor系列
	 * @return
	 */
	public boolean isSensorCam()
	{
		return checkSensorCam(getDev_id1());		
	}
	
	/**
	 * 功能：是否为DDV系列
	 * @return
	 */
	public boolean isDdv()
	{
		return checkDdv(getDev_id1());		
	}

	public boolean isYaleDdv()
	{
		return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS");
	}
	
	public boolean isSupportMotionMask()
	{
		return mParam.isSupportMotionMask();
	}
	
	public boolean isSupportTimeStamp()
	{
		return mParam.isSupportTimeStamp();
	}

    public boolean isSupportFirmwareUpgradeByApp() {
        switch (mParam.getModel())
        {
            case ModelHelperSDK.MODEL_OV788:
                return true;
            case ModelHelperSDK.MODEL_GM8136:
            case ModelHelperSDK.MODEL_RTS3904:
            case ModelHelperSDK.MODEL_GM8126:
            case ModelHelperSDK.MODEL_GM8126RVDP:
            case ModelHelperSDK.MODEL_GM8136RVDP:
            case ModelHelperSDK.MODEL_RTS3904RVDP:
            case ModelHelperSDK.MODEL_WAPP_LS:
            case ModelHelperSDK.MODEL_MT7688: {
                if (null != stDevInfo) {
                    if(stDevInfo.getFWVersionObj().compareTo(FWVersion.create(false, new byte[]{})) != 1){
                    	DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support version! " + stDevInfo.getFWVersionObj());                	
                    	return false;
                    }else if(FWVersion.create(false, new byte[]{}).compareTo(stDevInfo.getFWVersionObj()) == 1){
                    	return false;
                    }else{
                    	DebugLog.i(TAG, "isSupportFirmwareUpgrade(): This is the latest version! " + stDevInfo.getFWVersionObj());
                        return false;
                    }
                } else {
                    DebugLog.v(TAG, "isSupportFirmwareUpgrade(): No data! ");
                    return false;
                }
            }
            default: {
            	DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support device! " + stDevInfo);
                return false;
            }
        }
    }

    /**
     * Needs the model's auto-upgrade flag and a stored device info reply; the answer then comes
     * from stDevInfo.firmwareNeedUpgrade.
     */
    public boolean isSupportFirmwareUpgradeAutomatically() {
        if (!this.mParam.isSupportFirmwareAutoUpgraid()) {
            return false;
        }
        if (null != stDevInfo) {
            if(!stDevInfo.firmwareNeedUpgrade()){
            	DebugLog.i(TAG, "isSupportFirmwareUpgradeAutomatically(): This is the latest version! " + stDevInfo.getFWVersionObj());
            }
            return stDevInfo.firmwareNeedUpgrade();
        } else {
            DebugLog.v(TAG, "isSupportFirmwareUpgradeAutomatically(): No data! ");
            return false;
        }
    }

    public String getCam_name() {
        return cam_name;
    }

    public void setCam_name(String cam_name) {
        this.cam_name = cam_name;
    }

    public String getDev_id1() {
        return dev_id1;
    }

    /**
     * Call this before anything that uses p2pDevOpt. Each call builds a new handler, discarding
     * the old one and any state it held.
     */
    public void setDev_id1(String dev_id1) {
        this.dev_id1 = dev_id1;
        // OV series devices get their own option handler
        p2pDevOpt = isOVSeries() ? new P2PDevOVSeriesOpt(this) : new P2PDevBaseOpt(this);
    }

    public String getView_pwd() {
        return view_pwd;
    }

    public void setView_pwd(String view_pwd) {
        this.view_pwd = view_pwd;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long id) {
        _id = id;
    }

    /**
     * Names come from the current ThreadDownload; an empty string when none exists.
     */
    public String getDownloadVideoTempName() {
        return m_threadDownload != null ? m_threadDownload.getVideoTempName() : "";
    }

    public String getDownloadVideoName() {
        return m_threadDownload != null ? m_threadDownload.getVideoName() : "";
    }

    /**
     * Extension used for downloaded videos; OV-series DIDs get an empty string, other devices the
     * model's value. A result of .mp4 routes playback video to the file queue, .avi routes it to
     * the player.
     */
    public String getVideoSubName() {
        if (isOVSeries()) {
            return "";
        }
        return mParam.getVideoSubName();
    }

    /**
     * Both names are resolved inside getStoragePath; empty or null names return false without
     * touching any file.
     */
    public boolean renameDownloadVideo(String oldName, String newName) {
        if (oldName != null && newName != null && !oldName.equals("") && !newName.equals("")) {
            boolean renamed = new File(getStoragePath(), oldName).renameTo(new File(getStoragePath(), newName));
            Log.v("", "rename " + oldName + "" + newName + "" + renamed);
            return renamed;
        }
        return false;
    }

    public boolean deleteDownloadVideo(String name) {
        if (name != null && !name.equals("")) {
            return new File(getStoragePath(), name).delete();
        }
        return false;
    }

    /**
     * OV-series devices wipe their whole per-device record folder, others the storage path from
     * getStoragePath.
     */
    public void deleteAllDownloadFiles(){
        if (isOvSerial()){
            deleteFile(new File(getRootFolderPath()));
        }else {
            deleteFile(new File(getStoragePath()));
        }
    }
    /**
     * Depth-first: children are removed before their directory, because File.delete cannot remove
     * a non-empty directory.
     */
    private void deleteFile(File file){
        if(file.isDirectory()){
            File[] files = file.listFiles();
            for (File file1: files){
                 deleteFile(file1);
            }
        }
        file.delete();
    }

    /**
     * Static form of isOvSerial for any DID; null gives false.
     */
    public static boolean checkOvSerial( String did )
    {
        if( did == null )
            return false;
        else if( checkSensorCam(did) || checkDdv(did) )
            return true;
        else
            return false;
    }

    /**
     * Null-safe prefix test for this DID family.
     */
    public static boolean checkSensorCam( String did )
    {
        if( did == null )
            return false;
        return did.startsWith( "" );
    }

    public static boolean checkDdv( String did )
    {
        if( did == null )
            return false;
        return did.startsWith( "" );
    }

    public static boolean checkMpTest( String did )
    {
        if( did == null )
            return false;
        return did.equalsIgnoreCase( "" );
    }

    /**
     * OV-series devices support audio except one sensor-cam device type; other devices follow the
     * model table.
     */
    public boolean isAudioSupported() {
        if (isOvSerial()) {
            if (checkSensorCam(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("SAPPAS")) {
                return false;
            }
            return true;
        }
        return mParam.isSupportAudio();
    }

    public boolean isBatterySupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }
    
    /**
     * Advanced setting feature support.
     * @return true for SensorCam and DDV devices, else whether the model supports it
     */
    public boolean isAdvancedSettingSupported(){
    	if( checkSensorCam(getDev_id1()) || checkDdv(getDev_id1()) )
            return true;
        else
            return mParam.isSupportAdvancedSetting();
    }

    public boolean isCloudSupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }
    
    /**
     * Change password feature support.
     * @return false for models 0, 1, 2 and for an empty DID, else true
     */
    public boolean isChangePasswordSupported() {
    	return mParam.getModel() != 2 && mParam.getModel() != 1 &&
    		    mParam.getModel() != ModelHelperSDK.MODEL_UNKNOWN && getDev_id1().equalsIgnoreCase( "" ) == false;
    }
    
    public boolean isEventListSupported() {
    	return mParam.getModel() != ModelHelperSDK.MODEL_UNKNOWN;
    }
    
    public boolean isPtzZeroSupported() {
    	if( mParam.isSupportPTZ() )
    		return true;
    	else
    		return false;
    }
    
    public boolean isSetupWizardSupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }
	
	/**
     * Builds the Wifi AP SSID of a camera from its did.
	 * @param strDev_id The device did string
     * @return null for wrong strDev_id, else an Wifi AP SSID
     */
    public static String getCameraSsid( String strDev_id ) {
        // Appends DID characters at indices 4 to 10 to the head from getCameraSsidHead. A null
        // head yields null, and a DID shorter than 11 characters throws.
        String strRet = null;
        if ( null != strDev_id ) {
        	strRet = getCameraSsidHead(strDev_id);
	        if( null != strRet ){
                strRet += strDev_id.substring( 4, 11 );
	        }
        }
        return strRet;
    }

    /**
     * Gives the head of the Wifi AP SSID of a camera from its did.
     * @param strDev_id The device did string
     * @return null for wrong strDev_id, else the SSID head
     */
    public static String getCameraSsidHead( String strDev_id ){
    	String strRet = null;
    	if ( null != strDev_id ) {
	         if( checkDdv(strDev_id) )
	        	 strRet = "";
	         else if( checkSensorCam(strDev_id) )
	        	 strRet = "SensorCam";
    	}
        return strRet;
    }

    /**
     * check input ssid is a AP SSID or not
     * @return if input ssid is a AP SSID then return true esle return false
     */
    public static boolean isCameraAp( String strDev_id )
    {
        if( strDev_id.startsWith("") ||
                strDev_id.startsWith("SensorCam-") ||
        		strDev_id.startsWith("") || 
                	strDev_id.startsWith("") )
            return true;
        else
            return false;
    }
	
    /**
     * Find the 17-character DID inside a longer string.
     * @param padid only ASCII code, at least 17 chars
     * @return null for not found pattern, else the found DID
     */
    public static String findDidInStringArrays( String padid ) {
    	// Takes 17 characters from the first match; inputs shorter than 17 return null without
    	// matching.
    	String strRet = null;
    	if( null != padid ){
	        if (padid.length() >= 17){
	            Pattern p = Pattern.compile( "" );
	            Matcher m = p.matcher( padid );
	            if( m.find() ) {
	            	strRet = padid.substring( m.start(), m.start() + 17 );
	            }
	        } 
    	}
    	
    	return strRet;
    }
    
    /**
     * Check a 17- or 15-character String against the DID pattern.
     * @return true for a DID pattern match, else return false.
     */
    public static boolean checkDidPattern( final String did ) {
        // Only lengths 17 and 15 are tested, each against its own pattern; any other length gives
        // false.
        boolean bRet = false;
        if( did != null && did.length() == 17){
        	Pattern p = Pattern.compile( "" );
            Matcher m = p.matcher( did );
            bRet = m.find();
        }else if( did != null && did.length() == 15 ){
        	Pattern p = Pattern.compile( "" );
            Matcher m = p.matcher( did );
            bRet = m.find();
        }else
        	bRet = false;
        return bRet;
    }

    /**
     * Only the sensor-cam and DDV families report frameRate; other devices get 0.
     */
    public int getFrameRateSetting(){
    	if( checkSensorCam( getDev_id1() ) || checkDdv( getDev_id1() ) )
    	{
	    	return frameRate;
    	}else
    		return 0;
    }
    
    /**
     * Null becomes an empty string. OV-series devices keep the raw string in deviceType, which
     * their feature checks compare against, and give the model table an empty name; others parse
     * the string into mParam.
     */
    public void setModelOfDevInfo(String typeDevInfo){
        if (typeDevInfo == null) {
            typeDevInfo = "";
        }
        this.strModelOfDevInfo = typeDevInfo;
        if (isOvSerial()){
            mParam.parseModel("");
            this.deviceType = typeDevInfo;
        }else {
            mParam.parseModel(typeDevInfo);
        }
    }

    public String getLowerMac() {
    	return lowerMac;
    }

    /**
     * Mirrors setModelOfDevInfo: OV-series devices answer with deviceType, others with the stored
     * raw string.
     */
    public String getModelOfDevInfo(){
        if (isOvSerial()) {
            return deviceType;
        }else {
            return strModelOfDevInfo;
        }
    }

    protected static int getCommandType(String did_arg) {
        int commandType = 0;

        if (checkSensorCam(did_arg) || checkDdv(did_arg)) {
            commandType = 1;
        }

        return commandType;
    }
    
    /**
     * Concatenates the two arrays in order; neither may be null.
     */
    protected byte[] combinedByteArrays(byte[] byteArray1, byte[] byteArray2) {
    	byte[] combined = new byte[byteArray1.length + byteArray2.length];
        System.arraycopy(byteArray1, 0, combined, 0, byteArray1.length);
        System.arraycopy(byteArray2, 0, combined, byteArray1.length, byteArray2.length);
        return combined;
    }
    
    public boolean isAvCommandRetrySupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }
    
    public boolean isPhotoRecordSupported()
    {
        return checkSensorCam( getDev_id1() ) || checkDdv( getDev_id1()
        );
    }

    public boolean isRingSupported() {
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isSnapshotSupported()
    {
    	return mParam.getModel() != 1 && mParam.getModel() != ModelHelperSDK.MODEL_UNKNOWN;
    }

    public boolean isRecordSupported()
    {
    	return mParam.getModel() != 1 && mParam.getModel() != ModelHelperSDK.MODEL_UNKNOWN;
    }

    public boolean isManualRecordSupported()
    {
    	return mParam.getModel() != 1 && mParam.getModel() != 2 && mParam.getModel() != ModelHelperSDK.MODEL_UNKNOWN;
    }

    public boolean isIntercomSupported(){
        return mParam.getModel() == ModelHelperSDK.MODEL_GM8126 ||
                mParam.getModel() == ModelHelperSDK.MODEL_MT7688 ||
                mParam.getModel() == ModelHelperSDK.MODEL_GM8126RVDP ||
                mParam.getModel() == ModelHelperSDK.MODEL_RTS3904RVDP ||
                mParam.getModel() == ModelHelperSDK.MODEL_GM8136RVDP ||
                checkDdv(getDev_id1());
    }
    public boolean isDownloadFileSupported()
    {
    	return mParam.getModel() != 2 && mParam.getModel() != 1 && mParam.getModel() != ModelHelperSDK.MODEL_OV788 && mParam.getModel() != ModelHelperSDK.MODEL_UNKNOWN;
    }
    
    public boolean isMultipleChannelSupported() {
    	return mParam.getModel() == 2 || mParam.getModel() == 1;
    }
    
    public boolean isDoorOpenSupported() {
    	if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isDoorOpenWithoutPowerSupported(){
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isMotionDetectSupported(){
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) )))
            return false;
        else
            return true;
    }

    public boolean isBiDirectionalIntercomSupported(){
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( ""  ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isNightModeSupported() {
            if (isOvSerial()) {
                if (deviceType != null && (deviceType.equalsIgnoreCase("SAPPAS") ||
                        deviceType.equalsIgnoreCase("SAPPAAS") ||
                        deviceType.equalsIgnoreCase("SAPP-GS") ||
                        deviceType.equalsIgnoreCase("") ||
                        deviceType.equalsIgnoreCase("SAPP-HS") ||
                        deviceType.equalsIgnoreCase("") ||
                        customerName == CustomerNameEnum.Smartware)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
    }

    public boolean isStatusLedSupported() {
        if (isOvSerial()) {
            return customerName == CustomerNameEnum.Smartware;
        } else {
            return false;
        }
    }

    public boolean isRelayTriggerSupported() {
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    /**
     * A sensor cam qualifies from firmware version 639 on; the other branches depend on the DDV
     * device type.
     */
    public boolean isFirmwareUpdateSupported() {
        if(checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ))){
            return true;
        } else if ((checkSensorCam(getDev_id1()) && fwVersionInt >= 639)){
            return true;
        } else if (checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                  deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    /**
     * Video file path
     */
    public String getStoragePath()
    {
        // A DID with exactly three dash-separated parts gets its middle part as subfolder:
        // ABCD-123456-EFGHI maps to .../record/123456/. Other DIDs use .../record/. Only the last
        // level is created (mkdir), and the result always ends with a slash.
        File recFile = null;

        String did_temp = getDev_id1();

        String[] storfile = did_temp.split("-");
        if( storfile.length == 3 ){
            String filepath = "";
            filepath += storfile[1];
            recFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/" +filepath );
        }else{
            recFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record");
        }

        if (!recFile.exists()) {
            try {
                recFile.mkdir();
            } catch (SecurityException e) {
            }
        }

        return recFile.getAbsoluteFile().toString() + "/";
    }

    /**
     * The value is used as milliseconds by dateToString, giving video_ followed by 14 local-time
     * digits.
     */
    public String parseVideoName(long timeinsec) {
        return "video_" + dateToString(timeinsec, null);
    }

    public long getRemainingCapacity() {
        return remainingCapacity;
    }
    
    public Bitmap getSnapshot() {
    	return snapshot;
    }

    public void setSnapshot(Bitmap snap) {
    	this.snapshot = snap;
    }

    public boolean isNewFirmware( ) {
    	return b_new_firmware;
    }

    public int getBatteryMode() {
        return batteryMode;
    }


    /**
     * Keeps the last four digits of the file's version tag and compares them with the running
     * firmware: 20651 becomes 651, which beats firmware 639, so true. Unknown firmware (0), a
     * missing tag or a parse error give false.
     */
    public boolean isFileVersionGreater( File file )
    {
        boolean bRet = false;
    	try { 
    	   String strver = parseXMLTag( file, "version" );
    	   int nver = Integer.parseInt( strver );
    	   nver %= 10000;
    		 
    	   if( fwVersionInt != 0 && nver > fwVersionInt ) 
    		   bRet = true;
    	}catch( Exception e ) { e.printStackTrace(); } 
        return bRet;
    }
    /**
     * Splits the four low digits of the version tag, so 651 becomes 0, 6, 5 and 1, and passes them
     * to the format; null on any failure.
     */
    public String getVersionCodeFromFile( File file )
    {
        try {
            String strver = parseXMLTag(file, "version");
            int nver = Integer.parseInt( strver );
            nver %= 10000;

            return String.format(Locale.getDefault(), "", nver / 1000 % 10, nver / 100 % 10, nver / 10 % 10, nver % 10);
        }catch( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public boolean isDoorbellSettingSupported(){
    	if( checkDdv(getDev_id1()) && (deviceType != null &&
    	        (deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" ) ||
    	                 deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" ) ||
    	                 deviceType.equalsIgnoreCase( "" ) ||
    	                 deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" )  )))
    	    return true;
    	else
    	    return false;
    }

    public boolean isWakeUpSupported() {
        if (isOvSerial()) {
            if (deviceType != null && (deviceType.equalsIgnoreCase("SAPP-GS") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("SAPP-HS") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase(""))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    public boolean isRFSupported() {
        if (isOvSerial()) {
            if (deviceType != null && (deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase(""))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

	public boolean isRF433DoorChimeSupported() {
		if (true == isOvSerial() && deviceType != null && deviceType.equalsIgnoreCase("RVDP-OCSRA")) {
			return true;
		}
		else {
			return false;
		}
	}

	/** Returns the text of the first element named strTagName, or null if there is none. */
	protected String parseXMLTag(File fileXML, String strTagName) throws XmlPullParserException, IOException {
    	// The stream is closed in finally, also when the tag is found early or parsing throws;
    	// namespace processing is off so tag names match as written.
    	FileInputStream inputStream = new FileInputStream(fileXML);
    	try {
    	XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, null);

        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(strTagName)) {
                return parser.nextText();
            }
            parser.next();
        }
        return null;
    	} finally {
    		inputStream.close();
    	}
	}

	/**
	 * Command 252 with a single byte, 1 for bound and 0 for unbound.
	 */
	public void setCloudBinded(boolean value)      { sendIOCtrl_outer(252, new byte[]{ value == true ? (byte)1 : (byte)0 }, 1); }
	
	
	

    /**
     * .mp4 for the sensor-cam and DDV families, .avi for every other device.
     */
    public String getFileNameExtension() {
    	String strExtension;
        if (checkSensorCam(getDev_id1()) || checkDdv(getDev_id1())) { strExtension = ".mp4"; }
        else                                                        { strExtension = ".avi"; }
        return strExtension;
    }

    /**
     * All four paths use the first 11 DID characters as the per-device folder.
     */
    public String getRootFolderPath()     { return RECORD_FOLDER_PATH   + "/" + getDev_id1().substring(0, 11); }
    public String getSnapshotFolderPath() { return SNAPSHOT_FOLDER_PATH + "/" + getDev_id1().substring(0, 11); }
    public String getSdFolderPath()       { return RECORD_FOLDER_PATH   + "/" + getDev_id1().substring(0, 11) + "/sd"; }
    public String getCloudFolderPath()    { return RECORD_FOLDER_PATH   + "/" + getDev_id1().substring(0, 11) + "/cloud"; }

    public String getFirmwareFilePath()        { return getFirmwareFolderPath() + "/fw.bin"; }
    public String getFirmwareVersionFilePath() { return getFirmwareFolderPath() + "/version.xml"; }
    
    /** The firmware server; the setting firmware.server (a Java system property) points it elsewhere. */
    private static String firmwareServer() { return System.getProperty("firmware.server", "https://firmware.vendor.example"); }

    /**
     * Path: firmware server, fixed download folder, first 4 DID characters, then a device-type
     * folder. One device type uses a fixed folder name; RF-capable devices add the MCU major
     * version, mcuVersionInt / 1000, so 3012 gives 3. The file name comes from the image_md5 tag.
     */
    public String getFirmwareMD5FileUrl(File xmlFile) throws XmlPullParserException, IOException {
    	if (deviceType != null && deviceType.equalsIgnoreCase("SAPP-ES")) {
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/SAPPES/" + parseXMLTag(xmlFile, "image_md5");
    	}
    	else if (true == isRFSupported()) {
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + (mcuVersionInt/1000) + "/" + parseXMLTag(xmlFile, "image_md5");
    	}
    	else {
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + parseXMLTag(xmlFile, "image_md5");
    	}
    }
    /**
     * Same folder rules as the MD5 URL, with the file name taken from the image_file tag.
     */
    public String getFirmwareFileUrl(File xmlFile) throws XmlPullParserException, IOException {
    	if (deviceType != null && deviceType.equalsIgnoreCase("SAPP-ES")) {
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/SAPPES/" + parseXMLTag(xmlFile, "image_file");
    	}
    	else if (true == isRFSupported()) {
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + (mcuVersionInt/1000) + "/" + parseXMLTag(xmlFile, "image_file");
    	}
    	else {
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + parseXMLTag(xmlFile, "image_file");
    	}
    }
    /**
     * Same folder rules as the two URLs above, ending in version.xml.
     */
    public String getFirmwareVersionFileUrl() {
    	if (deviceType != null && deviceType.equalsIgnoreCase("SAPP-ES")) {
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/SAPPES/version.xml";
    	}
    	else if (true == isRFSupported()) {
    		Log.v("hsc", "mcuVersionInt = " + mcuVersionInt);
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + (mcuVersionInt/1000) + "/version.xml";
    	}
    	else {
    		return firmwareServer() + "/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/version.xml";
    	}
    }
    
    public String getCloudFilePath(long date, int fileDataType, int PhotoOrder_ClipOrder) {
        return getCloudFolderPath() + "/" + getCloudFileName(date, fileDataType, PhotoOrder_ClipOrder);
    }

    /**
     * Builds a cloud file name from the local time: photo_&lt;time&gt;-&lt;order&gt;.jpg for photos (type 1),
     * video_&lt;time&gt;.mp4 otherwise.
     *
     * @param date 毫秒
     */
    private String getCloudFileName(long date, int fileDataType, int PhotoOrder_ClipOrder) {
        String nameStr;
        if (fileDataType == 1) {
            nameStr = "photo_" + dateToString(date, TimeZone.getDefault()) + "-" + PhotoOrder_ClipOrder + ".jpg";
        }
        else {
        	nameStr = "video_" + dateToString(date, TimeZone.getDefault()) + ".mp4";
        }
        return nameStr;
    }

    /**
     * Formats a millisecond time as yyyyMMddHHmmss. Either branch ends in the default time zone,
     * because the formatter's zone is set to it before formatting.
     */
    private String dateToString(long date, TimeZone timeZone) {
        Calendar calendar;
        if (timeZone == null) {
            calendar = Calendar.getInstance();
        } else {
            calendar = Calendar.getInstance(TimeZone.getDefault());
        }
        calendar.setTimeInMillis(date);

        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Height over width once a frame size is known, e.g. 720 / 1280 = 0.5625; before that 0.55 for
     * the sensor-cam and DDV families and 0.75 otherwise.
     */
    public float getFrameAspectRatio() {
    	if ((frameHeight > 0) && (frameWidth > 0)) {
        	return ((float)frameHeight)/frameWidth;
    	}
    	else if (checkSensorCam(getDev_id1()) || checkDdv(getDev_id1())) { return 0.55F; }
    	else { 
    		return 0.75F;
    	}
    }
    public int getFrameWidth()            { return frameWidth; }
	public int getFrameHeight()           { return frameHeight; }

	/**
	 * Command 234 with no payload.
	 */
	public void getExtendSetting() {
		byte[] extendInfoBuf = new byte[0];
		sendIOCtrl_outer(234, extendInfoBuf, 0);
	}
	@Deprecated
	public void doorOpen()                { sendIOCtrl_outer(208, new byte[]{}, 0); }
	@Deprecated
	public void doorOpenWithoutPower()    { sendIOCtrl_outer(210, new byte[]{}, 0); }
	/**
	 * Sends the DID bytes in the platform charset as command 174.
	 */
	public void setDid(String did) {
		byte[] arrDid = did.getBytes();
		sendIOCtrl_outer(174, arrDid, arrDid.length);
	}

	/**
	 * Command 5 with four zero bytes.
	 */
	public int requestDeviceInfo() {
		byte[] reserved = new byte[4];
		Arrays.fill(reserved, (byte) 0);
		return sendIOCtrl_outer(5, reserved, reserved.length);
	}
	
	/**
	 * Command 32768 (0x8000) with a 128-byte zero payload; it fits the 16-bit type field
	 * sendIOCtrl writes.
	 */
	public int requestNetworkExtendInfo() {
        byte[] IOCTRLBuff = new byte[128];
        Arrays.fill(IOCTRLBuff, (byte) 0);
		return sendIOCtrl_outer(32768, IOCTRLBuff, IOCTRLBuff.length);
	}
    /**
     * 64-byte payload: new code at offset 0, confirmation at offset 32, zero-padded. Codes longer
     * than 32 bytes spill over: a long first code runs into the second field, and a confirmation
     * over 32 bytes makes arraycopy throw.
     */
    public int requestSetSecurityCode(String strNewSecurityCode, String strConfirmSecurityCode) {
        byte[] IOCTRLBuff = new byte[64];

    	Arrays.fill(IOCTRLBuff, (byte) 0);

		byte[] byteValue = strNewSecurityCode.getBytes();
		System.arraycopy(byteValue, 0, IOCTRLBuff, 0, byteValue.length);

		byteValue = strConfirmSecurityCode.getBytes();
    	System.arraycopy(byteValue, 0, IOCTRLBuff, 32, byteValue.length);

		return sendIOCtrl_outer(21, IOCTRLBuff, IOCTRLBuff.length);
    }
    /**
     * Stores the password for getLoginAdminPassword, then sends at most its first 32 bytes in a
     * zeroed 40-byte payload as command 47.
     */
    public int requestAuthenticateAdminPassword(String password) {
    	loginAdminPassword = password;
    	byte[] arrPassword = password.getBytes();
    	byte[] arrBuf      = new byte[40];
        Arrays.fill(arrBuf, (byte) 0);
        System.arraycopy(arrPassword, 0, arrBuf, 0, arrPassword.length <= 32 ? arrPassword.length : 32);
		return sendIOCtrl_outer(47, arrBuf, arrBuf.length);
    }
    /**
     * Clears the stored password. OV-series devices get command 182 with no payload; others get
     * command 47 with a fixed user name in the same 40-byte layout as the password request.
     */
    public int snedAuthenticateAdminPasswordUnlock() {
    	loginAdminPassword = null;
    	if (true == isOvSerial()) {
    		return sendIOCtrl_outer(182, null, 0);
    	}
    	else {
    		byte[] arrUserName = "unlock.user@mail.example".getBytes();
    		byte[] arrBuf      = new byte[40];
            Arrays.fill(arrBuf, (byte) 0);
            System.arraycopy(arrUserName, 0, arrBuf, 0, arrUserName.length <= 32 ? arrUserName.length : 32);
    		return sendIOCtrl_outer(47, arrBuf, arrBuf.length);
    	}
    }

    public int setDoorBellSetting(int nCMD, int nData) {
    	byte[] IOCTRLBuff = Ex_IOCTRLOvDoorBellSetting.getByte(nCMD, nData);
    	return sendIOCtrl_outer(230, IOCTRLBuff, IOCTRLBuff.length);
    }
    public int setRelayTriggerSetting(int iRelayIndex, int iCMD, int iData) {
    	byte[] IOCTRLBuff = Ex_IOCTRLOvRelayTrigger.getByte(iRelayIndex, iCMD, iData);
    	return sendIOCtrl_outer(254, IOCTRLBuff, IOCTRLBuff.length);
    }
    /**
     * Sends the index plus one: index 0 goes out as 1.
     */
    public int setRF433DoorChimeTrack(int iTrackIndex) {
    	return sendIOCtrl_outer(256, new byte[]{ (byte)(iTrackIndex+1) }, 1);
    }
    

	public boolean isSensorSettingSupported()    { return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS"); }
	public boolean isPirSettingSupported()       { return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS"); }
	public boolean isWakeButtonSettingSupported(){ return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS"); }
	public boolean isBrightnessSupported()       { 
		return  (checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS")) == false; 
	}
	public boolean isGetExtendSettingSupported() {
		return (checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS")); 
	}
	public boolean isSystemSettingSupported()    { return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS"); }


	/**
	 * True only for at least 8 characters with at least one uppercase and one lowercase letter;
	 * digits and symbols are not required. abcdEFGH passes, abcdefgh1 fails, and a null password
	 * throws.
	 */
	public static boolean checkPasswordStrength(String strPassword) {
		boolean thereIsUpper   = false;
		boolean thereIsLower   = false;

		if (strPassword.length() >= 8) {
			for (char c : strPassword.toCharArray()) {
				if      (Character.isUpperCase(c)) { thereIsUpper = true; if (thereIsLower == true) { return true; } }
				else if (Character.isLowerCase(c)) { thereIsLower = true; if (thereIsUpper == true) { return true; } }
			}
		}
		return false;
	}

	public String getLoginAdminPassword() { return loginAdminPassword; }

	/**
	 * Starts the thread before taking its looper, since getLooper needs a started thread.
	 */
	private void initHandlerLooper() {
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {};
	}

	
	/**
	 * Sends one firmware chunk on PPPP channel 1. Waits until fewer than 10240 bytes are queued
	 * for writing, in rounds of about 100 ms up to timeout rounds (50 gives roughly 5 s), and
	 * returns -1 if the buffer never drains. Encryption here depends only on enableAES, and the 80
	 * ms sleep after the write spaces consecutive chunks.
	 */
	public int sendFirmwareFile(int offset, byte[] buf, int dataSize, int timeout) {
		int[] IReadSize    = new int[1];
    	int[] IWriteSize   = new int[1];
    	byte[] arrSendData = null;
    	byte[] arrPacket   = null;
    	int ret;

		int i;
		if (m_handleSession < 0 || !isAuthorized()) {
			return -5000;
		}

		if (dataSize < 0 || offset < 0) {
			return -5000;
		}

    	if (!isAuthorized()) { return -5001; }
        // wait until the send buffer has room; an interrupted wait is retried without using up an attempt
        i = timeout;
        while (i > 0) {
			try {
				PPPP_APIs.PPPP_Check_Buffer(m_handleSession,(byte) 0x01, IWriteSize, IReadSize);
	        	Thread.sleep(30);
	        	if (IWriteSize[0] < 10240) { break; } // 10*1024
	        	Thread.sleep(70);
	        	i--;
			}
			catch (InterruptedException e) { e.printStackTrace(); }
        }
    	if (i <= 0) {
			return -1;
    	}

    	// wrap packet: byte 3 = packet type, bytes 12-15 = data size, bytes 16-19 = offset (little endian)
		arrSendData = new byte[dataSize + 20];
		Arrays.fill(arrSendData, (byte) 0);
		System.arraycopy(Packet.intToByteArray_Little(dataSize + 16), 0, arrSendData, 0, 4);
		arrSendData[3] = 5;
		arrSendData[12] = (byte) dataSize;
		arrSendData[13] = (byte) (dataSize >>> 8);
		arrSendData[14] = (byte) (dataSize >>> 16);
		arrSendData[15] = (byte) (dataSize >>> 24);
		arrSendData[16] = (byte) offset;
		arrSendData[17] = (byte) (offset >>> 8);
		arrSendData[18] = (byte) (offset >>> 16);
		arrSendData[19] = (byte) (offset >>> 24);
    	if (buf != null) { System.arraycopy(buf, 0, arrSendData, 20, dataSize); }
        arrPacket = arrSendData;
    	if (enableAES == true) { EncryptPacket(arrPacket, arrPacket.length); }

    	// write packet
    	ret = PPPP_APIs.PPPP_Write(m_handleSession, (byte) 0x01, arrPacket, arrPacket.length);
    	try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}

	
	/**
	 * Download request on PPPP channel 0 with the same header as sendIOCtrl plus 1 in byte 9 and
	 * the low 8 bits of photoNumber in byte 10. A negative size or command gives -5000; types
	 * other than 1 and 6 need authorization (-5001). Sleeps 30 ms after writing.
	 */
	protected int sendSensorCamDownloadIOCtrl(int handleSession, int cmd, byte[] data, int dataSize, int packetType, int photoNumber) {
	    byte[] arrPacket;
	    byte[] arrSendData;
	    int ret;

		if (dataSize < 0 || cmd < 0) {
			return -5000;
		}
	    
 		// packet types 1 and 6 are sent without authorization and without encryption
 		if (packetType != 1 && packetType != 6) {
    		if (!isAuthorized()) { return -5001; }
    	}
        // wrap packet: byte 3 = packet type, bytes 4-5 = command, bytes 6-7 = data size, byte 10 = photo number
		arrSendData = new byte[dataSize + 20];
		Arrays.fill(arrSendData, (byte) 0);
		System.arraycopy(Packet.intToByteArray_Little(dataSize + 16), 0, arrSendData, 0, 4);
        arrSendData[3] = (byte) packetType;
        arrSendData[4] = (byte) cmd;
        arrSendData[5] = (byte) (cmd >>> 8);
        if (data != null) {
            arrSendData[6] = (byte) dataSize;
            arrSendData[7] = (byte) (dataSize >>> 8);
            System.arraycopy(data, 0, arrSendData, 20, dataSize);
		}
        arrSendData[9] = 1;
        arrSendData[10] = (byte) photoNumber;
        String strData ="";
        for (byte b : arrSendData) { strData += b + " "; }        
        arrPacket = arrSendData;
        
        if (enableAES == true) {
        	if ((packetType != 1) && (packetType != 6)) {
        		EncryptPacket(arrPacket, arrPacket.length);
        	}
        }
        
    	// write packet
    	ret = PPPP_APIs.PPPP_Write(handleSession, (byte) 0x00, arrPacket, arrPacket.length);
    	try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Sends as stream type 4 after checking for an authorized session.
	 */
	public int sendSensorCamDownloadIOCtrl_outer(int cmd, byte[] data, int dataSize, int photoNumber) {

		if (m_handleSession < 0 || !isAuthorized()) {
			return -5000;
		}
			
		return sendSensorCamDownloadIOCtrl(m_handleSession, cmd, data, dataSize, 4, photoNumber);
	}


	/**
	 * photoNumber is stored even while a download runs; only the first call starts a thread. index
	 * becomes the thread's event type and count its expected frame count.
	 */
	public void startSensorCamDownload(int nCamIndex, long playbackUTCTime, int index, int count, int photoNumber) {
		synchronized (this) {
			this.photoNumber = photoNumber;
			if (m_threadSensorCamDownload == null) {
				m_nCurCamIndex  = nCamIndex;
				m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
				m_playbackUTCTime = playbackUTCTime;
				m_threadSensorCamDownload = new ThreadSensorCamDownload(index, count);
				m_threadSensorCamDownload.start();
			}
		}
	}
	
	
	/**
	 * Reads until the requested size is collected, stopping at the first negative read result,
	 * including a timeout, or when a chunk does not fit readbuf. Returns the last PPPP_Read
	 * result.
	 */
	private int readDataFromRemote(int handleSession, byte channel, byte[] readbuf, int[] IReadSize, int timeOutMillSecond) {
        int startPos = 0;
        int[] ReadSize = new int[1];
        byte[] dataBuff = new byte[MAX_SIZE_BUF];

        int nRet = -1;
        while (startPos < IReadSize[0]) {
            ReadSize[0] = IReadSize[0] - startPos;
            nRet = PPPP_APIs.PPPP_Read(handleSession, channel, dataBuff, ReadSize, timeOutMillSecond);
            try {
                System.arraycopy(dataBuff,0,readbuf,startPos,ReadSize[0]);
            }
            catch (Exception ex) {
                Log.e("read AV data","out of buffer size");
                break;
            }

            startPos += ReadSize[0];
            if (nRet < 0) {
                break;
            }
        }

        return nRet;
    }

    /** Drains pending data from AV channel 1 until it is empty or more than nMaxFailCount reads have failed. */
    public void clearChannel(int nMaxFailCount) {
        int[] ReadSizeRef = new int[1];
        byte[] DataBuff = new byte[MAX_SIZE_BUF];
        int[] WriteSizeRef = new int[1];
        int[] ReadSizeRef1 = new int[1];
        AVStreamIOHead FrameHead = new AVStreamIOHead();
        int failCount = 0;

        // Each round reads a 4-byte header, then the size it declares; every failing read adds to
        // failCount, and rounds are 40 ms apart.
        PPPP_APIs.PPPP_Check_Buffer(m_handleSession,(byte) 0x01,WriteSizeRef,ReadSizeRef1);
        while ((failCount <= nMaxFailCount) && (ReadSizeRef1[0] != 0)) {

            ReadSizeRef[0] = 4;

            if (readDataFromRemote(m_handleSession,(byte) 0x01,DataBuff, ReadSizeRef, 500) >= 0) {
                if (ReadSizeRef[0] > 0) {
                    FrameHead.setData(DataBuff);
                    ReadSizeRef[0] = FrameHead.getDataSize();
                    if (readDataFromRemote(m_handleSession,(byte) 0x01, DataBuff, ReadSizeRef, 500) < 0){
                        failCount++;
                    }
                }
            }
            else {
                failCount++;
            }

            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            PPPP_APIs.PPPP_Check_Buffer(m_handleSession,(byte) 0x01,WriteSizeRef,ReadSizeRef1);
        }
        PPPP_APIs.PPPP_Check_Buffer(m_handleSession,(byte) 0x01,WriteSizeRef,ReadSizeRef1);
    }
    

	/**
	 * callAnswer defaults to 0.
	 */
	public void startAV(int type, int nCamIndex, long playbackUTCTime, boolean startVideo, boolean startAudio) {
		startAV(type, nCamIndex, playbackUTCTime, startVideo, startAudio, 0);
	}
	/**
	 *
	 * @param type
	 *            live view: 1, playback: 2, alarm record: 3; other values are ignored
	 * @param nCamIndex
	 * @param startVideo
	 * @param startAudio
	 */
	public void startAV(int type, int nCamIndex, long playbackUTCTime, boolean startVideo, boolean startAudio, int callAnswer) {
		System.out.println("P2PDev, startAV, camIndexFistStart=" + nCamIndex);

		// Unlike the resolution overload, a running picture capture is stopped without the 1 s
		// pause, and startVideo decides whether the start-video command is sent.
		synchronized (this) {
			if (m_threadStartAV == null) {
				// 开启画面数据线程时清空旧的视频和音频buf
				m_fifoVideo.removeAll();
				m_fifoAudio.removeAll();
				m_fifoFile.removeAll();
				
				if (type == AV_TYPE_REALAV) {
					if (m_bGetRealPic == true) { stopGetOnePicFromRealStream(); }
					System.out.println("  startAV(..), m_bGetRealPic=" + m_bGetRealPic);
					m_nCurCamIndex   = nCamIndex;
			        m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
					m_playbackUTCTime = 0;
				}
				else if (type == AV_TYPE_PLAYBACK) {
					m_nCurCamIndex   = nCamIndex;
					m_nAVDataChannel = CHANNEL_PLAYBACK_DtoC;
					m_playbackUTCTime = playbackUTCTime;
				}
				else if (type == AV_TYPE_DOWNLOAD) {
					m_nCurCamIndex   = nCamIndex;
					m_nAVDataChannel = CHANNEL_DOWNLOAD_DtoC;
					m_playbackUTCTime = playbackUTCTime;
				}
				else { return; }

		        m_threadStartAV = new ThreadStartAV(startVideo, startAudio, callAnswer);
		        m_threadStartAV.start();
			}
		}
	}


	
	public void setNeedDropPFrame(boolean needDropPFrame) { bNeedDropPFrame = needDropPFrame; }
	
	/**
	 * Static: one switch for every device object.
	 */
	public static void setNetworkAvailable(boolean networkAvailable) { ms_bNetworkAvailable = networkAvailable; }
	public void setWaitApConnected( boolean waitApConnected ) { ms_bWaitApConnected = waitApConnected; }
	public boolean getWaitApConnected() { return ms_bWaitApConnected; }

	public int getConnInfo()  { return m_nConnInfo; }
	public void setEnterLiveView( boolean inLiveVider ) { m_bEnterLiveView = inLiveVider; }
	public boolean getEnterLiveView() { return m_bEnterLiveView; }
	public byte getAVChannel() { return m_nAVDataChannel; }
    

	public void setAec(boolean enabled) { audioRecordPara.setEnabled(enabled); }

	@Deprecated
	public ModelHelperSDK getParam() { return mParam; }

    /**
     * The activity manager and package name enable the foreground test in isAppOnForeground.
     */
    public void enableDisconnectInBackground(ActivityManager activityManager, String packageName, int disconnectTimeInSec) {
        this.activityManager = activityManager;
        this.packageName = packageName;
        this.disconnectTimeInSec = disconnectTimeInSec;
    }

    /**
     * True when no activity manager or package is configured, false when the process list is
     * unavailable, and otherwise true only if a process with the package name has foreground
     * importance.
     */
    protected boolean isAppOnForeground() {
        // isAppOnForeground代表是否App切到前景
        boolean isAppOnForeground = true;
        if (activityManager != null && packageName != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            isAppOnForeground = false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isAppOnForeground = true;
                    break;
                }
            }
        }
        return isAppOnForeground;
    }

    /**
     * Sends both cloud queries and discards their return codes.
     */
    public void getCloudBindingSetting() {
        this.sendIOCtrl_fetchCloudParameter();
        this.sendIOCtrl_fetchCloudDeadline();
    }

    /**
     * -5003 when the model has no cloud support, -5000 without an authorized session.
     */
    public int sendIOCtrl_fetchCloudParameter() {
        int nRet = -1;
        if (isConnected() && isAuthorized()) {
            if (!mParam.isSupportCloud())
                return -5003;

            byte[] buf = Ex_IOCTRLCloudStorage.getBytsForQueryCloudParameter();
            nRet = sendIOCtrl(m_handleSession, 174, buf, buf.length, 4);
            DebugLog.d(TAG, "sendIOCtrl_fetchCloudParameter(): ret=" + nRet);
        } else
            nRet = -5000;

        return nRet;
    }
    
    public int sendIOCtrl_fetchCloudDeadline() {
        int nRet = -1;
        if (isConnected() && isAuthorized()) {
            if (!mParam.isSupportCloud())
                return -5003;

            byte[] buf = Ex_IOCTRLCloudStorage.getBytsForQueryCloudDeadline();
            nRet = sendIOCtrl(m_handleSession, 170, buf, buf.length, 4);
            DebugLog.d(TAG, "sendIOCtrl_fetchCloudDeadline(): ret=" + nRet);
        } else
            nRet = -5000;

        return nRet;
    }
    
    // 設定服务
    public int sendIOCtrl_setCloudService(int service, int oAuth, String key0, String key1, String key2) {
        // Ex_IOCTRLSetCloudServiceReq packs the service, auth type and three keys into command
        // 164.
        if (isConnected() && isAuthorized()) {

            Log.v("P2PDev", "sendIOCtrl_setCloudService, service = " + service + ", oAuth = " + oAuth);

            byte[] buf = Ex_IOCTRLSetCloudServiceReq.toBytes(service, oAuth, key0, key1, key2);
            return sendIOCtrl(m_handleSession, 164, buf, buf.length, 4);
        }

        return -5000;
    }

    /**
     * Encrypts the serial as two 16-byte AES-128 blocks: block i uses plaintext bytes i to i+15
     * and key bytes i to i+15 from prepareAesKey, and the 32 result bytes are Base64-encoded into
     * command 168. With a 17-character DID the key is the DID followed by its first 15 characters,
     * so the two blocks use different keys.
     */
    public int sendIOCtrl_setCloudSn(String in_PlainText) {
        if (isConnected() && isAuthorized()) {
            byte[] bPlaintText = prepareInputPlainText(in_PlainText.getBytes());

            //AES加密KEY
            byte[] sKey = this.prepareAesKey(getDev_id1().getBytes());

            byte[] out_Encry = new byte[32];
            Arrays.fill(out_Encry, (byte) 0);

            byte[] bSrcText = new byte[16];
            byte[] bKey = new byte[sKey.length / 2];
            byte[] bOutText = new byte[16];

            //進行AES加密
            for (int i = 0; i < bPlaintText.length; i+=16) {
                Arrays.fill(bSrcText, (byte)0);
                System.arraycopy(bPlaintText, i, bSrcText, 0, 16);
                Arrays.fill(bKey, (byte)0);
                System.arraycopy(sKey, i, bKey, 0, 16);

                Arrays.fill(bOutText, (byte)0);
                AESCodec.AES_Encrypt(128, bSrcText, 16, bKey, 16, bOutText);
                System.arraycopy(bOutText, 0, out_Encry, i, 16);
            }

           Log.v("P2PDev", "sendIOCtrl_setCloudSn, out_Encry = " + new String(out_Encry));

           byte[] encoded = Base64.getEncoder().encode(out_Encry);
           byte[] buf = Ex_IOCTRLSetCloudSnReq.toBytes(encoded);
           return sendIOCtrl(m_handleSession, 168, buf, buf.length, 4);
        }

        return -5000;
    }

    /**
     * Copies at most 32 bytes into a zeroed 32-byte block, so longer input is cut and shorter
     * input zero-padded.
     */
    private byte[] prepareInputPlainText(byte[] padding) {
        byte[] result = new byte[32];
        Arrays.fill(result, (byte)0);
        System.arraycopy(padding, 0, result, 0, Math.min(32, padding.length));
        if (padding.length < 32)
            result[padding.length] = 0;

        return result;
    }

    /**
     * Repeats the input to fill 32 bytes: with 17 bytes, offset 32 copies all 17 at position 0,
     * offset 15 copies the first 15 at position 17, and the loop ends. Inputs of 32 bytes or more
     * contribute their first 32.
     */
    private byte[] prepareAesKey(byte[] txt_username) {
        byte[] keydata = new byte[32];
        if (txt_username.length < 32) {
            for (int offset = 32; offset > 0; offset -= txt_username.length) {
                System.arraycopy(txt_username, 0, keydata, 32 - offset, Math.min(offset, txt_username.length));
            }
        } else {
            System.arraycopy(txt_username, 0, keydata, 0, 32);
        }

        return keydata;
    }

    /**
     * Starts connecting at once, then, when a MAC is given, posts a JSON wake-up request on a
     * background thread. The body holds the first 4 DID characters, characters 5 to 10 as an
     * integer (001234 becomes 1234), and the MAC. Connect and read time out after 5 s; the
     * response is only logged and any error printed.
     */
    public void wakeUp(String _1st_mac) {
        startConn(0);

        if (_1st_mac == null || _1st_mac.length() == 0)
            return;

        Thread first_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // the setting wakeup.server (a Java system property) points the wake-up service elsewhere
                String wakeUpUrl = System.getProperty("wakeup.server", "https://apigw.vendor.example") + "/cgi-bin/wakeup.cgi";
                Log.d(TAG, "URL=" + wakeUpUrl);
                // 建立HttpPost
                HttpPost httpPost = new HttpPost(wakeUpUrl);
                httpPost.setHeader("Content-Type", "application/json");

                try {
                    // 将jsonobject对象放入到StringEntity实体中
                    JSONObject str = new JSONObject();
                    Log.d("hsc", "prefix = " + dev_id1.substring(0, 4));
                    Log.d("hsc", "sn = " + Integer.valueOf(dev_id1.substring(5, 11)));
                    Log.d("hsc", "mac = " + _1st_mac);
                    str.put("prefix", dev_id1.substring(0, 4));
                    str.put("sn", Integer.valueOf(dev_id1.substring(5, 11)));
                    str.put("mac", _1st_mac);
                    Log.d("hsc", "StringEntity = " + new StringEntity(str.toString(), "UTF8"));

                    StringEntity entity = new StringEntity(str.toString(), "UTF8");
                    httpPost.setEntity(entity);

                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);

                    HttpClient httpclient = new DefaultHttpClient(httpParameters);
                    HttpResponse response = httpclient.execute(httpPost);

                    String charset = EntityUtils.getContentCharSet(response.getEntity());
                    if (charset == null)
                        charset = HTTP.UTF_8;
                    Log.d("hsc", "wakeup Responese = " + EntityUtils.toString(new InputStreamEntity(
                            AndroidHttpClient.getUngzippedContent(response.getEntity()),
                            -1), charset));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        first_thread.start();
    }

    /**
     * Prefix test against OV_PREFIX_LIST, used to choose the option handler and the video
     * extension.
     */
    private boolean isOVSeries() {
        for (String prefix : OV_PREFIX_LIST) {
            if (dev_id1.startsWith(prefix))
                return true;
        }
        return false;
    }

    /**
     * sdCardStatus reads -1 until a video frame header reports the recording state.
     */
    public int startLiveViewStream(int channel, boolean videoOn, boolean audioOn, boolean cancelOtherVisitorCalling) {
        sdCardStatus = -1;
        setEnterLiveView(true);
        return p2pDevOpt.startLiveViewStream(channel, videoOn, audioOn, cancelOtherVisitorCalling);
    }

    /**
     * Resets the cached SD state to 0 and leaves live-view mode after the handler has stopped the
     * stream.
     */
    public int stopLiveViewStream() {
        sdCardStatus = 0;
        int ret = p2pDevOpt.stopLiveViewStream();
        setEnterLiveView(false);
        return ret;
    }

    public int syncDateTime() {
        return p2pDevOpt.syncDateTime();
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addP2PListener(P2PListener listener) {
        synchronized (p2pListenerList) {
            if (listener != null && !p2pListenerList.contains(listener))
                p2pListenerList.addLast(listener);
        }
    }

    public void removeP2PListener(P2PListener listener) {
        synchronized (p2pListenerList) {
            if (listener == null || p2pListenerList.isEmpty())
                return;

            for (int i = p2pListenerList.size() - 1; i >= 0; --i) {
                if (p2pListenerList.get(i) == listener) {
                    p2pListenerList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Calls listeners newest first with this device's id while holding the list lock; both notify
     * methods run on the caller's thread, often a worker.
     */
    public void notifyOnStatusUpdated(int status, Object data) {
        synchronized (p2pListenerList) {
            for (int i = p2pListenerList.size() - 1; i >= 0; --i) {
                p2pListenerList.get(i).onStatusUpdated(get_id(), status, data, this);
            }
        }
    }

    public void notifyOnCommandRecieved(int type, Object data) {
        synchronized (p2pListenerList) {
            for (int i = p2pListenerList.size() - 1; i >= 0; --i) {
                p2pListenerList.get(i).onCommandRecieved(get_id(), type, data, this);
            }
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Features getFeatures() {
        return features;
    }

    /**
     * Affects every device object, since rootFolderPath is static.
     */
    public static void setRootFolder(String saveFolder) {
        rootFolderPath = EXTERNAL_STORAGE_ROOT_FOLDER_PATH + "/" + saveFolder;
    }

    /**
     * Writes a timestamped JPEG into a document folder from the storage access framework; 0 on
     * success, -1 otherwise.
     */
    public int saveScreenshotToSD(Context context, DocumentFile outDir, Bitmap screenshot) {
        String fileName = getFileNameWithTime();

        if (saveImageToSD(context, outDir, fileName, screenshot)){
            return 0;
        }
        return -1;
    }

    /**
     * Creates the per-device screenshot folder if needed, then writes a JPEG at quality 80; 0 on
     * success, -1 on failure.
     */
    public int saveScreenshot(Bitmap screenshot) {
        File outDir = new File(getScreenshotFolderPath());
        if (!outDir.exists()) {
            try {
                outDir.mkdirs();
            } catch (SecurityException e) {
                return -1;
            }
        }

        String fileName = getFileNameWithTime();
        String outDirName = outDir.getAbsoluteFile().toString();

        if (saveImage(outDirName + "/" + fileName, screenshot)) {
            return 0;
        }
        return -1;
    }

    /**
     * rootFolderPath plus the first 11 DID characters.
     */
    private String getSavedFilesRootFolderPath() {
        return rootFolderPath + "/" + getRecordFolderPath();
    }

    public String getRecordFolderPath() {
        return getDev_id1().substring(0, 11);
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * mkdirs also returns false when the folder already exists, so the error log appears in that
     * case too.
     */
    private File getPublicAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs())
            Log.e("hsc", "Directory not created");
        return file;
    }

    private String getScreenshotFolderPath() {
        return getSavedFilesRootFolderPath() + "/screenshot";
    }

    public String getFirmwareFolderPath() {
        return getSavedFilesRootFolderPath() + "/firmware";
    }

    public String getDownloadSDFileFolderPath() {
        return getSavedFilesRootFolderPath() + "/sd";
    }

    /**
     * postfix 1 means photo, named photo_<time>-<index>.jpg; anything else is video_<time> plus
     * getFileNameExtension. The time is formatted in local time from milliseconds.
     */
    public String getDownloadSDFilePath(long timeInMillis, int postfix, int thumnailIndex) {
        return getDownloadSDFileFolderPath() + "/" + getDownloadSDFileName(timeInMillis, postfix, thumnailIndex);
    }

    private String getDownloadSDFileName(long timeInMillis, int postfix, int thumnailIndex) {
        String str_date = dateToString(timeInMillis, TimeZone.getDefault());
        return postfix == 1 ? "photo_" + str_date + "-" + thumnailIndex + ".jpg" : "video_" + str_date + getFileNameExtension();
    }

    /**
     * Local time down to the millisecond; the millisecond part is not padded, so 7 ms ends in
     * _7.jpg.
     */
    private static String getFileNameWithTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisecond = calendar.get(Calendar.MILLISECOND);

        return String.format("%04d%02d%02d_%02d%02d%02d_%d.jpg", year, month, day, hour, minute, second, millisecond);
    }

    /**
     * Returns true once the stream is flushed and closed. Any exception closes the stream and
     * yields false.
     */
    private static boolean saveImage(String fileFullName, Bitmap bmp) {
        if (fileFullName != null && fileFullName.length() > 0) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fileFullName);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                return true;
            } catch (Exception e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null document from createFile fails inside the try, so the method returns false instead of
     * throwing.
     */
    private static boolean saveImageToSD(Context context, DocumentFile outDir, String fileName,  Bitmap bmp) {
        if (outDir != null && fileName != null && fileName.length() > 0) {
            OutputStream out = null;

            DocumentFile file = outDir.createFile("image/jpeg", fileName);
            ContentResolver cp = context.getContentResolver();

            try {
                out = cp.openOutputStream(file.getUri());
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                return true;
            } catch (Exception e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies a local file into a document tree in 16 KiB blocks, naming the document after the
     * file and typing it by extension. Returns false for null arguments, a document that cannot be
     * created, a copy error or a close error.
     */
    public static boolean copyFileToExtSD(String source, DocumentFile tree, Context context) {
        Log.d("copyFileToExtSD","source=" + source + " dir=" + tree);
        if ( source == null || tree == null) return false;

        File source_file = new File(source);
        DocumentFile destination = tree.createFile(mime(source_file.toURI().toString()), source_file.getName());
        if (destination == null || destination.getUri() == null)  return false;

        OutputStream out = null;
        FileInputStream in = null;
        byte[] buf = null;
        int len = 0;
        try {
            in = new FileInputStream(source_file);
            out = context.getContentResolver().openOutputStream(destination.getUri());
            buf = new byte[16*1024]; // 16 KB
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * MIME type from the URL's extension; MimeTypeMap returns null for extensions it does not
     * know.
     */
    private static String mime(String file) {
        String mime = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        if ( extension != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
        }
        else {
            mime = "video/mp4"; // default type
        }
        return mime;
    }

    /**
     * For each external files folder other than the primary one, cuts the path at /Android/data to
     * get the volume root and canonicalizes it: /storage/sdcard1/Android/data/pkg/files/external
     * yields /storage/sdcard1.
     */
    private String[] getExtSdCardPaths(Context context) {
        List<String> paths = new ArrayList<>();

        File[] files = context.getExternalFilesDirs("external");
        for (File file : files) {

            if (file == null) continue;

            if (!file.equals(context.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w(TAG, "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // keep the non-canonical path
                    }
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Get full file path from external storage
     *
     * @param treeUri the tree Uri
     * @param sdCardRootPath the root path of the SD card
     * @return the full file path
     */
    private static String getFullPathFromTreeUri(final Uri treeUri, final String sdCardRootPath) {
        // Joins the SD card root with the path part of the tree's document id, without doubled or
        // trailing separators: root /storage/sdcard1/ and id 1234-ABCD:DCIM/Cam give
        // /storage/sdcard1/DCIM/Cam.
        if (treeUri == null) { return null; }
        if (sdCardRootPath == null) {
            return File.separator;
        }

        String sdCardRoot = sdCardRootPath;
        if (sdCardRoot.endsWith(File.separator)) {
            sdCardRoot = sdCardRoot.substring(0, sdCardRoot.length() - 1);
        }

        String volumePath = getDocumentPathFromTreeUri(treeUri);

        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }

        if (volumePath.length() > 0) {
            if (volumePath.startsWith(File.separator)) {
                return sdCardRoot + volumePath;
            } else {
                return sdCardRoot + File.separator + volumePath;
            }
        } else {
            return sdCardRoot;
        }
    }

    /**
     * Returns the part after the colon of the tree document id, or a separator when there is none:
     * primary:Download gives Download, primary: gives /.
     */
    private static String getDocumentPathFromTreeUri(final Uri treeUri) {
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        final String[] split = docId.split(":");
        if ((split.length >= 2) && (split[1] != null)) {
            return split[1];
        } else {
            return File.separator;
        }
    }

    /**
     * Looks up the MediaStore files row whose data path equals path, newest first. If none exists
     * a row is inserted and its URI returned; otherwise the URI is built from the row id.
     */
    public Uri getUriFromFile(ContentResolver resolver, String path) {
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), new String[] {MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + " = ?", new String[] {path}, MediaStore.Files.FileColumns.DATE_ADDED + " desc");
        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            return resolver.insert(MediaStore.Files.getContentUri("external"), values);
        }

        int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(Integer.toString(imageId)).build();
        cursor.close();

        return uri;
    }

    /**
     * Clears stale audio, ensures a playback thread is running, then asks the handler to start
     * audio.
     */
    public int startAudio() {
        synchronized (m_fifoAudio) {
            m_fifoAudio.removeAll();
        }

        if (m_threadPlayAudio == null) {
            m_threadPlayAudio = new ThreadPlayAudio();
            m_threadPlayAudio.start();
        }

        return p2pDevOpt.startAudio();
    }

    /**
     * Sends the stop first, then joins the playback thread and clears the queue, so frames
     * arriving meanwhile are dropped.
     */
    public int stopAudio() {
        int result = p2pDevOpt.stopAudio();

        if (m_threadPlayAudio != null) {
            synchronized (m_threadPlayAudio) {
                m_threadPlayAudio.stopThread();
                m_threadPlayAudio = null;
            }
        }

        synchronized (m_fifoAudio) {
            m_fifoAudio.removeAll();
        }

        return result;
    }

    /**
     * Without device info, or with zero total capacity, this reports no card; otherwise the last
     * state taken from a frame header or set by live view start and stop.
     */
    public int getSDCardStatus() {
        if (deviceInfo == null || deviceInfo.getTotalSDCardCapacity() <= 0) {
            return SD_CARD_STATUS_NO_CARD;
        }

        return sdCardStatus;
    }

    public int manualRecord() {
        return p2pDevOpt.manualRecord();
    }

    /**
     * Clears stale frames and starts or unpauses the player before the handler sends the start
     * command.
     */
    public int startVideo() {
        synchronized (m_fifoVideo) {
            m_fifoVideo.removeAll();
        }
        if (m_threadPlayVideo == null) {
            m_threadPlayVideo = new ThreadPlayVideo();
            m_threadPlayVideo.start();
        }
        m_threadPlayVideo.paused = false;

        return p2pDevOpt.startVideo();
    }

    /**
     * Stops through the handler first, then pauses, joins and forgets the player and empties the
     * video queue; the player is read into a local before locking on it.
     */
    public int stopVideo() {
        int ret = p2pDevOpt.stopVideo();

        ThreadPlayVideo threadPlayVideo = this.m_threadPlayVideo;
        if (threadPlayVideo != null) {
            synchronized (threadPlayVideo) {
                this.m_threadPlayVideo.paused = true;
                this.m_threadPlayVideo.stopThread();
                this.m_threadPlayVideo = null;
            }
        }

        synchronized (m_fifoVideo) {
            m_fifoVideo.removeAll();
        }

        return ret;
    }

    public int openDoorLock1(String pwd) {
        return p2pDevOpt.openDoorLock1(pwd);
    }

    public int openDoorLock2(String pwd) {
        return p2pDevOpt.openDoorLock2(pwd);
    }

    /** Whether the app is taking this device through a firmware update. */
    protected boolean upgradeMode = false;

    public void setUpgradeMode(boolean upgradeMode) {
        this.upgradeMode = upgradeMode;
    }

    public int setAdminPassword(String oldp, String newd) {
        return p2pDevOpt.setAdminPassword(oldp, newd);
    }

    public int fetchEventList(int channel, long nFromUTC, long nToUTC) {
        return p2pDevOpt.fetchEventList(channel, nFromUTC, nToUTC);
    }

    public int deleteEvent(int channel, long beginUTC, int eventType, int photoNumber) {
        return p2pDevOpt.deleteEvent(channel, beginUTC, eventType, photoNumber);
    }

    public int downloadEvent(int channel, long beginUTC, int eventType, int photoNumber) {
        return p2pDevOpt.downloadEvent(channel, beginUTC, eventType, photoNumber);
    }

    /**
     * Starts once: with intercom already running it returns 0. The first start fixes the
     * amplification at the A-to-D default, or 1.0 on two-way models. Two-way models send the audio
     * output mode, others the camera index, and the thread starts only when that call returns
     * non-negative.
     */
    public synchronized int startIntercom() {
        int ret = 0;
        if (m_threadIntercom == null) {
            if (intercomAmp == -1.0F) {
                intercomAmp = audioRecordPara.getAmpAtoD();
                if (mParam.isSupportBiDirectionalIntercom()) intercomAmp = 1.0F;
            }
            ret = p2pDevOpt.startIntercom(mParam.isSupportBiDirectionalIntercom() ? audioOutputMode : m_nCurCamIndex);
            if (ret >= 0) {
                m_threadIntercom = new ThreadIntercom();
                m_threadIntercom.start();
            }
        }

        return ret;
    }

    /**
     * With a delay, the stop runs 800 ms later on this device's handler thread and 0 is returned
     * at once; otherwise the result of the immediate stop.
     */
    public synchronized int stopIntercom(boolean stopAfterDelay) {
        if (stopAfterDelay) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    P2PDev.this.stopIntercom();
                }
            }, 800L);
            return 0;
        } else return stopIntercom();
    }

    /**
     * Sends the stop command, then clears the thread's flag and joins it.
     */
    private synchronized int stopIntercom() {
        ThreadIntercom threadIntercom = this.m_threadIntercom;
        int ret = 0;
        if (threadIntercom != null) {
            ret = p2pDevOpt.stopIntercom();
            synchronized (this.m_threadIntercom) {
                this.m_threadIntercom.bIntercoming = false;
                this.m_threadIntercom.stopThread();
                this.m_threadIntercom = null;
            }
        }
        return ret;
    }

    public int fetchDeviceInfo() {
        return p2pDevOpt.fetchDeviceInfo();
    }

    public void deleteAllSavedFiles() {
        deleteFile(new File(getSavedFilesRootFolderPath()));
    }

    public int fetchOptexDoorChimeInfo() {
        return p2pDevOpt.fetchOptexDoorChimeInfo();
    }

    public int startOptexDIPairing() {
        return p2pDevOpt.startOptexDIPairing();
    }

    public int setOptexDIName(int diIndex, String diName) {
        return p2pDevOpt.setOptexDIName(diIndex, diName);
    }

    public int deleteOptexDIDevice(int diIndex) {
        return p2pDevOpt.deleteOptexDIDevice(diIndex);
    }

    public int setOptexDoorChimeRingtone(int ringtoneIndex) {
        return p2pDevOpt.setOptexDoorChimeRingtone(ringtoneIndex);
    }

    public int setOptexDIRelayTime(int diIndex, int relayTime) {
        return p2pDevOpt.setOptexDIRelayTime(diIndex, relayTime);
    }

    public int openOptexDILock(int diIndex, String optexPassword) {
        return p2pDevOpt.openOptexDILock(diIndex, optexPassword);
    }

    /**
     * 0 when no device info has been received.
     */
    public long getFreeSDCardCapacity() {
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo != null) return deviceInfo.getFreeSDCardCapacity();
        else return 0L;
    }

    /**
     * Remembers the password before delegating, as requestAuthenticateAdminPassword does.
     */
    public int authAdminPassword(String password) {
        loginAdminPassword = password;
        return p2pDevOpt.authAdminPassword(password);
    }

    //region File即時下載通訊
    class ThreadSensorCamDownload extends Thread {

        /**
         * Downloads one photo or video straight from the live data channel: each packet's payload
         * is appended to a .tmp file, progress goes to listeners, and once the expected frame
         * count arrives the file is renamed and checked. The file is kept only when the last frame
         * arrived and the download was not stopped.
         */
        private FileOutputStream m_FileOutput;
        /**
         * Creation time, overwritten with the stop time by stopThread; used to log the channel 8 s
         * after a stop.
         */
        long nExitTick0 = System.currentTimeMillis();
        volatile boolean bDownloading = true;

        /**
         * Two 512 KiB buffers per download: one takes each read, the other assembles the packet.
         */
        byte[] pAVData = new byte[MAX_SIZE_BUF];
        byte[] pAVDataTmp = new byte[MAX_SIZE_BUF];
        int[] arrReadTmp = new int[1];

        int[] nRecvSize = new int[1];
        int nCurStreamIOType = 0;

        int nRet = 0;
        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

        /**
         * Frames written so far; compared with frameNumber for progress and completion.
         */
        int count = 0;

        private int frameNumber = 0;
        private int eventType;

        /**
         * eventType 1 means photo, anything else video; frameNumber is the expected frame count,
         * used for progress and completion.
         */
        public ThreadSensorCamDownload(int eventType, int frameNumber) {
            this.eventType = eventType;
            this.frameNumber = frameNumber;
        }

        /**
         * While downloading, a timeout (-3) keeps the read going and any other result ends it.
         * After a stop request, two non-zero results in a row give up: the size is set to -2 and
         * -3 returned.
         */
        int readDataFromRemote(int handleSession, byte channel, byte[] pAVData, int[] nRecvSize, int timeout) {
            int ret = -1;
            int nReadSize = 0;
            int nRemoteCloseCount = 0;
            int nRetryTimes = 0;
            int maxRetry = 10;

            while (nReadSize < nRecvSize[0]) {
                arrReadTmp[0] = nRecvSize[0] - nReadSize;

                ret = PPPP_APIs.PPPP_Read(handleSession, channel, pAVDataTmp, arrReadTmp, timeout);

                try {
                    System.arraycopy(pAVDataTmp, 0, pAVData, nReadSize, arrReadTmp[0]);
                } catch (Exception e) {
                    Log.e("read AV data", "out of buffer size");
                    return ret;
                }
                nReadSize += arrReadTmp[0];

                if (bDownloading) //正常模式
                {
                    // keep reading on timeout, stop on any other result
                    if (ret == -3) {
                        if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
                            if (nRetryTimes >= maxRetry) {
                                nRetryTimes = 0;
                            }
                            nRetryTimes++;
                        }
                        continue;
                    }
                } else //ForceClose模式
                {
                    nRemoteCloseCount = (ret == 0) ? 0 : nRemoteCloseCount + 1;
                    if (nRemoteCloseCount < 2) {
                        continue;
                    }
                    this.nRecvSize[0] = -2;
                    ret = -3;
                }
                break;
            }
            return ret;
        }

        /**
         * Builds the names from the playback time: video_<time>.tmp and .mp4, or
         * photo_<time>-<photoNumber>.tmp and .jpg for event type 1. Each loop reads a 4-byte
         * header, then the declared size; results -11 to -14 mark the session closed, notify
         * listeners and end the loop.
         */
        @Override
        public void run() {
            super.run();

            m_finalVideoData = false;

            //filename
            File nDownloadFilePath = new File(getDownloadSDFileFolderPath());
            if (!nDownloadFilePath.exists()) {
                try {
                    nDownloadFilePath.mkdirs();
                } catch (SecurityException e) {
                    return;
                }
            }
            String timestamp = dateToString(m_playbackUTCTime, null);

            String videoF = nDownloadFilePath.getAbsoluteFile().toString() + "/";

            String videoTmp = "video_" + timestamp + ".tmp";
            String videoMp4 = "video_" + timestamp + ".mp4";

            if (this.eventType == 1) {
                videoTmp = "photo_" + timestamp + "-" + photoNumber + ".tmp";
                videoMp4 = "photo_" + timestamp + "-" + photoNumber + ".jpg";
            }

            try {
                m_FileOutput = new FileOutputStream(videoF + videoTmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                m_threadSensorCamDownload = null;
                return;
            }

            count = 0;
            new AVFrameHead();

            while (m_bRunning && this.bDownloading) {
                if (m_nAVDataChannel != CHANNEL_AVDATA_DtoC) continue;

                this.nRecvSize[0] = 4;

                this.nRet = readDataFromRemote(m_handleSession, m_nAVDataChannel, this.pAVData, this.nRecvSize, 500);

                if (this.nRecvSize[0] == -1) {
                    break;
                }

                if (nRet == -13) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                    System.out.println("ThreadSensorCamDownload: Session TimeOUT! " + nRet + "," + m_devID);
                    break;
                }
                if (nRet == -12) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                    System.out.println("ThreadSensorCamDownload: Session Remote Close! " + nRet + "," + m_devID);
                    break;
                }
                if (nRet == -14) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                    System.out.println("ThreadSensorCamDownload: myself called PPPP_Close! " + nRet);
                    break;
                }
                if (nRet == -11) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                    System.out.println("ThreadSensorCamDownload: invalid_session! " + nRet);
                    break;
                }

                // A declared size outside the buffer is treated as a broken session.
                if (this.nRecvSize[0] > 0) {//HEADER OK
                    pStreamIOHead.setData(this.pAVData);
                    this.nCurStreamIOType = pStreamIOHead.getStreamIOType();
                    this.nRecvSize[0] = pStreamIOHead.getDataSize();

                    if (this.nRecvSize[0] < 0 || this.nRecvSize[0] > this.pAVData.length) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                        System.out.println("====ThreadSensorCamDownload, invalid data size=" + this.nRecvSize[0]
                                + ", nCurStreamIOType=" + nCurStreamIOType);
                        break;
                    }

                    this.nRet = readDataFromRemote(m_handleSession, m_nAVDataChannel, this.pAVData, this.nRecvSize, 500);

                    if (this.nRecvSize[0] == -1) {
                        break;
                    }

                    if (nRet == -13) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                        System.out.println("ThreadSensorCamDownload: Session TimeOUT! " + m_devID);
                        break;
                    }
                    if (nRet == -12) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                        System.out.println("ThreadSensorCamDownload: Session Remote Close! " + m_devID);
                        break;
                    }
                    if (nRet == -14) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                        System.out.println("ThreadSensorCamDownload: myself called PPPP_Close!");
                        break;
                    }
                    if (nRet == -11) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                        System.out.println("ThreadSensorCamDownload: invalid_session! " + nRet);
                        break;
                    }

                    if (this.nRecvSize[0] > 0 && m_bRunning && this.bDownloading) {

                        if (enableAES) DecryptPacket(this.nCurStreamIOType, this.pAVData, this.nRecvSize[0]);

                        if (this.nRecvSize[0] > MAX_SIZE_BUF) {
                            m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                            updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, this.nRet, 0);
                            System.out.println("====ThreadSensorCamDownload, nRecvSize>256*1024, nCurStreamIOType="
                                    + nCurStreamIOType);
                            break;
                        }

                        // Only types 2 and 5 with at least a header are stored. Progress is count
                        // * 100 / frameNumber, so frame 10 of 40 reports 25.
                        if ((this.nCurStreamIOType == 2 || this.nCurStreamIOType == 5) && this.nRecvSize[0] >= 16) {
                            // strip the 16-byte frame header before storing the payload
                            System.arraycopy(this.pAVData, 16, this.pAVData, 0, this.pAVData.length - 16);

                            m_fifoFile.addLast(this.nCurStreamIOType, this.pAVData, this.nRecvSize[0] - 16);
                            count++;

                            // Progress record for control listeners: byte 0 is 15 and byte 2 the
                            // percentage, delivered as type 8.
                            byte[] nInfoBuf = new byte[12];
                            Arrays.fill(nInfoBuf, (byte) 0);
                            nInfoBuf[0] = 15;
                            nInfoBuf[2] = (byte) (count * 100 / frameNumber);

                            updateRecvIOCtrl(8, nInfoBuf);
                            notifyOnCommandRecieved(COMMAND_RESP_DOWNLOAD_UPDATE_STATE, (int) nInfoBuf[2]);

                            // The payload is written to the temp file as soon as it is queued.
                            byte[] pFileData = m_fifoFile.removeHead();
                            if (pFileData != null) {
                                try {
                                    m_FileOutput.write(pFileData);
                                } catch (IOException e) {
                                    System.out.println("ThreadSensorCamDownload  m_FileOutput.write fail");
                                    e.printStackTrace();
                                }
                            }

                            // Reaching the expected count marks the data complete, which is the
                            // condition for keeping the file.
                            if (count == frameNumber) {
                                m_finalVideoData = true;
                                break;
                            }
                        }
                    }
                }

                // A stop request ends the loop at the next check: with a successful last read it
                // logs the channel once 8 s have passed since the stop; with a failed read it logs
                // the buffer state and breaks at once.
                if (this.bDownloading || nRet >= 0) //正常模式
                {
                    if (!this.bDownloading) //ForceClose模式
                    {
                        long nExitTickSpan = System.currentTimeMillis() - nExitTick0;
                        System.out.println("....ThreadSensorCamDownload  nExitTickSpan=" + nExitTickSpan);
                        if (nExitTickSpan >= 8000L) {
                            switch (m_nAVDataChannel) {
                                case CHANNEL_AVDATA_DtoC:
                                    System.out.println("....ThreadSensorCamDownload  ForceClose. CHANNEL = Realtime AV");
                                    break;
                                case CHANNEL_PLAYBACK_DtoC:
                                    System.out.println("....ThreadSensorCamDownload  ForceClose. CHANNEL = PLAYBACK");
                                    break;
                                case CHANNEL_DOWNLOAD_DtoC:
                                    System.out.println("....ThreadSensorCamDownload  ForceClose. CHANNEL = DOWNLOAD");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    continue;
                } else {
                    int[] ReadSize = new int[1];
                    int[] WriteSize = new int[1];

                    int checkRet = PPPP_APIs.PPPP_Check_Buffer(m_handleSession,
                            m_nAVDataChannel, ReadSize, WriteSize);
                    System.out.println("   ThreadSensorCamDownload: PPPP_Check_Buffer] ReadSize[0]=" + ReadSize[0] + ", ret=" + checkRet);
                    break;
                }
            }
            try {
                m_FileOutput.close();
                System.out.println(videoTmp + " Close ThreadDownload, FILE_num=" + m_fifoFile.getNum());
            } catch (IOException e) {
                System.out.println(videoTmp + " Close ThreadDownload Fail:" + e.toString());
            }

            // Kept only if complete and not stopped. checkIntegrity decides between code 20 (kept,
            // success) and 22 (deleted, integrity failure); both go to control listeners as type 8
            // and to P2PListeners.
            File file = new File(nDownloadFilePath, videoTmp);
            File newfile = new File(nDownloadFilePath, videoMp4);
            if (m_finalVideoData && this.bDownloading) {
                boolean renameOK = file.renameTo(newfile); //rename tmp file to its final name
                System.out.println(videoTmp + " rename to " + videoMp4 + " renameOK=" + renameOK);

                int fileCode;
                if (checkIntegrity(newfile)) {
                    fileCode = 20;
                    notifyOnCommandRecieved(COMMAND_RESP_DOWNLOAD_UPDATE_END, COMMAND_RESP_SUCCESSFUL);
                } else {
                    fileCode = 22;
                    newfile.delete();
                    notifyOnCommandRecieved(COMMAND_RESP_DOWNLOAD_UPDATE_END, COMMAND_RESP_FAIL_INTEGRITY_FAILURE);
                }

                byte[] fileInfo = new byte[12];
                Arrays.fill(fileInfo, (byte) 0);
                fileInfo[0] = (byte) fileCode;
                updateRecvIOCtrl(8, fileInfo);
            } else {
                // Incomplete or stopped downloads leave no file behind.
                boolean deleteOK = file.delete();
                System.out.println(videoTmp + " Delete completed=" + deleteOK);
            }

            m_threadSensorCamDownload = null;

            System.out.println("===ThreadSensorCamDownload exit." + m_devID);
        }

        /**
         * Joins without a time limit, so it must not be called from this thread.
         */
        public void stopThread() {
            bDownloading = false;
            nExitTick0 = System.currentTimeMillis();
            try {
                if (this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println(" ThreadSensorCamDownload, 2, stopThread()");
            } catch (NullPointerException e) {
            }
        }

        /**
         * A .jpg must start with 0xFF 0xD8; an .mp4 must start with three zero bytes and then,
         * after one more byte, the 8 characters ftypisom. Any other name, or a read error, gives
         * false.
         */
        private boolean checkIntegrity(File file) {
            boolean flag = false;
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                String fileName = file.getName().toLowerCase(Locale.getDefault()); //must be lowercase

                if (fileName.endsWith(".jpg")) {
                    // JPEG files start with 0xFF 0xD8
                    if ((dis.readByte() & 0xFF) == 0xFF && (dis.readByte() & 0xFF) == 0xD8) flag = true;
                } else if (fileName.endsWith(".mp4") && dis.readByte() == 0 && dis.readByte() == 0
                        && dis.readByte() == 0) {
                    dis.readByte();
                    byte[] tmp = new byte[8];  // Shall be "ftypisom" in ansi value sequence: 0x66,0x74,0x79,0x70,0x69,0x73,0x6F,0x6D
                    dis.read(tmp, 0, 8);
                    if (new String(tmp).equalsIgnoreCase("ftypisom")) flag = true;
                }
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return flag;
        }
    }

	/**
	 * Intercom thread: records microphone audio and sends it to the device.
	 */
	class ThreadIntercom extends Thread {

		/**
		 * 8 kHz for most devices; OV-series devices record at twice that, 16 kHz.
		 */
		private static final int SAMPLE_RATE_IN_HZ = 8000;
		private static final int OV_SAMPLE_RATE_IN_HZ = SAMPLE_RATE_IN_HZ * 2;
		/**
		 * Loop flag; stopThread clears it.
		 */
		volatile boolean bIntercoming = true;
		int nMinBufSize = 0;
		int nReadBytes = 0;
		int nPackHead = 0;
		/**
		 * Flag byte copied into every audio packet this thread sends.
		 */
		byte flag = 0x02;

		AcousticEchoCanceler canceler = null;
		NoiseSuppressor noiseSuppressor = null;
		AutomaticGainControl automaticGainControl = null;

		/**
		 * Collects encoded ADPCM until at least 768 bytes are ready to send.
		 */
		byte[] soundBuffer = new byte[1024];
		int soundBufferSize = 0;

		@Override
        public void run() {
			// Runs at urgent-audio priority. On devices without two-way intercom, dropAudioData
			// makes ThreadPlayAudio discard incoming audio while this thread runs; stopThread
			// clears it.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			Log.d(TAG, "ThreadIntercom, model=" + mParam.getModeName() + " bi-intercom="
					+ mParam.isSupportBiDirectionalIntercom());
			if (isOvSerial()) {
				dropAudioData = !isBiDirectionalIntercomSupported();
			} else {
				dropAudioData = !mParam.isSupportBiDirectionalIntercom();
			}
            int sampleRate = isOvSerial() ? OV_SAMPLE_RATE_IN_HZ : SAMPLE_RATE_IN_HZ;
            soundBufferSize = 0;
            ImaAdpcmCodec.initEncoder();

			nMinBufSize = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			// Use a larger buffer when the reported minimum is small
			if (nMinBufSize < 4096 / 2)
				nMinBufSize = 4096;
			AudioRecord record = null;
			// The recorder is only created while the session runs.
			if (m_bRunning) {
				// Two-way OV devices use the record source from audioRecordPara, two-way non-OV
				// models the voice-communication source, and one-way devices the plain microphone.
				int audioSource = 0;
                if (isOvSerial()) {
                    if (isBiDirectionalIntercomSupported()) {
                        audioSource = audioRecordPara.getRecordMode();
                    }else{
                        audioSource = MediaRecorder.AudioSource.MIC;
                    }
                } else {
                    if (mParam.isSupportBiDirectionalIntercom()) {
                        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    } else {
                        audioSource = MediaRecorder.AudioSource.MIC;
                    }
                }
				record = new AudioRecord(audioSource, sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);

				// On two-way devices the effects follow the echo-cancel setting in
				// audioRecordPara; otherwise they are enabled.
				boolean value = true;
				if (isBiDirectionalIntercomSupported()) {
					value = audioRecordPara.isEnabled();
				}
                // Echo cancellation and noise suppression are only attached for OV-series or
                // two-way models; gain control is attached for all.
                if (isOvSerial() || mParam.isSupportBiDirectionalIntercom()) {

                    // AcousticEchoCanceler is not supported on all platforms.
                    if ((canceler = AcousticEchoCanceler.create(record.getAudioSessionId()))!=null
                            && AcousticEchoCanceler.isAvailable()) {
                        int retStatus = canceler.setEnabled(value);
                        Log.d("JswTest", "AcousticEchoCanceler retStatus = " + retStatus);
                        Log.d("JswTest", "AcousticEchoCanceler getEnabled = " + canceler.getEnabled());
                    }

                    if ((noiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId())) != null
                            && NoiseSuppressor.isAvailable()) {
                        int retStatus = noiseSuppressor.setEnabled(value);
                        Log.d("JswTest", "NoiseSuppressor retStatus = " + retStatus);
                        Log.d("JswTest", "NoiseSuppressor getEnabled = " + noiseSuppressor.getEnabled());
                    }

                }

                if ((automaticGainControl = AutomaticGainControl.create(record.getAudioSessionId())) != null
                        && AutomaticGainControl.isAvailable()) {
                    int retStatus = automaticGainControl.setEnabled(value);
                    Log.d("JswTest", "AutomaticGainControl retStatus = " + retStatus);
                    Log.d("JswTest", "AutomaticGainControl getEnabled = " + automaticGainControl.getEnabled());
                }

				record.startRecording();
			}

            // OV devices read 1024-byte PCM blocks (512 samples, 32 ms at 16 kHz) for ADPCM
            // encoding; others read 640 bytes (320 samples, 40 ms at 8 kHz) and send them raw.
            byte[] tempBuf = null;
            byte[] pcmBuffer = null;
			if (isOvSerial()) {
                tempBuf = new byte[1024];
                pcmBuffer = new byte[1024];
            } else {
                tempBuf = new byte[160];
                pcmBuffer = new byte[0x0280];
            }
			while (m_bRunning && bIntercoming) {
                nReadBytes = record.read(pcmBuffer, 0, pcmBuffer.length);
                // Target level: 80 above the middle of intercomAmpRange (3.5), 70 below it, 75
                // exactly at it; intercomAmp 2.0 gives 70.
                double amp = 75;

                if (intercomAmp > intercomAmpRange[1]) {
                    amp = 80;
                } else if (intercomAmp < intercomAmpRange[1]) {
                    amp = 70;
                }


                // Gain is only shaped on two-way devices: amplified toward the target level for
                // the speaker, normalized for the receiver, left as is for a headset.
                if (isBiDirectionalIntercomSupported() || mParam.isSupportBiDirectionalIntercom()) {
                    Log.v("hsc","intercomAmp = " + intercomAmp);
                    if (audioOutputMode == AUDIO_OUTPUT_MODE_SPEAKER) {
                        AudioGainCtrl.PlaybackAmplifyPcmData(pcmBuffer, intercomAmp,
                                amp);
                    } else if (audioOutputMode == AUDIO_OUTPUT_MODE_RECEIVER) {
                        NormalizePCMData(pcmBuffer, nReadBytes, 16);
                    }
                }
                if (nReadBytes > 0) {
                    Log.v(TAG, " recorder.read(..) nReadBytes=" + nReadBytes);
                    if (isOvSerial()) {
                        byte[] adpcmBuffer = null;
                        // Encode PCM to ADPCM; unconsumed PCM bytes are moved to the buffer start
                        while (nReadBytes > 0) {
                            int resArray[] = {0, 0};
                            adpcmBuffer = tempBuf;

                            int ret = ImaAdpcmCodec.encode(pcmBuffer, nReadBytes, adpcmBuffer, resArray);
                            Log.v("intercom", "ret = " + ret + ",resArray[0] = " + resArray[0] + ",resArray[1] = " + resArray[1] + ",nReadBytes = " + nReadBytes);

                            int encode_length = resArray[0];
                            int used_pcm_length = resArray[1];

                            System.arraycopy(pcmBuffer, nReadBytes - used_pcm_length, pcmBuffer, 0, used_pcm_length);
                            nReadBytes = used_pcm_length;
                            // Encoded bytes accumulate; once 768 or more are collected they go out
                            // as one packet with index 0 and the buffer restarts.
                            if (encode_length > 0) {
                                System.arraycopy(adpcmBuffer, 0, soundBuffer, soundBufferSize, encode_length);
                                soundBufferSize += encode_length;
                                if (soundBufferSize >= 768) {
                                    sendAudioDataToDevice(m_handleSession, soundBuffer, soundBufferSize, 0, flag);
                                    Log.d("JswP2P", "Send Audio ADPCM size=" + soundBufferSize);
                                    soundBufferSize = 0;
                                }
                            }
                        }
                    } else {
                        // Non-OV devices get the PCM block unencoded.
                        sendPCMAudioDataToDevice(m_handleSession, pcmBuffer, nReadBytes, 0, flag);
                    }
                }
				if (!bIntercoming)
					break;

				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} // while(m_bRunning && bIntercoming)

			// Effects and recorder are released whichever way the loop ended.
			if (canceler != null) {
				canceler.setEnabled(false);
				canceler.release();
			}
			if (noiseSuppressor != null) {
				noiseSuppressor.setEnabled(false);
				noiseSuppressor.release();
			}
			if (automaticGainControl != null) {
				automaticGainControl.setEnabled(false);
				automaticGainControl.release();
			}
			if (record != null) {
				record.stop();
				record.release();
			}
			System.out.println("===ThreadIntercom exit.");
			ImaAdpcmCodec.deinitEncoder();
		}

		/**
		 * Clears dropAudioData so incoming audio plays again, then joins the thread without a time
		 * limit.
		 */
		public void stopThread() {
            dropAudioData = false;
			bIntercoming = false;
			try {
				if (isAlive()) {
					try {
						join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (NullPointerException e) {
			}
			System.out.println("===ThreadIntercom stopThread");
		}

		/**
		 * Scales each 16-bit little-endian sample by mul and clamps it to the short range: 20000
		 * times 2.0 becomes 32767.
		 */
		int AmplifyPCMData(byte[] data, int nlength,int nBitsPerSample,float mul) {

			if (16 == nBitsPerSample) {
				for (int i = 0; i < nlength; i += 2) {
					//两个byte转成一个int
					int pcmvalue = (data[i] & 0xff) | (data[i+1] << 8);
					pcmvalue *= mul;
					if (pcmvalue > Short.MAX_VALUE) {
						pcmvalue = Short.MAX_VALUE;
					}
					if (pcmvalue < Short.MIN_VALUE) {
						pcmvalue = Short.MIN_VALUE;
					}
					data[i] = (byte) (pcmvalue & 0xFF);
					data[i + 1] = (byte) (pcmvalue >> 8 & 0xFF);
				}
			}

			return 0;
		}

		/**
		 * Mean absolute sample of the block; if it exceeds 10000, every sample is scaled so the
		 * mean becomes 10000, e.g. a mean of 20000 halves each sample.
		 */
		private void NormalizePCMData(byte[] data, int nlength,int nBitsPerSample) {
			double nAvg = 0.0;
			if (16 == nBitsPerSample) {
				int i = 0;
				for (i = 0; i < nlength; i += 2) {
					nAvg += Math.abs((data[i] & 0xff)
							| (data[i + 1] << 8));
				}
				nAvg = nAvg / (nlength / 2);
				Log.e("hsc", "avg = " + nAvg);

				if (nAvg > 10000) {
					for (i = 0; i < nlength; i += 2) {
						// scale the samples down to an average of 10000
						int value2 = (int) (((data[i] & 0xff) | (data[i + 1] << 8)) * 10000.0 / nAvg);
						data[i] = (byte) (value2 & 0xFF);
						data[i + 1] = (byte) (value2 >> 8 & 0xFF);

					}
				}
			}

		}

	}

	/**
	 * Writes queued file payloads into a preallocated .tmp file, reports progress for .mp4
	 * downloads, and on completion renames the file to its final name or deletes it.
	 */
	public class ThreadDownload extends Thread {
		volatile boolean bDownloading = false;
		long TOTAL_SIZE = 0;
		long videoCacheSize = 0;
		String utcName = "";
		String videoTemp = "";
		String videoName = "";

		/**
		 * size is the expected file length in bytes; 0 or less means unknown.
		 */
		public ThreadDownload(int size) {
			TOTAL_SIZE = size;
		}

		/**
		 * After a 0.5 s pause, removes any old final or temp file and opens the temp file in rws
		 * mode, so each write reaches storage before returning.
		 */
		@Override
		public void run() {
			utcName = parseVideoName(m_playbackUTCTime);
			videoTemp = utcName + ".tmp";
			videoName = utcName + getVideoSubName();
			Log.i(TAG,  this + ", " + utcName + " size:" + TOTAL_SIZE + " waiting 0.5s");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			RandomAccessFile writeFile = null;
			try {
				File f = new File(getStoragePath() + videoName);
				if (f.exists()) {
					f.delete();
				}
				final File tmp = new File(getStoragePath() + videoTemp);
				if (tmp.exists()) {
					tmp.delete();
				} else {
					tmp.getParentFile().mkdirs();
					tmp.createNewFile();
				}
				writeFile = new RandomAccessFile(tmp, "rws");
				// 预定目标文件大小
				if (TOTAL_SIZE > 0) {
					writeFile.setLength(TOTAL_SIZE);
				}
				writeFile.seek(0);
				Log.v(TAG, this + " START, [" + videoTemp + "] Created size="
						+ TOTAL_SIZE + " FIFO count=" + m_fifoFile.getNum());
			} catch (FileNotFoundException ex3) {
				Log.e(TAG, this + ", " + videoTemp + " FileNoteFound:" + ex3.toString());
			} catch (IOException ex2) {
				Log.e(TAG, this + ", " + videoTemp + " IOException:"
						+ ex2.toString());
			}

			bDownloading = true;
			while (m_bRunning && bDownloading) {
				// Data is only taken once a playback time is set; otherwise the loop waits 50 ms.
				// Progress is floor(bytes * 100 / total): 3,000,000 of 12,000,000 gives 25.
				if (m_fifoFile.getNum() > 0 && m_playbackUTCTime != 0) {
					byte[] data = m_fifoFile.removeHead();
					int length = data.length;
					try {
						writeFile.write(data, 0, length);
						videoCacheSize += (long) length;
						if (getVideoSubName().equals(".mp4")) {
							int prog = (int) Math
									.floor((videoCacheSize * 100) / TOTAL_SIZE);
							Ex_IOCTRLPlayRecordResp progressResp = new Ex_IOCTRLPlayRecordResp(prog,

									(int) videoCacheSize);
							updateRecvIOCtrl(8, progressResp.getByte());
						}

					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (Exception exx) {
						exx.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// When the device signals the end and the queue is empty, stopping runs on a new
				// thread, since manuel_stopDownload joins this one.
				if (m_bDownloadEnd && m_fifoFile.getNum() == 0) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							manuel_stopDownload(false);
						}
					}).start();

					break;
				}
			} // while (m_bRunning && bDownloading)

			try {
				if (writeFile != null) {
					writeFile.close();
				}
				Log.d(TAG, this + " Download complete FIFO receive "
						+ m_fifoFile.getTotalReceiveByte() + " byte cache:"
						+ videoCacheSize);
			} catch (IOException ex) {
				Log.e(TAG, this + " close file " + videoTemp + " IOException:"
						+ ex.toString());
			}
			// Download, and .mp4 playback, decide the file's fate: with a known size it is kept
			// only when exactly that many bytes arrived, and the download channel also reports
			// 0x14 (complete) or 0x15 (short) as type 8; without a known size it is kept when the
			// end was signalled.
			if (m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC || (getVideoSubName().equals(".mp4") && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC)) {
				Log.v(TAG, this + "Check receive data, content size:" + TOTAL_SIZE
						+ " total receive:" + m_fifoFile.getTotalReceiveByte());
				if (TOTAL_SIZE > 0) {
					downloadVideoRenameOrDelete(videoCacheSize == TOTAL_SIZE);
					if (m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC) {
						byte[] result = new byte[12];
						Arrays.fill(result, (byte) 0);
						result[0] = (byte) (videoCacheSize == TOTAL_SIZE ? 0x14
								: 0x15);
						updateRecvIOCtrl(8, result);
					}
				} else {
					downloadVideoRenameOrDelete(m_bDownloadEnd);
				}
			}

			// Clears the shared field only if it still refers to this thread.
			if (m_threadDownload == this) m_threadDownload = null; // Clean THis
			Log.d(TAG, this + " exit.");
		}
		
		private void downloadVideoRenameOrDelete(boolean rename) {
			if (rename) {
				renameDownloadVideo(videoTemp, videoName);
			} else {
				boolean ret = deleteDownloadVideo(videoTemp);
                    Log.v(TAG, videoTemp + " Delete temporary file:" + ret);
			}
		}

		/**
		 * Get temporary video file name which is used while downloading.
		 * 
		 * @return file name
		 */
		public String getVideoTempName() {
			return videoTemp;
		}

		/**
		 * Get Video file name which is expect to use to create file on storage.
		 * 
		 * @return file name
		 */
		public String getVideoName() {
			return videoName;
		}

		/**
		 * Joins without a time limit, then empties the file queue.
		 */
		public void stopThread() {
			Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);

			bDownloading = false;
			try {
				if (isAlive()) {
					try {
						join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (NullPointerException ex) {
			}
			if (!m_fifoFile.isEmpty()) {
				m_fifoFile.removeAll();
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "@"
					+ Integer.toHexString(hashCode());
		}
	}

    /**
     * Plays queued audio frames on the AudioTrack. Non-OV devices prebuffer: while fewer than
     * MAX_AUDIO_BUF_NUM frames wait, 640 bytes of silence are written every 4 ms; once reached,
     * the threshold drops to 1 so frames play until the queue empties, and buffering then starts
     * again.
     */
    class ThreadPlayAudio extends Thread {
        /**
         * Models flagged RVDP use a shorter queue (8 frames) and a smaller decode buffer (2048
         * bytes) than others (25 and 4200).
         */
        private final int MAX_AUDIO_BUF_NUM = mParam.isRVDP() ? 8 : 25;
        private final int MIN_AUDIO_BUF_NUM = 1;
        private final int MAX_AUDIOBUF = mParam.isRVDP() ? 2048 : 4200;
        /**
         * One ADPCM block of 160 bytes decodes to 640 bytes of 16-bit PCM.
         */
        private final int ADPCM_ENCODE_BYTE_SIZE = 160;
        private final int ADPCM_DECODE_BYTE_SIZE = 640;

        byte[] pRaw = new byte[MAX_AUDIOBUF];
        byte[] bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE];
        AVFrameHead stFrameHead = new AVFrameHead();
        volatile boolean bPlaying = true;

        long m_nFirstTickLocal_audio = 0;
        long m_nTick2_audio = 0;
        long m_nFirstTimestampDevice_audio = 0;

        int nNoPlayCount = 0;

        @Override
        public void run() {
            int nMaxBufNum = MAX_AUDIO_BUF_NUM;
            System.out.println("----ThreadPlayAudio going...");
            boolean bInitAudio = true;
            while (m_bRunning && bPlaying) {
                // While one-way intercom is active, incoming audio is discarded without playing.
                if (dropAudioData) {
                    m_fifoAudio.removeAll();
                    continue;//continue外部while循环

                } else {
                    int nNum = m_fifoAudio.getNum();
                    if (!isOvSerial()) {
                        if (nNum < nMaxBufNum) {
                            if (nMaxBufNum == MIN_AUDIO_BUF_NUM) {
                                nMaxBufNum = MAX_AUDIO_BUF_NUM;
                            }
                            try {
                                Thread.sleep(4);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Arrays.fill(bufTmp, (byte) 0x00);
                            if (null != m_AudioTrack && m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                m_AudioTrack.write(bufTmp, 0, bufTmp.length);
                            }
                            continue;//continuer外部while循环
                        } else {
                            nMaxBufNum = MIN_AUDIO_BUF_NUM;
                        }
                    }

                    if (m_bPlaybackPause && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
                        try {
                            Thread.sleep(6);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;//continuer外部while循环
                    }

                    byte[] pData = m_fifoAudio.removeHead();
                    if (null != pData && pData.length >= 16) {
                        stFrameHead.setData(pData, 0);

                        // The track is built from the first frame: OV devices at 16 kHz mono
                        // 16-bit, MODEL_GM8136 and MODEL_WAPP_LS at 8 kHz with the channel layout
                        // from the frame header, others at 8 kHz mono. The ADPCM decoder is seeded
                        // from the same header.
                        if (bInitAudio) {
                            deinitAudioDev();

                            boolean ret = false;
                            if (isOvSerial()) {
                                ret = initAudioDev(16000, 0, 1);
                            } else if (mParam.getModel() == ModelHelperSDK.MODEL_GM8136 || mParam.getModel() == ModelHelperSDK.MODEL_WAPP_LS)
                                ret = initAudioDev(8000, stFrameHead.getAdpcmPreSample(), 1);
                            else {
                                ret = initAudioDev(8000, 0, 1);
                            }

                            if (ret)
                                m_AudioTrack.play();
                            System.out.println("--initAudioDev(.)=" + ret
                                    + ",AdpcmPreSample=" + (int) stFrameHead.getAdpcmPreSample()
                                    + ",AudioIndex=" + stFrameHead.getAdpcmAudioIndex());
                            AdpcmCodec.resetDecoder(stFrameHead.getAdpcmPreSample(), stFrameHead.getAdpcmAudioIndex());
                            bInitAudio = false;
                        }
                        // strip the 16-byte frame header
                        int nLen = pData.length - 16;
                        System.arraycopy(pData, 16, pData, 0, nLen);

                        long nTimestampDevice = stFrameHead.getTimeStamp();
                        myDoAudioData(m_handleSession, stFrameHead.getCodecID(), nTimestampDevice, pData, nLen);
                    }
                }
            }
            System.out.println("===ThreadPlayAudio exit. 3");
            if (null != m_AudioTrack && m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
                try{
                    m_AudioTrack.stop();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                    return;
                }

                m_AudioTrack.flush();
            }
            System.out.println("===ThreadPlayAudio exit. 4");
        }

        /**
         * Joins without a time limit and drains the audio queue.
         */
        public void stopThread() {
            bPlaying = false;
            try {
                if (this.isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {

            }
            while (!m_fifoAudio.isEmpty()) {
                m_fifoAudio.removeHead();

            }
        }

        /**
         * Codec 1280 (ADPCM): each 160-byte block decodes to 640 bytes, as many blocks as fit the
         * raw buffer, so 480 bytes give three blocks and 1920 bytes written. Codec 1279 (16-bit
         * PCM) is amplified on two-way devices and written directly. Other codecs are dropped.
         */
        private void myDoAudioData(int nHandleSession, int nCodecID, long nTimestampDevice, byte[] pData, int nLen) {
            Log.v(TAG,"myDoAudioData, code id=" + nCodecID + " time stamp=" + nTimestampDevice + " data size=" + pData.length);
            switch (nCodecID) {
                case 1280: { //单声道4bit
                    //ADPCM（Adaptive Differential Pulse Code Modulation），自适应PCM。
                    // 与普通PCM编码不同，它既利用了音号本身的特性又利用了相邻取样间的相关性，因而在较低取样率下能够得到较好的音频质量。
                    int nPos = 0;
                    for (int i = 0; i < nLen / ADPCM_ENCODE_BYTE_SIZE && nPos + ADPCM_DECODE_BYTE_SIZE <= pRaw.length; i++) {
                        // After the first block, the data is shifted 160 bytes left so the next
                        // block always starts at offset 0.
                        System.arraycopy(pData, i == 0 ? 0 : ADPCM_ENCODE_BYTE_SIZE, pData, 0, nLen - i * ADPCM_ENCODE_BYTE_SIZE);
                        AdpcmCodec.decode(pData, ADPCM_ENCODE_BYTE_SIZE, bufTmp);
                        System.arraycopy(bufTmp, 0, pRaw, nPos, ADPCM_DECODE_BYTE_SIZE);
                        nPos += ADPCM_DECODE_BYTE_SIZE;
                    }
                    m_AudioTrack.write(pRaw, 0, nPos);
                }
                break;
                case 1279: { //单声道16bit
                    if (isBiDirectionalIntercomSupported()){
                        // The two-way gain applies while echo cancellation is on or intercom is
                        // running, the one-way gain otherwise.
                        if(audioRecordPara.isEnabled() || m_threadIntercom !=null)
                            AmplifyPCMData(pData,nLen,16, audioRecordPara.getAmpDtoA());
                        else
                            AmplifyPCMData(pData,nLen,16,audioRecordPara.getAmpDtoAOneWay());
                    }

                    m_AudioTrack.write(pData, 0, nLen);
                }
                break;
            }
        }

        // scales 16-bit little-endian PCM samples in place by gain, clamped to the 16-bit range
        private int AmplifyPCMData(byte[] audioData, int size, int nBitsPerSample,float gain) {
            if (16 == nBitsPerSample) {
                for (int i = 0; i + 1 < size; i+=2) {
                    long v = (long)(((audioData[i]&0xFF) | (audioData[i + 1] << 8)) * gain);
                    if (v>32767){
                        v = 32767;
                    }
                    if (v < -32768){
                        v = -32768;
                    }
                    audioData[i] = (byte)(v&0xFFL);
                    audioData[i + 1] = (byte)((v>>8)&0xFFL);
                }
            }
            return 0;
        }
    }

    /**
     * Takes frames from the video queue and decodes them, either onto the hardware decoder's
     * surface or into RGB565 bitmaps for listeners, paced by device timestamps.
     */
    class ThreadPlayVideo extends Thread {

        /**
         * Bytes of one 1920x1080 RGB565 frame, the size of the software output buffer.
         */
        public static final int MAX_FRAMEBUF = 1920 * 1080 * 2;

        private final int COE_BIG = 10;
        private final int COE_SMALL = 6;

        volatile boolean bPlaying = true;

        long mTick1 = 0;
        long recordingTick = 0;
        AVFrameHead stFrameHead = new AVFrameHead();
        boolean bFirstFrame_video = true;
        int[] out_4para = new int[4];
        byte[] out_bmp565 = new byte[MAX_FRAMEBUF];

        int bmpWidth = 0;
        int bmpHeight = 0;
        int bmpSizeInBytes = 0;
        /**
         * Placeholder until the decoder reports a size; replaced whenever the width changes.
         */
        Bitmap bmpLast = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
        ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);

        long m_nFirstTickLocal_video = 0;
        long m_nTick2_video = 0;
        long m_nFirstTimestampDevice_video = 0;
        long nLastDevTimeStamp = 0;

        /**
         * Empty-queue polls in picture mode; after about 151 polls 20 ms apart the capture times
         * out.
         */
        int fifoempty_count = 0;

        private boolean isHD = false;

        /**
         * Set by stopVideo before the player is stopped; ThreadRecvAVData skips no-video warnings
         * for a paused player.
         */
        volatile boolean paused = false;

        @Override
        public void run() {
            super.run();
            decodeVideo();
        }

        void decodeVideo() {

            // Hardware display waits for a new I-frame after each start, and the output buffer
            // starts empty.
            getIFrame = false;
            bytBuffer.clear();

            while (m_bRunning && bPlaying) {
                DebugName.Debug(DebugName.VIDEO_DISPLAY, "decodeVideo", "P2PDev", "m_fifoVideo.isEmpty()=" + m_fifoVideo.isEmpty());
                // An empty queue ends playback when the playback end is flagged and times out
                // picture mode; otherwise the loop polls every 4 ms.
                if (m_fifoVideo.isEmpty()) {
                    // channel 3 is playback
                    if (m_bPlaybackEnd && (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC)) {
                        updateAVListenerInfo(OM_IOCTRL_RECORD_PLAY_END, 0, 0);
                        break;
                    } else if (m_bGetRealPic) {
                        if (fifoempty_count <= 150) {
                            fifoempty_count++;
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        } else {
                            System.out.println("P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:" + dev_id1);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    P2PDev.this.stopGetOnePicFromRealStream();
                                }
                            }).start();
                            updateAVListenerInfo(OM_GET_ONE_PIC_TIMEOUT, 0, 0);
                            break;
                        }
                    } else {
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }

                fifoempty_count = 0;
                // While playback is paused the timestamp base is cleared, so pacing restarts from
                // the next frame after resume.
                if (m_bPlaybackPause && (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC)) {
                    m_nFirstTimestampDevice_video = 0;
                    try {
                        Thread.sleep(6);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                if (mTick1 == 0) {
                    mTick1 = System.currentTimeMillis();
                }
                if (recordingTick == 0) {
                    recordingTick = System.currentTimeMillis();
                }

                byte[] videoData = m_fifoVideo.removeHead();
                DebugName.Debug(DebugName.VIDEO_DISPLAY, "decodeVideo", "P2PDev", "videoData!=null?" + (videoData != null) + " bPlaying=" + bPlaying);
                if (videoData != null && bPlaying) {
                    // Decoding holds the static lock shared by all devices.
                    synchronized (m_syncObj) {
                        myDoVideoData(m_handleSession,videoData);
                    }
                }

                if (m_bGetRealPic && getIFrame) {
                    break;
                }
            }

            // The hardware decoder is released on exit and recreated lazily by getDecoder.
            if (HwH264Decoder.isUseHardwareDecoer()) {
                getDecoder().uninit();
                m_decoder = null;
            }
        }

        /**
         * Joins without a time limit, then drains the video queue.
         */
        public void stopThread() {
            bPlaying = false;
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
            }

            while (!m_fifoVideo.isEmpty()) {
                m_fifoVideo.removeHead();
            }
        }

        /**
         * Every 500 ms, and on the first frame, publishes the remote recording flag as the SD
         * state; every 3 s outside picture mode publishes online count, connect mode and
         * resolution, and marks frames taller than 480 as HD.
         */
        private void myDoVideoData(int nSessionHandle, byte[] pAVData) {
            DebugName.Debug(DebugName.VIDEO_DISPLAY, "myDoVideoData", "P2PDev", "pAVData=" + pAVData.length);
            stFrameHead.setData(pAVData, 0);

            long tick2 = System.currentTimeMillis();
            if ((tick2 - recordingTick > 500) || bFirstFrame_video) {
                recordingTick = tick2;
                updateAVListenerInfo2(STATUS_INFO_REMOTE_RECORDING, 0, stFrameHead.isRemoteRecording());
                sdCardStatus = stFrameHead.isRemoteRecording();
                notifyOnStatusUpdated(STATUS_UPDATE_REMOTE_RECORDING, getSDCardStatus());
            }

            DebugName.Debug(DebugName.VIDEO_DISPLAY, "myDoVideoData", "P2PDev", "!m_bGetRealPic=" + !m_bGetRealPic + " (tick2-mTick1)>3000=" + ((tick2 - mTick1) > 3000) + " bFirstFrame_video=" + bFirstFrame_video);
            if (!m_bGetRealPic && (((tick2 - mTick1) > 3000) || bFirstFrame_video)) {
                mTick1 = tick2;
                updateAVListenerInfo(STATUS_INFO_AV_ONLINENUM, stFrameHead.getOnlineNum(), m_nConnMode);
                notifyOnStatusUpdated(STATUS_UPDATE_ONLINE_NUMBER, stFrameHead.getOnlineNum());
                notifyOnStatusUpdated(STATUS_UPDATE_CONNECT_MODE, m_nConnMode);

                updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
                if (bmpHeight <= 480) {
                    isHD = false;
                } else {
                    isHD = true;
                }
            }

            int nSize = 0;
            int nCodecID = stFrameHead.getCodecID();
            int flag = stFrameHead.getFlag();
            // codec 3 is H.264; decoding starts at an I-frame
            if (nCodecID == 3 && (!bFirstFrame_video || flag == 0)) {
                // The first frame initializes the hardware decoder for live, non-picture,
                // non-playback viewing, else the software codec; a failed software init drops the
                // frame and the next one retries.
                if (bFirstFrame_video) {
                    int ret = 0;
                    if (!m_bGetRealPic && HwH264Decoder.isUseHardwareDecoer() && (m_nAVDataChannel != CHANNEL_PLAYBACK_DtoC)) {
                        initHwH264Decoder();
                        ret = 1;
                    } else {
                        ret = H264Codec.InitCodec((byte) 1);
                    }
                    if (ret < 0) {
                        return;
                    }
                    bFirstFrame_video = false;
                }

                // frameIndex counts frames since the last I-frame, wrapping after 20.
                if (flag == 0) {
                    frameIndex = 0;
                } else {
                    frameIndex = (frameIndex + 1) % 20;
                }
                // With frame dropping on and a backlog of at least 4 (HD) or 10 frames, the case
                // is chosen from r = (queued + frameIndex) % 21. Queue 12, index 5: r = 17 > 5, so
                // removeRemainCount(2). Queue 16, index 5: r = 0, so removeRemainCount(2) and
                // index 19. Queue 18, index 5: r = 2, so 18 - 2 = 16 goes to removeRemainCount.
                if ((isHD ? (bNeedDropPFrame && (m_fifoVideo.getNum() >= 4)) : (bNeedDropPFrame && (m_fifoVideo.getNum() >= 10)))) {
                    if (((m_fifoVideo.getNum() + frameIndex) % 21) > frameIndex) {
                        m_fifoVideo.removeRemainCount(2);
                        frameIndex = ((m_fifoVideo.getNum() + frameIndex) % 21) - 2;
                    } else if (((m_fifoVideo.getNum() + frameIndex) % 21) == 0) {
                        m_fifoVideo.removeRemainCount(2);
                        frameIndex = 19;
                    } else {
                        int discardCnt = 0;
                        discardCnt = m_fifoVideo.getNum() - ((m_fifoVideo.getNum() + frameIndex) % 21);
                        m_fifoVideo.removeRemainCount(discardCnt);
                        frameIndex = ((m_fifoVideo.getNum() + frameIndex) % 21) - discardCnt;
                    }
                }

                nSize = stFrameHead.getDataSize();
                // The declared payload must fit after the 16-byte header, otherwise the frame is
                // skipped.
                if (nSize < 0 || nSize > pAVData.length - 16) {
                    return;
                }
                if (flag == 0) {
                    getIFrame = true;
                }
                // The header is stripped in place; the loop then feeds the payload until the
                // decoder has consumed it all.
                System.arraycopy(pAVData, 16, pAVData, 0, pAVData.length - 16);
                while (nSize > 0) {
                    int count = 0;
                    // The hardware path takes the whole payload at once, so count equals nSize. In
                    // picture mode the first I-frame is decoded by software into snapshot and the
                    // capture stops.
                    if (HwH264Decoder.isUseHardwareDecoer() && (m_nAVDataChannel == CHANNEL_AVDATA_DtoC)) {
                        getDiffTimeStamp();
                        count = nSize;
                        if (isGetRealPic()) {
                            if (getIFrame) {
                                snapshot = decodeSnapshot(pAVData, nSize);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        P2PDev.this.stopGetOnePicFromRealStream();
                                    }
                                }).start();
                                updateAVListenerInfo(OM_GET_ONE_PIC_FROM_STREAM, 0, 0);
                                break;
                            }
                        }
                        DebugName.Debug(DebugName.VIDEO_DISPLAY, "CODECID_V_H264", "P2PDev", "getIFrame=" + getIFrame);
                        if (getIFrame) {
                            getDecoder().decodeFrame(pAVData, stFrameHead.getTimeStamp());
                            int width = getDecoder().getWidth();
                            int height = getDecoder().getHeight();
                            if (width > 0 && height > 0) {
                                updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, width, height);
                            }
                            updateAVListenerInfo(STATUS_INFO_GET_FRAME, 0, getDecoder().getDecodeOutputCount());
                            notifyOnStatusUpdated(STATUS_UPDATE_VIDEO, 1);
                            updateAVListenerVFrame(null);
                        }
                    } else {
                        // The software decoder reports bytes consumed, a picture-ready flag in
                        // out_4para[0], and width and height in out_4para[2] and out_4para[3].
                        count = H264Codec.H264Decode(out_bmp565, pAVData, nSize, out_4para);
                        //デコードエラー
                        if (count < 0 || !m_bRunning || !bPlaying) {
                            break;
                        }

                        if (out_4para[0] > 0) {
                            if (out_4para[2] > 0) {
                                // On a width change the frame is decoded again unless this is the
                                // first size, and bitmap, buffer view, frame size and listeners
                                // are updated.
                                if (out_4para[2] != bmpWidth) {
                                    if (bmpWidth != 0) {
                                        H264Codec.H264Decode(out_bmp565, pAVData, nSize, out_4para);
                                    }

                                    bmpWidth = out_4para[2];
                                    bmpHeight = out_4para[3];
                                    bmpSizeInBytes = (bmpWidth * bmpHeight) * 2;

                                    bmpLast = null;
                                    bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);

                                    bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);

                                    frameWidth = this.bmpWidth;
                                    frameHeight = this.bmpHeight;

                                    DebugName.Debug(DebugName.VIDEO_DISPLAY, "CODECID_V_H264", "P2PDev", "!m_bGetRealPic=" + !m_bGetRealPic);
                                    if (!m_bGetRealPic) {
                                        updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
                                    }
                                }
                            }

                            // Sleeps in 1 ms steps for as long as the device clock is ahead, if
                            // under 3 s, so frames appear at their recorded pace; picture mode
                            // does not wait.
                            long diffTimestamp_video = getDiffTimeStamp();
                            if (!m_bGetRealPic) {
                                if (diffTimestamp_video < 3000) {
                                    for (int i = 0; i < diffTimestamp_video; i++) {
                                        if (m_bRunning && bPlaying) {
                                            try {
                                                Thread.sleep(1);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Wrapped again because copyPixelsFromBuffer advances the buffer
                            // position.
                            bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
                            bmpLast.copyPixelsFromBuffer(bytBuffer);

                            // I-frames outside playback become the stored snapshot.
                            if (m_nAVDataChannel != CHANNEL_PLAYBACK_DtoC && (stFrameHead.getFlag() == 0)) {
                                snapshot = bmpLast;
                            }

                            if (m_bGetRealPic && getIFrame) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        P2PDev.this.stopGetOnePicFromRealStream();
                                    }
                                }).start();
                                updateAVListenerInfo(OM_GET_ONE_PIC_FROM_STREAM, 0, 0);
                                break;
                            }
                            updateAVListenerVFrame(bmpLast);

                            updateAVListenerInfo(STATUS_INFO_GET_FRAME, 0, 0);
                            notifyOnStatusUpdated(STATUS_UPDATE_VIDEO, 1);
                        }
                    }
                    // Unconsumed bytes move to the front for the next decode call.
                    nSize = nSize - count;
                    if (nSize > 0) {
                        System.arraycopy(pAVData, count, pAVData, 0, nSize);
                    } else {
                        nSize = 0;
                    }

                    if (!m_bRunning || !bPlaying) {
                        break;
                    }
                }
            }

        }

        /**
         * 1000 for differences 6 to 10, 100 less per step above 10 (never below 0), 1000 more per
         * step below 6: 12 gives 800, 3 gives 4000.
         */
        int getTimeCoefficient(int frameIndexDif) {
            int ret = 1000;
            if (frameIndexDif > COE_BIG) {
                ret = 1000 - ((frameIndexDif - COE_BIG) * 100);
            } else if (frameIndexDif < COE_SMALL) {
                ret = 1000 + ((COE_SMALL - frameIndexDif) * 1000);
            }
            if (ret <= 0) {
                return 0;
            }
            return ret;
        }

        /**
         * Device milliseconds since the base frame minus local milliseconds since then; positive
         * means the frame is early. Base device 1000 at local 50000, now device 1400 at local
         * 50300, gives 100. The base resets if unset or if either clock went backwards; in
         * playback a repeated timestamp is moved 45 ms on.
         */
        private long getDiffTimeStamp() {
            long CurrentTimestampDevice = stFrameHead.getTimeStamp();
            m_nTick2_video = System.currentTimeMillis();

            if (m_nFirstTimestampDevice_video == 0 || m_nFirstTickLocal_video == 0) {
                m_nFirstTimestampDevice_video = CurrentTimestampDevice;
                m_nFirstTickLocal_video = m_nTick2_video;
            }
            if (m_nTick2_video < m_nFirstTickLocal_video || CurrentTimestampDevice < m_nFirstTimestampDevice_video) {
                m_nFirstTimestampDevice_video = CurrentTimestampDevice;
                m_nFirstTickLocal_video = m_nTick2_video;
            }
            if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
                if (CurrentTimestampDevice == nLastDevTimeStamp) {
                    CurrentTimestampDevice = CurrentTimestampDevice + 45;
                }
            }
            nLastDevTimeStamp = CurrentTimestampDevice;

            return (CurrentTimestampDevice - m_nFirstTimestampDevice_video) - (m_nTick2_video - m_nFirstTickLocal_video);
        }

        /**
         * Decodes one frame with its own codec session and buffers, returning a blank 640x480
         * bitmap if init or decode fails.
         */
        private Bitmap decodeSnapshot(byte[] frameBuf, int nSize) {
            if (frameBuf == null) {
                return null;
            }

            int[] out_4para = new int[4];
            byte[] out_bmp565 = new byte[MAX_FRAMEBUF];
            ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);

            int bmpWidth = 0;
            int bmpHeight = 0;
            int bmpSizeInBytes = 0;

            Bitmap bmpLast = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);

            int ret = H264Codec.InitCodec((byte) 1);
            if (ret < 0) {
                return bmpLast;
            }

            int count = H264Codec.H264Decode(out_bmp565, frameBuf, nSize, out_4para);
            //デコードエラー
            if (count < 0) {
                return bmpLast;
            }

            if (out_4para[0] > 0) {
                if (out_4para[2] > 0) {
                    if (out_4para[2] != bmpWidth) {
                        bmpWidth = out_4para[2];
                        bmpHeight = out_4para[3];
                        bmpSizeInBytes = (bmpWidth * bmpHeight) * 2;
                        bmpLast.recycle();
                        bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);

                        bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
                        updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
                    }
                }
                bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
                bmpLast.copyPixelsFromBuffer(bytBuffer);
            } else {
                Log.e(TAG, "Decode snapshot raw data failure....");
            }

            H264Codec.UninitCodec();
            return bmpLast;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        }
    }

    // Reads control packets from channel 0 and hands them to the device handler.
    class ThreadRecvIOCtrl extends Thread {
        /**
         * Two 5 KiB buffers: one per read, one assembling the packet.
         */
        byte[] pIOData = new byte[MAX_SIZE_IOCTRL_BUF];
        byte[] pIODataTmp = new byte[MAX_SIZE_IOCTRL_BUF];
        int[] nRecvSize = new int[1];
        int nCurStreamIOType = 0;
        int nRet = 0;
        int[] arrReadTmp = new int[1];

        volatile boolean bRecvingIO = true;

        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();
        AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();

        /**
         * While running, read timeouts (-3) are retried until data arrives and any other result
         * ends the read. After a stop request, two non-zero results in a row give up with -3 and
         * size -2.
         */
        int readDataFromRemote(int handle, byte channel, byte[] pData, int[] nSize, int timeout) {
            int nActualReadSize = 0;
            int n = -1;
            int nErrCnt = 0;
            while (nActualReadSize < nSize[0]) {
                arrReadTmp[0] = nSize[0] - nActualReadSize; // 本次讀取前還剩多少
                n = PPPP_APIs.PPPP_Read(handle, channel, pIODataTmp, arrReadTmp, timeout);
                System.arraycopy(pIODataTmp, 0, pData, nActualReadSize, arrReadTmp[0]);
                nActualReadSize += arrReadTmp[0]; // 本次讀取完成之後數量
                if (bRecvingIO) {
                    // keep reading only while the read times out
                    if (n == -3) {
                        continue;
                    }
                    break;
                } else {
                    nErrCnt = (n == 0) ? 0 : (nErrCnt + 1);
                    if (nErrCnt >= 2) {
                        n = -3;
                        nRecvSize[0] = -2;
                        break;
                    }
                }
            }
            return n;
        }

        /**
         * Each packet: read the 4-byte length word, then the declared payload. Stream type 1 goes
         * unencrypted to myDoAuth; anything else is decrypted when AES is on and passed to
         * myDoIOCtrl, or dropped if decryption fails. Results -11 to -14 or an oversized packet
         * mark the session closed and end the loop.
         */
        @Override
        public void run() {
            super.run();

            do {
                nRecvSize[0] = 4;
                nRet = readDataFromRemote(m_handleSession, (byte) 0, pIOData, nRecvSize, 500);
                if (nRet == -13) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                    break;
                } else if (nRet == -12) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                    break;
                } else if (nRet == -14) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                    break;
                } else if (nRet == -11) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                    break;
                }

                // start process IO ctrl

                if (nRecvSize[0] > 0) {
                    pStreamIOHead.setData(pIOData);
                    nCurStreamIOType = pStreamIOHead.getStreamIOType();
                    nRecvSize[0] = pStreamIOHead.getDataSize();

                    if (nRecvSize[0] > MAX_SIZE_IOCTRL_BUF) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        break;
                    }

                    nRet = readDataFromRemote(m_handleSession, (byte) 0, pIOData, nRecvSize, 500);
                    if (nRet == -13) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        break;
                    } else if (nRet == -12) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        break;
                    } else if (nRet == -14) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        break;
                    } else if (nRet == -11) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        break;
                    }
                    if (nRecvSize[0] > 0) {
                        if (nRecvSize[0] > MAX_SIZE_IOCTRL_BUF) {
                            m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                            updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                            break;
                        }
                        if (nCurStreamIOType == 1) // auth command
                        {
                            p2pDevOpt.myDoAuth(m_handleSession, pIOData);
                        } else if (enableAES) // decrypt and handle ip cmd
                        {
                            int nResult = DecryptPacket(nCurStreamIOType, pIOData, nRecvSize[0]);
                            if (nResult < 0) {
                                System.out.println("ThreadRecvIOCtrl, DecryptPacket n=" + nResult);
                            } else {
                                p2pDevOpt.myDoIOCtrl(m_handleSession, pIOData);
                            }
                        } else { // handle ip cmd directly
                            p2pDevOpt.myDoIOCtrl(m_handleSession, pIOData);
                        }
                    }
                }
            } while (m_bRunning && bRecvingIO);

            // On exit the other workers' loop flags are cleared; they are not joined here.
            try {
                if (m_threadPlayAudio != null) {
                    m_threadPlayAudio.bPlaying = false;
                }
                if (m_threadPlayVideo != null) {
                    m_threadPlayVideo.bPlaying = false;
                }
                if (m_threadRecvAVData != null) {
                    m_threadRecvAVData.bRecving = false;
                }
                if (m_threadDownload != null) {
                    m_threadDownload.bDownloading = false;
                }
            } catch (NullPointerException unused) {}
        }

        /**
         * Joins without a time limit, so it must not run on this thread.
         */
        public void stopThread() {
            bRecvingIO = false;
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException unused) {}
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        }
    }

    // Reads audio/video/file data from the current data channel and queues it.
    class ThreadRecvAVData extends Thread {
        /**
         * Bytes from reads that did not time out, and a running average rate in bytes per second.
         */
        protected long totalReceiveByte = 0;
        long nExitTick0 = System.currentTimeMillis();
        protected long avgBps = 0;
        volatile boolean bRecving = false;

        byte[] pAVData = new byte[MAX_SIZE_BUF];
        byte[] pAVDataTmp = new byte[MAX_SIZE_BUF];
        int[] arrReadTmp = new int[1];

        int[] nRecvSize = new int[1];
        int nCurStreamIOType = 0;
        int nRet = 0;

        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

        /**
         * While receiving, timeouts are retried: once the playback end is flagged, the fourth
         * further timeout ends the stream with size -1; on the live channel a no-video event
         * (5213) is raised after 11 timeouts and every 10 after, unless the player is paused. The
         * first non-timeout result ends the call. After a stop request, two non-zero results in a
         * row give up with -3 and size -2.
         */
        int readDataFromRemote(int handle, byte channel, byte[] pData, int[] nSize, int timeout) {
            Log.v(TAG, "readDataFromRemote(): Start! size=" + nSize[0] + ", ");
            int nActualReadSize = 0;
            int n = -1;
            int nErrCnt = 0;
            int nEndWait = 0;
            int nNoVideoWarn = 0;
            while (nActualReadSize < nSize[0]) {
                arrReadTmp[0] = nSize[0] - nActualReadSize;
                n = PPPP_APIs.PPPP_Read(handle, channel, pAVDataTmp, arrReadTmp, timeout);
                Log.v(TAG, "readDataFromRemote(): Take " + pAVDataTmp.length + ", consume " + nActualReadSize);
                try {
                    System.arraycopy(pAVDataTmp, 0, pData, nActualReadSize,
                            arrReadTmp[0]);
                } catch (Exception e) {
                    Log.e(TAG, "readDataFromRemote(): out of buffer size!");
                    break;
                }
                nActualReadSize += arrReadTmp[0];
                if (bRecving) {
                    if (n == -3) {
                        if (m_bPlaybackEnd) {
                            if (nEndWait >= 3) {
                                Log.i(TAG, "readDataFromRemote(): timeout");
                                nRecvSize[0] = -1;
                                break;
                            }
                            nEndWait++;
                        }
                        if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
                            if (m_threadPlayVideo != null && m_threadPlayVideo.paused) {
                                nNoVideoWarn = 0;
                            }
                            if (nNoVideoWarn >= 10) {
                                nNoVideoWarn = 0;
                                updateAVListenerInfo(5213, 0, 0);
                            }
                            nNoVideoWarn++;
                        }
                    } else {
                        if (n < 0) {
                            Log.w(TAG, "ThreadRecvAVData, readDataFromRemote nRet=" + n);
                        }
                        totalReceiveByte += arrReadTmp[0];
                        break;
                    }
                } else {
                    nErrCnt = (n == 0) ? 0 : (nErrCnt + 1);
                    if (nErrCnt >= 2) {
                        n = -3;
                        nRecvSize[0] = -2;
                        break;
                    }
                }
            }
            return n;
        }

        protected long getAvgBps() {
            return avgBps;
        }

        /**
         * Runs at urgent-display priority until stopped or the session breaks.
         */
        @Override
        public void run() {
            super.run();
            Log.d(TAG, this + " start.");

            long timeDiff;
            AVFrameHead avFrameHead = new AVFrameHead();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            bRecving = true;
            while (bRecving && m_bRunning) {
                // Playback is throttled: with 50 or more queued frames the thread waits 45 ms
                // before reading.
                if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC
                        && m_fifoVideo.getNum() >= 50)
                {
                    try {
                        Thread.sleep(45);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                nRecvSize[0] = 4;
                nRet = readDataFromRemote(m_handleSession, m_nAVDataChannel,
                        pAVData, nRecvSize, 500);

                // Size -1 comes from the playback-end rule in readDataFromRemote.
                if (nRecvSize[0] == -1 /* playback end reached */) {
                    break;
                } else if (nRet == -13) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                    Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_TIMEOUT! nRet=" + nRet + ", " + m_devID);
                    break;
                } else if (nRet == -12) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                    Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_REMOTE! nRet=" + nRet + ", " + m_devID);
                    break;
                } else if (nRet == -14) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                    Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_CALLED! nRet=" + nRet + ", " + m_devID);
                    break;
                } else if (nRet == -11) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                    Log.w(TAG, this + " ERROR_PPPP_INVALID_SESSION_HANDLE! nRet=" + nRet + ", " + m_devID);
                    break;
                } else if (nRet < 0) {
                    Log.w(TAG, this + " Un-handle! nRet=" + nRet + ", " + m_devID);
                }


                if (nRecvSize[0] > 0) {
                    pStreamIOHead.setData(pAVData);
                    nCurStreamIOType = pStreamIOHead.getStreamIOType();
                    nRecvSize[0] = pStreamIOHead.getDataSize();

                    // A declared size beyond the 512 KiB buffer ends the session.
                    if (nRecvSize[0] < 0 || nRecvSize[0] > MAX_SIZE_BUF) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        Log.e(TAG, this + " out of buffer! nRecvSize=" + nRecvSize[0] + "(>524288), nCurStreamIOType=" + nCurStreamIOType);
                        break;
                    }

                    timeDiff = System.currentTimeMillis();
                    nRet = readDataFromRemote(m_handleSession,
                            m_nAVDataChannel, pAVData, nRecvSize, 500);
                    timeDiff = System.currentTimeMillis() - timeDiff;
                    if (nRecvSize[0] == -1 /* playback end reached */) {
                        break;
                    } else if (nRet == -13) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_TIMEOUT! nRet=" + nRet + ", " + m_devID);
                        break;
                    } else if (nRet == -12) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_REMOTE! nRet=" + nRet + ", " + m_devID);
                        break;
                    } else if (nRet == -14) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_CALLED! nRet=" + nRet + ", " + m_devID);
                        break;
                    } else if (nRet == -11) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
                        Log.w(TAG, this + " ERROR_PPPP_INVALID_SESSION_HANDLE! nRet=" + nRet + ", " + m_devID);
                        break;
                    } else if (nRet < 0) {
                        Log.w(TAG, this + " Un-handle! nRet=" + nRet + ", " + m_devID);
                    }

                    if (nRecvSize[0] > 0 && m_bRunning && bRecving) {
                        // Rate = (1000 / ms taken) * bytes with integer division, averaged with
                        // the previous value: 20000 bytes in 40 ms give 500000.
                        if (nRecvSize[0] > 0 && timeDiff > 0) {
                            int curWaveBps = (int) ((1000L / timeDiff) * nRecvSize[0]);
                            if (avgBps > 0 && curWaveBps > 0) {
                                avgBps = (avgBps + curWaveBps) / 2;
                            } else if (curWaveBps > 0) {
                                avgBps = curWaveBps;
                            }
                        }

                        if (enableAES) {
                            DecryptPacket(nCurStreamIOType, pAVData, nRecvSize[0]);
                        }

                        // Routing by stream type: audio (3) goes to the audio queue if sound is
                        // on; video (2) on the live channel goes to the video queue and, in
                        // picture mode, ends reading after an I-frame; playback video goes to the
                        // file queue for .mp4 and the player for .avi; type 5 always goes to the
                        // file queue.
                        if (nCurStreamIOType == 3) {
                            if (m_SoundOn) {
                                m_fifoAudio.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
                            }
                        } else if (nCurStreamIOType == 2) {
                            avFrameHead.setData(pAVData, 0);
                            if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
                                m_fifoVideo.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
                                if (isGetRealPic() && avFrameHead.getFlag() == 0) {
                                    break; // get a real picture from device, the
                                    // the connection is not used anymore
                                }
                            } else if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
                                if (getVideoSubName().equals(".mp4")) {
                                    unpackVideoPackageAndNotify(avFrameHead);
                                } else {
                                    m_fifoVideo.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
                                }
                            }
                        } else if (nCurStreamIOType == 5) {
                            avFrameHead.setData(pAVData, 0);
                            unpackVideoPackageAndNotify(avFrameHead);
                        } else {
                            Log.w(TAG, this + " receive unknow stream I/O type => " + nCurStreamIOType);
                        }
                    } else {
                        Log.w(TAG, this + " nRecvSize=" + nRecvSize[0] + ", m_bRunning=" + m_bRunning + ", bRecving=" + bRecving);
                    }
                } else {
                    Log.w(TAG, this + " nRecvSize=" + nRecvSize[0]);
                }

                // After a stop request the pass ends the loop either way: a failed read first logs
                // the buffer state, otherwise the download channel is force-closed once 8 s have
                // passed since the stop.
                if (!bRecving && nRet < 0) {
                    int[] writeSize = new int[1];
                    int[] readSize = new int[1];
                    int nCheck = PPPP_APIs.PPPP_Check_Buffer(m_handleSession, m_nAVDataChannel, writeSize, readSize);
                    Log.w(TAG, this + " PPPP_Check_Buffer ReadSize=" + readSize[0] + ", ret=" + nCheck);
                    break;
                } else if (!bRecving) {
                    long nExitTickSpan = System.currentTimeMillis() - nExitTick0;
                    Log.w(TAG, this + " m_nAVDataChannel=" + m_nAVDataChannel + ", nExitTickSpan=" + nExitTickSpan);
                    switch (m_nAVDataChannel) {
                        case CHANNEL_DOWNLOAD_DtoC:
                            if (nExitTickSpan >= 8000) {
                                PPPP_APIs.PPPP_ForceClose(m_handleSession);
                            }
                            break;
                        case CHANNEL_PLAYBACK_DtoC:
                            if (nExitTickSpan >= 3500)
                            {
                                break;
                            }
                            break;
                        case CHANNEL_AVDATA_DtoC:
                            if (nExitTickSpan >= 8000)
                            {
                                break;
                            }
                            break;
                    }
                }
            }

            // Clears the shared field, then tells dependent consumers to stop: the download writer
            // in picture or download mode, otherwise the players and any .mp4 writer.
            m_threadRecvAVData = null;

            try {
                if (m_bGetRealPic || m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC) {
                    if (m_threadDownload != null) {
                        m_threadDownload.bDownloading = false;
                    }
                } else {
                    if (m_threadPlayAudio != null) {
                        m_threadPlayAudio.bPlaying = false;
                    }
                    if (m_threadPlayVideo != null) {
                        m_threadPlayVideo.bPlaying = false;
                    }
                    if (m_threadDownload != null && getVideoSubName().equals(".mp4")) {
                        m_threadDownload.bDownloading = false;
                    }
                }
            } catch (NullPointerException unused) {}
            Log.d(TAG, this + " exit.");
        }

        /**
         * Queues the payload without its header; for .avi, the percentage from the frame header
         * and the bytes received so far go to control listeners as type 8.
         */
        private void unpackVideoPackageAndNotify(AVFrameHead avFrameHead) {
            // strip the 16-byte head
            System.arraycopy(pAVData, 16, pAVData, 0,
                    pAVData.length - 16);

            m_fifoFile.addLast(nCurStreamIOType, pAVData,
                    nRecvSize[0] - 16);

            if (getVideoSubName().equals(".avi")) {
                Ex_IOCTRLPlayRecordResp exRecv = new Ex_IOCTRLPlayRecordResp(
                        avFrameHead.getPercentage(),
                        m_fifoFile.getTotalReceiveByte());
                updateRecvIOCtrl(8,
                        exRecv.getByte());
                Log.v(TAG, "unpackVideoPackageAndNotify(): File_nNum=" + m_fifoFile.getNum()
                        + " DataSize=" + (nRecvSize[0] - 16)
                        + " " + exRecv.getPercentage() + "%");
            }
        }

        /**
         * Records the stop time for the 8 s force-close rule, then joins without a time limit.
         */
        public void stopThread() {
            Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
            bRecving = false;
            nExitTick0 = System.currentTimeMillis();

            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException unused) {}
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        }
    }


    /**
     * Waits for the device's auth reply, then starts the receive thread and the players the
     * channel needs and sends the start commands. Ends early on no network or a connect failure
     * code, and reports the connection state if authorization did not happen.
     */
    class ThreadStartAV extends Thread {
        /**
         * Cleared by stopThread to end the wait.
         */
        boolean bStarting = true;

        /**
         * Whether the start-video command is sent; audio is governed by bAudio.
         */
        boolean videoAutoStart = true;
        int resolution = 0;
        boolean bAudio = false;

        int callAnswer = 0;

        public ThreadStartAV(int resolution, boolean bAudio, int callAnswer) {
            this.resolution = resolution;
            this.bAudio = bAudio;
            this.callAnswer = callAnswer;
        }

        public ThreadStartAV(boolean videoAutoStart, boolean bAudio) {
            this.videoAutoStart = videoAutoStart;
            this.bAudio = bAudio;
        }

        public ThreadStartAV(boolean videoAutoStart, boolean bAudio, int callAnswer) {
            this.videoAutoStart = videoAutoStart;
            this.bAudio = bAudio;
            this.callAnswer = callAnswer;
        }

        @Override
        public void run() {
            super.run();

            m_bStartAV = true;


            // Counts 10 ms sleeps taken while no session exists; 1000 of them (10 s) end the wait.
            int nWaitTime = 0;
            while (bStarting) {

                if (false == ms_bNetworkAvailable) {
                    updateAVListenerInfo(CONN_INFO_NO_NETWORK, 0, 0);
                    break;
                }


                //StartVideo、StartAudio之前，确保已经收到认证包回复
                if (true == m_bAuthRespFromDev) {
                    break;
                }

                if (m_handleSession >= 0) {
                    //wait auth resp
                    continue;
                } else {
                    if (m_nConnInfo > CONN_INFO_CONNECTING && m_nConnInfo <= CONN_INFO_CONNECT_FAIL) {
                        updateAVListenerInfo(m_nConnInfo, 0, 0);
                        break;
                    }
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (++nWaitTime >= 1000) {
                    break;
                }
            }


            // Live needs the video player and, if requested, the audio player; .avi playback needs
            // both; .mp4 playback and download need only the receive thread.
            if (isAuthorized()) {

                synchronized (this) {
                    //开启音视频数据接收处理线程
                    if (null == m_threadRecvAVData) {
                        m_threadRecvAVData = new ThreadRecvAVData();
                        m_threadRecvAVData.start();
                    }


                    if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
                        //视频播放线程
                        if (null == m_threadPlayVideo) {

                            m_fifoVideo.removeAll();

                            m_threadPlayVideo = new ThreadPlayVideo();
                            m_threadPlayVideo.start();
                        }
                        //音频播放线程
                        if (null == m_threadPlayAudio && bAudio) {
                            m_fifoAudio.removeAll();
                            m_threadPlayAudio = new ThreadPlayAudio();
                            m_threadPlayAudio.start();
                        }
                    } else if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
                        if (getVideoSubName().equals(".avi")) {
                            //视频播放线程
                            if (null == m_threadPlayVideo) {
                                m_fifoVideo.removeAll();

                                m_threadPlayVideo = new ThreadPlayVideo();
                                m_threadPlayVideo.start();
                            }
                            //音频播放线程
                            if (null == m_threadPlayAudio) {
                                m_fifoAudio.removeAll();
                                m_threadPlayAudio = new ThreadPlayAudio();
                                m_threadPlayAudio.start();
                            }
                        }
                    }

                }

                // Start commands go out on the live channel, and for models below 4 on every
                // channel, with 10 ms between video and audio.
                if ((m_nAVDataChannel == CHANNEL_AVDATA_DtoC)
                        || (mParam.getModel() < 4)
                ) {
                    //开启视频
                    if (videoAutoStart) {
                        p2pDevOpt.startVideo(this.resolution, this.callAnswer);
                    }
                    //开启音频
                    if (bAudio) {
                        if (videoAutoStart) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        p2pDevOpt.startAudio();
                    }
                }
                // .mp4 playback first empties the file queue and waits 3 s, repeating until
                // nothing new arrived during the wait, then sends the playback start command
                // (version 0).
                if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
                    if (getVideoSubName().equals(".mp4")) {
                        while (true) {
                            Log.v("hsc", "m_fifoVideo.getNum() = " + m_fifoFile.getNum());
                            m_fifoFile.removeAll();
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (m_fifoFile == null || m_fifoFile.isEmpty()) {
                                break;
                            }
                        }
                    }

                    sendIOCtrl_playback(0);
                }

                //DownLoad
                if (m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC) {
                    sendIOCtrl_download(16);
                }

            } else {

                if (m_handleSession >= 0) {
                    m_nConnInfo = CONN_INFO_CONNECTING;
                } else {
                    m_nConnInfo = CONN_INFO_CONNECT_FAIL;
                }

                updateAVListenerInfo(m_nConnInfo, 0, 0);
            }


            m_bStartAV = true;
            m_threadStartAV = null;
        }

        public void stopThread() {
            Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
            bStarting = false;
            try {
                if (this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (java.lang.NullPointerException e) {

            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        }

    }

    class ThreadConnect extends Thread {

        public volatile boolean bManuReconnect = false;
        private static final int TIMEOUT = 10;

        private boolean bRunningThread = true;

        @Override
        public void run() {
            super.run();

            m_bRunning = true;

            int nConnFailed = 0;

            do {

                p2pDevOpt.myDoConnectBeforeCheck();

                if (m_handleSession >= 0) {

                    for (int i = 0; i < 200; i++) {
                        if (!m_bRunning) {
                            break;
                        }

                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!m_bRunning) {
                        break;
                    }

                    if (m_bAuthRespFromDev && !isAuthorized()) {
                        //认证失败不重连
                        break;
                    }

                } else {
                    resetCameraParameters();
                    resetAuthorizeStatus();
                    m_nConnInfo = CONN_INFO_CONNECTING;
                    updateAVListenerInfo(m_nConnInfo, 0, 0);

                    if (!m_bRunning) {
                        break;
                    }

                    boolean bExit = false;
                    int nWaitTime = 25;

                    if (mWaitTime_ms > 0) {
                        try {

                            int usedWaitTime = 0;
                            while (m_bRunning && !bManuReconnect) {
                                if (usedWaitTime < mWaitTime_ms) {
                                    if (mWaitTime_ms - usedWaitTime > nWaitTime) {
                                        Thread.sleep(nWaitTime);
                                    } else if (mWaitTime_ms - usedWaitTime > 0) {
                                        Thread.sleep(mWaitTime_ms - usedWaitTime);
                                    }
                                    usedWaitTime += nWaitTime;
                                    if (usedWaitTime >= mWaitTime_ms) {
                                        break;
                                    }

                                } else {
                                    break;
                                }
                            }

                            if (bManuReconnect) {
                                bManuReconnect = false;
                                bExit = true;
                            } else {
                                mWaitTime_ms = 0;
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (bExit) {
                        nConnFailed = 0;
                        continue;
                    }

                    if (!m_bRunning) {
                        break;
                    }

                    m_handleSession = PPPP_APIs.PPPP_Connect(m_devID, (byte) 1, 0);//开始连接

                    if (false == m_bRunning) {
                        break;
                    }


                    nConnFailed++;
                    if (m_handleSession < 0) {

                        //连接失败
                        if (m_handleSession == -4 ||
                                m_handleSession == -8) {
                            m_nConnInfo = CONN_INFO_CONNECT_WRONG_DID;
                            bExit = true;
                        } else {
                            m_nConnInfo = CONN_INFO_CONNECT_FAIL;
                            bExit = false;
                        }


                        updateAVListenerInfo(m_nConnInfo, m_handleSession, 0);

                        if (!m_bRunning) {
                            break;
                        }

                        if (bExit) {
                            break;
                        }

                        int waiTime = TIMEOUT;
                        if (nConnFailed >= 3) {
                            waiTime = 40;
                            nConnFailed = 0;
                        }

                        for (int i = 0; i < waiTime * 10; i++) {
                            if (!m_bRunning) {
                                break;
                            }

                            if (bManuReconnect) {
                                nConnFailed = 0;
                                bManuReconnect = false;
                                bExit = true;
                                break;
                            }
                            try {
                                Thread.sleep(25);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!m_bRunning) {
                            break;
                        }

                        continue;
                    }


                    st_PPPP_Session sInfo = new st_PPPP_Session();
                    if (PPPP_APIs.PPPP_Check(m_handleSession, sInfo) == 0) {
                        m_nConnMode = sInfo.getMode();
                    }

                    if (false == m_bRunning) {
                        break;
                    }

                    synchronized (this) {
                        //开启IOCTRL命令接收处理线程
                        if (null == m_threadRecvIOCtrl) {
                            m_threadRecvIOCtrl = new ThreadRecvIOCtrl();
                            m_threadRecvIOCtrl.start();
                        }
                    }

                    p2pDevOpt.myDoConnectAfterConnected();

                    nConnFailed = 0;
                }

            } while (bRunningThread);

            m_threadConnect = null;

            Log.d(TAG, "ThreadConnect.run(): " + this + " will done! @ " + dev_id1);

        }

        public void stopThread() {
            bRunningThread = false;
        }
    }
}
