/*
 * Drives the chime tone dialog of DISetupActivity through DISetupScreens, against a camera set to
 * tone 1 with one DI. It first picks tones 2 and 3 and presses Test for each, waiting for each
 * tone to reach the camera. It then cancels and expects tone 1 back. Finally it reopens the
 * dialog, picks tone 0, confirms with the right button and expects the camera to store "0".
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;

import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.ChimeToneSelectFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DIListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chime tone: Test plays each tone, Cancel restores the old one, OK sets one. */
@RunWith(RobolectricTestRunner.class)
public class DIChimeToneTest {
	private DISetupScreens screens;

	@After
	public void close() throws Exception {
		screens.close();
	}

	@Test
	public void testsCancelsAndSetsTheChimeTone() throws Exception {
		screens = new DISetupScreens("di.0.sn=1", "di.0.name=Porch", "chimeTone=1");
		screens.waitForScreen(DIListFragment.class);
		// Two rows: the one DI plus the add row the list appends after the DIs.
		DISetupScreens.waitFor(() -> screens.rows(R.id.recyclerViewDIList) == 2);
		screens.tap(R.id.btnChimeTone);
		screens.waitForScreen(ChimeToneSelectFragment.class);
		for (int tone : new int[]{2, 3}) {
			DISetupScreens.pickInDialog(tone);
			DISetupScreens.dialog().findViewById(R.id.btnTest).performClick();
			// Each loop pass has its own final tone, so the lambda can capture it. Waiting here
			// shows that Test alone sends the tone to the camera, before any OK.
			DISetupScreens.waitFor(() -> String.valueOf(tone).equals(screens.camera("chimeTone")));
		}
		DISetupScreens.tapDialog(R.id.leftButtonLayout);
		screens.waitForScreen(DIListFragment.class);
		// The left button cancels and puts back the tone the camera had before the dialog opened.
		assertEquals("1", screens.camera("chimeTone"));

		DISetupScreens.waitFor(() -> screens.rows(R.id.recyclerViewDIList) == 2);
		screens.tap(R.id.btnChimeTone);
		screens.waitForScreen(ChimeToneSelectFragment.class);
		DISetupScreens.pickInDialog(0);
		DISetupScreens.tapDialog(R.id.rightButtonLayout);
		screens.waitForScreen(DIListFragment.class);
		assertEquals("0", screens.camera("chimeTone"));
	}
}
