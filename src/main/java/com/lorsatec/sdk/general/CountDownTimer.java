package com.lorsatec.sdk.general;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Counts down to a time in the future with a tick every countDownInterval. The ticks and the
 * finish run on the Looper of the thread that created the timer, so that thread needs a Looper.
 * cancel() may be called from inside onTick: no later tick or finish follows it.
 */
public abstract class CountDownTimer {

	private static final int MSG = 1;

	private final long mMillisInFuture;
	private final long mCountdownInterval;
	private long mStopTimeInFuture;
	private boolean mCancelled = false;

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	public synchronized final void cancel() {
		mCancelled = true;
		mHandler.removeMessages(MSG);
	}

	/**
	 * Starts (or restarts) the countdown and returns this timer, so it can be kept in one
	 * statement.
	 */
	public synchronized final CountDownTimer start() {
		mCancelled = false;
		if (mMillisInFuture <= 0) {
			onFinish();
			return this;
		}
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.removeMessages(MSG);
		mHandler.sendMessage(mHandler.obtainMessage(MSG));
		return this;
	}

	/**
	 * @param millisUntilFinished the time left until the countdown ends
	 */
	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			synchronized (CountDownTimer.this) {
				if (mCancelled) {
					return;
				}
				final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < mCountdownInterval) {
					// less than one interval left: no more ticks, only the finish
					sendMessageDelayed(obtainMessage(MSG), millisLeft);
				} else {
					long tickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);
					if (mCancelled) {
						return;
					}
					// The time spent in onTick is taken off the next delay. If onTick took longer
					// than a whole interval, the missed ticks are skipped.
					long delay = tickStart + mCountdownInterval - SystemClock.elapsedRealtime();
					while (delay < 0) {
						delay += mCountdownInterval;
					}
					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};
}
