package com.lorsatec.sdk.p2p.device;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;
import com.decoder.util.AESCodec;
import com.decoder.util.H264Codec;
import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.general.DebugLog;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.extend.AVIOCtrlHead;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLAVStream;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDoorChimeRingtone;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDoorbellSpeakerVolume;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLExtensionDoorbellFunctions;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLMotionMask;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecord;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorSetup;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLTimestamp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_ArmSetting;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import com.p2p.pppp_api.PPPP_APIs;
import java.util.Arrays;
import java.util.LinkedList;

public class P2PDev {
	/**
	 * The hash suffix tells instances apart in the log.
	 */
	private final String TAG = P2PDev.class.getSimpleName()+"@"+Integer.toHexString(hashCode());
	protected volatile boolean enableAES = true;
	
	protected int m_nCurCamIndex = -1;
	protected int m_handleSession = -1;
	protected P2PDevBaseOpt p2pDevOpt;

	protected long m_playbackUTCTime = 0;
	protected long lastSendIoTime = 0L;
	
	/**
	 * 3: playback, 4: download
	 */
	protected byte m_nAVDataChannel = 1;	
	protected String dev_id1 = "";		// for log

	protected boolean m_bEmailAlert = false;
	protected boolean m_bEventNotify = false;
	protected boolean m_bManuRecStatus = false;
	protected boolean m_bAutoDelRec = false;
	protected boolean m_bSoftAP = false;
	protected boolean m_bWifiCtrl = false;
	protected boolean m_bArmed = false;
	public ModelHelperSDK mParam = new ModelHelperSDK();


	private static boolean ppppInitialized = false;
	
	public static int initAll() {
		// ppppInitialized follows the status. AES and codec set-up run whether or not PPPP
		// initialization succeeded.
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
	
	public static int deinitAll() {
		int status = PPPP_APIs.PPPP_DeInitialize();
		if (status == 0) {
			// A failed de-initialization leaves the flag true. AES and codec cleanup still run.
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
		synchronized (m_avListener) {
			if (l != null) {
				// Null and already registered listeners are ignored, so each appears at most once.
				if(false == m_avListener.contains(l)) {
					m_avListener.addLast(l);
				}
			}
		}
	}

	public void unregAVListener(IAVListener l) {
		synchronized (m_avListener) {
			if (l != null && !m_avListener.isEmpty()) {
				// Matches by identity and removes one entry at most.
				for (int i = m_avListener.size() - 1; i >= 0; i--) {
					if (m_avListener.get(i) == l) {
						m_avListener.remove(i);
						return;
					}
				}
			}
		}
	}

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

	protected void updateAVListenerInfo(final int status, int arg0, int arg1) {
		notifyOnStatusUpdated(status, null);
		// The 5006 disconnect starts before the AV listeners hear the status and runs alongside
		// them.
		doSomethingBeforeUpdateAVInfo(status);
		synchronized (m_avListener) {
			// Runs newest-registered first. Walking backwards by index lets a listener unregister
			// itself from inside its callback. Other threads block on the list while callbacks
			// run.
			for (int i = m_avListener.size() - 1; i >= 0; i--) {
				m_avListener.get(i).updateAVInfo(status, this, arg0, arg1);
			}
		}
	}

	private void doSomethingBeforeUpdateAVInfo(int status) {
		// status 5006 drops the connection on a separate thread
		if(status == 5006){
			new Thread(new Runnable() {
				@Override
				public void run() {
					abnormalDisconn();
				}
			}).start();
		}
	}

	protected void updateAVListenerInfo2(int channel, int arg0, int arg1) {
		synchronized (m_avListener) {
			for (int i = m_avListener.size() - 1; i >= 0; i--) {
				m_avListener.get(i).updateAVInfo2(channel, this, arg0, arg1);
			}
		}
	}

	protected void updateAVListenerVFrame(Bitmap bmp) {
		// Only 640-wide frames from the software decoder are stretched. They are scaled to 640x360
		// (640*9/16) and keep their width.
		if(!HwH264Decoder.isUseHardwareDecoer() && bmp != null && mParam.isSupportWideScreen() && !isOvSerial() && bmp.getWidth() == 640 ){
			bmp = zoomImg(bmp,bmp.getWidth() , bmp.getWidth()*9/16);
		}
		synchronized (m_avListener) {
			for (int i = m_avListener.size() - 1; i >= 0; i--) {
				m_avListener.get(i).updateVFrame(bmp,this);
			}
		}
	}
	 private Bitmap zoomImg(Bitmap bm, int newWidth ,int newHeight){ 
	        int width = bm.getWidth(); 
	        int height = bm.getHeight(); 
	        Matrix matrix = new Matrix(); 
	        // Example: 640x480 scaled to 640x360 gives scaleWidth 1.0 and scaleHeight 0.75. A new
	        // filtered bitmap is returned.
	        float scaleWidth = ((float)newWidth)/width;  
	        float scaleHeight = ((float)newHeight)/height;
	        matrix.postScale(scaleWidth, scaleHeight);   
	        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true); 
	        return newbm; 
	    }

	public void updateRecvIOCtrl(int nType, byte[] ioCtrlData) {
		synchronized (m_recvIOCtrlListener) {
			for (int i = m_recvIOCtrlListener.size() - 1; i >= 0; i--) {
				m_recvIOCtrlListener.get(i).onRecvIOCtrlData(nType, this, ioCtrlData);
			}
		}
	}	
	/**
	 * Returns an empty array and notifies no one when nData is null, shorter than 16 bytes, or the
	 * declared size is negative or runs past the buffer. Listeners receive a copy of the payload,
	 * not nData.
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
		// -5000 means not connected or not authorized; -5003 means the model lacks the feature.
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
		if (this.isConnected() && isAuthorized() == true) {
			DebugName.Debug(DebugName.SIREN, "sendIOCtrl_fetchArmSetting", "P2PDev");
			byte[] btParam = new byte[8];
			// Queries with an 8-byte zero payload.
			int ret = this.sendIOCtrl(m_handleSession, 188, btParam,
					btParam.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_fetchArmSetting(): ret=" + ret);
			return ret;
		}
		return -5000;
	}
	
	public int sendIOCtrl_fetchDoorbellSpeakerVolume() {
		// These three fetches have no connection check of their own. sendIOCtrl returns -5001
		// while unauthorized.
		byte[] btParam = new byte[16];
		int ret = this.sendIOCtrl(m_handleSession, 200, btParam,
				btParam.length, 4);
		return ret;
	}
	
	public int sendIOCtrl_fetchExtensionDoorbellFunctions() {
		byte[] btParam = new byte[8];
		int ret = this.sendIOCtrl(m_handleSession, 196, btParam,
				btParam.length, 4);
		return ret;
	}

	public int sendIOCtrl_fetchDoorChimeRingtone() {
		byte[] btParam = new byte[8];
		int ret = this.sendIOCtrl(m_handleSession, 152, btParam,
				btParam.length, 4);
		return ret;
	}

	public int sendIOCtrl_SetDoorChimeRingtone(int doorChimeRingtone) {
		Ex_IOCTRLDoorChimeRingtone param = new Ex_IOCTRLDoorChimeRingtone();
		param.setRF433DoorChimeRingtone(doorChimeRingtone);
		byte[] btParam = param.getBytes();
		int ret = this.sendIOCtrl(m_handleSession, 97, btParam,
				btParam.length, 4);
		return ret;
	}
	
	/**
	 * "发送设备控制命令:布防/撤防"
	 */
	public int sendIOCtrl_ArmSetting(boolean state, String arg3) {
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRL_ArmSetting Setting = new Ex_IOCTRL_ArmSetting();
			byte[] btParam = Setting.getBytes(state, arg3);
			int ret = sendIOCtrl(m_handleSession, 186, btParam,
					btParam.length, 4);
			// The cached arm state changes only on a positive write result.
			// sendIOCtrl_SirenSetting sends this cached value back to the device.
			if (ret > 0) m_bArmed = state;
			DebugLog.d(TAG, "sendIOCtrl_ArmSetting(): ret=" + ret);
			return ret;
		}
		return -5000;
	}
	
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
	
	public int sendIOCtrl_SirenSetting(int mode,int wavFileIndex){
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRL_ArmSetting ArmSetting =new Ex_IOCTRL_ArmSetting();
			byte[] btParam = ArmSetting.getBytes(m_bArmed,mode,wavFileIndex);
			return sendIOCtrl(m_handleSession, 186, btParam, btParam.length, 4);
		}
		return -5000;

	}

	public int sendIOCtrl_DoorbellSpeakerVolume(int value){
		Ex_IOCTRLDoorbellSpeakerVolume doorbellSpeakerVolume = new Ex_IOCTRLDoorbellSpeakerVolume();
		byte[] btParam = doorbellSpeakerVolume.setOutVolume(value);
		return sendIOCtrl(m_handleSession, 198, btParam, btParam.length, 4);	
	}
	
	public int sendIOCtrl_ExtensionDoorbellfunctions(int preNotice,int message,int dooropenTipvoice){
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRLExtensionDoorbellFunctions extdoorbellfunctions = new Ex_IOCTRLExtensionDoorbellFunctions();
			byte[] btParam = extdoorbellfunctions.setData(preNotice,message,dooropenTipvoice);	
			return sendIOCtrl(m_handleSession, 194, btParam, btParam.length, 4);
		}
		return -5000;
	}
	
	public int sendIOCtrl_PlayVideo(int channelIndex, int nStreamType, int audioType) {
		byte[] btPlayParam = new Ex_IOCTRLAVStream(channelIndex, nStreamType, audioType).getBytes();
		return sendIOCtrl(m_handleSession, 1, btPlayParam, btPlayParam.length, 4);
	}

	/**
	 * "发送设备控制命令:设置移动侦测范围"
	 */
	public int sendIOCtrl_setMotionMaskBits(int high8bit, int low2bit) {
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

		
	public void sendIOCtrl_chgCamIndex(int nCamIndex, boolean audioOpened) {
		if (m_handleSession >= 0 && isAuthorized()) {
			// A repeated index does nothing. A negative index only stops the current streams and
			// keeps m_nCurCamIndex unchanged.
			if(this.m_nCurCamIndex == nCamIndex) {
				return;
			}
			// The current camera's video, and its audio when open, are stopped before the new one
			// starts. Writes are spaced by 10 ms, and audio starts after video.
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
		if (m_handleSession >= 0 && isAuthorized()) {
			int nRet = 0, nRet1 = 0, nRet2 = 0;
			// Cached switches are cleared before the query, so the old values are not kept while
			// the reply is pending.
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
					// Keeps a 4 ms gap between the type write and the value write. The buffer is
					// cleared again so only the value byte is set.
					Thread.sleep(4);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				Arrays.fill(buf, (byte) 0);
				buf[0] = value;
				nRet2 = this.sendIOCtrl(m_handleSession, 15,
						buf, 4, 4);
				// Combines both write results by bitwise AND. For example, 24 and 24 give 24.
				nRet = nRet1 & nRet2;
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
		// Valid only while the data channel is 3. The same camera index fills both channel fields.
		if (m_handleSession >= 0 && isAuthorized() && m_nAVDataChannel == 3) {
				int channel = m_nCurCamIndex;
				byte[] btParam = Ex_IOCTRLPlayRecord.parseConent(channel,    channel,  version, m_playbackUTCTime);
			
			int ret = this.sendIOCtrl(m_handleSession, 7, btParam, btParam.length,
					4);
			return ret;
		}
		return -5000;
	}

	public int sendIOCtrl_download(int version) {
		// Same request as playback, but only while the data channel is 4.
		if (m_handleSession >= 0 && isAuthorized() && m_nAVDataChannel == 4) {
			int channel = m_nCurCamIndex;
			byte[] btParam = Ex_IOCTRLPlayRecord.parseConent(channel,    channel,  version, m_playbackUTCTime);

			int ret = this.sendIOCtrl(m_handleSession, 7, btParam, btParam.length,
					4);
			return ret;
		}
		return -5000;
	}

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
	
	protected int sendAuthRequest_outer() {
		// Stream type 6 with no data is also allowed before authorization and is sent unencrypted.
		int retCode = sendIOCtrl(m_handleSession, 0, null, 0, 6);
		return retCode;
	}

	/**
	 * Builds a packet of a 20-byte header followed by the data and writes it
	 * to the session. Stream types 1 and 6 are allowed before authorization
	 * and are sent unencrypted.
	 */
	protected int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] data, int dataLen, int nStreamIOType) {
		if (dataLen >= 0 && nIOCtrlType >= 0) {
			if (nStreamIOType != 1 && nStreamIOType != 6 && !isAuthorized()) {
				return -5001;
			}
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
			int packetLen = dataLen + 20;
			byte[] packet = new byte[packetLen];
			Arrays.fill(packet, (byte) 0);
			// Bytes 0-2 hold dataLen + 16 in little-endian order, and byte 3 is then overwritten
			// with the stream type. For example, 8 data bytes give a 28-byte packet with 24 (0x18)
			// in byte 0.
			System.arraycopy(Packet.intToByteArray_Little(dataLen + 16), 0, packet, 0, 4);
			packet[3] = (byte) nStreamIOType;
			// Bytes 4-5 hold the IO control type, low byte first, so types above 0xFFFF are cut to
			// 16 bits.
			packet[4] = (byte) nIOCtrlType;
			packet[5] = (byte) (nIOCtrlType >>> 8);
			if (data != null) {
				// Bytes 6-7 hold the low 16 bits of dataLen. They stay zero when data is null, and
				// so do bytes 8-19.
				packet[6] = (byte) dataLen;
				packet[7] = (byte) (dataLen >>> 8);
				System.arraycopy(data, 0, packet, 20, dataLen);
			}
			// Encryption is applied after the header is filled in, so it covers the finished
			// packet. Stream types 1 and 6 are never encrypted.
			if (enableAES && nStreamIOType != 1 && nStreamIOType != 6) {
				EncryptPacket(packet, packetLen);
			}
			int nRet = PPPP_APIs.PPPP_Write(handleSession, (byte) 0, packet, packetLen);
			Log.d(TAG, "sendIOCtrl(): nRet=" + nRet + ", handleSession=" + handleSession + ", nStreamIOType="
					+ nStreamIOType + ", nIOCtrlType=0x" + Integer.toHexString(nIOCtrlType));
			return nRet;
		}
		return -5000;
	}

	// ********************************************************************************

	protected LinkedList<IAVListener> m_avListener = new LinkedList<IAVListener>();
	protected LinkedList<IRecvIOCtrlListener> m_recvIOCtrlListener = new LinkedList<IRecvIOCtrlListener>();
}
