/*
 * Loads phone-book contacts on a background thread: PhoneBookService returns a de-duplicated list
 * for the given search string and then turns that list into the cursor handed to the loader's
 * client.
 */
package com.belvebex.mapyou.lib.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.belvebex.mapyou.lib.android.domain.Contacts;
import com.belvebex.mapyou.lib.android.service.CallHistoryService;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;

import java.util.List;

public class MapyouPhoneContactsCursorLoader extends CursorLoader {
	
	private static final CallHistoryService callHistoryService = CallHistoryService.getInstance();
	private PhoneBookService phoneBookService = PhoneBookService.getInstance();
	
	/**
	 * Package-private, so the subclass that drops group members reads the same context and search
	 * string.
	 */
	Context context;
	String searchString;
	
	public MapyouPhoneContactsCursorLoader(Context context, String searchString) {
		super(context);
		this.context = context;
    this.searchString = searchString;
	}

	@Override
	public Cursor loadInBackground() {
		//remove duplicate objects
    List<Contacts> contactsList = phoneBookService.getNonDuplicatedContacts(context, searchString);
    
    //generate java cursor as per current contacts
    return  phoneBookService.generateCursorAsPerContactsList(contactsList);
	}
}
