/*
 * Serves test contact rows through Robolectric's content-provider registry, so the app's contact
 * reads see them. install stores the rows in a static field and registers the provider under both
 * contacts authorities. query branches on the URI path: phone lookups return a number by contact
 * id, photo lookups return bytes by data id, and anything else returns contact rows, either all of
 * them or only the one whose id ends the path. The write methods do nothing.
 */
package com.zaldaren.CellPhoneTrackerLite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The phone's contacts for tests: rows of id, name, number (or null) and photo (or null). */
public class FakeContacts extends ContentProvider {
	/**
	 * The order here must match the values array built in query.
	 */
	private static final String[] COLUMNS = { "_id", "display_name", "has_phone_number", "number", "photo_id" };
	/**
	 * Static so that every instance Robolectric creates sees the rows last installed; empty until
	 * install runs.
	 */
	static Object[][] rows = {};

	static void install(Object[]... contacts) {
		rows = contacts;
		Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
		Robolectric.setupContentProvider(FakeContacts.class, "contacts");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String path = uri.getPath();
		MatrixCursor cursor;
		if (path.startsWith("/data/phones")) {
			cursor = new MatrixCursor(new String[] { "data1" });
		} else if (path.startsWith("/data/")) {
			cursor = new MatrixCursor(new String[] { "data15" });
		} else {
			cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
		}
		for (Object[] row : rows) {
			String id = row[0].toString();
			if (path.startsWith("/data/phones")) {
				// The contact id comes from the first selection argument, so callers must pass
				// one.
				if (id.equals(args[0])) {
					cursor.addRow(new Object[] { row[2] });
				}
			} else if (path.startsWith("/data/")) {
				// Photo data is found by a photo_id equal to the contact id; rows without a photo
				// give an empty cursor.
				if (path.equals("/data/" + id) && row[3] != null) {
					cursor.addRow(new Object[] { row[3] });
				}
			} else if (uri.getLastPathSegment().equals(id) || !path.matches(".*/\\d+")) {
				// has_phone_number is derived as "1" when a number is present; photo_id reuses the
				// contact id so that the photo lookup above can find the bytes.
				Object[] values = { id, row[1], row[2] == null ? "0" : "1", row[2], row[3] == null ? null : id };
				MatrixCursor.RowBuilder builder = cursor.newRow();
				for (int i = 0; i < COLUMNS.length; i++) {
					// Added by column name, so values for columns outside the caller's projection
					// are dropped.
					builder.add(COLUMNS[i], values[i]);
				}
			}
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
