package com.lorsatec.sdk.p2p.device;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.extend.AVStreamIOHead;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOvDoorBellSetting;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOvRelayTrigger;
import com.lorsatec.sdk.p2p.device.intercom.AudioRecordPara;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import com.p2p.pppp_api.PPPP_APIs;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class P2PDev {
	
	private static AudioRecordPara audioRecordPara = AudioRecordPara.getAudioRecordPara();

	static protected boolean ms_bNetworkAvailable = false;
	static private final String RECORD_FOLDER_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/record";
	static private final String SNAPSHOT_FOLDER_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/snapshot";


	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.US);
	HandlerThread handlerThread = new HandlerThread("HandlerThread");
	protected Handler handler;
	protected int photoNumber;
	
	/**
	 * These flags are volatile because other threads read and write them.
	 */
	protected volatile boolean m_bGetRealPic = false;
	protected volatile boolean m_bEnterLiveView = false;
	protected volatile boolean enableAES		 = true;
	protected int m_nCurCamIndex = -1;
	protected int m_nConnInfo = 5000;
	/**
	 * A negative handle means there is no session, and the send methods then return -5000.
	 */
	protected int m_handleSession = -1; // 会话session句柄ID
	protected int mcuVersionInt = 0;
	protected int frameWidth = 0;
	protected int frameHeight = 0;

	protected long m_playbackUTCTime = 0;
	protected FIFO m_fifoAudio = new FIFO(); // 音频播放缓存
	protected FIFO m_fifoVideo = new FIFO(); // 视频buf
	protected FIFO m_fifoFile = new FIFO(); // 视频文件buf
	/**
	 * The AV channel is 1 for live view, 3 for playback and 4 for alarm record.
	 */
	protected byte m_nAVDataChannel = 1;

	protected String deviceType    = null;
	protected String loginAdminPassword = null;
	
	protected boolean bNeedDropPFrame = false;

	protected boolean ms_bWaitApConnected = false;

	public ModelHelperSDK mParam = new ModelHelperSDK();

	protected ThreadSensorCamDownload m_threadSensorCamDownload = null;
	protected ThreadStartAV m_threadStartAV = null;

	public boolean isRF433DoorChimeSupported() {
		// This is true only for OV-series devices whose type is RVDP-OCSRA, compared ignoring
		// case.
		if (true == isOvSerial() && deviceType != null && deviceType.equalsIgnoreCase("RVDP-OCSRA")) {
			return true;
		}
		else {
			return false;
		}
	}

	/** Returns the text of the first element named strTagName, or null if there is none. */
	protected String parseXMLTag(File fileXML, String strTagName) throws XmlPullParserException, IOException {
    	FileInputStream inputStream = new FileInputStream(fileXML);
    	XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, null);

        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            // Namespace processing is off, so a prefixed name must be matched with its prefix.
            // nextText throws if the element holds child elements.
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(strTagName)) {
                return parser.nextText();
            }
            parser.next();
        }
        return null;
	}

	/**
	 * The payload is one byte: 1 for bound, 0 for unbound.
	 */
	public void setCloudBinded(boolean value)      { sendIOCtrl_outer(252, new byte[]{ value == true ? (byte)1 : (byte)0 }, 1); }
	
	
	

    public String getFileNameExtension() {
    	String strExtension;
        if (checkSensorCam(getDev_id1()) || checkDdv(getDev_id1())) { strExtension = ".mp4"; }
        else                                                        { strExtension = ".avi"; }
        return strExtension;
    }

    /**
     * These folders use the first 11 characters of the device id. A shorter id throws
     * StringIndexOutOfBoundsException.
     */
    public String getRootFolderPath()     { return RECORD_FOLDER_PATH   + "/" + getDev_id1().substring(0, 11); }
    public String getSnapshotFolderPath() { return SNAPSHOT_FOLDER_PATH + "/" + getDev_id1().substring(0, 11); }
    public String getSdFolderPath()       { return RECORD_FOLDER_PATH   + "/" + getDev_id1().substring(0, 11) + "/sd"; }
    public String getCloudFolderPath()    { return RECORD_FOLDER_PATH   + "/" + getDev_id1().substring(0, 11) + "/cloud"; }

    public String getFirmwareFilePath()        { return getFirmwareFolderPath() + "/fw.bin"; }
    public String getFirmwareVersionFilePath() { return getFirmwareFolderPath() + "/version.xml"; }
    
    public String getFirmwareMD5FileUrl(File xmlFile) throws XmlPullParserException, IOException {
    	if (deviceType != null && deviceType.equalsIgnoreCase("SAPP-ES")) {
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/SAPPES/" + parseXMLTag(xmlFile, "image_md5");
    	}
    	else if (true == isRFSupported()) {
    		// RF devices get an extra folder named after mcuVersionInt/1000, so 2034 gives "2".
    		// The SAPP-ES check comes first and takes priority.
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + (mcuVersionInt/1000) + "/" + parseXMLTag(xmlFile, "image_md5");
    	}
    	else {
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + parseXMLTag(xmlFile, "image_md5");
    	}
    }
    public String getFirmwareFileUrl(File xmlFile) throws XmlPullParserException, IOException {
    	if (deviceType != null && deviceType.equalsIgnoreCase("SAPP-ES")) {
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/SAPPES/" + parseXMLTag(xmlFile, "image_file");
    	}
    	else if (true == isRFSupported()) {
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + (mcuVersionInt/1000) + "/" + parseXMLTag(xmlFile, "image_file");
    	}
    	else {
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + parseXMLTag(xmlFile, "image_file");
    	}
    }
    public String getFirmwareVersionFileUrl() {
    	if (deviceType != null && deviceType.equalsIgnoreCase("SAPP-ES")) {
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/SAPPES/version.xml";
    	}
    	else if (true == isRFSupported()) {
    		Log.v("hsc", "mcuVersionInt = " + mcuVersionInt);
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/" + (mcuVersionInt/1000) + "/version.xml";
    	}
    	else {
    		return "https://firmware.vendor.example/download/OV788/" + getDev_id1().substring(0, 4) + "/" + deviceType + "/version.xml";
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
            // The time part is 14 digits (yyyyMMddHHmmss) in the device's default zone. Only
            // photos (type 1) carry the order suffix.
            nameStr = "photo_" + dateToString(date, TimeZone.getDefault()) + "-" + PhotoOrder_ClipOrder + ".jpg";
        }
        else {
        	nameStr = "video_" + dateToString(date, TimeZone.getDefault()) + ".mp4";
        }
        return nameStr;
    }

    private String dateToString(long date, TimeZone timeZone) {
        Calendar calendar;
        if (timeZone == null) {
            calendar = Calendar.getInstance();
        } else {
            calendar = Calendar.getInstance(TimeZone.getDefault());
        }
        calendar.setTimeInMillis(date);

        // The formatter is always set to the default zone, so names reflect local time.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    public float getFrameAspectRatio() {
    	// The ratio is height over width, so 720/1280 gives 0.5625. Until the frame size is known,
    	// a fixed default is used.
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

	public void getExtendSetting() {
		byte[] extendInfoBuf = new byte[0];
		sendIOCtrl_outer(234, extendInfoBuf, 0);
	}
	@Deprecated
	public void doorOpen()                { sendIOCtrl_outer(208, new byte[]{}, 0); }
	@Deprecated
	public void doorOpenWithoutPower()    { sendIOCtrl_outer(210, new byte[]{}, 0); }
	public void setDid(String did) {
		byte[] arrDid = did.getBytes();
		sendIOCtrl_outer(174, arrDid, arrDid.length);
	}

	public int requestDeviceInfo() {
		byte[] reserved = new byte[4];
		Arrays.fill(reserved, (byte) 0);
		return sendIOCtrl_outer(5, reserved, reserved.length);
	}
	
	public int requestNetworkExtendInfo() {
        byte[] IOCTRLBuff = new byte[128];
        Arrays.fill(IOCTRLBuff, (byte) 0);
		return sendIOCtrl_outer(32768, IOCTRLBuff, IOCTRLBuff.length);
	}
    /**
     * 64-byte payload: the new code goes at offset 0 and the confirmation at offset 32. Neither is
     * truncated, so each must encode to at most 32 bytes. A longer confirmation throws.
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
    public int requestAuthenticateAdminPassword(String password) {
    	loginAdminPassword = password;
    	byte[] arrPassword = password.getBytes();
    	byte[] arrBuf      = new byte[40];
        Arrays.fill(arrBuf, (byte) 0);
        // Passwords longer than 32 bytes are cut off, and bytes 32-39 stay zero. The password is
        // stored before sending, whatever the result.
        System.arraycopy(arrPassword, 0, arrBuf, 0, arrPassword.length <= 32 ? arrPassword.length : 32);
		return sendIOCtrl_outer(47, arrBuf, arrBuf.length);
    }
    public int snedAuthenticateAdminPasswordUnlock() {
    	loginAdminPassword = null;
    	// OV-series devices unlock with command 182 and no payload. Other devices reuse command 47
    	// with a fixed user name in the same 40-byte layout.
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
    public int setRF433DoorChimeTrack(int iTrackIndex) {
    	// The track index is zero-based but sent one-based, so track 0 goes out as byte 1. Only
    	// the low byte is sent.
    	return sendIOCtrl_outer(256, new byte[]{ (byte)(iTrackIndex+1) }, 1);
    }
    

	public boolean isSensorSettingSupported()    { return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS"); }
	public boolean isPirSettingSupported()       { return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS"); }
	public boolean isWakeButtonSettingSupported(){ return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS"); }
	public boolean isBrightnessSupported()       { 
		// This is the exact inverse of the RVDP-BS DDV check used by the other feature tests.
		return  (checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS")) == false; 
	}
	public boolean isGetExtendSettingSupported() {
		return (checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS")); 
	}
	public boolean isSystemSettingSupported()    { return checkDdv(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("RVDP-BS"); }


	public static boolean checkPasswordStrength(String strPassword) {
		boolean thereIsUpper   = false;
		boolean thereIsLower   = false;

		// The password needs at least 8 chars, including at least one upper-case and one
		// lower-case letter. Digits and symbols are not required. "abcdefgH" passes and "abcdefgh"
		// fails. A null argument throws.
		if (strPassword.length() >= 8) {
			for (char c : strPassword.toCharArray()) {
				if      (Character.isUpperCase(c)) { thereIsUpper = true; if (thereIsLower == true) { return true; } }
				else if (Character.isLowerCase(c)) { thereIsLower = true; if (thereIsUpper == true) { return true; } }
			}
		}
		return false;
	}

	public String getLoginAdminPassword() { return loginAdminPassword; }

	private void initHandlerLooper() {
		// This may run only once, because starting a HandlerThread twice throws
		// IllegalThreadStateException. getLooper blocks until the thread's looper exists.
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {};
	}

	
	public int sendFirmwareFile(int offset, byte[] buf, int dataSize, int timeout) {
		int[] IReadSize    = new int[1];
    	int[] IWriteSize   = new int[1];
    	byte[] arrSendData = null;
    	byte[] arrPacket   = null;
    	int ret;

		int i;
		// Without a session or authorization, this returns -5000 before any waiting.
		if (m_handleSession < 0 || !isAuthorized()) {
			return -5000;
		}

		if (dataSize < 0 || offset < 0) {
			return -5000;
		}

    	if (!isAuthorized()) { return -5001; }
        // wait until the send buffer has room; an interrupted wait is retried without using up an attempt
        i = timeout;
        // Each counted attempt takes about 100 ms (30 ms, a check, then 70 ms), so timeout 50
        // waits about 5 s. The wait ends once fewer than 10 KiB are queued for writing. A timeout
        // of 0 or less returns -1 without writing.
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
		// Byte 3 is overwritten with the packet type after the length is copied in, so only the
		// low three bytes of the length remain. For example, dataSize 1024 gives a length of 1040
		// (the 16 header bytes after the first 4 plus the data) and a 1044-byte packet.
		arrSendData[3] = 5;
		arrSendData[12] = (byte) dataSize;
		arrSendData[13] = (byte) (dataSize >>> 8);
		arrSendData[14] = (byte) (dataSize >>> 16);
		arrSendData[15] = (byte) (dataSize >>> 24);
		arrSendData[16] = (byte) offset;
		arrSendData[17] = (byte) (offset >>> 8);
		arrSendData[18] = (byte) (offset >>> 16);
		arrSendData[19] = (byte) (offset >>> 24);
    	// A null buf sends the 20-byte header followed by dataSize zero bytes. A buf shorter than
    	// dataSize makes arraycopy throw.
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
        // Only the low byte of packetType, the low 16 bits of cmd and the low byte of photoNumber
        // are sent.
        arrSendData[3] = (byte) packetType;
        arrSendData[4] = (byte) cmd;
        arrSendData[5] = (byte) (cmd >>> 8);
        // The size field is filled only when data is present. With null data the packet still
        // carries dataSize zero bytes, but bytes 6-7 stay 0.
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
	
	public int sendSensorCamDownloadIOCtrl_outer(int cmd, byte[] data, int dataSize, int photoNumber) {

		if (m_handleSession < 0 || !isAuthorized()) {
			return -5000;
		}
			
		// Packet type 4 always needs authorization and is encrypted whenever enableAES is set.
		return sendSensorCamDownloadIOCtrl(m_handleSession, cmd, data, dataSize, 4, photoNumber);
	}


	public void startSensorCamDownload(int nCamIndex, long playbackUTCTime, int index, int count, int photoNumber) {
		synchronized (this) {
			this.photoNumber = photoNumber;
			// photoNumber is updated even while a download runs, but the other arguments only take
			// effect when a new thread is created. This block and startAV lock on the same object.
			if (m_threadSensorCamDownload == null) {
				m_nCurCamIndex  = nCamIndex;
				m_nAVDataChannel = 1;
				m_playbackUTCTime = playbackUTCTime;
				m_threadSensorCamDownload = new ThreadSensorCamDownload(index, count);
				m_threadSensorCamDownload.start();
			}
		}
	}
	
	
	private int readDataFromRemote(int handleSession, byte channel, byte[] readbuf, int[] IReadSize, int timeOutMillSecond) {
        int startPos = 0;
        int[] ReadSize = new int[1];
        byte[] dataBuff = new byte[524288];

        int nRet = -1;
        // Reads until IReadSize[0] bytes have arrived, using a 512 KiB scratch buffer for each
        // read. The bytes from a failed read are still copied before the loop stops. If readbuf is
        // too small, the copy throws, and the loop logs and stops with the last read's result.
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
        byte[] DataBuff = new byte[524288];
        int[] WriteSizeRef = new int[1];
        int[] ReadSizeRef1 = new int[1];
        AVStreamIOHead FrameHead = new AVStreamIOHead();
        int failCount = 0;

        PPPP_APIs.PPPP_Check_Buffer(m_handleSession,(byte) 0x01,WriteSizeRef,ReadSizeRef1);
        // Each round reads a 4-byte head, then a body of the size that head gives. The loop stops
        // when channel 1 has nothing left to read, or after nMaxFailCount + 1 failed reads. A
        // negative nMaxFailCount skips the loop.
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
    

	public void startAV(int type, int nCamIndex, long playbackUTCTime, boolean startAudio, boolean startVideo) {
		startAV(type, nCamIndex, playbackUTCTime, startAudio, startVideo, 0);
	}
	/**
	 *
	 * @param type
	 *            live view: 1, playback: 2, alarm record: 3; other values are ignored
	 * @param nCamIndex
	 * @param startAudio
	 * @param startVideo
	 */
	public void startAV(int type, int nCamIndex, long playbackUTCTime, boolean startAudio, boolean startVideo, int secondZero) {
		System.out.println("P2PDev, startAV, camIndexFistStart=" + nCamIndex);

		synchronized (this) {
			// Only one AV thread runs at a time. While one is running, a call is ignored entirely
			// and its buffers are not cleared.
			if (m_threadStartAV == null) {
				// 开启画面数据线程时清空旧的视频和音频buf
				m_fifoVideo.removeAll();
				m_fifoAudio.removeAll();
				m_fifoFile.removeAll();
				
				if (type == 1) {
					// Live view first stops any one-shot grab from the real stream. It uses
					// channel 1 with no playback time.
					if (m_bGetRealPic == true) { stopGetOnePicFromRealStream(); }
					System.out.println("  startAV(..), m_bGetRealPic=" + m_bGetRealPic);
					m_nCurCamIndex   = nCamIndex;
			        m_nAVDataChannel = 1;
					m_playbackUTCTime = 0;
				}
				else if (type == 2) {
					m_nCurCamIndex   = nCamIndex;
					m_nAVDataChannel = 3;
					m_playbackUTCTime = playbackUTCTime;
				}
				else if (type == 3) {
					m_nCurCamIndex   = nCamIndex;
					m_nAVDataChannel = 4;
					m_playbackUTCTime = playbackUTCTime;
				}
				else { return; }

		        m_threadStartAV = new ThreadStartAV(startAudio, startVideo, secondZero);
		        m_threadStartAV.start();
			}
		}
	}


	
	public void setNeedDropPFrame(boolean needDropPFrame) { bNeedDropPFrame = needDropPFrame; }
	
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
}
