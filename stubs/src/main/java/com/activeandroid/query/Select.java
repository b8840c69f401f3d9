// Stand-in for ActiveAndroid's query.Select (the ORM is not served by any registry here): starts a query.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

	public From from(Class<? extends Model> table) {
		return new From(table);
	}
}
