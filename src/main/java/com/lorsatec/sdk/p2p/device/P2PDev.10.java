package com.lorsatec.sdk.p2p.device;

import android.graphics.Bitmap;
import android.util.Log;
import com.decoder.util.H264Codec;
import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.p2p.device.extend.AVFrameHead;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import java.nio.ByteBuffer;

public class P2PDev {
    private final String TAG = P2PDev.class.getSimpleName() + '@' + Integer.toHexString(this.hashCode());

    /**
     * Shared by all instances.
     */
    protected static Object m_syncObj = new Object();

    protected volatile boolean m_bGetRealPic = false;

    protected volatile boolean m_bPlaybackPause = false;
    protected volatile boolean m_bPlaybackEnd = false;
    protected volatile boolean m_bRunning = false;

    protected int frameIndex = 0;

    protected int m_nConnMode = -1;
    protected int m_handleSession = -1;
    protected int frameWidth = 0;
    protected int frameHeight = 0;

    protected FIFO m_fifoVideo = new FIFO();
    protected byte m_nAVDataChannel = 1;
    protected String dev_id1 = "";

    protected Bitmap snapshot = null;

    protected int sdCardStatus;

    protected boolean bNeedDropPFrame = false;
    protected boolean getIFrame = false;
    protected HwH264Decoder m_decoder = null;

    class ThreadPlayVideo extends Thread {

        /**
         * Sized for 1920 x 1080 at 2 bytes per pixel = 4,147,200 bytes.
         */
        public static final int MAX_FRAMEBUF = 1920 * 1080 * 2;

        private final int COE_BIG = 10;
        private final int COE_SMALL = 6;

        volatile boolean bPlaying = true;

        long mTick1 = 0;
        long recordingTick = 0;
        AVFrameHead stFrameHead = new AVFrameHead();
        boolean bFirstFrame_video = true;
        /**
         * Decoder output: [0] is the picture-ready flag, [2] the width and [3] the height.
         */
        int[] out_4para = new int[4];
        byte[] out_bmp565 = new byte[MAX_FRAMEBUF];

        int bmpWidth = 0;
        int bmpHeight = 0;
        int bmpSizeInBytes = 0;
        /**
         * Placeholder until the first decoded size is known.
         */
        Bitmap bmpLast = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
        ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);

        long m_nFirstTickLocal_video = 0;
        long m_nTick2_video = 0;
        long m_nFirstTimestampDevice_video = 0;
        long nLastDevTimeStamp = 0;

        int fifoempty_count = 0;

        private boolean isHD = false;

        volatile boolean paused = false;

        @Override
        public void run() {
            super.run();
            decodeVideo();
        }

        void decodeVideo() {

            getIFrame = false;
            bytBuffer.clear();

            while (m_bRunning && bPlaying) {
                DebugName.Debug(DebugName.VIDEO_DISPLAY, "decodeVideo", "P2PDev", "m_fifoVideo.isEmpty()=" + m_fifoVideo.isEmpty());
                if (m_fifoVideo.isEmpty()) {
                    // channel 3 is playback
                    if (m_bPlaybackEnd && (m_nAVDataChannel == 3)) {
                        updateAVListenerInfo(5211, 0, 0);
                        break;
                    } else if (m_bGetRealPic) {
                        // The counter resets whenever a frame arrives, so this allows 151
                        // consecutive empty checks of 20 ms, about 3 s.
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
                            // The stop call runs on its own thread so this loop is not held by it
                            // and can break out at once.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    P2PDev.this.stopGetOnePicFromRealStream();
                                }
                            }).start();
                            updateAVListenerInfo(5214, 0, 0);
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
                // Clearing the device anchor makes getDiffTimeStamp re-anchor on resume, so the
                // paused time is not counted as a lead to wait out.
                if (m_bPlaybackPause && (m_nAVDataChannel == 3)) {
                    m_nFirstTimestampDevice_video = 0;
                    try {
                        Thread.sleep(6);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // A value of 0 means not yet set, so these are stamped at the first taken frame.
                if (mTick1 == 0) {
                    mTick1 = System.currentTimeMillis();
                }
                if (recordingTick == 0) {
                    recordingTick = System.currentTimeMillis();
                }

                byte[] videoData = m_fifoVideo.removeHead();
                DebugName.Debug(DebugName.VIDEO_DISPLAY, "decodeVideo", "P2PDev", "videoData!=null?" + (videoData != null) + " bPlaying=" + bPlaying);
                if (videoData != null && bPlaying) {
                    // The lock is static, so decoding is serialized across every P2PDev instance,
                    // not just this one; the static H264Codec calls run only inside it.
                    synchronized (m_syncObj) {
                        myDoVideoData(m_handleSession,videoData);
                    }
                }

                // Single-picture mode ends once an I-frame has been handled.
                if (m_bGetRealPic && getIFrame) {
                    break;
                }
            }

            if (HwH264Decoder.isUseHardwareDecoer()) {
                getDecoder().uninit();
                m_decoder = null;
            }
        }

        /**
         * Must not be called from this thread: join would then wait on itself forever.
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

            // Drained only after the loop has exited, so no stale frames are left for the next
            // start.
            while (!m_fifoVideo.isEmpty()) {
                m_fifoVideo.removeHead();
            }
        }

        private void myDoVideoData(int nSessionHandle, byte[] pAVData) {
            DebugName.Debug(DebugName.VIDEO_DISPLAY, "myDoVideoData", "P2PDev", "pAVData=" + pAVData.length);
            stFrameHead.setData(pAVData, 0);

            long tick2 = System.currentTimeMillis();
            if ((tick2 - recordingTick > 500) || bFirstFrame_video) {
                recordingTick = tick2;
                updateAVListenerInfo2(5114, 0, stFrameHead.isRemoteRecording());
                // Reported at most every 500 ms, and on the first frame.
                sdCardStatus = stFrameHead.isRemoteRecording();
                notifyOnStatusUpdated(9001, getSDCardStatus());
            }

            DebugName.Debug(DebugName.VIDEO_DISPLAY, "myDoVideoData", "P2PDev", "!m_bGetRealPic=" + !m_bGetRealPic + " (tick2-mTick1)>3000=" + ((tick2 - mTick1) > 3000) + " bFirstFrame_video=" + bFirstFrame_video);
            // Online count, connection mode and size are reported every 3 s, and not in
            // single-picture mode. HD means a last decoded height above 480.
            if (!m_bGetRealPic && (((tick2 - mTick1) > 3000) || bFirstFrame_video)) {
                mTick1 = tick2;
                updateAVListenerInfo(5111, stFrameHead.getOnlineNum(), m_nConnMode);
                notifyOnStatusUpdated(9003, stFrameHead.getOnlineNum());
                notifyOnStatusUpdated(9004, m_nConnMode);

                updateAVListenerInfo(5112, bmpWidth, bmpHeight);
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
                // The codec is set up once, at the first I-frame. Hardware is used only for
                // non-playback live viewing; on a negative result bFirstFrame_video stays true and
                // the next I-frame retries.
                if (bFirstFrame_video) {
                    int ret = 0;
                    if (!m_bGetRealPic && HwH264Decoder.isUseHardwareDecoer() && (m_nAVDataChannel != 3)) {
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

                // frameIndex is the position inside a 20-frame group, restarted by each I-frame
                // (flag 0).
                if (flag == 0) {
                    frameIndex = 0;
                } else {
                    frameIndex = (frameIndex + 1) % 20;
                }
                // P-frames are dropped only when requested and the backlog is 4 or more frames for
                // HD, or 10 or more otherwise.
                if ((isHD ? (bNeedDropPFrame && (m_fifoVideo.getNum() >= 4)) : (bNeedDropPFrame && (m_fifoVideo.getNum() >= 10)))) {
                    // Worked cases: frameIndex 5 with 8 queued gives (8+5)%21 = 13 > 5, first
                    // branch; frameIndex 15 with 6 queued gives 0, second branch and frameIndex
                    // 19; frameIndex 15 with 10 queued gives 4, third branch with discardCnt = 10
                    // - 4 = 6.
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
                // The payload must fit behind the 16-byte head; otherwise the frame is dropped.
                if (nSize < 0 || nSize > pAVData.length - 16) {
                    return;
                }
                if (flag == 0) {
                    getIFrame = true;
                }
                // Moves the payload to offset 0 in place; pAVData no longer holds the head
                // afterwards.
                System.arraycopy(pAVData, 16, pAVData, 0, pAVData.length - 16);
                while (nSize > 0) {
                    int count = 0;
                    // The hardware path consumes the whole payload in one step. The timestamp call
                    // only keeps the anchor and last stamp current.
                    if (HwH264Decoder.isUseHardwareDecoer() && (m_nAVDataChannel == 1)) {
                        getDiffTimeStamp();
                        count = nSize;
                        // In single-picture mode the picture comes from a separate software
                        // decode, not from the hardware decoder.
                        if (isGetRealPic()) {
                            if (getIFrame) {
                                snapshot = decodeSnapshot(pAVData, nSize);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        P2PDev.this.stopGetOnePicFromRealStream();
                                    }
                                }).start();
                                updateAVListenerInfo(5210, 0, 0);
                                break;
                            }
                        }
                        DebugName.Debug(DebugName.VIDEO_DISPLAY, "CODECID_V_H264", "P2PDev", "getIFrame=" + getIFrame);
                        // Frames before the first I-frame of this run are never given to the
                        // hardware decoder.
                        if (getIFrame) {
                            getDecoder().decodeFrame(pAVData, stFrameHead.getTimeStamp());
                            int width = getDecoder().getWidth();
                            int height = getDecoder().getHeight();
                            if (width > 0 && height > 0) {
                                updateAVListenerInfo(5112, width, height);
                            }
                            updateAVListenerInfo(5115, 0, getDecoder().getDecodeOutputCount());
                            notifyOnStatusUpdated(9002, 1);
                            updateAVListenerVFrame(null);
                        }
                    } else {
                        // Returns the bytes consumed; the loop feeds any remainder again.
                        // out_4para[0] > 0 means a picture is ready, and [2] and [3] hold its
                        // width and height.
                        count = H264Codec.H264Decode(out_bmp565, pAVData, nSize, out_4para);
                        //デコードエラー
                        if (count < 0 || !m_bRunning || !bPlaying) {
                            break;
                        }

                        if (out_4para[0] > 0) {
                            if (out_4para[2] > 0) {
                                if (out_4para[2] != bmpWidth) {
                                    if (bmpWidth != 0) {
                                        H264Codec.H264Decode(out_bmp565, pAVData, nSize, out_4para);
                                    }

                                    bmpWidth = out_4para[2];
                                    bmpHeight = out_4para[3];
                                    // RGB_565 uses 2 bytes per pixel, for example 1280 x 720 x 2 =
                                    // 1,843,200 bytes.
                                    bmpSizeInBytes = (bmpWidth * bmpHeight) * 2;

                                    bmpLast = null;
                                    bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);

                                    bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);

                                    frameWidth = this.bmpWidth;
                                    frameHeight = this.bmpHeight;

                                    DebugName.Debug(DebugName.VIDEO_DISPLAY, "CODECID_V_H264", "P2PDev", "!m_bGetRealPic=" + !m_bGetRealPic);
                                    if (!m_bGetRealPic) {
                                        updateAVListenerInfo(5112, bmpWidth, bmpHeight);
                                    }
                                }
                            }

                            long diffTimestamp_video = getDiffTimeStamp();
                            if (!m_bGetRealPic) {
                                if (diffTimestamp_video < 3000) {
                                    // Sleeps in 1 ms steps so a stop is noticed within about 1 ms.
                                    // Gaps of 3000 ms or more are not waited out, and negative
                                    // gaps skip the loop.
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

                            // Rewrapped because copyPixelsFromBuffer advances the buffer position.
                            bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
                            bmpLast.copyPixelsFromBuffer(bytBuffer);

                            // snapshot holds the display bitmap itself, so later frames of the
                            // same size overwrite its pixels.
                            if (m_nAVDataChannel != 3 && (stFrameHead.getFlag() == 0)) {
                                snapshot = bmpLast;
                            }

                            if (m_bGetRealPic && getIFrame) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        P2PDev.this.stopGetOnePicFromRealStream();
                                    }
                                }).start();
                                updateAVListenerInfo(5210, 0, 0);
                                break;
                            }
                            updateAVListenerVFrame(bmpLast);

                            updateAVListenerInfo(5115, 0, 0);
                            notifyOnStatusUpdated(9002, 1);
                        }
                    }
                    // Undecoded bytes are shifted to the front for the next pass.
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
         * Example results: frameIndexDif 12 gives 800, 20 or more gives 0, 3 gives 4000, and 6 to
         * 10 gives 1000.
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
         * Returns device time elapsed since the anchor minus local time elapsed, in ms. For
         * example, device 1000 ms and local 960 ms give 40, so the caller waits 40 ms; a negative
         * result means the frame is late.
         */
        private long getDiffTimeStamp() {
            long CurrentTimestampDevice = stFrameHead.getTimeStamp();
            m_nTick2_video = System.currentTimeMillis();

            if (m_nFirstTimestampDevice_video == 0 || m_nFirstTickLocal_video == 0) {
                m_nFirstTimestampDevice_video = CurrentTimestampDevice;
                m_nFirstTickLocal_video = m_nTick2_video;
            }
            // The anchor is reset if either clock runs backwards, so the difference never spans a
            // jump.
            if (m_nTick2_video < m_nFirstTickLocal_video || CurrentTimestampDevice < m_nFirstTimestampDevice_video) {
                m_nFirstTimestampDevice_video = CurrentTimestampDevice;
                m_nFirstTickLocal_video = m_nTick2_video;
            }
            if (m_nAVDataChannel == 3) {
                // On playback an immediately repeated timestamp is advanced 45 ms. The comparison
                // uses the stored, possibly advanced value, so a run of equal stamps alternates
                // between T and T+45.
                if (CurrentTimestampDevice == nLastDevTimeStamp) {
                    CurrentTimestampDevice = CurrentTimestampDevice + 45;
                }
            }
            nLastDevTimeStamp = CurrentTimestampDevice;

            return (CurrentTimestampDevice - m_nFirstTimestampDevice_video) - (m_nTick2_video - m_nFirstTickLocal_video);
        }

        /**
         * Uses its own buffers and its own InitCodec/UninitCodec session. It returns a blank
         * 640x480 bitmap if init or decode fails.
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
                        updateAVListenerInfo(5112, bmpWidth, bmpHeight);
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
}
