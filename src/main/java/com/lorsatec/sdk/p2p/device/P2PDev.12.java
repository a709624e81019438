package com.lorsatec.sdk.p2p.device;

import android.util.Log;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;

/**
 * @discription: 管理设备类
 */
public class P2PDev {

    /**
     * Shared by all devices. While it is false, a start request reports 5002 and gives up.
     */
    protected static boolean ms_bNetworkAvailable = false;

    /**
     * The hash tells instances apart in the log.
     */
    private final String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());

    public ModelHelperSDK mParam = new ModelHelperSDK();

    protected volatile boolean m_bAuthRespFromDev = false;
    protected volatile boolean m_bRunning = false;
    protected int m_nConnInfo = 5000;
    protected int m_nConnMode = -1;
    protected int mWaitTime_ms = 0;
    /**
     * Negative means no session. After a failed connect it holds the error the connect returned.
     */
    protected int m_handleSession = -1;
    protected String dev_id1 = "";
    protected String m_devID = "";
    protected boolean m_bStartAV = false;


    protected FIFO m_fifoAudio = new FIFO();
    protected FIFO m_fifoVideo = new FIFO();
    protected FIFO m_fifoFile = new FIFO();


    //音视频数据的通道 (1: 实时, 3: SD卡回放, 4: 下载)
    protected byte m_nAVDataChannel = 1;

    protected ThreadPlayAudio m_threadPlayAudio = null;
    protected ThreadPlayVideo m_threadPlayVideo = null;
    protected ThreadConnect m_threadConnect = null;
    protected ThreadStartAV m_threadStartAV = null;
    protected ThreadRecvAVData m_threadRecvAVData = null;
    protected ThreadRecvIOCtrl m_threadRecvIOCtrl = null;


    protected P2PDevBaseOpt p2pDevOpt;


    class ThreadStartAV extends Thread {
        boolean bStarting = true;

        boolean videoAutoStart = true;
        int resolution = 0;
        boolean bAudio = false;

        int mConsumedRVDPAudioNotification = 0;

        public ThreadStartAV(int resolution, boolean bAudio, int mConsumedRVDPAudioNotification) {
            this.resolution = resolution;
            this.bAudio = bAudio;
            this.mConsumedRVDPAudioNotification = mConsumedRVDPAudioNotification;
        }

        public ThreadStartAV(boolean videoAutoStart, boolean bAudio) {
            this.videoAutoStart = videoAutoStart;
            this.bAudio = bAudio;
        }

        public ThreadStartAV(boolean videoAutoStart, boolean bAudio, int mConsumedRVDPAudioNotification) {
            this.videoAutoStart = videoAutoStart;
            this.bAudio = bAudio;
            this.mConsumedRVDPAudioNotification = mConsumedRVDPAudioNotification;
        }

        @Override
        public void run() {
            super.run();

            m_bStartAV = true;


            int nWaitTime = 0;
            while (bStarting) {

                if (false == ms_bNetworkAvailable) {
                    updateAVListenerInfo(5002, 0, 0);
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
                    // 5001 means still connecting, so keep waiting. 5002 to 5005 are final and are
                    // passed to the listener.
                    if (m_nConnInfo > 5001 && m_nConnInfo <= 5005) {
                        updateAVListenerInfo(m_nConnInfo, 0, 0);
                        break;
                    }
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Without a session the wait gives up after 1000 passes of 10 ms, about 10 s.
                if (++nWaitTime >= 1000) {
                    break;
                }
            }


            if (isAuthorized()) {

                synchronized (this) {
                    //开启音视频数据接收处理线程
                    if (null == m_threadRecvAVData) {
                        m_threadRecvAVData = new ThreadRecvAVData();
                        m_threadRecvAVData.start();
                    }


                    if (m_nAVDataChannel == 1) {
                        //视频播放线程
                        if (null == m_threadPlayVideo) {

                            // Clear stale frames before a new player starts taking from the queue.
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
                    } else if (m_nAVDataChannel == 3) {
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

                // Start requests go out for live view, or for any channel on models below 4.
                if ((m_nAVDataChannel == 1)
                        || (mParam.getModel() < 4)
                ) {
                    //开启视频
                    if (videoAutoStart) {
                        p2pDevOpt.startVideo(this.resolution, this.mConsumedRVDPAudioNotification);
                    }
                    //开启音频
                    if (bAudio) {
                        // Leave 10 ms between the video and audio start requests when both are
                        // sent, video first.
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
                if (m_nAVDataChannel == 3) {
                    // For .mp4 playback, discard file data every 3 s until a whole 3 s wait brings
                    // none, then request playback.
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
                if (m_nAVDataChannel == 4) {
                    sendIOCtrl_download(16);
                }

            } else {

                // Not authorized: report 5001 if a session is still open, 5005 if none exists.
                if (m_handleSession >= 0) {
                    m_nConnInfo = 5001;
                } else {
                    m_nConnInfo = 5005;
                }

                updateAVListenerInfo(m_nConnInfo, 0, 0);
            }


            m_bStartAV = true;
            // Cleared so that a later start can create a new thread.
            m_threadStartAV = null;
        }

        /**
         * Ends the wait loop and blocks until run() returns, including the start-up steps after
         * the loop.
         */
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

                    // With a session open, idle up to 200 × 25 ms = 5 s, leaving early once
                    // m_bRunning drops, then run the checks again.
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

                    // An auth reply that arrived but did not grant access ends the loop instead of
                    // reconnecting.
                    if (m_bAuthRespFromDev && !isAuthorized()) {
                        //认证失败不重连
                        break;
                    }

                } else {
                    // Session lost: drop camera parameters and auth state before reporting 5001
                    // and reconnecting.
                    resetCameraParameters();
                    resetAuthorizeStatus();
                    m_nConnInfo = 5001;
                    updateAVListenerInfo(m_nConnInfo, 0, 0);

                    if (!m_bRunning) {
                        break;
                    }

                    boolean bExit = false;
                    int nWaitTime = 25;

                    // A set mWaitTime_ms delays the next connect once, in 25 ms slices. For 60 ms
                    // it sleeps 25, 25, then the remaining 10. A manual reconnect cuts the wait
                    // short and starts the pass over without connecting, while a full wait clears
                    // the delay.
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
                        // In a do-while, continue still tests bRunningThread before the next pass.
                        continue;
                    }

                    if (!m_bRunning) {
                        break;
                    }

                    m_handleSession = PPPP_APIs.PPPP_Connect(m_devID, (byte) 1, 0);//开始连接

                    if (false == m_bRunning) {
                        break;
                    }


                    // Counted before the result is known. A successful connect resets it further
                    // down.
                    nConnFailed++;
                    if (m_handleSession < 0) {

                        //连接失败
                        if (m_handleSession == -4 ||
                                m_handleSession == -8) {
                            m_nConnInfo = 5003;
                            bExit = true;
                        } else {
                            m_nConnInfo = 5005;
                            bExit = false;
                        }


                        updateAVListenerInfo(m_nConnInfo, m_handleSession, 0);

                        if (!m_bRunning) {
                            break;
                        }

                        if (bExit) {
                            break;
                        }

                        // Back-off after a failed attempt, counted in 25 ms ticks: 10 gives 100
                        // ticks, about 2.5 s, and every third failure waits 40, about 10 s, and
                        // restarts the failure count.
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
                    // The mode is recorded only when the check returns 0. Otherwise the previous
                    // value stays.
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

        /**
         * Only ends the loop after the current pass and does not wait for it. Clearing m_bRunning
         * stops it sooner.
         */
        public void stopThread() {
            bRunningThread = false;
        }
    }
}
