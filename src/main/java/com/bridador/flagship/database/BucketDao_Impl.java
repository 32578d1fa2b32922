/*
 * Implements BucketDao over a RoomDatabase for the bucket table, with one insert, one update, a
 * read of the first row and a row count. Each write runs in a transaction that is committed only
 * after the statement succeeds, so an exception leaves the table unchanged. Reads go through a
 * pooled RoomSQLiteQuery and a cursor, and both are released in finally. The insert adapter and
 * the update statement are built once in the constructor and reused by every call.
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

/**
 * Room implementation of {@link BucketDao}, in the form the Room compiler generates for it.
 */
public final class BucketDao_Impl implements BucketDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<BucketData> __insertionAdapterOfBucketData;

    /**
     * One compiled UPDATE is shared across calls, so each acquire must be paired with a release,
     * which updateBucket does in its finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateBucket;

    public BucketDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfBucketData = new EntityInsertionAdapter<BucketData>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a second row with an existing bid fail with a constraint error
                // instead of overwriting the stored row.
                return "INSERT OR ABORT INTO `bucket` (`bid`,`bucket`,`timestamp`,`lastModified`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BucketData value) {
                // Placeholders 1 to 4 follow the column order of createQuery, and bindString turns
                // a null field into SQL NULL.
                bindString(stmt, 1, value.bid);
                bindString(stmt, 2, value.bucket);
                stmt.bindLong(3, value.timestamp);
                bindString(stmt, 4, value.lastModified);
            }
        };
        this.__preparedStmtOfUpdateBucket = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With no WHERE clause, every row in bucket gets the new lastModified and bucket
                // values.
                return "UPDATE bucket SET lastModified = ?, bucket = ?";
            }
        };
    }

    @Override
    public long insertBucket(final BucketData bucket) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the new row's SQLite rowid; if the insert throws, setTransactionSuccessful
            // is skipped and endTransaction rolls the transaction back.
            long _result = __insertionAdapterOfBucketData.insertAndReturnId(bucket);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int updateBucket(final String bucket, final String lastModified) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBucket.acquire();
        // Placeholder 1 is lastModified and placeholder 2 is bucket, matching the SQL, which is
        // the reverse of the method's parameter order.
        bindString(_stmt, 1, lastModified);
        bindString(_stmt, 2, bucket);
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            // The statement is released after the transaction ends, even on failure, so the shared
            // statement is free for the next caller.
            __preparedStmtOfUpdateBucket.release(_stmt);
        }
    }

    @Override
    public BucketData getBucket() {
        final String _sql = "SELECT * FROM bucket LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfBid = CursorUtil.getColumnIndexOrThrow(_cursor, "bid");
            final int _cursorIndexOfBucket = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
            final BucketData _result;
            // An empty table leaves the cursor with no first row, so the method returns null
            // rather than throwing.
            if (_cursor.moveToFirst()) {
                _result = new BucketData(
                        _cursor.getString(_cursorIndexOfBid),
                        _cursor.getString(_cursorIndexOfBucket),
                        _cursor.getLong(_cursorIndexOfTimestamp),
                        _cursor.getString(_cursorIndexOfLastModified));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countBucket() {
        final String _sql = "SELECT count(*) FROM bucket";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // count(*) yields one row even on an empty table, so the else branch is only a
            // fallback that gives 0.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Binds SQL NULL for a null string so that null never reaches the statement's bindString.
     */
    private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }
}
