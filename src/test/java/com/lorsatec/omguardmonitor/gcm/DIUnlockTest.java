/*
 * Checks the unlock setting of a camera with two DIs whose relay times are 3 and 5. Ticking Unlock
 * with no DI chosen and pressing the right button keeps the dialog open. Picking DI 1 leads to the
 * duration dialog, where Test sends a relay time to the camera and Cancel restores 5 without
 * storing an unlock index. Picking position 6 with OK stores relay time 7 on the camera and unlock
 * index 1 in the app database, and the row shows its unlock icon. Unticking Unlock then stores -1.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DIListFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.SelectUnlockDIFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.UnlockDurationTimeSelectFragment;
import com.lorsatec.sdk.database.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unlock DI and its relay time; On with no DI chosen does nothing; Off stores -1. */
@RunWith(RobolectricTestRunner.class)
public class DIUnlockTest {
	private DISetupScreens screens;

	@After
	public void close() throws Exception {
		screens.close();
	}

	private int storedUnlockIndex() {
		// The unlock index is kept per DID in the app's local database, not on the camera. The
		// helper is closed even when the query throws.
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		try {
			return db.queryDoorChimeUnlockIndex(DISetupScreens.DID);
		} finally {
			db.close();
		}
	}

	private void openUnlock() {
		screens.waitForScreen(DIListFragment.class);
		// Three rows: two DIs and the add row.
		DISetupScreens.waitFor(() -> screens.rows(R.id.recyclerViewDIList) == 3);
		screens.tap(R.id.btnUnlockSetting);
		screens.waitForScreen(SelectUnlockDIFragment.class);
	}

	@Test
	public void setsTheUnlockDIAndRelayTimeThenOff() throws Exception {
		screens = new DISetupScreens("di.0.sn=1", "di.0.name=Porch", "di.0.relayTime=3", "di.1.sn=2", "di.1.name=Side gate", "di.1.relayTime=5");
		openUnlock();
		CheckBox unlock = DISetupScreens.dialog().findViewById(R.id.checkBoxUnlock);
		assertFalse(unlock.isChecked());
		unlock.performClick();
		Dialog select = DISetupScreens.dialog();
		DISetupScreens.tapDialog(R.id.rightButtonLayout);
		// With Unlock ticked but no DI picked, the right button leaves both the dialog and the
		// screen in place.
		assertTrue(select.isShowing());
		assertTrue(screens.screen() instanceof SelectUnlockDIFragment);

		DISetupScreens.pickInDialog(1);
		DISetupScreens.tapDialog(R.id.rightButtonLayout);
		screens.waitForScreen(UnlockDurationTimeSelectFragment.class);
		// Test is laid out invisible; its click still sends the relay time
		DISetupScreens.pickInDialog(1);
		View test = DISetupScreens.dialog().findViewById(R.id.btnTest);
		assertEquals(View.INVISIBLE, test.getVisibility());
		test.performClick();
		// The picked position plus one is what the camera stores: position 1 shows up as "2" here,
		// and position 6 below as "7".
		DISetupScreens.waitFor(() -> "2".equals(screens.camera("di.1.relayTime")));
		DISetupScreens.tapDialog(R.id.leftButtonLayout);
		screens.waitForScreen(SelectUnlockDIFragment.class);
		// Cancel puts back the old relay time of 5 and leaves the stored index at -1.
		assertEquals("5", screens.camera("di.1.relayTime"));
		assertEquals(-1, storedUnlockIndex());

		// The returning dialog keeps the tick and the DI picked before the cancel, so its right
		// button goes straight to the duration screen.
		assertTrue(((CheckBox) DISetupScreens.dialog().findViewById(R.id.checkBoxUnlock)).isChecked());
		DISetupScreens.tapDialog(R.id.rightButtonLayout);
		screens.waitForScreen(UnlockDurationTimeSelectFragment.class);
		DISetupScreens.pickInDialog(6);
		DISetupScreens.tapDialog(R.id.rightButtonLayout);
		screens.waitForScreen(DIListFragment.class);
		assertEquals("7", screens.camera("di.1.relayTime"));
		assertEquals(1, storedUnlockIndex());
		// Only the row of the unlock DI, here row 1, shows the unlock icon.
		assertEquals(View.VISIBLE, screens.row(R.id.recyclerViewDIList, 1).findViewById(R.id.imageViewUnlock).getVisibility());

		openUnlock();
		unlock = DISetupScreens.dialog().findViewById(R.id.checkBoxUnlock);
		assertTrue(unlock.isChecked());
		unlock.performClick();
		DISetupScreens.tapDialog(R.id.rightButtonLayout);
		screens.waitForScreen(DIListFragment.class);
		// Unticking and confirming stores -1 without passing through the duration screen.
		assertEquals(-1, storedUnlockIndex());
	}
}
