/*
 * Starts from a camera with two DIs and opens the edit list. It renames the second DI and checks
 * both the camera setting and the shown row. It then deletes both DIs in turn through the confirm,
 * deleting and done screens. After the first delete the edit list stays open with one row. After
 * the last one the flow falls back to DIListFragment, where only the add row is left.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DIDeletingFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DIDeletingSuccessfulFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DIListFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DINameEditFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.EditDIFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DI list edit: rename a DI, delete both; with none left the list comes back. */
@RunWith(RobolectricTestRunner.class)
public class DIEditTest {
	private DISetupScreens screens;

	@After
	public void close() throws Exception {
		screens.close();
	}

	private String name(int position) {
		// row waits until the RecyclerView has bound the holder at position, so the name is read
		// from a laid-out row.
		return ((TextView) screens.row(R.id.recyclerViewDIList, position).findViewById(R.id.textViewDIName)).getText().toString();
	}

	/** Deletes the DI at position of the edit list: asks, deletes, deleting and done screens. */
	private void delete(int position, String name) {
		screens.row(R.id.recyclerViewDIList, position).findViewById(R.id.imageBtnDIDelete).performClick();
		// The confirm dialog must name the DI about to go, so a wrong position fails here, before
		// anything is deleted.
		assertTrue(((TextView) DISetupScreens.dialog().findViewById(R.id.content)).getText().toString().contains(name));
		DISetupScreens.tapDialog(R.id.rightButtonLayout);
		screens.waitForScreen(DIDeletingFragment.class);
		screens.tap(R.id.btnOK);
		screens.waitForScreen(DIDeletingSuccessfulFragment.class);
		screens.tap(R.id.btnOK);
	}

	@Test
	public void renamesAndDeletesDIs() throws Exception {
		screens = new DISetupScreens("di.0.sn=1", "di.0.name=Porch", "di.1.sn=2", "di.1.name=Side gate");
		screens.waitForScreen(DIListFragment.class);
		// Three rows: two DIs plus the add row.
		DISetupScreens.waitFor(() -> screens.rows(R.id.recyclerViewDIList) == 3);
		screens.tap(R.id.imgBtnRight);
		screens.waitForScreen(EditDIFragment.class);

		// The setting button opens a dialog; its right button leads on to the name editor.
		screens.row(R.id.recyclerViewDIList, 1).findViewById(R.id.imageBtnDISetting).performClick();
		DISetupScreens.tapDialog(R.id.rightButtonLayout);
		screens.waitForScreen(DINameEditFragment.class);
		EditText editName = (EditText) screens.view(R.id.editDIName);
		// The editor opens filled with the DI's current name.
		assertEquals("Side gate", editName.getText().toString());
		editName.setText("Back gate");
		screens.tap(R.id.btnSave);
		screens.waitForScreen(EditDIFragment.class);
		assertEquals("Back gate", screens.camera("di.1.name"));
		assertEquals("Back gate", name(1));

		delete(0, "Porch");
		screens.waitForScreen(EditDIFragment.class);
		// The deleted slot 0 reads "0" on the camera. The remaining DI moves up to row 0 while
		// keeping camera slot 1, as the last delete shows.
		assertEquals("0", screens.camera("di.0.sn"));
		DISetupScreens.waitFor(() -> screens.rows(R.id.recyclerViewDIList) == 1);
		assertEquals("Back gate", name(0));

		delete(0, "Back gate");
		screens.waitForScreen(DIListFragment.class);
		assertEquals("0", screens.camera("di.1.sn"));
		// With no DIs left the list holds only its add row.
		DISetupScreens.waitFor(() -> screens.rows(R.id.recyclerViewDIList) == 1);
	}
}
