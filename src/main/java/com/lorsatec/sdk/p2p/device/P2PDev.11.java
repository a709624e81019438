package com.lorsatec.sdk.p2p.device;

import android.os.Process;
import android.util.Log;
import com.lorsatec.sdk.p2p.device.extend.AVFrameHead;
import com.lorsatec.sdk.p2p.device.extend.AVIOCtrlHead;
import com.lorsatec.sdk.p2p.device.extend.AVStreamIOHead;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecordResp;
import com.p2p.pppp_api.PPPP_APIs;

public class P2PDev {
    protected P2PDevBaseOpt p2pDevOpt;
    private final String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());

    protected volatile boolean m_bGetRealPic = false;
    protected volatile boolean m_bPlaybackEnd = false;
    protected volatile boolean m_SoundOn = true;
    protected volatile boolean enableAES = true;

    protected volatile boolean m_bRunning = false;

    protected int m_nConnInfo = 5000;

    protected int m_handleSession = -1;
    protected FIFO m_fifoAudio = new FIFO();
    protected FIFO m_fifoVideo = new FIFO();
    protected FIFO m_fifoFile = new FIFO();

    protected byte m_nAVDataChannel = 1;
    protected String dev_id1 = "";
    protected String m_devID = "";

    protected ThreadDownload m_threadDownload = null;
    protected ThreadPlayAudio m_threadPlayAudio = null;
    protected ThreadPlayVideo m_threadPlayVideo = null;
    protected ThreadRecvAVData m_threadRecvAVData = null;

    // Reads control packets from channel 0 and hands them to the device handler.
    class ThreadRecvIOCtrl extends Thread {
        byte[] pIOData = new byte[5120];
        byte[] pIODataTmp = new byte[5120];
        int[] nRecvSize = new int[1];
        int nCurStreamIOType = 0;
        int nRet = 0;
        int[] arrReadTmp = new int[1];

        volatile boolean bRecvingIO = true;

        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();
        AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();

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

        @Override
        public void run() {
            super.run();

            do {
                nRecvSize[0] = 4;
                nRet = readDataFromRemote(m_handleSession, (byte) 0, pIOData, nRecvSize, 500);
                if (nRet == -13) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);
                    break;
                } else if (nRet == -12) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);
                    break;
                } else if (nRet == -14) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);
                    break;
                } else if (nRet == -11) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);
                    break;
                }

                // start process IO ctrl

                if (nRecvSize[0] > 0) {
                    pStreamIOHead.setData(pIOData);
                    nCurStreamIOType = pStreamIOHead.getStreamIOType();
                    nRecvSize[0] = pStreamIOHead.getDataSize();

                    if (nRecvSize[0] > 5120) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        break;
                    }

                    nRet = readDataFromRemote(m_handleSession, (byte) 0, pIOData, nRecvSize, 500);
                    if (nRet == -13) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        break;
                    } else if (nRet == -12) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        break;
                    } else if (nRet == -14) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        break;
                    } else if (nRet == -11) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        break;
                    }
                    if (nRecvSize[0] > 0) {
                        if (nRecvSize[0] > 5120) {
                            m_nConnInfo = 5006;
                            updateAVListenerInfo(5006, nRet, 0);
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
        protected long totalReceiveByte = 0;
        long nExitTick0 = System.currentTimeMillis();
        protected long avgBps = 0;
        volatile boolean bRecving = false;

        byte[] pAVData = new byte[524288];
        byte[] pAVDataTmp = new byte[524288];
        int[] arrReadTmp = new int[1];

        int[] nRecvSize = new int[1];
        int nCurStreamIOType = 0;
        int nRet = 0;

        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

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
                        if (m_nAVDataChannel == 1) {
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

        @Override
        public void run() {
            super.run();
            Log.d(TAG, this + " start.");

            long timeDiff;
            AVFrameHead avFrameHead = new AVFrameHead();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            bRecving = true;
            while (bRecving && m_bRunning) {
                if (m_nAVDataChannel == 3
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

                if (nRecvSize[0] == -1 /* playback end reached */) {
                    break;
                } else if (nRet == -13) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);
                    Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_TIMEOUT! nRet=" + nRet + ", " + m_devID);
                    break;
                } else if (nRet == -12) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);
                    Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_REMOTE! nRet=" + nRet + ", " + m_devID);
                    break;
                } else if (nRet == -14) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);
                    Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_CALLED! nRet=" + nRet + ", " + m_devID);
                    break;
                } else if (nRet == -11) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);
                    Log.w(TAG, this + " ERROR_PPPP_INVALID_SESSION_HANDLE! nRet=" + nRet + ", " + m_devID);
                    break;
                } else if (nRet < 0) {
                    Log.w(TAG, this + " Un-handle! nRet=" + nRet + ", " + m_devID);
                }


                if (nRecvSize[0] > 0) {
                    pStreamIOHead.setData(pAVData);
                    nCurStreamIOType = pStreamIOHead.getStreamIOType();
                    nRecvSize[0] = pStreamIOHead.getDataSize();

                    if (nRecvSize[0] < 0 || nRecvSize[0] > 524288) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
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
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_TIMEOUT! nRet=" + nRet + ", " + m_devID);
                        break;
                    } else if (nRet == -12) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_REMOTE! nRet=" + nRet + ", " + m_devID);
                        break;
                    } else if (nRet == -14) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        Log.w(TAG, this + " ERROR_PPPP_SESSION_CLOSED_CALLED! nRet=" + nRet + ", " + m_devID);
                        break;
                    } else if (nRet == -11) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);
                        Log.w(TAG, this + " ERROR_PPPP_INVALID_SESSION_HANDLE! nRet=" + nRet + ", " + m_devID);
                        break;
                    } else if (nRet < 0) {
                        Log.w(TAG, this + " Un-handle! nRet=" + nRet + ", " + m_devID);
                    }

                    if (nRecvSize[0] > 0 && m_bRunning && bRecving) {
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

                        if (nCurStreamIOType == 3) {
                            if (m_SoundOn) {
                                m_fifoAudio.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
                            }
                        } else if (nCurStreamIOType == 2) {
                            avFrameHead.setData(pAVData, 0);
                            if (m_nAVDataChannel == 1) {
                                m_fifoVideo.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
                                if (isGetRealPic() && avFrameHead.getFlag() == 0) {
                                    break; // get a real picture from device, the
                                    // the connection is not used anymore
                                }
                            } else if (m_nAVDataChannel == 3) {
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
                        case 4:
                            if (nExitTickSpan >= 8000) {
                                PPPP_APIs.PPPP_ForceClose(m_handleSession);
                            }
                            break;
                        case 3:
                            if (nExitTickSpan >= 3500)
                            {
                                break;
                            }
                            break;
                        case 1:
                            if (nExitTickSpan >= 8000)
                            {
                                break;
                            }
                            break;
                    }
                }
            }

            m_threadRecvAVData = null;

            try {
                if (m_bGetRealPic || m_nAVDataChannel == 4) {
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
}
