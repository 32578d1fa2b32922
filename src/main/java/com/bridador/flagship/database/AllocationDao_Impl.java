/*
 * Stores and reads rows of the allocations table through Room. Inserts go through an insertion
 * adapter inside a transaction. Lookups bind both keys into a pooled query and map at most the
 * first matching row back to AllocationData.
 */
package com.bridador.flagship.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room implementation of {@link AllocationDao}, in the form the Room compiler generates for it.
 */
public final class AllocationDao_Impl implements AllocationDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<AllocationData> __insertionAdapterOfAllocationData;

    public AllocationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAllocationData = new EntityInsertionAdapter<AllocationData>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation throw instead of replacing the existing
                // row.
                return "INSERT OR ABORT INTO `allocations` (`visitorId`,`variationGroupId`,`variationId`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AllocationData value) {
                // The bind order must match the placeholders of the statement: visitorId,
                // variationGroupId, variationId.
                bindString(stmt, 1, value.visitorId);
                bindString(stmt, 2, value.variationGroupId);
                bindString(stmt, 3, value.variationId);
            }
        };
    }

    @Override
    public long insertAllocation(final AllocationData activationData) {
        __db.assertNotSuspendingTransaction();
        // The transaction is marked successful only if the insert returns; when it throws,
        // endTransaction in the finally block rolls it back.
        __db.beginTransaction();
        try {
            // Yields the row id of the inserted row.
            long _result = __insertionAdapterOfAllocationData.insertAndReturnId(activationData);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public AllocationData getAllocation(final String visitorId, final String variationGroupId) {
        final String _sql = "SELECT * FROM allocations WHERE visitorId = ? AND variationGroupId = ?";
        // Takes a pooled statement sized for two arguments, which is released in the finally
        // block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // A null key binds SQL NULL, and since a comparison with NULL never matches, the query
        // then finds no row and the method returns null.
        if (visitorId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, visitorId);
        }
        if (variationGroupId == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, variationGroupId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Throws if a column is missing from the result.
            final int _cursorIndexOfVisitorId = CursorUtil.getColumnIndexOrThrow(_cursor, "visitorId");
            final int _cursorIndexOfVariationGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "variationGroupId");
            final int _cursorIndexOfVariationId = CursorUtil.getColumnIndexOrThrow(_cursor, "variationId");
            final AllocationData _result;
            // Only the first row is read; an empty result gives null.
            if (_cursor.moveToFirst()) {
                _result = new AllocationData(
                        _cursor.getString(_cursorIndexOfVisitorId),
                        _cursor.getString(_cursorIndexOfVariationGroupId),
                        _cursor.getString(_cursorIndexOfVariationId));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing and releasing here run even when mapping throws, so the statement always
            // returns to the pool.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Null-safe binding used by the insertion adapter, so a null field is stored as SQL NULL.
     */
    private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }
}
