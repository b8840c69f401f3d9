/*
 * Serves the contacts and call-log URIs the app reads from a single in-memory SQLite database, so
 * the app's own selections and sort orders run against real tables. install registers one instance
 * under both authorities, and table() maps each incoming URI to a table or view. The CRUD methods
 * then pass their arguments to SQLite unchanged. Tests seed rows with addContact and addCall;
 * addCall goes through insert, so observers hear of each new call.
 */
package com.belvebex.testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's own contacts and call-log providers, as far as the app reads them: phones (ContactsContract
 * Phone.CONTENT_URI), phone lookup by number, and content://call_log/calls. Rows live in an in-memory SQLite
 * database, so the app's selections and sort orders run as on a phone.
 */
public class PhoneProvider extends ContentProvider {

	/**
	 * Created in onCreate and kept for the provider's lifetime; every install builds a new
	 * instance and so a new, empty database.
	 */
	private SQLiteDatabase db;

	public static PhoneProvider install() {
		PhoneProvider contacts = Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, contacts);
		return contacts;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// Column names follow the ContactsContract columns the app reads: data1 holds the number,
		// and sort_key repeats the name, so sorting by sort_key orders the rows by name.
		db.execSQL("create table phones (_id integer primary key autoincrement, contact_id integer, data1 text, display_name text, sort_key text)");
		// Renames contact_id to _id and data1 to number, so phone-lookup projections that use
		// those names work against the phones table.
		db.execSQL("create view phone_lookup as select contact_id as _id, display_name, data1 as number from phones");
		db.execSQL("create table calls (_id integer primary key autoincrement, number text, duration integer, type integer, date integer, name text)");
		return true;
	}

	public void addContact(String name, String number) {
		// Gives each new contact the next id after the row count: the first contact gets 1, the
		// second 2.
		db.execSQL("insert into phones (contact_id, data1, display_name, sort_key) values ((select count(*) + 1 from phones), ?, ?, ?)",
				new Object[] { number, name, name });
	}

	public void addCall(String number, int type, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		insert(CallLog.Calls.CONTENT_URI, values);
	}

	private static String table(Uri uri) {
		if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
			return "calls";
		}
		String path = uri.getPath();
		if (path.startsWith("/phone_lookup")) {
			return "phone_lookup";
		}
		return path.startsWith("/data/phones") ? "phones" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table == null) {
			// An unknown URI yields no cursor, as a provider without that data would return.
			return null;
		}
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the URI so that the notifyChange in insert reaches cursors the app
		// holds.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// Returns the row URI, for example .../calls/3 for the third call inserted.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
