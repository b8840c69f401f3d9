// Stand-in for ActiveAndroid's start-up (com.activeandroid.ActiveAndroid; the ORM is not served by any registry here).
// initialize(Context) opens the one database that the manifest meta-data AA_DB_NAME / AA_DB_VERSION names, through a
// single SQLiteOpenHelper shared by all threads, and creates a table for each Model class listed (comma separated)
// in the meta-data AA_MODELS. A table is named by @Table (else the class's simple name), with the row id in "Id".
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
	private static Context sContext;
	private static volatile SQLiteOpenHelper sHelper;
	// lower-case table name -> table name, for the ContentProvider's uris
	private static final Map<String, String> sTables = new ConcurrentHashMap<String, String>();
	private static final Map<Class<?>, List<Field>> sColumns = new ConcurrentHashMap<Class<?>, List<Field>>();

	private ActiveAndroid() {
	}

	/**
	 * Does nothing when already started for the same application.
	 */
	public static synchronized void initialize(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (app == sContext) {
			return;
		}
		Bundle meta;
		try {
			meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (meta == null) {
			meta = new Bundle();
		}
		final List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
		Object modelList = meta.get("AA_MODELS");
		if (modelList != null) {
			for (String className : modelList.toString().split(",")) {
				try {
					models.add(Class.forName(className.trim(), true, app.getClassLoader()).asSubclass(Model.class));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("AA_MODELS: " + className, e);
				}
			}
		}
		sTables.clear();
		for (Class<? extends Model> type : models) {
			sTables.put(getTableName(type).toLowerCase(Locale.US), getTableName(type));
		}
		Object version = meta.get("AA_DB_VERSION");
		if (sHelper != null) {
			sHelper.close();
		}
		sContext = app;
		sHelper = new SQLiteOpenHelper(app, meta.getString("AA_DB_NAME"), null,
				version == null ? 1 : Integer.parseInt(version.toString())) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTables(db, models);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				createTables(db, models);
			}
		};
	}

	public static Context getContext() {
		return sContext;
	}

	public static SQLiteDatabase getDatabase() {
		SQLiteOpenHelper helper = sHelper;
		if (helper == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
		}
		return helper.getWritableDatabase();
	}

	public static String getTableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		return table != null ? table.name() : type.getSimpleName();
	}

	/**
	 * The table of a started model, by its name in any case; null when there is none.
	 */
	public static String getTableName(String name) {
		return sTables.get(name.toLowerCase(Locale.US));
	}

	/**
	 * The type's @Column fields, its superclasses' included.
	 */
	public static List<Field> getColumnFields(Class<?> type) {
		List<Field> fields = sColumns.get(type);
		if (fields == null) {
			fields = new ArrayList<Field>();
			for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(Column.class)) {
						field.setAccessible(true);
						fields.add(field);
					}
				}
			}
			sColumns.put(type, fields);
		}
		return fields;
	}

	private static void createTables(SQLiteDatabase db, List<Class<? extends Model>> models) {
		for (Class<? extends Model> type : models) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : getColumnFields(type)) {
				Class<?> fieldType = field.getType();
				sql.append(", ").append(field.getAnnotation(Column.class).name()).append(
						fieldType == String.class || fieldType.isEnum() ? " TEXT"
						: fieldType == Double.class || fieldType == Float.class ? " REAL" : " INTEGER");
			}
			db.execSQL(sql.append(')').toString());
		}
	}
}
