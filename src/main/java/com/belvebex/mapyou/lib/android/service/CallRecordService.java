/*
 * Looks up and updates stored CallRecord entities through the shared BaseDao. One lookup finds the
 * newest record for a number that has no other-side coordinates yet. Another finds a record by its
 * linked call-history id. updateTheOtherSideLatLngInCallRecord then writes the other side's
 * position onto such a record and saves it.
 */
package com.belvebex.mapyou.lib.android.service;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CallRecordService {
    private static CallRecordService instance;

    private static final BaseDao<CallRecord> baseDao = BaseDao.getInstance();

    private CallRecordService() {

    }

    public static CallRecordService getInstance() {
        if (instance == null) {
            instance = new CallRecordService();
        }
        return instance;
    }

    /**
     * A null number returns null. The result is the newest matching record by createdDate; the
     * createdDate argument and the formatted time play no part in the query.
     */
    public CallRecord getCallRecordByPhoneNumberAndCreatedDate(String phoneNumber, Date createdDate) {

        if (phoneNumber == null) {
            return null;
        }
        String whereClause = MapyouAndroidCommonUtils.GeneratePhoneNumberWhereClauseForDB(
                MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumber),
                "phoneNumber");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.format(calendar.getTime());

        // Limits the match to records whose other-side coordinates are both still unset, which are
        // the records waiting for a location.
        final String selection = whereClause + " and theOtherSideLat is null and theOtherSideLng is null";
        return baseDao.getSingleObjectFromDB(

                selection,

                "createdDate desc",
                CallRecord.class);

    }

    /**
     * Builds the where clause by joining strings, so a null id produces "linkedCallHistoryId =
     * null".
     */
    public CallRecord getCallRecordByLinkedHistoryId(Long callHistoryId) {

        return baseDao.getSingleObjectFromDB(
                "linkedCallHistoryId"
                        + " = "
                        + callHistoryId,

                "createdDate desc",
                CallRecord.class);

    }

    /**
     * Changes the record passed in and saves it, so the caller's object and the stored row both
     * hold the new values; a null record returns null and nothing is saved.
     */
    public CallRecord updateTheOtherSideLatLngInCallRecord(
            Double lat,
            Double lng,
            String theOtherSideAddress,
            Float theOtherSideRadius,
            CallRecord theLocalCallRecord) {
        if (theLocalCallRecord == null) {
            return null;
        } else {
            theLocalCallRecord.theOtherSideLat = lat;
            theLocalCallRecord.theOtherSideLng = lng;
            theLocalCallRecord.theOtherSideAddress = theOtherSideAddress;
            theLocalCallRecord.theOtherSideRadius = theOtherSideRadius;
            theLocalCallRecord.save();

            return theLocalCallRecord;
        }

    }

}
