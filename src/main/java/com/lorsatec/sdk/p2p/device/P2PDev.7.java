package com.lorsatec.sdk.p2p.device;
import android.os.Handler;
import android.util.Log;
import com.lorsatec.sdk.p2p.device.extend.AVFrameHead;
import com.lorsatec.sdk.p2p.device.extend.AVStreamIOHead;
import com.lorsatec.sdk.p2p.device.intercom.AudioRecordPara;
import com.lorsatec.sdk.p2p.device.io.DeviceInfo;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import com.p2p.pppp_api.PPPP_APIs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Wraps one device session: most commands go straight to p2pDevOpt, while this class owns the
 * video FIFO, the intercom thread and the event download thread.
 */
public class P2PDev {
    private static AudioRecordPara audioRecordPara = AudioRecordPara.getAudioRecordPara();
    protected DeviceInfo deviceInfo;
    protected Handler handler;
    protected P2PDevBaseOpt p2pDevOpt;
    protected int photoNumber;
    protected volatile boolean m_finalVideoData = false;
    protected volatile boolean enableAES = true;
    protected volatile boolean m_bRunning = false;
    protected int m_nCurCamIndex = -1;
    protected int m_nConnInfo = 5000;
    protected int m_handleSession = -1;
    protected long m_playbackUTCTime = 0L;
    protected FIFO m_fifoVideo = new FIFO();
    protected FIFO m_fifoFile = new FIFO();
    protected byte m_nAVDataChannel = 1;
    protected String m_devID = "";
    protected String loginAdminPassword = null;
    public ModelHelperSDK mParam = new ModelHelperSDK();
    protected ThreadIntercom m_threadIntercom = null;
    protected ThreadPlayVideo m_threadPlayVideo = null;
    protected ThreadSensorCamDownload m_threadSensorCamDownload = null;
    private float intercomAmp = -1.0F;
    private int audioOutputMode = 0;

    /**
     * The device is told to stop first. Then the playback thread is paused and stopped under its
     * own lock, and queued frames are cleared so a later start does not show them. The return
     * value is the device result only.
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

    public int setAdminPassword(String oldp, String newd) {
        return p2pDevOpt.setAdminPassword(oldp, newd);
    }

    public int fetchEventList(int timezone, long nFromUTC, long nToUTC) {
        return p2pDevOpt.fetchEventList(timezone, nFromUTC, nToUTC);
    }

    public int deleteEvent(int timezone, long beginUTC, int eventType, int fileIndex) {
        return p2pDevOpt.deleteEvent(timezone, beginUTC, eventType, fileIndex);
    }

    public int downloadEvent(int timezone, long beginUTC, int eventType, int fileIndex) {
        return p2pDevOpt.downloadEvent(timezone, beginUTC, eventType, fileIndex);
    }

    /**
     * Does nothing and returns 0 while an intercom thread exists. The amplifier value is set once,
     * -1 meaning unset, and is forced to 1.0 for bidirectional devices. The thread starts only on
     * a non-negative result.
     */
    public synchronized int startIntercom() {
        int ret = 0;
        if (m_threadIntercom == null) {
            if (intercomAmp == -1.0F) {
                intercomAmp = audioRecordPara.getAmpAtoD();
                if (mParam.isSupportBiDirectionalIntercom()) intercomAmp = 1.0F;
            }
            // Bidirectional devices get the audio output mode; others get the current camera
            // index.
            ret = p2pDevOpt.startIntercom(mParam.isSupportBiDirectionalIntercom() ? audioOutputMode : m_nCurCamIndex);
            if (ret >= 0) {
                m_threadIntercom = new ThreadIntercom();
                m_threadIntercom.start();
            }
        }

        return ret;
    }

    /**
     * With a delay, the stop runs 800 ms later on handler and this returns 0 at once, not the
     * device result.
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
     * The device stop comes before the thread is ended. Clearing the field lets startIntercom run
     * again.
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
     * Returns 0 until device info has been received.
     */
    public long getFreeSDCardCapacity() {
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo != null) return deviceInfo.getFreeSDCardCapacity();
        else return 0L;
    }

    /**
     * The password is kept whatever the authentication result.
     */
    public int authAdminPassword(String password) {
        loginAdminPassword = password;
        return p2pDevOpt.authAdminPassword(password);
    }

    //region File即時下載通訊
    class ThreadSensorCamDownload extends Thread {

        private FileOutputStream m_FileOutput;
        long nExitTick0 = System.currentTimeMillis();
        volatile boolean bDownloading = true;

        /**
         * 524288 bytes is 512 KiB. PPPP_Read fills pAVDataTmp, and each chunk is then copied into
         * pAVData at the current offset.
         */
        byte[] pAVData = new byte[524288];
        byte[] pAVDataTmp = new byte[524288];
        int[] arrReadTmp = new int[1];

        int[] nRecvSize = new int[1];
        int nCurStreamIOType = 0;

        int nRet = 0;
        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

        int count = 0;

        private int frameNumber = 0;
        private int eventType;

        public ThreadSensorCamDownload(int eventType, int frameNumber) {
            this.eventType = eventType;
            this.frameNumber = frameNumber;
        }

        /**
         * Reads until nRecvSize[0] bytes have arrived in pAVData. While downloading, only a -3
         * result reads again; any other result, success included, returns after that chunk. After
         * stopThread, two results in a row other than 0 set this thread's nRecvSize[0] to -2 and
         * return -3.
         */
        int readDataFromRemote(int handleSession, byte channel, byte[] pAVData, int[] nRecvSize, int timeout) {
            int ret = -1;
            int nReadSize = 0;
            int nRemoteCloseCount = 0;
            int nRetryTimes = 0;
            int maxRetry = 10;

            while (nReadSize < nRecvSize[0]) {
                // Asks only for the bytes still missing: if 4 are wanted and 1 has arrived, the
                // next read asks for 3.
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
                        if (m_nAVDataChannel == 1) {
                            if (nRetryTimes >= maxRetry) {
                                nRetryTimes = 0;
                            }
                            nRetryTimes++;
                        }
                        continue;
                    }
                } else //ForceClose模式
                {
                    // A successful read resets the count, so only back-to-back failures end the
                    // force-close wait.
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

        @Override
        public void run() {
            super.run();

            // Cleared first, so a finished earlier download is not taken for this one.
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

            // Names come from m_playbackUTCTime. Photos (eventType 1) also carry photoNumber, so
            // several photos of one event do not collide.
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
            }

            count = 0;
            new AVFrameHead();

            while (m_bRunning && this.bDownloading) {
                if (m_nAVDataChannel != 1) continue;

                // Each packet is a 4-byte header, read first. AVStreamIOHead gives its stream type
                // and the payload size for the second read.
                this.nRecvSize[0] = 4;

                this.nRet = readDataFromRemote(m_handleSession, m_nAVDataChannel, this.pAVData, this.nRecvSize, 500);

                if (this.nRecvSize[0] == -1) {
                    break;
                }

                // Results -13, -12, -14 and -11 each set connection info 5006, tell the listener,
                // and end the download.
                if (nRet == -13) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, this.nRet, 0);
                    System.out.println("ThreadSensorCamDownload: Session TimeOUT! " + nRet + "," + m_devID);
                    break;
                }
                if (nRet == -12) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, this.nRet, 0);
                    System.out.println("ThreadSensorCamDownload: Session Remote Close! " + nRet + "," + m_devID);
                    break;
                }
                if (nRet == -14) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, this.nRet, 0);
                    System.out.println("ThreadSensorCamDownload: myself called PPPP_Close! " + nRet);
                    break;
                }
                if (nRet == -11) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, this.nRet, 0);
                    System.out.println("ThreadSensorCamDownload: invalid_session! " + nRet);
                    break;
                }

                if (this.nRecvSize[0] > 0) {//HEADER OK
                    pStreamIOHead.setData(this.pAVData);
                    this.nCurStreamIOType = pStreamIOHead.getStreamIOType();
                    this.nRecvSize[0] = pStreamIOHead.getDataSize();

                    // The payload size must fit pAVData before the second read uses it as the
                    // target length.
                    if (this.nRecvSize[0] < 0 || this.nRecvSize[0] > this.pAVData.length) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, this.nRet, 0);
                        System.out.println("====ThreadSensorCamDownload, invalid data size=" + this.nRecvSize[0]
                                + ", nCurStreamIOType=" + nCurStreamIOType);
                        break;
                    }

                    this.nRet = readDataFromRemote(m_handleSession, m_nAVDataChannel, this.pAVData, this.nRecvSize, 500);

                    if (this.nRecvSize[0] == -1) {
                        break;
                    }

                    if (nRet == -13) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, this.nRet, 0);
                        System.out.println("ThreadSensorCamDownload: Session TimeOUT! " + m_devID);
                        break;
                    }
                    if (nRet == -12) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, this.nRet, 0);
                        System.out.println("ThreadSensorCamDownload: Session Remote Close! " + m_devID);
                        break;
                    }
                    if (nRet == -14) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, this.nRet, 0);
                        System.out.println("ThreadSensorCamDownload: myself called PPPP_Close!");
                        break;
                    }
                    if (nRet == -11) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, this.nRet, 0);
                        System.out.println("ThreadSensorCamDownload: invalid_session! " + nRet);
                        break;
                    }

                    if (this.nRecvSize[0] > 0 && m_bRunning && this.bDownloading) {

                        // Decryption works in place on the payload, before the size check and the
                        // 16-byte strip.
                        if (enableAES) DecryptPacket(this.nCurStreamIOType, this.pAVData, this.nRecvSize[0]);

                        if (this.nRecvSize[0] > 524288) {
                            m_nConnInfo = 5006;
                            updateAVListenerInfo(5006, this.nRet, 0);
                            System.out.println("====ThreadSensorCamDownload, nRecvSize>256*1024, nCurStreamIOType="
                                    + nCurStreamIOType);
                            break;
                        }

                        // Only stream types 2 and 5 with at least 16 bytes are counted and
                        // written; other packets are read and dropped.
                        if ((this.nCurStreamIOType == 2 || this.nCurStreamIOType == 5) && this.nRecvSize[0] >= 16) {
                            // strip the 16-byte frame header before storing the payload
                            System.arraycopy(this.pAVData, 16, this.pAVData, 0, this.pAVData.length - 16);

                            m_fifoFile.addLast(this.nCurStreamIOType, this.pAVData, this.nRecvSize[0] - 16);
                            count++;

                            byte[] nInfoBuf = new byte[12];
                            Arrays.fill(nInfoBuf, (byte) 0);
                            nInfoBuf[0] = 15;
                            // Progress percent: frame 3 of a 12-frame event gives 3 * 100 / 12 =
                            // 25. It relies on frameNumber being positive, and stays within 0..100
                            // while count does not pass frameNumber.
                            nInfoBuf[2] = (byte) (count * 100 / frameNumber);

                            updateRecvIOCtrl(8, nInfoBuf);
                            notifyOnCommandRecieved(9, (int) nInfoBuf[2]);

                            // The FIFO is emptied right after each add, so each frame goes to the
                            // file in the same pass it arrives.
                            byte[] pFileData = m_fifoFile.removeHead();
                            if (pFileData != null) {
                                try {
                                    m_FileOutput.write(pFileData);
                                } catch (IOException e) {
                                    System.out.println("ThreadSensorCamDownload  m_FileOutput.write fail");
                                    e.printStackTrace();
                                }
                            }

                            // The file counts as complete only when exactly frameNumber frames
                            // have been stored.
                            if (count == frameNumber) {
                                m_finalVideoData = true;
                                break;
                            }
                        }
                    }
                }

                // Keeps looping while downloading or while the last read was not negative. After
                // stopThread it logs the time since the stop, and names the channel once 8000 ms
                // have passed. Otherwise it logs the buffer state and leaves.
                if (this.bDownloading || nRet >= 0) //正常模式
                {
                    if (!this.bDownloading) //ForceClose模式
                    {
                        long nExitTickSpan = System.currentTimeMillis() - nExitTick0;
                        System.out.println("....ThreadSensorCamDownload  nExitTickSpan=" + nExitTickSpan);
                        if (nExitTickSpan >= 8000L) {
                            switch (m_nAVDataChannel) {
                                case 1:
                                    System.out.println("....ThreadSensorCamDownload  ForceClose. CHANNEL = Realtime AV");
                                    break;
                                case 3:
                                    System.out.println("....ThreadSensorCamDownload  ForceClose. CHANNEL = PLAYBACK");
                                    break;
                                case 4:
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
            // The stream is closed before the rename or delete below, so all written bytes are in
            // the file.
            try {
                m_FileOutput.close();
                System.out.println(videoTmp + " Close ThreadDownload, FILE_num=" + m_fifoFile.getNum());
            } catch (IOException e) {
                System.out.println(videoTmp + " Close ThreadDownload Fail:" + e.toString());
            }

            File file = new File(nDownloadFilePath, videoTmp);
            File newfile = new File(nDownloadFilePath, videoMp4);
            // The file keeps its final name only if every frame arrived and the download was not
            // stopped; otherwise the .tmp file is removed. A failed integrity check deletes the
            // renamed file and reports 22 and -4 instead of 20 and 0.
            if (m_finalVideoData && this.bDownloading) {
                boolean renameOK = file.renameTo(newfile); //rename tmp file to its final name
                System.out.println(videoTmp + " rename to " + videoMp4 + " renameOK=" + renameOK);

                int fileCode;
                if (checkIntegrity(newfile)) {
                    fileCode = 20;
                    notifyOnCommandRecieved(10, 0);
                } else {
                    fileCode = 22;
                    newfile.delete();
                    notifyOnCommandRecieved(10, -4);
                }

                byte[] fileInfo = new byte[12];
                Arrays.fill(fileInfo, (byte) 0);
                fileInfo[0] = (byte) fileCode;
                updateRecvIOCtrl(8, fileInfo);
            } else {
                boolean deleteOK = file.delete();
                System.out.println(videoTmp + " Delete completed=" + deleteOK);
            }

            // Clears the owner's reference when run() ends, on every path after the folder exists.
            m_threadSensorCamDownload = null;

            System.out.println("===ThreadSensorCamDownload exit." + m_devID);
        }

        /**
         * Sets the stop flag and the start tick for the force-close timer, then blocks until run()
         * has ended. Calling it from the download thread itself would wait forever.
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
         * Checks the leading bytes for the file's extension. A .jpg must start with FF D8. A .mp4
         * must start with three zero bytes, then one byte that is skipped, then the text ftypisom.
         * Any other name, or a read error, returns false.
         */
        private boolean checkIntegrity(File file) {
            boolean flag = false;
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                String fileHeader = file.getName().toLowerCase(Locale.getDefault()); //must be lowercase

                if (fileHeader.endsWith(".jpg")) {
                    // JPEG files start with 0xFF 0xD8
                    if ((dis.readByte() & 0xFF) == 0xFF && (dis.readByte() & 0xFF) == 0xD8) flag = true;
                } else if (fileHeader.endsWith(".mp4") && dis.readByte() == 0 && dis.readByte() == 0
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

    //endregion
}
