package com.belvebex.mapyou.lib.android.ui.customview;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor that shows only the rows of the wrapped cursor that isHidden does not hide. isHidden is
 * asked once per row, while the wrapper is built, so a subclass may keep state across rows. Without
 * filtering every row is shown. Positions are positions among the shown rows.
 */
public abstract class FilterCursorWrapper extends CursorWrapper {

	/**
	 * Position in the wrapped cursor of each shown row.
	 */
	private final int[] index;
	private int count = 0;
	private int pos = -1;

	public FilterCursorWrapper(Cursor cursor, Boolean doFilter) {
		super(cursor);
		index = new int[cursor.getCount()];
		for (int i = 0; i < index.length; i++) {
			cursor.moveToPosition(i);
			if (!Boolean.TRUE.equals(doFilter) || !isHidden(cursor)) {
				index[count++] = i;
			}
		}
		cursor.moveToPosition(-1);
	}

	protected abstract boolean isHidden(Cursor cursor);

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int getPosition() {
		return pos;
	}

	@Override
	public boolean moveToPosition(int position) {
		if (position >= count) {
			pos = count;
			return false;
		}
		if (position < 0) {
			pos = -1;
			return false;
		}
		pos = position;
		return super.moveToPosition(index[position]);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(pos + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(count - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(pos + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(pos - 1);
	}

	@Override
	public boolean isFirst() {
		return count != 0 && pos == 0;
	}

	@Override
	public boolean isLast() {
		return count != 0 && pos == count - 1;
	}

	@Override
	public boolean isBeforeFirst() {
		return count == 0 || pos == -1;
	}

	@Override
	public boolean isAfterLast() {
		return count == 0 || pos == count;
	}
}
