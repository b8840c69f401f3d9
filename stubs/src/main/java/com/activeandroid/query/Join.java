// Stand-in for ActiveAndroid's query.Join (the ORM is not served by any registry here): an inner join of a query.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Join {
	private final From mFrom;
	private final Class<? extends Model> mType;

	Join(From from, Class<? extends Model> type) {
		mFrom = from;
		mType = type;
	}

	public From on(String on) {
		return mFrom.addJoin(" INNER JOIN " + ActiveAndroid.getTableName(mType) + " ON " + on);
	}
}
