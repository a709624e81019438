/*
 * Walks DI pairing from the list's add row through SelectDSFragment to the pairing result. The
 * main test fills slots 2 and 3 of a camera that already has two DIs. It names one new DI by a
 * radio button and the other by typing, then expects four rows that DIListRecyclerViewAdapter all
 * reports as VIEW_TYPE_ITEM. The other test sets diPairingResult=2 on the camera and expects the
 * fail screen, no stored sn and only the add row.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.adapter.DIListRecyclerViewAdapter;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.AddDISuccessfulFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DIListFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DIPairingFailFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DIPairingSuccessfulFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.DISelectDeviceNameFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.ManualInputDINameFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.SelectDSFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DI list add row, SelectDS, pairing, then a listed or a typed name; a failed pairing. */
@RunWith(RobolectricTestRunner.class)
public class DIPairingTest {
	private DISetupScreens screens;

	@After
	public void close() throws Exception {
		screens.close();
	}

	/** Adds a DI from the list's add row up to the pairing result; the add row is at position. */
	private void pair(int position) {
		// Each call starts from DIListFragment, so it first waits for the list to be back on
		// screen.
		screens.waitForScreen(DIListFragment.class);
		screens.row(R.id.recyclerViewDIList, position).performClick();
		screens.waitForScreen(SelectDSFragment.class);
		screens.tap(R.id.btnNext);
	}

	@Test
	public void pairsTwoDIsWithListedAndTypedNamesUpToTheMaximum() throws Exception {
		screens = new DISetupScreens("di.0.sn=1", "di.0.name=Porch", "di.0.relayTime=3", "di.1.sn=2", "di.1.name=Side gate", "di.1.relayTime=3");
		screens.waitForScreen(DIListFragment.class);
		// Two DIs plus the add row give 3. The add row comes last, so it sits at position 2 now
		// and at 3 after the first new DI.
		assertEquals(3, screens.rows(R.id.recyclerViewDIList));

		pair(2);
		screens.waitForScreen(DIPairingSuccessfulFragment.class);
		screens.tap(R.id.btnNext);
		screens.waitForScreen(DISelectDeviceNameFragment.class);
		((RadioButton) screens.view(R.id.radioButtonBackDoor)).setChecked(true);
		// The label is read from the view rather than fixed, so the later checks hold whatever
		// text the layout gives that button.
		String listedName = ((RadioButton) screens.view(R.id.radioButtonBackDoor)).getText().toString();
		screens.tap(R.id.btnNext);
		screens.waitForScreen(AddDISuccessfulFragment.class);
		// The new DI lands in camera slot 2, the first free one after di.0 and di.1.
		DISetupScreens.waitFor(() -> listedName.equals(screens.camera("di.2.name")));
		screens.tap(R.id.btnDIList);

		pair(3);
		screens.waitForScreen(DIPairingSuccessfulFragment.class);
		screens.tap(R.id.btnNext);
		screens.waitForScreen(DISelectDeviceNameFragment.class);
		screens.tap(R.id.btnManualInput);
		ManualInputDINameFragment typing = screens.waitForScreen(ManualInputDINameFragment.class);
		screens.tap(R.id.btnNext);
		// Next with the name still empty keeps the very same fragment instance on screen.
		assertSame(typing, screens.screen());
		((EditText) screens.view(R.id.editDIName)).setText("Garage");
		screens.tap(R.id.btnNext);
		screens.waitForScreen(AddDISuccessfulFragment.class);
		assertEquals("Garage", screens.camera("di.3.name"));
		screens.tap(R.id.btnDIList);

		screens.waitForScreen(DIListFragment.class);
		// With four DIs the row count equals the DI count, so no add row is listed; the view-type
		// checks below confirm each row is an item.
		DISetupScreens.waitFor(() -> screens.rows(R.id.recyclerViewDIList) == 4);
		String[] names = {"Porch", "Side gate", listedName, "Garage"};
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((TextView) screens.row(R.id.recyclerViewDIList, i).findViewById(R.id.textViewDIName)).getText().toString());
			assertEquals(DIListRecyclerViewAdapter.VIEW_TYPE_ITEM, ((RecyclerView) screens.view(R.id.recyclerViewDIList)).getAdapter().getItemViewType(i));
		}
	}

	@Test
	public void failedPairingShowsTheFailScreen() throws Exception {
		screens = new DISetupScreens("diPairingResult=2");
		pair(0);
		screens.waitForScreen(DIPairingFailFragment.class);
		// The failed pairing leaves slot 0 unset on the camera, which reads back as "".
		assertEquals("", screens.camera("di.0.sn"));
		screens.tap(R.id.btnDIList);
		screens.waitForScreen(DIListFragment.class);
		// Only the add row is left.
		assertEquals(1, screens.rows(R.id.recyclerViewDIList));
	}
}
