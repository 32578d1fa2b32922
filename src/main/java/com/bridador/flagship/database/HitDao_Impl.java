/*
 * Implements HitDao over a RoomDatabase for the hits table: it inserts one hit, reads a visitor's
 * hits (all types, or only activations) up to a limit, and changes the status of hits or deletes
 * them by id. The two reads bind a RoomSQLiteQuery and pass it to queryHits, which maps each
 * cursor row to a HitData and releases the query. The two id-list writes build their SQL on each
 * call, with one placeholder per id. They run it inside a transaction that rolls back if execution
 * throws.
 */
package com.bridador.flagship.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of {@link HitDao}, in the form the Room compiler generates for it.
 */
public final class HitDao_Impl implements HitDao {
    private final RoomDatabase __db;

    /**
     * Built once in the constructor; its bind method fills the seven placeholders of the INSERT in
     * column order.
     */
    private final EntityInsertionAdapter<HitData> __insertionAdapterOfHitData;

    public HitDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHitData = new EntityInsertionAdapter<HitData>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `hits` (`id`,`clientId`,`visitorId`,`timestamp`,`type`,`content`,`status`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HitData value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.id);
                }
                if (value.clientId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.clientId);
                }
                if (value.visitorId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.visitorId);
                }
                // timestamp and status are primitives and cannot be null, so they are bound
                // directly.
                stmt.bindLong(4, value.timestamp);
                if (value.type == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.type);
                }
                if (value.content == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.content);
                }
                stmt.bindLong(7, value.status);
            }
        };
    }

    @Override
    public long insertHit(final HitData hitData) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the rowid of the inserted row, which is the new id for this integer key;
            // under OR ABORT a constraint failure throws and the transaction rolls back.
            long _result = __insertionAdapterOfHitData.insertAndReturnId(hitData);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<HitData> getNonSentHits(final long visitorId, final int limit) {
        // Matches hits of every type for the visitor, at most limit rows; with no ORDER BY, the
        // rows come back in whatever order SQLite returns them.
        final String _sql = "SELECT * FROM hits WHERE visitorId = ? LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, visitorId);
        _statement.bindLong(2, limit);
        return queryHits(_statement);
    }

    @Override
    public List<HitData> getNonSentActivations(final long visitorId, final int limit) {
        // Works like getNonSentHits but keeps only rows whose type is exactly ACTIVATION; rows
        // with a null type never match.
        final String _sql = "SELECT * FROM hits WHERE visitorId = ? AND type = 'ACTIVATION' LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, visitorId);
        _statement.bindLong(2, limit);
        return queryHits(_statement);
    }

    @Override
    public int updateHitStatus(final List<Long> hitIds, final int status) {
        __db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE hits SET status = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE id IN (");
        // The number of placeholders follows the list size, so the SQL text changes with each size
        // and is compiled on every call instead of being shared.
        final int _inputSize = hitIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // Placeholder 1 is the status and the ids start at 2. For hitIds [5, 9] and status 1, the
        // SQL is UPDATE hits SET status = ? WHERE id IN (?,?), with 1, 5 and 9 bound in that
        // order.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        for (Long _item : hitIds) {
            // A null element binds NULL, which matches no row because a comparison with NULL
            // inside IN is never true.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            // Returns the number of rows changed; ids that have no row add nothing, so the result
            // can be smaller than the list.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int removeHits(final List<Long> hitIds) {
        __db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM hits WHERE id IN (");
        final int _inputSize = hitIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // Ids start at placeholder 1 because the DELETE has no other parameter; [5, 9] gives
        // DELETE FROM hits WHERE id IN (?,?) with 5 and 9 bound.
        int _argIndex = 1;
        for (Long _item : hitIds) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            // Returns how many rows were deleted; ids with no row are skipped silently.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Shared reader for both selects: it takes over the bound query and releases it in finally, so
     * callers must not reuse the query afterwards.
     */
    private List<HitData> queryHits(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
            final int _cursorIndexOfVisitorId = CursorUtil.getColumnIndexOrThrow(_cursor, "visitorId");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            // Sized to the cursor's row count; a query with no matches gives an empty list, never
            // null.
            final List<HitData> _result = new ArrayList<HitData>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // id is a nullable Long, so a NULL column is checked explicitly, because getLong
                // would not return null.
                final Long _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getLong(_cursorIndexOfId);
                final HitData _item = new HitData(_tmpId,
                        _cursor.getString(_cursorIndexOfClientId),
                        _cursor.getString(_cursorIndexOfVisitorId),
                        _cursor.getLong(_cursorIndexOfTimestamp),
                        _cursor.getString(_cursorIndexOfType),
                        _cursor.getString(_cursorIndexOfContent),
                        _cursor.getInt(_cursorIndexOfStatus));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
