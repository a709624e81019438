package com.lorsatec.sdk.p2p.device;
import android.util.Log;
import com.decoder.util.AESCodec;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.extend.AVFrameHead;
import com.lorsatec.sdk.p2p.device.extend.AVIOCtrlHead;
import com.lorsatec.sdk.p2p.device.extend.AVStreamIOHead;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLAVStream;
import com.lorsatec.sdk.p2p.device.intercom.AudioRecordPara;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import java.util.Arrays;

public class P2PDev
{

	private final  String TAG = P2PDev.class.getSimpleName()+"@"+Integer.toHexString(hashCode()) ;

	//////////////////////////////// 网络参数 ////////////////////////////////////
	/* 网络可用标识 */
	protected static boolean ms_bNetworkAvailable = false;
	/* 设备操作接口 */
	protected P2PDevBaseOpt p2pDevOpt;
	
	//////////////////////////////// 控制标识 ////////////////////////////////////
	/* 获取实时视频的一帧图像 */
	protected volatile boolean m_bGetRealPic = false;
	/* 回放视频暂停 */
	protected volatile boolean m_bPlaybackPause = false;
	/* 所有线程的运行循环标识 */
	protected volatile boolean m_bRunning = false;
	
	//////////////////////////////// 会话参数 ////////////////////////////////////
	/* 监控通道 */
	protected int m_nCurCamIndex = -1;
	/* 连接状态 */
	protected int m_nConnInfo = 5000;
	/* 连接等待时间 */
	protected int mWaitTime_ms = 0;
	/* 媒体会话句柄 */
	protected int m_handleSession = -1;
	/* 回放时间 */
	protected long m_playbackUTCTime = 0;
	/* 音频缓存 */
	protected FIFO m_fifoAudio = new FIFO();
	/* 视频缓存 */
	protected FIFO m_fifoVideo = new FIFO();
	/* 录像下载缓存 */
	protected FIFO m_fifoFile = new FIFO();
	/* 数据通道 */
	protected byte m_nAVDataChannel = 1;
	protected byte[] m_bytSessionKey = new byte[32];
	
	//////////////////////////////// 设备参数 ////////////////////////////////////
	/* 设备ID */
	protected String dev_id1 = "";
	/* 初始设备ID */
	protected String m_devID = "";
	/* 设备类型 */
	protected String deviceType = null;
	
	//////////////////////////////// 流参数 ////////////////////////////////////
	/* 起流标识 */
	protected boolean m_bStartAV = false;
	
	//////////////////////////////// Model相关 ////////////////////////////////////
	public ModelHelperSDK mParam = new ModelHelperSDK();
	
	//////////////////////////////// 播放线程 ////////////////////////////////////
	/* 录像下载线程 */
	protected ThreadDownload m_threadDownload = null;
	/* 对讲线程 */
	protected ThreadIntercom m_threadIntercom = null;
	/* 音频播放线程 */
	protected ThreadPlayAudio m_threadPlayAudio = null;
	/* 视频播放线程 */
	protected ThreadPlayVideo m_threadPlayVideo = null;
	/* 传感器摄像机下载线程 */
	protected ThreadSensorCamDownload m_threadSensorCamDownload = null;
	/* 下一个协议包的异或密钥 */
	private byte m_nextXorKeyForIO = (byte)0x02;
	
	
	//////////////////////////////// 连接线程 ////////////////////////////////////
	/* 连接线程 */
	protected ThreadConnect m_threadConnect = null;
	/* 视频请求线程 */
	protected ThreadStartAV m_threadStartAV = null;
	/* 视频数据接收线程 */
	protected ThreadRecvAVData m_threadRecvAVData = null;
	/* IO操作信息接收线程 */
	protected ThreadRecvIOCtrl m_threadRecvIOCtrl = null;
	
	/////////////////////////// Intercom /////////////////////////////////
	private static AudioRecordPara audioRecordPara = AudioRecordPara.getAudioRecordPara();
	private float intercomAmp = -1f;
	private float[] intercomAmpRange = { 2 , 3.5f , 5 };
	private int audioOutputMode = 0;
	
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
		Log.d(TAG, "abnormalDisconn(): m_handleSession=" + m_handleSession  );
		
		m_bGetRealPic = false;
		p2pDevOpt.releaseResources();
		if (m_handleSession < 0)
			return;
		
		waitThreadStop();
		
		m_bStartAV = false;
		m_handleSession = -1;
		m_nConnInfo = 5006;
	}
	
	/**
	 * 功能：开始连接设备
	 */
	
	public void startConn( int nTimeOutMilliSecond )
	{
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
		PPPP_APIs.PPPP_Connect_Break();
	}
	
	/**
	 * 断开媒体连接并释放资源
	 */
	
	public int stopConn(boolean bForce)
	{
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
						m_threadConnect.join(500);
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
		startAV(nInput , nChannelIndex , playbackTimeUTC , true , false) ;
	}
	
	public void startAV( int nInput , int nChannelIndex , long playbackTimeUTC , boolean filterA )
	{
		startAV(nInput , 0 , nChannelIndex , playbackTimeUTC , 0 , filterA) ;
	}
	
	/**
	 * 功能：启动传输线程
	 * @param nInput : 1 => 直播 , 2、3 => 按 playbackTimeUTC 取流
	 * @param nChannelIndex 通道
	 * @param playbackTimeUTC : 回放时间
	 */
	
	public void startAV( int nInput , int nExtendMode , int nChannelIndex , long playbackTimeUTC , int n_answer , boolean bVideo )
	{
		Log.d(TAG, "startAV(): avType=" + nInput + ", camIndex=" + nChannelIndex + ", playTimeUTC=" + playbackTimeUTC + "Call answer="+n_answer );
		
		synchronized (this) {
			if( m_threadStartAV == null )
			{
				m_fifoVideo.removeAll();
				m_fifoAudio.removeAll();
				m_fifoFile.removeAll();
				
				if( nInput == 1 )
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
					m_nAVDataChannel = 1;
					m_playbackUTCTime = 0;
				}
				else if( nInput == 2 )
				{
					m_nCurCamIndex = nChannelIndex;
					m_nAVDataChannel = 3;
					m_playbackUTCTime = playbackTimeUTC;
				}
				else if ( nInput == 3 )
				{
					m_nCurCamIndex = nChannelIndex;
					m_nAVDataChannel = 4;

					m_playbackUTCTime = playbackTimeUTC;
				}
				else
				{
					return ;
				}
				
				m_threadStartAV = new ThreadStartAV(nExtendMode , bVideo , n_answer);
				m_threadStartAV.start();
			}
		}

	}
	
	/**
	 * 功能：停止音视频传输
	 */
	
	public int stopAV()
	{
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
		if (m_nAVDataChannel == 3) { // 回放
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
	
	public int startGetOnePicFromRealStream()
	{
		if (mParam.getModel() == 1
				|| mParam.getModel() == 2 || mParam.getModel() == 0)
			return -1;
		
		if( m_bGetRealPic )
			return -1;
		if (m_handleSession < 0 || !isAuthorized() )
			return -2;

		int nRet = p2pDevOpt.startGetOnePicture();
		if (nRet < 0) return -2;
		
		m_nCurCamIndex = 0;
		m_nAVDataChannel = 1;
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
	
	protected void newThreadDownload( int nCurCamIndex )
	{
		m_threadDownload = new ThreadDownload(nCurCamIndex);
	}
	
	public void setAudioOutputMode(int mode) {
		audioOutputMode = mode;
		if (m_threadIntercom != null) {
			Ex_IOCTRLAVStream exIo = new Ex_IOCTRLAVStream(mode);
			byte[] btData = exIo.getBytes();
			sendIOCtrl(m_handleSession, 19,
					btData, btData.length, 4);
		}
	}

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
}
