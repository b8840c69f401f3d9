package com.belvebex.mapyou.lib.android.loader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.belvebex.mapyou.lib.android.domain.Contacts;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;

import java.util.List;

/**
 * Overrides loadInBackground completely, so the parent's load never runs. It differs from the
 * parent only in dropping members of the group that the picker adds to (its GROUP_ID extra).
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
    // The result is ignored, so contactsList must be changed in place.
    groupLocationService.removeDefaultGroupMembersFromContactList(contactsList, ((Activity) context).getIntent().getLongExtra("GROUP_ID", 0));

    //generate java cursor as per current contacts
    return  phoneBookService.generateCursorAsPerContactsList(contactsList);
  }
}
