package com.belvebex.mapyou.lib.android.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.belvebex.mapyou.lib.android.domain.Contacts;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;

import java.util.List;

/**
 * Overrides loadInBackground completely, so the parent's load never runs. It differs from the
 * parent only in dropping members of the selected group.
 */
public class MapyouPhoneContactsWithoutGroupMemberCursorLoader extends MapyouPhoneContactsCursorLoader {

  private PhoneBookService phoneBookService = PhoneBookService.getInstance();
  private GroupLocationService groupLocationService = GroupLocationService.getInstance();

  public MapyouPhoneContactsWithoutGroupMemberCursorLoader(Context context, String searchString) {
    super(context, searchString);
  }

  @Override
  public Cursor loadInBackground() {
    //remove duplicate objects
    List<Contacts> contactsList = phoneBookService.getNonDuplicatedContacts(context, searchString);
    SharedPreferences sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    // With no group selected, the id defaults to 0 and is still passed on. The result is ignored,
    // so contactsList must be changed in place.
    groupLocationService.removeDefaultGroupMembersFromContactList(contactsList, sharedPref.getLong("SELECTED_GROUP_ID", 0));

    //generate java cursor as per current contacts
    return  phoneBookService.generateCursorAsPerContactsList(contactsList);
  }
}
