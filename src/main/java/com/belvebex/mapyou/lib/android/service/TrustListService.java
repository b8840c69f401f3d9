package com.belvebex.mapyou.lib.android.service;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.activeandroid.content.ContentProvider;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;

import java.util.Date;
import java.util.List;

/**
 * Lazily created singleton over TrustListRecord rows. Numbers are stored normalized. Uniqueness
 * comes from checking for an existing record before each save.
 */
public class TrustListService {
    private static TrustListService instance;
    private static final BaseDao<TrustListRecord> baseDao = BaseDao.getInstance();

    //Singleton pattern começa aqui
    private TrustListService() {}

    public static TrustListService getInstance() {
        if (instance == null) {
            instance = new TrustListService();
        }

        return instance;
    }

    /**
     * A null number is ignored, and a number that is already present is a no-op.
     */
    public void addPhoneNumberInTrustList(String phoneNumber) {
        if (phoneNumber != null) {
            String newPhoneNumberWithoutSpaceAndHyphen = MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumber);
            TrustListRecord trustListRecord = getTrustListRecordByPhoneNumber(newPhoneNumberWithoutSpaceAndHyphen);
            if (trustListRecord == null) {
                TrustListRecord newTrustListRecord = new TrustListRecord();
                newTrustListRecord.phoneNumber = newPhoneNumberWithoutSpaceAndHyphen;
                newTrustListRecord.createdDate = new Date();
                newTrustListRecord.save();
            }
        }
    }

    public TrustListRecord getTrustListRecordByPhoneNumber(String phoneNumber) {
        // Normalizes the number before building the clause, so a formatted input still finds the
        // stored form.
        String whereClause = MapyouAndroidCommonUtils.GeneratePhoneNumberWhereClauseForDB(MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumber), "phoneNumber");
        return baseDao.getSingleObjectFromDB(whereClause, null, TrustListRecord.class);
    }

    public List<TrustListRecord> getAllTrustListRecord() {
        String sortOrder = "createdDate" + " desc";
        return baseDao.getMultipleObjectsFromDB(null, sortOrder, TrustListRecord.class);
    }

    /**
     * Loads every record just to count them. A null result from the DAO counts as 0.
     */
    public int getTotalCountOfTrustListRecords() {
        List<TrustListRecord> trustListRecordList = baseDao.getMultipleObjectsFromDB(null, null, TrustListRecord.class);

        return trustListRecordList == null ? 0 : trustListRecordList.size();
    }

    public Loader<Cursor> getCursorLoaderForAllTrustListRecord(Context context) {
        String sortOrder = "createdDate" + " desc";
        // The Id column is aliased to _id because Android list adapters expect a column named _id.
        String[] projection = new String[]{"Id as _id", "phoneNumber", "createdDate"};
        return new CursorLoader(context, ContentProvider.createUri(TrustListRecord.class, null), projection, null, null, sortOrder);
    }

    public void deleteRecord(Long id) {
        // The id must refer to an existing record.
        TrustListRecord trustListRecord = baseDao.getSingleObjectById(id, TrustListRecord.class);
        trustListRecord.delete();
    }

    /**
     * Records are saved as given, without normalizing their numbers. Once one entry is saved,
     * later entries in the same list with the same number are skipped.
     */
    public void addTrustListWithoutDuplication(List<TrustListRecord> trustListRecords) {
        for (TrustListRecord trustListRecord : trustListRecords) {
            if (getTrustListRecordByPhoneNumber(trustListRecord.phoneNumber) == null) {
                trustListRecord.save();
            }
        }
    }
}
