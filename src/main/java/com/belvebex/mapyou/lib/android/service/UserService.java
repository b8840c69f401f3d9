package com.belvebex.mapyou.lib.android.service;

import android.content.Context;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.RegisteredEnum;
import com.belvebex.mapyou.lib.android.domain.SendMessageResponse;
import com.belvebex.mapyou.lib.android.domain.entity.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazily created singleton. It uses the PhoneBookService singleton to look up phone-book names.
 */
public class UserService {
    private static UserService instance;
    private static final BaseDao<User> baseDao = BaseDao.getInstance();
    private PhoneBookService phoneBookService;

    //Singleton pattern começa aqui
    private UserService() {
        phoneBookService = PhoneBookService.getInstance();
    }

    public static UserService getInstance() {
        if (instance == null) {
            instance = new UserService();
        }

        return instance;
    }

    /**
     * Matches on the normalized number and creates and saves a User when none exists. A null
     * number returns null without touching the store.
     */
    public User getOrCreateUserByPhoneNumber(String phoneNumber) {
        User user = null;
        if (phoneNumber != null) {
            String phoneNumberWithoutSpecialCharacter = MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumber);
            String whereClause = MapyouAndroidCommonUtils.GeneratePhoneNumberWhereClauseForDB(phoneNumberWithoutSpecialCharacter, "phoneNumber");
            user = baseDao.getSingleObjectFromDB(whereClause, null, User.class);
            if (user == null) {
                user = new User();
                user.phoneNumber = phoneNumberWithoutSpecialCharacter;
                user.save();
            }
        }

        return user;
    }

    public User getUserById(Long userId) {
        return baseDao.getSingleObjectById(userId, User.class);
    }

    /**
     * Maps each UNREGISTERED response that has a phone-book match to that contact's display name.
     * The key is the number as stored in the phone book, not the response's number. Numbers
     * missing from the phone book are skipped, and a null list gives null.
     */
    public Map<String, String> getUnregisteredContactInfoBySendMessageResponseList(Context context, List<SendMessageResponse> sendMessageResponseList) {
        Map<String, String> unregisteredContactInfoMap = null;
        if (sendMessageResponseList == null) {
            unregisteredContactInfoMap = null;
        } else {
            unregisteredContactInfoMap = new HashMap<String, String>();
            for (SendMessageResponse sendMessageResponse : sendMessageResponseList) {
                // Each response must carry a non-null enum, since equals is called on it.
                if (sendMessageResponse.getRegisteredEnum().equals(RegisteredEnum.UNREGISTERED)) {
                    PhoneBookContact phoneBookContact = this.phoneBookService.getPhoneBookContactByPhoneNumber(context, sendMessageResponse.getPhoneNumber(), false, false);
                    if (phoneBookContact != null) {
                        unregisteredContactInfoMap.put(phoneBookContact.getPhoneNumber(), phoneBookContact.getDisplayName());
                    }
                }
            }
        }

        return unregisteredContactInfoMap;
    }
}
