/*
 * Exercises two list helpers without a screen. SimpleSectionedListAdapter inserts header rows into
 * a wrapped adapter and maps positions between the two. FilterCursorWrapper skips the rows that
 * its isHidden override rejects. The filter test records each isHidden call to show that every
 * underlying row is asked about once, however often the wrapper is moved afterwards.
 */
package com.belvebex.mapyou.lib.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.ui.SimpleSectionedListAdapter.Section;
import com.belvebex.mapyou.lib.android.ui.customview.FilterCursorWrapper;
import com.belvebex.testsupport.App;

/**
 * How the message and call lists place their rows: section headers between the rows, and repeated
 * group messages hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {

	@Test
	public void sectionHeadersShiftTheRowsAfterThem() {
		ArrayAdapter<String> rows = new ArrayAdapter<String>(App.context(), android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("a", "b", "c", "d", "e")));
		SimpleSectionedListAdapter adapter = new SimpleSectionedListAdapter(App.context(),
				R.layout.simple_section_list_header, rows);
		// Sections are given out of order and are placed by the position of their first row,
		// giving seven rows: Today, a, b, c, Yesterday, d, e. Row 3 (d) therefore lands at 5, row
		// 2 (c) at 3, and position 4 is a disabled header.
		adapter.setSections(new Section[] {new Section(3, "Yesterday"), new Section(0, "Today")});

		assertEquals(7, adapter.getCount());
		assertEquals(5, adapter.positionToSectionedPosition(3));
		assertEquals(3, adapter.positionToSectionedPosition(2));
		assertEquals("d", adapter.getItem(5));
		assertFalse(adapter.isEnabled(4));
		assertEquals("Yesterday", ((TextView) adapter.getView(4, null, new FrameLayout(App.context()))).getText());

		final int[] changes = {0};
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Adding to the wrapped adapter notifies the sectioned adapter's observers once, and the
		// count grows by one to 8 while the two headers stay.
		rows.add("f");
		assertEquals(1, changes[0]);
		assertEquals(8, adapter.getCount());
	}

	@Test
	public void filterHidesRowsAskingOncePerRow() {
		MatrixCursor messages = new MatrixCursor(new String[] {"_id", "message"});
		for (String message : new String[] {"hi", "hi", "ok", "hi", "bye"}) {
			// Each row's _id is the row count before it is added, so ids run 0 to 4 in insertion
			// order.
			messages.addRow(new Object[] {messages.getCount(), message});
		}
		final List<String> asked = new ArrayList<String>();
		final Set<String> seen = new HashSet<String>();
		Cursor shown = new FilterCursorWrapper(messages, true) {
			@Override
			protected boolean isHidden(Cursor cursor) {
				asked.add(cursor.getString(1));
				// Set.add returns false for a text already seen, so only the first of each
				// distinct text shows: hi at 0, ok at 2 and bye at 4.
				return !seen.add(cursor.getString(1));
			}
		};

		assertEquals(3, shown.getCount());
		List<String> visible = new ArrayList<String>();
		for (shown.moveToFirst(); !shown.isAfterLast(); shown.moveToNext()) {
			visible.add(shown.getString(1) + "@" + shown.getPosition());
		}
		assertEquals(Arrays.asList("hi@0", "ok@1", "bye@2"), visible);
		assertTrue(shown.moveToPosition(2));
		// Filtered position 2 maps to underlying row 4, so its _id is 4.
		assertEquals(4, shown.getLong(0));
		// getCount, the loop and moveToPosition all walked the rows, yet isHidden ran exactly once
		// for each of the five rows.
		assertEquals(5, asked.size());

		// With false as the second argument, all five rows show even though isHidden hides every
		// row, so the flag switches filtering off.
		assertEquals(5, new FilterCursorWrapper(messages, false) {
			@Override
			protected boolean isHidden(Cursor cursor) {
				return true;
			}
		}.getCount());
	}
}
