/*
 * Shows the app database's contents on one screen. onCreate opens the database through the
 * DatabaseHelper singleton and lists the table names from sqlite_master in name order. A tap
 * passes the chosen name to displayRows. displayRows reads the whole table over the same database
 * field and fills rowsTextView, so both fields must be set by onCreate first.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug screen: lists the tables of the app database, and shows the rows of the table tapped, one
 * line per row with the column names on the first line.
 */
public class AndroidDatabaseManager extends Activity {

	private SQLiteDatabase database;
	private TextView rowsTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.android_database_manager);
		rowsTextView = (TextView) findViewById(R.id.database_manager_rows);
		database = DatabaseHelper.getInstance(this).getReadableDatabase();

		// The adapter shows this same list, so a clicked position is also the index of its name
		// here.
		final List<String> tableNames = new ArrayList<String>();
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null);
		while (cursor.moveToNext()) {
			tableNames.add(cursor.getString(0));
		}
		cursor.close();

		ListView tableListView = (ListView) findViewById(R.id.database_manager_table_list);
		tableListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tableNames));
		tableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayRows(tableNames.get(position));
			}
		});
	}

	private void displayRows(String tableName) {
		setTitle(tableName);
		// A table name cannot be a parameter; it comes from sqlite_master and is quoted as a name.
		Cursor cursor = database.rawQuery("SELECT * FROM \"" + tableName.replace("\"", "\"\"") + "\"", null);
		StringBuilder text = new StringBuilder(join(cursor.getColumnNames()));
		// One array is reused for every row and sized by the column count.
		String[] values = new String[cursor.getColumnCount()];
		while (cursor.moveToNext()) {
			for (int i = 0; i < values.length; i++) {
				// A blob has no text form, so it is shown as a placeholder. A NULL value comes
				// back as null and is printed as "null" by join.
				values[i] = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "[blob]" : cursor.getString(i);
			}
			text.append('\n').append(join(values));
		}
		cursor.close();
		rowsTextView.setText(text);
	}

	/**
	 * Joins the values with " | ". For example, {"id", "name"} gives "id | name", and an empty
	 * array gives "".
	 */
	private static String join(String[] values) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				joined.append(" | ");
			}
			joined.append(values[i]);
		}
		return joined.toString();
	}
}
