// Stand-in for ActiveAndroid's query.From (the ORM is not served by any registry here). Runs
// "SELECT <table>.* FROM <table> [INNER JOIN ... ON ...] [WHERE ...] [ORDER BY ...]" on the database and loads each
// row into a new instance of the model; the where arguments are bound by their string form.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
	private final Class<? extends Model> mType;
	private final StringBuilder mJoins = new StringBuilder();
	private String mWhere;
	private Object[] mArguments = new Object[0];
	private String mOrderBy;

	From(Class<? extends Model> type) {
		mType = type;
	}

	From addJoin(String join) {
		mJoins.append(join);
		return this;
	}

	public Join innerJoin(Class<? extends Model> table) {
		return new Join(this, table);
	}

	public From where(String clause, Object... args) {
		mWhere = clause;
		mArguments = args;
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	/**
	 * Every matching row; an empty list when there is none.
	 */
	public <T extends Model> List<T> execute() {
		return query(null);
	}

	/**
	 * The first matching row, or null.
	 */
	public <T extends Model> T executeSingle() {
		List<T> models = query("1");
		return models.isEmpty() ? null : models.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T extends Model> List<T> query(String limit) {
		String table = ActiveAndroid.getTableName(mType);
		StringBuilder sql = new StringBuilder("SELECT ").append(table).append(".* FROM ").append(table).append(mJoins);
		if (mWhere != null) {
			sql.append(" WHERE ").append(mWhere);
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit);
		}
		String[] args = new String[mArguments.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(mArguments[i]);
		}
		List<T> models = new ArrayList<T>();
		Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), args);
		try {
			while (cursor.moveToNext()) {
				T model = (T) mType.getDeclaredConstructor().newInstance();
				model.loadFromCursor(cursor);
				models.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return models;
	}
}
