/*
 * setSections sorts the sections, gives each one its list position (its base position plus the
 * number of headers before it) and keys it by that position in the SparseArray. Every per-position
 * call first checks that array for a header and otherwise converts the list position to a base
 * position before asking the base adapter. The observer only passes change notices on and never
 * recomputes sections, so setSections must be called again whenever the base rows change.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows the rows of a base adapter with a header row before each section. A section starts at a
 * position of the base adapter; its header is inflated from the given layout, whose root is a
 * TextView showing the section title. List positions count the headers, base positions do not.
 */
public class SimpleSectionedListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int sectionResourceId;
	private final ListAdapter baseAdapter;
	/**
	 * Sections keyed by their list position.
	 */
	private SparseArray<Section> sections = new SparseArray<Section>();

	public static class Section {
		int firstPosition;
		/**
		 * Set only by setSections; it stays 0 until then.
		 */
		int sectionedPosition;
		CharSequence title;

		public Section(int firstPosition, CharSequence title) {
			this.firstPosition = firstPosition;
			this.title = title;
		}

		public CharSequence getTitle() {
			return title;
		}
	}

	public SimpleSectionedListAdapter(Context context, int sectionResourceId, ListAdapter baseAdapter) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.sectionResourceId = sectionResourceId;
		this.baseAdapter = baseAdapter;
		// The base adapter's cursor is swapped before the sections are set, so its changes are
		// passed on.
		baseAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public void setSections(Section[] sections) {
		this.sections.clear();

		// The offset count below works only in ascending order. This sorts the caller's array in
		// place, and sections sharing a base position keep separate, consecutive headers.
		Arrays.sort(sections, new Comparator<Section>() {
			@Override
			public int compare(Section o1, Section o2) {
				return o1.firstPosition == o2.firstPosition ? 0 : (o1.firstPosition < o2.firstPosition ? -1 : 1);
			}
		});

		// Each header moves the rows after it down by one.
		int offset = 0;
		for (Section section : sections) {
			// Sections at base 0 and 3 land at list positions 0 and 4, because the first header
			// pushes base row 3 to list position 4.
			section.sectionedPosition = section.firstPosition + offset;
			// Keys arrive in ascending order, so appending keeps the SparseArray sorted.
			this.sections.append(section.sectionedPosition, section);
			offset++;
		}

		notifyDataSetChanged();
	}

	/**
	 * Counts every header whose base position is at or before this row. With headers at base 0 and
	 * 3, base 3 gives offset 2 and list position 5.
	 */
	public int positionToSectionedPosition(int position) {
		int offset = 0;
		for (int i = 0; i < sections.size(); i++) {
			if (sections.valueAt(i).firstPosition > position) {
				break;
			}
			offset++;
		}
		return position + offset;
	}

	/**
	 * The inverse mapping subtracts every header at or before the list position, so list 5 with
	 * headers at 0 and 4 gives base 3. It is used only after isSectionHeaderPosition has ruled out
	 * a header.
	 */
	private int sectionedPositionToPosition(int sectionedPosition) {
		int offset = 0;
		for (int i = 0; i < sections.size(); i++) {
			if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
				break;
			}
			offset--;
		}
		return sectionedPosition + offset;
	}

	private boolean isSectionHeaderPosition(int position) {
		return sections.get(position) != null;
	}

	@Override
	public int getCount() {
		// An empty base adapter shows no headers at all, which matches isEmpty below.
		return baseAdapter.getCount() == 0 ? 0 : baseAdapter.getCount() + sections.size();
	}

	@Override
	public Object getItem(int position) {
		return isSectionHeaderPosition(position)
				? sections.get(position)
				: baseAdapter.getItem(sectionedPositionToPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return isSectionHeaderPosition(position)
				? Integer.MAX_VALUE - sections.indexOfKey(position)
				: baseAdapter.getItemId(sectionedPositionToPosition(position));
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeaderPosition(position)
				? getViewTypeCount() - 1
				: baseAdapter.getItemViewType(sectionedPositionToPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return baseAdapter.getViewTypeCount() + 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return isSectionHeaderPosition(position)
				? false
				: baseAdapter.isEnabled(sectionedPositionToPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return baseAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return baseAdapter.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isSectionHeaderPosition(position)) {
			// The header view type guarantees that a recycled convertView here is a header
			// TextView.
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) inflater.inflate(sectionResourceId, parent, false);
			}
			view.setText(sections.get(position).title);
			return view;
		}
		return baseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
	}
}
