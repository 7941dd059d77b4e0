/*
 * Abstracts picking a contact and reading that contact's phone number.
 */
package com.zaldaren.CellPhoneTrackerLite;

import android.app.Activity;
import android.content.Intent;

public interface IVersion {

	String getPhone(Intent data,Activity activity);
	Intent   createIntentPhones();
}
