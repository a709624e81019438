/*
 * Checks the camera table round trip: addCamera inserts rows with the device ID and view password
 * encoded, and names() reads every camera name back in loadAll order through a fresh helper that
 * it closes again. The single test inserts two cameras, then queries, renames, swaps, deletes and
 * clears them, checking the name order after each step.
 */
package com.lorsatec.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private long addCamera(String name, String did, String password) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_CAM_NAME, name);
		// Only the DID and password pass through encodeString, so lookups by plain DID and the
		// decodeString check on the password both test that round trip.
		values.put(DatabaseHelper.COLUMN_DEV_ID1, DatabaseHelper.encodeString(did));
		values.put(DatabaseHelper.COLUMN_VIEW_PWD, DatabaseHelper.encodeString(password));
		values.put(DatabaseHelper.COLUMN_DOOR_CHIME_UNLOCK_INDEX, 2);
		return DatabaseHelper.insert(context, DatabaseHelper.TABLE_CAMERAS, values);
	}

	private String names() {
		StringBuilder names = new StringBuilder();
		DatabaseHelper helper = new DatabaseHelper(context);
		Cursor c = helper.loadAll();
		while (c.moveToNext()) {
			names.append(c.getString(c.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CAM_NAME))).append(' ');
		}
		c.close();
		helper.close();
		// The trim drops the trailing space, so an empty table gives "".
		return names.toString().trim();
	}

	@Test
	public void storesUpdatesSwapsAndDeletesCameras() {
		// The insert returns a long row ID; the test narrows it to int because update, swap and
		// delete take these IDs.
		int front = (int) addCamera("Front", "ABCD-123456-EFGHI", "p@ss wörd");
		int back = (int) addCamera("Back", "ABCD-654321-EFGHI", "secret");
		assertEquals("Front Back", names());

		DatabaseHelper helper = new DatabaseHelper(context);
		assertEquals(2, helper.getCount());
		assertEquals("Front", helper.querySystemName("ABCD-123456-EFGHI"));
		assertEquals(2, helper.queryDoorChimeUnlockIndex("ABCD-654321-EFGHI"));
		// The test expects -1 for an unknown DID here, but null from querySystemName.
		assertEquals(-1, helper.queryDoorChimeUnlockIndex("UNKNOWN"));
		assertNull(helper.querySystemName("UNKNOWN"));
		Cursor c = helper.loadAll();
		c.moveToFirst();
		assertEquals("p@ss wörd", DatabaseHelper.decodeString(
				c.getString(c.getColumnIndexOrThrow(DatabaseHelper.COLUMN_VIEW_PWD))));
		c.close();
		helper.close();

		ContentValues rename = new ContentValues();
		rename.put(DatabaseHelper.COLUMN_CAM_NAME, "Garden");
		// A return of 1 means exactly the one row with ID back was changed.
		assertEquals(1, DatabaseHelper.update(context, DatabaseHelper.TABLE_CAMERAS, rename, back));
		DatabaseHelper.swap(context, front, back);
		assertEquals("Garden Front", names());
		// a missing row leaves the order as it is
		DatabaseHelper.swap(context, front, 99);
		assertEquals("Garden Front", names());

		// Only "Front" remains after deleting ID front, so the test expects swap to have exchanged
		// the two rows' contents between their IDs.
		DatabaseHelper.delete(context, front);
		assertEquals("Front", names());
		DatabaseHelper.deleteAll(context);
		assertEquals("", names());
	}
}
