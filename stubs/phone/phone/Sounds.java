/*
 * Phone stand-in (the host's part): the phone's sounds as a phone has them out of
 * the box: a default ringtone (a 30 s sound at the default ringtone address, which Robolectric's
 * media player then plays) and the ringer volume in the middle of its range (Robolectric starts
 * it at 0, a silenced phone, where a ringtone does not play).
 */
package phone;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Sounds {
	private Sounds() {
	}

	public static void install(Context context) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30_000, 0));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, (audio.getStreamMaxVolume(AudioManager.STREAM_RING) + 1) / 2, 0);
	}
}
