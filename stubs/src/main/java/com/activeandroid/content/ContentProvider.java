// Stand-in for ActiveAndroid's content.ContentProvider (the ORM is not served by any registry here). Serves the
// models' tables under content://<package name>/<table name in lower case>; queries pass projection, selection
// and sort order through unchanged, and their cursors watch that uri (Model.save() and delete() notify it).
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;
import java.util.Locale;

public class ContentProvider extends android.content.ContentProvider {

	@Override
	public boolean onCreate() {
		ActiveAndroid.initialize(getContext());
		return true;
	}

	public static Uri createUri(Class<? extends Model> type, Long id) {
		Uri.Builder builder = new Uri.Builder().scheme("content").authority(ActiveAndroid.getContext().getPackageName())
				.appendPath(ActiveAndroid.getTableName(type).toLowerCase(Locale.US));
		if (id != null) {
			builder.appendPath(id.toString());
		}
		return builder.build();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = ActiveAndroid.getDatabase().query(getTable(uri), projection, selection, selectionArgs, null,
				null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = ActiveAndroid.getDatabase().insertOrThrow(getTable(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = ActiveAndroid.getDatabase().update(getTable(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = ActiveAndroid.getDatabase().delete(getTable(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + getTable(uri);
	}

	/**
	 * Only a table's uri (one path segment) is served.
	 */
	private static String getTable(Uri uri) {
		List<String> segments = uri.getPathSegments();
		String table = segments.size() == 1 ? ActiveAndroid.getTableName(segments.get(0)) : null;
		if (table == null) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return table;
	}
}
