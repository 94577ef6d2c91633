package com.pelsavio.tmmssuite.antispam.contact;

import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/** Reads the columns of the contacts, call log, SMS and annoy-number rows. */
public class DefaultContactSource implements ContactSource {

	private static ContactInfo make(Cursor c, String nameColumn, String numberColumn) {
		ContactInfo ci = new ContactInfo();
		int nameIndex = nameColumn == null ? -1 : c.getColumnIndex(nameColumn);
		ci.name = nameIndex < 0 ? null : c.getString(nameIndex);
		ci.number = c.getString(c.getColumnIndex(numberColumn));
		return ci;
	}

	@Override
	public ContactInfo fromContact(Cursor cursor) {
		return make(cursor, Phone.DISPLAY_NAME, Phone.NUMBER);
	}

	@Override
	public ContactInfo fromCallLog(Cursor cursor) {
		return make(cursor, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER);
	}

	@Override
	public ContactInfo fromSms(Cursor cursor) {
		return make(cursor, null, "address");
	}

	@Override
	public ContactInfo fromAnnoyNumber(Cursor cursor) {
		return make(cursor, "UserName", "UserNumber");
	}
}
