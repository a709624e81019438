/*
 * Phone stand-in (the host's part): the phone's media player, which plays any file
 * the app hands to MediaPlayer: its duration is read from the file itself (an MP4's movie header,
 * moov/mvhd), preparing it takes a moment (100 ms), and a call in the wrong state is answered as a
 * phone answers it (Robolectric's emulated errors: the player goes to its error state and reports
 * error -38 to the app's error listener, else its completion listener). A file without a movie
 * header is none the phone plays: setting it as the data source fails.
 */
package phone;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class Player {
	static final int MOOV = 0x6d6f6f76, MVHD = 0x6d766864;

	private Player() {
	}

	public static void install() {
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			int ms = durationMs(new File(ReflectionHelpers.<String>getField(source, "dataSource")));
			return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 100);
		});
	}

	/** The duration in the movie header of an MP4 file (version 0 or 1), in ms; -1 without one. */
	static int durationMs(File file) {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			long end = f.length();
			for (long at = 0; at + 8 <= end; ) {
				f.seek(at);
				long size = f.readInt() & 0xffffffffL;
				int type = f.readInt(), header = 8;
				if (size == 1) {
					size = f.readLong();
					header = 16;
				} else if (size == 0) size = end - at;
				if (size < header) return -1;
				if (type == MOOV) { // the boxes inside it
					end = at + size;
					at += header;
				} else if (type == MVHD) {
					int version = f.readInt() >>> 24;
					f.skipBytes(version == 1 ? 16 : 8); // creation and modification times
					long timescale = f.readInt() & 0xffffffffL;
					long duration = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
					return timescale == 0 ? -1 : (int) (duration * 1000 / timescale);
				} else at += size;
			}
		} catch (IOException e) {
			// no file, or it ends early: no movie header
		}
		return -1;
	}
}
