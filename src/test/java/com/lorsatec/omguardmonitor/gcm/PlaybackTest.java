/*
 * Drives the camera's event list, set up by a shared EventListTest, into the playback screen and
 * checks three cases: a photo download, a video download, and a download that never finishes.
 * Every test opens the event list and taps a row through play. play checks that the started intent
 * carries that row's time and type, then starts PlaybackActivity through the same helper. file
 * rebuilds the path the device gives an event's download, so a test can check whether the file
 * survives leaving the screen. The camera is started before each test and stopped after it.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorsatec.omguardmonitor.gcm.fragment.PlaybackFragment;
import com.lorsatec.sdk.p2p.device.io.EventInfo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An event row of the camera's list opens playback: the event is downloaded with a progress
 * dialog and shown (a photo as a picture, a video in the player); the file goes on leaving unless
 * the download button keeps it; cancelling the progress closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
	/**
	 * Shared helper that owns the camera and the activity lifecycle; the tests use its
	 * startCamera, openEventList, start, device and cameras instead of setting these up here.
	 */
	private final EventListTest screens = new EventListTest();

	@Before
	public void startCamera() throws Exception {
		screens.startCamera();
	}

	@After
	public void stopCamera() throws Exception {
		screens.stopCamera();
	}

	/** Taps the event row at position and opens the playback screen it starts. */
	private PlaybackActivity play(EventListActivity events, int position) {
		EventListTest.row(events, position).performClick();
		// Under Robolectric the click only records the intent; getNextStartedActivity takes it so
		// the test can check it and start the screen by hand.
		Intent next = shadowOf(events).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), next.getComponent().getClassName());
		EventInfo event = EventListTest.event(events, position);
		// The default of 0 means a missing extra passes only if the event's own value is also 0.
		assertEquals(event.getUtcTime(), next.getLongExtra("playbackTime", 0));
		assertEquals(event.getEventType(), next.getIntExtra("eventType", 0));
		return screens.start(PlaybackActivity.class, next);
	}

	private File file(EventInfo event) {
		// Built from the event's UTC time, type and photo number through the device's own method,
		// so the assertions look at the exact file the screen downloaded to.
		return new File(screens.device().getDownloadSDFilePath(event.getUtcTime(), event.getEventType(), event.getPhotoNumber()));
	}

	@Test
	public void photoIsShownAndGoesOnLeaving() throws Exception {
		EventListActivity events = screens.openEventList();
		PlaybackActivity photo = play(events, 0);
		ImageView picture = photo.findViewById(R.id.imageView);
		// The picture is shown only after the download finishes off the main thread, so this polls
		// rather than idling once.
		EventListTest.await("picture", () -> picture.getVisibility() == View.VISIBLE);
		// The cast fails the test if the view holds any drawable other than a bitmap.
		assertEquals(320, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		File photoFile = file(EventListTest.event(events, 0));
		photo.findViewById(R.id.imgBtnLeft).performClick();
		assertTrue(photo.isFinishing());
		assertFalse("temporary file removed", photoFile.exists());
	}

	@Test
	public void videoPlaysAndDownloadKeepsIt() throws Exception {
		EventListActivity events = screens.openEventList();
		EventInfo video = EventListTest.event(events, 1);
		File videoFile = file(video);
		// ShadowMediaPlayer prepares only data sources registered in advance; this registers the
		// download path with a 1000 ms duration and no preparation delay before the screen opens
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoFile.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		PlaybackActivity player = play(events, 1);
		// Passes when no dialog has been shown yet or the progress dialog has gone, meaning the
		// download ended.
		EventListTest.await("video downloaded", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		// Read from the fragment's companion, so this is the player instance the screen controls.
		MediaPlayer mediaPlayer = PlaybackFragment.Companion.getMMediaPlayer();
		// The seek bar's maximum becomes the prepared duration, 1000 from the registered media
		// info, so this waits for preparation.
		EventListTest.await("prepared", () -> ((SeekBar) player.findViewById(R.id.seekBar)).getMax() == 1000);
		assertTrue(videoFile.getName(), videoFile.getName().endsWith(".mp4"));
		assertTrue("plays once prepared", mediaPlayer.isPlaying());
		// play pauses first (the button starts unselected), then plays
		player.findViewById(R.id.imageBtnPlay).performClick();
		assertFalse(mediaPlayer.isPlaying());
		player.findViewById(R.id.imageBtnPlay).performClick();
		assertTrue(mediaPlayer.isPlaying());
		SeekBar seekBar = player.findViewById(R.id.seekBar);
		seekBar.setProgress(600);
		// setProgress does not call the stop-tracking callback; calling the listener directly acts
		// out releasing the thumb, which is when the screen seeks.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		// The seek lands asynchronously, so this polls until the position reaches 600.
		EventListTest.await("seeked", () -> mediaPlayer.getCurrentPosition() >= 600);
		player.findViewById(R.id.imageBtnSound).performClick();
		// After the sound button the left channel volume is exactly 0.
		assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);

		// Download before leaving: unlike the photo case, leaving must now keep the file with its
		// data.
		player.findViewById(R.id.imageBtnDownload).performClick();
		player.findViewById(R.id.imgBtnLeft).performClick();
		assertTrue("kept file", videoFile.length() > 0);
	}

	@Test
	public void cancellingTheProgressClosesTheScreen() throws Exception {
		EventListActivity events = screens.openEventList();
		// the camera goes away: the download never ends
		screens.cameras().stop();
		PlaybackActivity playback = play(events, 1);
		// cancel, not dismiss, so the dialog's cancel listener runs.
		ShadowDialog.getLatestDialog().cancel();
		// Runs the work the cancel posted to the main thread, which finishes the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(playback.isFinishing());
	}
}
