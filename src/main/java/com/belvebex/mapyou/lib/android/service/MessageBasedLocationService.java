/*
 * Gives access to stored MessageBasedLocation entities. It offers a single lookup by server-side
 * id and a CursorLoader over every record that has an address, newest first, for list screens.
 */
package com.belvebex.mapyou.lib.android.service;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.activeandroid.content.ContentProvider;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.entity.MessageBasedLocation;

public class MessageBasedLocationService {
	private static MessageBasedLocationService instance;

	private static final BaseDao<MessageBasedLocation> baseDao = BaseDao.getInstance();

	private MessageBasedLocationService() {

	}

	public static MessageBasedLocationService getInstance() {
		if (instance == null) {
			instance = new MessageBasedLocationService();
		}
		return instance;
	}
	
	/**
	 * A null id returns null without touching the database.
	 */
	public MessageBasedLocation getMessageBasedLocationByIdOnServer(Long messageBasedLocationIdOnServer){
		if(messageBasedLocationIdOnServer != null){
			return baseDao.getSingleObjectFromDB(
					"messageBasedLocationIdOnServer"
					+ "=" + messageBasedLocationIdOnServer, null, MessageBasedLocation.class);
		} else {
			return null;
		}
	}
	
	public Loader<Cursor> getCursorLoaderForAllMessageBasedLocationListRecord(Context context){
    	String orderBy = "createdDate" + " desc";
		// The "Id as _id" alias gives the cursor the _id column that Android cursor adapters need;
		// createdDate is renamed to match the created_date column name used in the call-history
		// cursor.
		String[] projection = { "Id as _id", "requesteePhoneNumber",
				"lat",
				"lng", 
				"radius", 
				"address",
				"enumLocationType",
				"createdDate" + " as created_date" };
		// Records whose address is still null stay out of the list.
		String selection = "address" + " is not null";
		return new CursorLoader(context, ContentProvider.createUri(
				MessageBasedLocation.class, null), projection, selection, null, orderBy);
    }

}
