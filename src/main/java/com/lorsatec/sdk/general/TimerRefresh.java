package com.lorsatec.sdk.general;

import android.os.Handler;

/**
 * Calls IUpdate.onTimerUpdate every period on the thread that created the TimerRefresh (the UI
 * thread for the activities and fragments that use it), until stopTimer.
 */
public class TimerRefresh {

	public interface IUpdate {
		void onTimerUpdate();
	}

	private IUpdate update;
	private Handler handler = new Handler();
	private long periodMillis;
	private boolean running = false;

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			// Rescheduled before the update, so the period does not grow by the update's run time.
			handler.postDelayed(this, periodMillis);
			update.onTimerUpdate();
		}
	};

	public TimerRefresh(IUpdate update) {
		this.update = update;
	}

	/**
	 * The first update comes one period after the start. Starting again restarts the period.
	 */
	public void startTimer(long periodMillis) {
		this.periodMillis = periodMillis;
		handler.removeCallbacks(refreshRunnable);
		running = true;
		handler.postDelayed(refreshRunnable, periodMillis);
	}

	public void stopTimer() {
		running = false;
		handler.removeCallbacks(refreshRunnable);
	}
}
