/*
 * Picks contacts through the ContactsContract picker. createIntentPhones builds the pick intent,
 * and getPhone takes the URI returned by the picker and resolves it to that contact's first phone
 * number, or an empty string.
 */
package com.zaldaren.CellPhoneTrackerLite;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class Vesion5 implements IVersion {

	@Override
	public Intent createIntentPhones() {		
		
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		}

	@Override
	public String getPhone(Intent data, Activity context) {
		 // Stays empty unless a contact with a phone row is found, so callers get "" rather than
		 // null.
		 String number="";
		 Uri contactData = data.getData();
		 Cursor cursor =  context.managedQuery(contactData, null, null, null, null);   
			
	        while (cursor.moveToNext()) {   
	          String contactId = cursor.getString(cursor.getColumnIndex(   
	                ContactsContract.Contacts._ID));   
	          String hasPhone = cursor.getString(cursor   
	                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));        
	          // HAS_PHONE_NUMBER comes back as text; "1" maps to "true" so parseBoolean accepts
	          // it, and any other value, such as "0", becomes false.
	          if (hasPhone.equalsIgnoreCase("1"))   
	            hasPhone = "true";   
	          else  
	            hasPhone = "false";   

	          if (Boolean.parseBoolean(hasPhone)) {   
	           Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,   
	            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
	           
	           // The body always returns, so only the first phone row of the contact is read; a
	           // contact with no phone rows falls through to close.
	           while (phones.moveToFirst()) {   
	             number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));   
	             phones.close();
	             return number;
	            }   
	           phones.close();

	           }
	          }
		    return number;
	}
	

}
