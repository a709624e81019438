package com.lorsatec.sdk.p2p.device;

import android.media.AudioTrack;
import android.util.Log;
import com.decoder.util.AdpcmCodec;
import com.lorsatec.sdk.p2p.device.extend.AVFrameHead;
import com.lorsatec.sdk.p2p.device.intercom.AudioRecordPara;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import java.util.Arrays;

public class P2PDev {
    private final String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());

    protected volatile boolean m_bPlaybackPause = false;

    protected volatile boolean m_bRunning = false;

    protected int m_handleSession = -1;

    protected FIFO m_fifoAudio = new FIFO();

    protected byte m_nAVDataChannel = 0x01;

    protected boolean dropAudioData = false;

    protected AudioTrack m_AudioTrack = null;

    public ModelHelperSDK mParam = new ModelHelperSDK();

    protected ThreadIntercom m_threadIntercom = null;
    private static AudioRecordPara audioRecordPara = AudioRecordPara.getAudioRecordPara();

    class ThreadPlayAudio extends Thread {
        /**
         * Device models for which isRVDP is true get a shallower queue and a smaller decode
         * buffer.
         */
        private final int MAX_AUDIO_BUF_NUM = mParam.isRVDP() ? 8 : 25;
        private final int MIN_AUDIO_BUF_NUM = 1;
        private final int MAX_AUDIOBUF = mParam.isRVDP() ? 2048 : 4200;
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
                // While dropping, every queued frame is discarded and nothing is played.
                if (dropAudioData) {
                    m_fifoAudio.removeAll();
                    continue;//continue外部while循环

                } else {
                    int nNum = m_fifoAudio.getNum();
                    if (!isOvSerial()) {
                        // Prebuffering with hysteresis: silence is written until the FIFO holds
                        // nMaxBufNum frames, then the threshold drops to 1 so buffered frames
                        // drain without waiting again. Once the FIFO runs dry, the full threshold
                        // is restored.
                        if (nNum < nMaxBufNum) {
                            if (nMaxBufNum == MIN_AUDIO_BUF_NUM) {
                                nMaxBufNum = MAX_AUDIO_BUF_NUM;
                            }
                            try {
                                Thread.sleep(4);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Zeroed bufTmp is written as silence so a playing track keeps
                            // receiving data while it waits.
                            Arrays.fill(bufTmp, (byte) 0x00);
                            if (null != m_AudioTrack && m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                m_AudioTrack.write(bufTmp, 0, bufTmp.length);
                            }
                            continue;//continuer外部while循环
                        } else {
                            nMaxBufNum = MIN_AUDIO_BUF_NUM;
                        }
                    }

                    // Pausing holds frames only on data channel 3. Other channels keep playing
                    // while paused.
                    if (m_bPlaybackPause && m_nAVDataChannel == 3) {
                        try {
                            Thread.sleep(6);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;//continuer外部while循环
                    }

                    byte[] pData = m_fifoAudio.removeHead();
                    // Frames shorter than the 16-byte header are dropped without playing anything.
                    if (null != pData && pData.length >= 16) {
                        stFrameHead.setData(pData, 0);

                        // The audio device is rebuilt once, from the first valid frame, and the
                        // decoder is seeded with that frame's ADPCM state.
                        if (bInitAudio) {
                            deinitAudioDev();

                            boolean ret = false;
                            if (isOvSerial()) {
                                ret = initAudioDev(16000, 0, 1);
                            } else if (mParam.getModel() == 4 || mParam.getModel() == 10)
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
                        // Shifts the payload in place to index 0. pData keeps its full length, so
                        // only nLen bytes are meaningful afterwards.
                        System.arraycopy(pData, 16, pData, 0, nLen);

                        long nTimestampDevice = stFrameHead.getTimeStamp();
                        myDoAudioData(m_handleSession, stFrameHead.getCodecID(), nTimestampDevice, pData, nLen);
                    }
                }
            }
            System.out.println("===ThreadPlayAudio exit. 3");
            // The track is stopped only if it is playing. If stop throws, the flush is skipped.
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
         * Clears the loop flag, waits for run to finish, then empties the FIFO so no stale frames
         * remain for a later player.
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

        private void myDoAudioData(int nHandleSession, int nCodecID, long nTimestampDevice, byte[] pData, int nLen) {
            Log.v(TAG,"myDoAudioData, code id=" + nCodecID + " time stamp=" + nTimestampDevice + " data size=" + pData.length);
            switch (nCodecID) {
                case 1280: { //单声道4bit
                    //ADPCM（Adaptive Differential Pulse Code Modulation），自适应PCM。
                    // 与普通PCM编码不同，它既利用了音号本身的特性又利用了相邻取样间的相关性，因而在较低取样率下能够得到较好的音频质量。
                    int nPos = 0;
                    // Each 160-byte ADPCM block decodes to 640 bytes, and blocks stop once pRaw is
                    // full: 4200 holds 6 blocks (3840 bytes) and 2048 holds 3 (1920). Trailing
                    // bytes short of a full block are dropped.
                    for (int i = 0; i < nLen / ADPCM_ENCODE_BYTE_SIZE && nPos + ADPCM_DECODE_BYTE_SIZE <= pRaw.length; i++) {
                        // Moves block i to the front of pData, because decode is given the array
                        // with no offset.
                        System.arraycopy(pData, i * ADPCM_ENCODE_BYTE_SIZE, pData, 0, nLen - i * ADPCM_ENCODE_BYTE_SIZE);
                        AdpcmCodec.decode(pData, ADPCM_ENCODE_BYTE_SIZE, bufTmp);
                        System.arraycopy(bufTmp, 0, pRaw, nPos, ADPCM_DECODE_BYTE_SIZE);
                        nPos += ADPCM_DECODE_BYTE_SIZE;
                    }
                    m_AudioTrack.write(pRaw, 0, nPos);
                }
                break;
                case 1279: { //单声道16bit
                    if (isBiDirectionalIntercomSupported()){
                        // The two-way gain applies while recording is enabled or an intercom
                        // thread exists. Otherwise the one-way gain is used.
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
                    // The low byte is masked to unsigned and the high byte stays signed, so the
                    // sample sign is kept. For example, 0x00,0x40 is 16384; with gain 2.5 that
                    // becomes 40960, which is clamped to 32767.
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
            // Always returns 0.
            return 0;
        }
    }
}
