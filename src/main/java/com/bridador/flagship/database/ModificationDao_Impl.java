/*
 * Implements ModificationDao over a RoomDatabase for modifications keyed by key and visitorId: a
 * batch insert that replaces existing rows, a read of all rows for one visitor and a delete of all
 * rows for one visitor. The insert adapter and the delete statement are created once in the
 * constructor and reused. Writes run in transactions that roll back on an exception. The read maps
 * each cursor row to a ModificationData, and the boolean variationReference is stored as an
 * integer.
 */
package com.bridador.flagship.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of {@link ModificationDao}, in the form the Room compiler generates for it.
 */
public final class ModificationDao_Impl implements ModificationDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ModificationData> __insertionAdapterOfModificationData;

    /**
     * A reused DELETE that deleteAllModifications acquires on each call and releases in finally.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllModifications;

    public ModificationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfModificationData = new EntityInsertionAdapter<ModificationData>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE deletes any row with the same key and visitorId before inserting the
                // new one, so the latest value for that pair is the one kept.
                return "INSERT OR REPLACE INTO `modifications` (`key`,`visitorId`,`campaignId`,`variationGroupId`,`variationId`,`value`,`variationReference`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ModificationData value) {
                bindString(stmt, 1, value.key);
                bindString(stmt, 2, value.visitorId);
                bindString(stmt, 3, value.campaignId);
                bindString(stmt, 4, value.variationGroupId);
                bindString(stmt, 5, value.variationId);
                bindString(stmt, 6, value.value);
                // SQLite has no boolean type, so true is stored as 1 and false as 0.
                stmt.bindLong(7, value.variationReference ? 1 : 0);
            }
        };
        this.__preparedStmtOfDeleteAllModifications = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM modifications WHERE visitorId = ?";
            }
        };
    }

    @Override
    public void insertModifications(final List<ModificationData> modifications) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Inserts every element within the one transaction, so a failure partway through rolls
            // back the rows already written; an empty list writes nothing.
            __insertionAdapterOfModificationData.insert(modifications);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<ModificationData> getAllModifications(final String visitorId) {
        final String _sql = "SELECT * FROM modifications WHERE visitorId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null visitorId binds NULL, and visitorId = NULL is never true in SQL, so the result is
        // then an empty list.
        if (visitorId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, visitorId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            final int _cursorIndexOfVisitorId = CursorUtil.getColumnIndexOrThrow(_cursor, "visitorId");
            final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
            final int _cursorIndexOfVariationGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "variationGroupId");
            final int _cursorIndexOfVariationId = CursorUtil.getColumnIndexOrThrow(_cursor, "variationId");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfVariationReference = CursorUtil.getColumnIndexOrThrow(_cursor, "variationReference");
            // Gives an empty list, not null, when the visitor has no rows.
            final List<ModificationData> _result = new ArrayList<ModificationData>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Any nonzero stored integer reads back as true for variationReference, the
                // inverse of the 1 or 0 written on insert.
                final ModificationData _item = new ModificationData(
                        _cursor.getString(_cursorIndexOfKey),
                        _cursor.getString(_cursorIndexOfVisitorId),
                        _cursor.getString(_cursorIndexOfCampaignId),
                        _cursor.getString(_cursorIndexOfVariationGroupId),
                        _cursor.getString(_cursorIndexOfVariationId),
                        _cursor.getString(_cursorIndexOfValue),
                        _cursor.getInt(_cursorIndexOfVariationReference) != 0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int deleteAllModifications(final String visitorId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllModifications.acquire();
        // As in getAllModifications, a null visitorId matches no row, so nothing is deleted and 0
        // is returned.
        if (visitorId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, visitorId);
        }
        __db.beginTransaction();
        try {
            // Returns how many of the visitor's rows were deleted, which is 0 if there were none.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            // The statement is released after endTransaction, even on failure, so the shared
            // statement is free for the next call.
            __preparedStmtOfDeleteAllModifications.release(_stmt);
        }
    }

    /**
     * Null fields bind SQL NULL so that null never reaches the statement's bindString.
     */
    private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }
}
