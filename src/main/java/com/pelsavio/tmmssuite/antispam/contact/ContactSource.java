package com.pelsavio.tmmssuite.antispam.contact;

import android.database.Cursor;

/** Turns the current row of an import source into a ContactInfo. */
public interface ContactSource {
	ContactInfo fromContact(Cursor cursor);

	ContactInfo fromCallLog(Cursor cursor);

	ContactInfo fromSms(Cursor cursor);

	ContactInfo fromAnnoyNumber(Cursor cursor);
}
