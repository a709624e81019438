package com.lorsatec.sdk.p2p.device;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import com.dalravik.util.AudioGainCtrl;
import com.decoder.util.ImaAdpcmCodec;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecordResp;
import com.lorsatec.sdk.p2p.device.intercom.AudioRecordPara;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class P2PDev {

	private final String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());

	private static AudioRecordPara audioRecordPara = AudioRecordPara.getAudioRecordPara();

	private float intercomAmp = -1.0F;
	private float[] intercomAmpRange = {2.0F, 3.5F, 5.0F};
	private int audioOutputMode = 0;

	/**
	 * Intercom thread: records microphone audio and sends it to the device.
	 */
	class ThreadIntercom extends Thread {

		private static final int SAMPLE_RATE_IN_HZ = 8000;
		private static final int OV_SAMPLE_RATE_IN_HZ = SAMPLE_RATE_IN_HZ * 2;
		volatile boolean bIntercoming = true;
		int nMinBufSize = 0;
		int nReadBytes = 0;
		int nPackHead = 0;
		byte flag = 0x02;

		AcousticEchoCanceler canceler = null;
		NoiseSuppressor noiseSuppressor = null;
		AutomaticGainControl automaticGainControl = null;

		byte[] soundBuffer = new byte[1024];
		int soundBufferSize = 0;

		@Override
        public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			Log.d(TAG, "ThreadIntercom, model=" + mParam.getModeName() + " bi-intercom="
					+ mParam.isSupportBiDirectionalIntercom());
			if (isOvSerial()) {
				// Incoming device audio is dropped when the device has no bi-directional intercom.
				dropAudioData = !isBiDirectionalIntercomSupported();
			} else {
				dropAudioData = !mParam.isSupportBiDirectionalIntercom();
			}
            // OV devices record at 16 kHz. Their 1024-byte reads are 512 samples, or 32 ms. Others
            // read 640 bytes at 8 kHz, which is 320 samples, or 40 ms.
            int sampleRate = isOvSerial() ? OV_SAMPLE_RATE_IN_HZ : SAMPLE_RATE_IN_HZ;
            soundBufferSize = 0;
            ImaAdpcmCodec.initEncoder();

			// The returned minimum is in bytes. Anything below 2048 is replaced with 4096.
			nMinBufSize = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			// Use a larger buffer when the reported minimum is small
			if (nMinBufSize < 4096 / 2)
				nMinBufSize = 4096;
			AudioRecord record = null;
			if (m_bRunning) {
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

				// Effects are enabled by default. Devices with bi-directional support take the
				// setting from audioRecordPara.
				boolean value = true;
				if (isBiDirectionalIntercomSupported()) {
					value = audioRecordPara.isEnabled();
				}
                // Echo cancelling and noise suppression apply only to OV or bi-directional
                // devices. Gain control is tried for every device.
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
                double amp = 75;

                // Uses 80 above the middle of the range and 70 below it. Exactly 3.5 keeps 75, and
                // the default -1 gives 70.
                if (intercomAmp > intercomAmpRange[1]) {
                    amp = 80;
                } else if (intercomAmp < intercomAmpRange[1]) {
                    amp = 70;
                }


                // Gain is applied only for bi-directional intercom. It runs before nReadBytes is
                // checked.
                if (isBiDirectionalIntercomSupported() || mParam.isSupportBiDirectionalIntercom()) {
                    Log.v("hsc","intercomAmp = " + intercomAmp);
                    if (audioOutputMode == 0) {
                        AudioGainCtrl.PlaybackAmplifyPcmData(pcmBuffer, intercomAmp,
                                amp);
                    } else if (audioOutputMode == 1) {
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

                            // The encoder reports in resArray[1] how many bytes are left over.
                            // That tail is moved to the front and becomes the new count, and the
                            // loop repeats until none remain.
                            System.arraycopy(pcmBuffer, nReadBytes - used_pcm_length, pcmBuffer, 0, used_pcm_length);
                            nReadBytes = used_pcm_length;
                            if (encode_length > 0) {
                                System.arraycopy(adpcmBuffer, 0, soundBuffer, soundBufferSize, encode_length);
                                soundBufferSize += encode_length;
                                // soundBuffer holds 1024 bytes. A batch is sent once it reaches
                                // 768, and anything smaller carries over to the next read. This
                                // fits only while each encoded chunk is at most 1024 - 767 bytes.
                                if (soundBufferSize >= 768) {
                                    sendAudioDataToDevice(m_handleSession, soundBuffer, soundBufferSize, 0, flag);
                                    Log.d("JswP2P", "Send Audio ADPCM size=" + soundBufferSize);
                                    soundBufferSize = 0;
                                }
                            }
                        }
                    } else {
                        sendPCMAudioDataToDevice(m_handleSession, pcmBuffer, nReadBytes, 0, flag);
                    }
                }
				// Checked again after sending, so a stop request skips the 20 ms sleep.
				if (!bIntercoming)
					break;

				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} // while(m_bRunning && bIntercoming)

			// Effects are disabled and released before the AudioRecord they are attached to.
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
			// Pairs with initEncoder at the start of run.
			ImaAdpcmCodec.deinitEncoder();
		}

		/**
		 * Blocks until run returns. Calling it from the intercom thread itself would wait forever
		 * on join.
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
		 * nlength must be even and no larger than data.length. The method always returns 0.
		 */
		int AmplifyPCMData(byte[] data, int nlength,int nBitsPerSample,float mul) {

			if (16 == nBitsPerSample) {
				for (int i = 0; i < nlength; i += 2) {
					//两个byte转成一个int
					int pcmvalue = (data[i] & 0xff) | (data[i+1] << 8);
					// The compound assignment truncates the float product back to int. For
					// example, 20000 * 2.0 = 40000, which is then clamped to 32767.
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
		 * Scales samples down only when their mean absolute value exceeds 10000. Quieter input is
		 * left untouched.
		 */
		private void NormalizePCMData(byte[] data, int nlength,int nBitsPerSample) {
			double nAvg = 0.0;
			if (16 == nBitsPerSample) {
				int i = 0;
				for (i = 0; i < nlength; i += 2) {
					nAvg += Math.abs((data[i] & 0xff)
							| (data[i + 1] << 8));
				}
				// nlength / 2 is integer division, which gives the sample count.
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

	protected ThreadRecvAVData m_threadRecvAVData = null;

	protected int m_handleSession = -1;
	protected long m_playbackUTCTime = 0; // 记录在点播的文件名开始的UTC时间，用于命名下载的录像
	protected FIFO m_fifoFile = new FIFO(); // FIFO Buffer Node 先进先出缓冲区，内存中用于存储从设备远程下载的录像流
	protected byte m_nAVDataChannel = 1; // 记录当前数据流使用的通道号
	protected String dev_id1 = "";
	protected boolean dropAudioData = false;
	public ModelHelperSDK mParam = new ModelHelperSDK();

	protected volatile boolean m_bDownloadEnd = false;
	protected volatile boolean m_bRunning = false;

	public class ThreadDownload extends Thread {
		volatile boolean bDownloading = false;
		long TOTAL_SIZE = 0;
		long videoCacheSize = 0;
		String utcName = "";
		String videoTemp = "";
		String videoName = "";

		/**
		 * size is the expected byte count. 0 means unknown, which skips preallocation and changes
		 * the final check.
		 */
		public ThreadDownload(int size) {
			TOTAL_SIZE = size;
		}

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
				// Any earlier file with the final name is removed before downloading.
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
				// "rws" writes content and metadata to storage on every write. The file is created
				// if the delete above removed it.
				writeFile = new RandomAccessFile(tmp, "rws");
				// 预定目标文件大小
				if (TOTAL_SIZE > 0) {
					// Preallocates the full expected size.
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
				// The FIFO is drained only once a playback UTC time is set.
				if (m_fifoFile.getNum() > 0 && m_playbackUTCTime != 0) {
					byte[] data = m_fifoFile.removeHead();
					int length = data.length;
					try {
						writeFile.write(data, 0, length);
						videoCacheSize += (long) length;
						if (getVideoSubName().equals(".mp4")) {
							// The product is computed in long before dividing. For example, 512000
							// of 1024000 bytes gives 50. If TOTAL_SIZE is 0, the division throws
							// after the write, and the catch below takes it.
							int prog = (int) Math
									.floor((videoCacheSize * 100) / TOTAL_SIZE);
							Ex_IOCTRLPlayRecordResp xro = new Ex_IOCTRLPlayRecordResp(prog,

									(int) videoCacheSize);
							updateRecvIOCtrl(8, xro.getByte());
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
				// The thread ends only after the end flag is set and the FIFO is drained.
				// manuel_stopDownload runs on a new thread, so this one reaches the break without
				// waiting for that call.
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
			// The completion check and rename run only for channel 4, or for channel 3 with .mp4
			// output.
			if (m_nAVDataChannel == 4 || (getVideoSubName().equals(".mp4") && m_nAVDataChannel == 3)) {
				Log.v(TAG, this + "Check receive data, content size:" + TOTAL_SIZE
						+ " total receive:" + m_fifoFile.getTotalReceiveByte());
				if (TOTAL_SIZE > 0) {
					// The temp file is renamed only when the received byte count equals the
					// expected size exactly. Otherwise it is deleted.
					downloadVideoRenameOrDelete(videoCacheSize == TOTAL_SIZE);
					if (m_nAVDataChannel == 4) {
						byte[] result = new byte[12];
						Arrays.fill(result, (byte) 0);
						// The first byte carries one of two codes for complete or incomplete. The
						// rest stay zero.
						result[0] = (byte) (videoCacheSize == TOTAL_SIZE ? 0x14
								: 0x15);
						updateRecvIOCtrl(8, result);
					}
				} else {
					// With no known size, the file is kept only if the end flag was set.
					downloadVideoRenameOrDelete(m_bDownloadEnd);
				}
			}

			m_threadRecvAVData = null; // Clean THis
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
		 * Waits for run to finish, then empties the FIFO so the next download starts clean.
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
			// Cleared only after join, so run cannot still be removing entries.
			if (!m_fifoFile.isEmpty()) {
				m_fifoFile.removeAll();
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "@"
					+ Integer.toHexString(hashCode());
		}
	};
}
