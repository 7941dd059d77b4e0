package com.zaldaren.CellPhoneTrackerLite;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts.People;

/**
 * Picks a contact through the contacts API of API levels below 5.
 */
public class Vesion1 implements IVersion {

	@Override
	public Intent createIntentPhones() {
		return new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
	}

	/**
	 * Returns the picked person's primary number, or an empty string when there is none.
	 */
	@Override
	public String getPhone(Intent data, Activity context) {
		Cursor cursor = context.managedQuery(data.getData(), null, null, null, null);
		if (cursor.moveToFirst()) {
			String number = cursor.getString(cursor.getColumnIndex(People.NUMBER));
			if (number != null) {
				return number;
			}
		}
		return "";
	}
}
