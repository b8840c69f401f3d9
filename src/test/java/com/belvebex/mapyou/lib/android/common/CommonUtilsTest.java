/*
 * Robolectric tests of the shared helpers in MapyouAndroidCommonUtils: phone numbers are compared
 * after stripping formatting characters, a generated SQL where clause matches stored numbers by
 * that rule, and image files are written, found and removed by name in one folder.
 */
package com.belvebex.mapyou.lib.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.belvebex.testsupport.App;

/**
 * The phone-number and file-name rules that the jobs share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonUtilsTest {

	@Test
	public void phoneNumbersAreComparedWithoutTheirFormatting() {
		// Brackets, spaces and dashes are stripped, leaving the 11 digits; a null number passes
		// through as null.
		assertEquals("13800000001", MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber("(138) 0000-0001"));
		assertNull(MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(null));
		assertTrue(MapyouAndroidCommonUtils.IsPhoneNumberEqual("138 0000 0001", "13800000001"));
		assertFalse(MapyouAndroidCommonUtils.IsPhoneNumberEqual("13800000001", "13800000002"));
		// Two null numbers do not count as equal.
		assertFalse(MapyouAndroidCommonUtils.IsPhoneNumberEqual(null, null));
		// The number is normalized before the lookup, so "138-0000-0001" is found in a set holding
		// only digits.
		assertTrue(MapyouAndroidCommonUtils.IsPhoneNumberRegisteredOnServer("138-0000-0001",
				new HashSet<String>(Arrays.asList("13800000001"))));
	}

	@Test
	public void whereClauseMatchesStoredFormattedNumbersExactly() {
		// A null path gives an in-memory database that lives only for this test.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (number TEXT)");
		// Five rows: two formattings of the target number, another number, a longer number that
		// starts with the target, and a lone quote.
		for (String number : new String[] {"138-0000-0001", "(138) 0000 0001", "13800000002", "138000000011", "'"}) {
			db.execSQL("INSERT INTO calls VALUES (?)", new Object[] {number});
		}

		Cursor rows = db.query("calls", null,
				MapyouAndroidCommonUtils.GeneratePhoneNumberWhereClauseForDB("13800000001", "number"), null, null, null, null);
		// Exactly 2: both formatted rows match, while the number with an extra trailing digit does
		// not, so matching is on the whole number and not on a prefix.
		assertEquals(2, rows.getCount());
		// A quote as the number matches only the quote row, so the generated clause keeps it as a
		// literal value.
		assertEquals(1, db.query("calls", null,
				MapyouAndroidCommonUtils.GeneratePhoneNumberWhereClauseForDB("'", "number"), null, null, null, null).getCount());
	}

	@Test
	public void filesAreWrittenAndReadInOneFolderByName() {
		// Only the last extension is dropped; "_small" stays part of the name.
		assertEquals("1428", MapyouAndroidCommonUtils.GetFileNameByFullName("1428.3gp"));
		assertEquals("1428_small", MapyouAndroidCommonUtils.GetFileNameByFullName("1428_small.jpg"));

		File written = MapyouAndroidCommonUtils.WriteImageToFile(App.context(),
				Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), "1428_small.jpg");
		// The returned file sits at the same path that GetExternalFilePath computes for the name,
		// so writers and readers agree on the folder.
		assertEquals(written.getAbsolutePath(), MapyouAndroidCommonUtils.GetExternalFilePath(App.context(), "1428_small.jpg"));
		assertEquals(4, MapyouAndroidCommonUtils.GetBitmapFromImageFile(
				MapyouAndroidCommonUtils.GetFileByFileName(App.context(), written.getName())).getWidth());

		// The large file was never written; removing the small one is what the next assertion
		// checks.
		MapyouAndroidCommonUtils.RemoveFiles(App.context(), "1428_small.jpg", "1428_large.jpg");
		// Reading a file that no longer exists yields a null bitmap.
		assertNull(MapyouAndroidCommonUtils.GetBitmapFromImageFile(
				MapyouAndroidCommonUtils.GetFileByFileName(App.context(), "1428_small.jpg")));
	}
}
