package com.valvitix.pos.bundle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider (the phone book, which is not part of the app): a few
 * contacts under content://com.android.contacts/contacts/ID and their numbers under
 * content://com.android.contacts/data/phones, as the picker's result URI and the phone query read
 * them. {@link #install()} registers it with Robolectric; a picked contact is handed back to the app
 * with AppDriver.pick(PhoneBook.contact(ID)).
 */
public final class PhoneBook extends ContentProvider {
	/** Contacts: id, name, then number and type pairs (type 2 is a mobile, 1 a home line). */
	static final Object[][] CONTACTS = {
			{ 1, "王芳", "010-62345678", Phone.TYPE_HOME, "13912345678", Phone.TYPE_MOBILE },
			{ 2, "李强", "13698765432", Phone.TYPE_MOBILE, "021-55551234", Phone.TYPE_WORK, "15811112222", Phone.TYPE_MOBILE },
			{ 3, "刘洋", "0755-8888666", Phone.TYPE_HOME },
			{ 4, "陈静" } };

	public static void install() {
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		for (Object[] c : CONTACTS) {
			System.out.println("[phonebook] " + contact((Integer) c[0]) + " " + c[1]);
		}
	}

	public static String contact(int id) {
		return Contacts.CONTENT_URI + "/" + id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPath().startsWith("/data/phones")) {
			MatrixCursor phones = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE });
			for (Object[] c : CONTACTS) {
				for (int i = 2; c[0].toString().equals(selectionArgs[0]) && i < c.length; i += 2) {
					phones.addRow(new Object[] { c[0], c[i], c[i + 1] });
				}
			}
			return phones;
		}
		MatrixCursor contacts = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
		for (Object[] c : CONTACTS) {
			if (c[0].toString().equals(uri.getLastPathSegment())) {
				contacts.addRow(new Object[] { c[0], c[1], c.length > 2 ? 1 : 0 });
			}
		}
		return contacts;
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
