package com.lorsatec.sdk.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264 decoder on the platform's MediaCodec, rendering straight to a Surface. Whether the live
 * view uses it instead of the software decoder is a process-wide switch.
 */
public class HwH264Decoder {
	private static final String TAG = HwH264Decoder.class.getSimpleName();
	private static final String MIME_TYPE = "video/avc";
	/**
	 * Wait for a free input buffer, in microseconds.
	 */
	private static final long TIMEOUT_US = 10000;

	private static boolean bUseHardwareDecode = false;

	private MediaCodec mCodec = null;
	private Surface mSurface = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mDecodeOutputCount = 0;
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

	/**
	 * A request: hardware decoding is used only when the platform also has an H.264 decoder;
	 * otherwise the software decoder stays in use.
	 */
	public static void setHardwareDecode(boolean enable) {
		bUseHardwareDecode = enable && new MediaCodecList(MediaCodecList.REGULAR_CODECS)
				.findDecoderForFormat(MediaFormat.createVideoFormat(MIME_TYPE, 640, 480)) != null;
	}

	public static boolean isUseHardwareDecoer() {
		return bUseHardwareDecode;
	}

	/**
	 * Releases any codec started before and starts a new one for width x height. A null surface
	 * decodes without showing the pictures.
	 * @return false when no decoder could be created or started
	 */
	public synchronized boolean init(Surface surface, int width, int height) {
		uninit();
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
			mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
			mCodec.configure(format, surface, null, 0);
			mCodec.start();
		} catch (Exception e) {
			Log.e(TAG, "init failed", e);
			uninit();
			return false;
		}
		mSurface = surface;
		return true;
	}

	/**
	 * Stops and releases the codec. The width, height and output count go back to 0.
	 */
	public synchronized void uninit() {
		if (mCodec != null) {
			try {
				mCodec.stop();
			} catch (Exception e) {
				Log.e(TAG, "stop failed", e);
			}
			mCodec.release();
			mCodec = null;
		}
		mSurface = null;
		mWidth = 0;
		mHeight = 0;
		mDecodeOutputCount = 0;
	}

	/**
	 * Queues one frame (Annex B NAL units) with its time stamp in milliseconds, then renders every
	 * picture the codec has ready. Does nothing before init or when no input buffer frees up in
	 * time, in which case the frame is dropped.
	 */
	public synchronized void decodeFrame(byte[] frame, long timeStamp) {
		if (mCodec == null)
			return;
		try {
			int inputIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
			if (inputIndex >= 0) {
				ByteBuffer inputBuffer = mCodec.getInputBuffer(inputIndex);
				inputBuffer.clear();
				int size = Math.min(frame.length, inputBuffer.remaining());
				inputBuffer.put(frame, 0, size);
				mCodec.queueInputBuffer(inputIndex, 0, size, timeStamp * 1000, 0);
			}

			int outputIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
			while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (outputIndex >= 0) {
					mCodec.releaseOutputBuffer(outputIndex, mSurface != null);
					mDecodeOutputCount++;
				} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					updateSize(mCodec.getOutputFormat());
				}
				outputIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
			}
		} catch (Exception e) {
			Log.e(TAG, "decodeFrame failed", e);
		}
	}

	/**
	 * Takes the picture size from the output format, inside the crop rectangle when the codec
	 * gives one (a 1080-line picture is often coded as 1088 lines).
	 */
	private void updateSize(MediaFormat format) {
		int width = format.getInteger(MediaFormat.KEY_WIDTH);
		int height = format.getInteger(MediaFormat.KEY_HEIGHT);
		if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
			width = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
		}
		if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
			height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
		}
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Width of the decoded pictures, 0 until the codec has reported its output format.
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * Height of the decoded pictures, 0 until the codec has reported its output format.
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * Number of pictures the codec has put out since init.
	 */
	public int getDecodeOutputCount() {
		return mDecodeOutputCount;
	}
}
