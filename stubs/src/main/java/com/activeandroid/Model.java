// Stand-in for ActiveAndroid's Model (the ORM is not served by any registry here). A row of the subclass's table:
// the row id is in column "Id", each @Column field in its column: strings and enums (by name) as text, Long as
// integer, Double/Float as real, Boolean as 0/1, Date as epoch milliseconds, a Model field by its row id.
// save() and delete() notify the table's ContentProvider uri, so that loaders refresh.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class Model {
	private Long mId;

	public final Long getId() {
		return mId;
	}

	/**
	 * Inserts the row when it has no id yet (and takes the new id), otherwise updates the row with this id.
	 */
	public final Long save() {
		ContentValues values = new ContentValues();
		try {
			for (Field field : ActiveAndroid.getColumnFields(getClass())) {
				putValue(values, field.getAnnotation(Column.class).name(), field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		String table = ActiveAndroid.getTableName(getClass());
		if (mId == null) {
			mId = ActiveAndroid.getDatabase().insertOrThrow(table, null, values);
		} else {
			ActiveAndroid.getDatabase().update(table, values, "Id=?", new String[] { mId.toString() });
		}
		notifyChange();
		return mId;
	}

	public final void delete() {
		ActiveAndroid.getDatabase().delete(ActiveAndroid.getTableName(getClass()), "Id=?",
				new String[] { String.valueOf(mId) });
		notifyChange();
	}

	/**
	 * Reads the row at the cursor's position. A NULL or absent column leaves the field's initial value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final void loadFromCursor(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
		try {
			for (Field field : ActiveAndroid.getColumnFields(getClass())) {
				int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				Class type = field.getType();
				Object value;
				if (type == String.class) {
					value = cursor.getString(index);
				} else if (type == Long.class) {
					value = cursor.getLong(index);
				} else if (type == Double.class) {
					value = cursor.getDouble(index);
				} else if (type == Float.class) {
					value = cursor.getFloat(index);
				} else if (type == Boolean.class) {
					value = cursor.getInt(index) != 0;
				} else if (type == Date.class) {
					value = new Date(cursor.getLong(index));
				} else if (type.isEnum()) {
					value = Enum.valueOf(type, cursor.getString(index));
				} else if (Model.class.isAssignableFrom(type)) {
					value = new Select().from(type).where("Id=?", cursor.getLong(index)).executeSingle();
				} else {
					throw new IllegalArgumentException("Unsupported column type " + type + " of " + field);
				}
				field.set(this, value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void putValue(ContentValues values, String name, Object value) {
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof Boolean) {
			values.put(name, (Boolean) value ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(name, ((Date) value).getTime());
		} else if (value instanceof Enum) {
			values.put(name, ((Enum<?>) value).name());
		} else if (value instanceof Model) {
			values.put(name, ((Model) value).getId());
		} else if (value instanceof Long) {
			values.put(name, (Long) value);
		} else if (value instanceof Double) {
			values.put(name, (Double) value);
		} else if (value instanceof Float) {
			values.put(name, (Float) value);
		} else {
			values.put(name, value.toString());
		}
	}

	private void notifyChange() {
		ActiveAndroid.getContext().getContentResolver().notifyChange(ContentProvider.createUri(getClass(), null), null);
	}
}
