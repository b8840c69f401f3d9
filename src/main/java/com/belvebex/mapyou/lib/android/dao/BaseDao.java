/*
 * Builds ActiveAndroid select queries for a model class, optionally narrowed by a raw where clause
 * and an ordering, and runs them for one row or for a list. getFrom assembles the query that both
 * fetch methods execute, and the id lookup goes through the single-row fetch.
 */
package com.belvebex.mapyou.lib.android.dao;

import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

public class BaseDao<T extends Model>
{
    private static BaseDao instance;

    private BaseDao()
    {}

    public static BaseDao getInstance()
    {
        if(instance == null) instance = new BaseDao();
        return instance;
    }

    public T getSingleObjectFromDB(String where, String orderBy, Class<T> domainClass)
    {
        From from = getFrom(where, orderBy, domainClass);
        return from.executeSingle();
    }

    public List<T> getMultipleObjectsFromDB(String where, String orderBy, Class<T> domainClass)
    {
        From from = getFrom(where, orderBy, domainClass);
        return from.execute();
    }

    /**
     * Builds the clause as text, so id 7 becomes "Id=7", and applies no ordering.
     */
    public T getSingleObjectById(Long id, Class<T> domainClass)
    {
        return getSingleObjectFromDB("Id=" + id, null, domainClass);
    }

    /**
     * A null where or orderBy leaves that clause off, so passing both as null selects every row of
     * the table.
     */
    protected From getFrom(String where, String orderBy, Class<T> domainClass)
    {
        From from = new Select().from(domainClass);
        if(where != null) from = from.where(where);
        if(orderBy != null) from = from.orderBy(orderBy);
        return from;
    }

}
