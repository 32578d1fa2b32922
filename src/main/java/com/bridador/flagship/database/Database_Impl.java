/*
 * Room database over the hits, modifications, allocations and bucket tables. createOpenHelper
 * wires in a RoomOpenHelper delegate that creates, drops and validates these tables for schema
 * version 6. When the file opens, the delegate also sets the open SQLite handle and the
 * invalidation tracker. clearAllTables empties all four tables in one transaction and then
 * compacts the file. Each DAO accessor builds its implementation lazily, only once, and caches it
 * in a volatile field shared by all callers.
 */
package com.bridador.flagship.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class Database_Impl extends Database {
    /**
     * Cached DAO instances, each written at most once under the instance lock. They are volatile
     * so that a thread seeing a non-null value also sees a fully built DAO.
     */
    public volatile AllocationDao _allocationDao;
    public volatile BucketDao _bucketDao;
    public volatile HitDao _hitDao;
    public volatile ModificationDao _modificationDao;

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Passes empty shadow-table and view maps. The listed names are the tables whose changes
        // the tracker reports to observers.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "hits", "modifications", "allocations", "bucket");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 6 given to the delegate is the schema version. The two hash strings passed after the
        // delegate are compared with the identity stored in room_master_table to detect a schema
        // change.
        SupportSQLiteOpenHelper.Configuration sqliteConfiguration = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS keeps each statement from failing when the table already exists.
                // hits ids use AUTOINCREMENT, so SQLite never reuses the id of a deleted row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `hits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `clientId` TEXT NOT NULL, `visitorId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT, `content` TEXT NOT NULL, `status` INTEGER NOT NULL)");
                // modifications is keyed by (key, visitorId), so a visitor holds at most one row
                // per key. allocations below likewise holds one variation per visitor and
                // variation group.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `modifications` (`key` TEXT NOT NULL, `visitorId` TEXT NOT NULL, `campaignId` TEXT NOT NULL, `variationGroupId` TEXT NOT NULL, `variationId` TEXT NOT NULL, `value` TEXT NOT NULL, `variationReference` INTEGER NOT NULL, PRIMARY KEY(`key`, `visitorId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `allocations` (`visitorId` TEXT NOT NULL, `variationGroupId` TEXT NOT NULL, `variationId` TEXT NOT NULL, PRIMARY KEY(`visitorId`, `variationGroupId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `bucket` (`bid` TEXT NOT NULL, `bucket` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `lastModified` TEXT NOT NULL, PRIMARY KEY(`bid`))");
                // Room's bookkeeping table. The row with the fixed id 42 stores the schema
                // identity hash, which later opens read back to check that the file matches this
                // schema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e9ab167dd91257bb202d1df1c8172f36')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops every entity table. Room then recreates them through createAllTables.
                _db.execSQL("DROP TABLE IF EXISTS `hits`");
                _db.execSQL("DROP TABLE IF EXISTS `modifications`");
                _db.execSQL("DROP TABLE IF EXISTS `allocations`");
                _db.execSQL("DROP TABLE IF EXISTS `bucket`");
                // Registered callbacks are told about the destructive migration in list order,
                // after the drops.
                if (Database_Impl.this.mCallbacks != null) {
                    int _size = Database_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Database_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Forwards the first creation of the file to each registered callback, after the
                // tables have been created.
                if (Database_Impl.this.mCallbacks != null) {
                    int _size = Database_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Database_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored before callbacks run, so a callback that queries through
                // this database uses the open connection. The invalidation tracker is set up on
                // the same handle so that it records table changes from now on.
                Database_Impl.this.mDatabase = _db;
                Database_Impl.this.internalInitInvalidationTracker(_db);
                if (Database_Impl.this.mCallbacks != null) {
                    int _size = Database_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Database_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops any FTS content-sync triggers before the migration steps run.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds the expected hits layout and compares it with what the file reports. The
                // first mismatching table ends validation with a message showing both layouts, and
                // Room then refuses to open the database.
                HashMap<String, TableInfo.Column> _columnsHits = new HashMap<>(7);
                // Column arguments are the name, the declared type, a NOT NULL flag, the position
                // in the primary key (0 when outside it), a default value (none here) and a fixed
                // 1. id has key position 1 and is nullable because its CREATE statement has no NOT
                // NULL.
                _columnsHits.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsHits.put("clientId", new TableInfo.Column("clientId", "TEXT", true, 0, null, 1));
                _columnsHits.put("visitorId", new TableInfo.Column("visitorId", "TEXT", true, 0, null, 1));
                _columnsHits.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                // Besides id, type is the only hits column allowed to be NULL, which matches its
                // CREATE statement.
                _columnsHits.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsHits.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
                _columnsHits.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysHits = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesHits = new HashSet<>(0);
                TableInfo _infoHits = new TableInfo("hits", _columnsHits, _foreignKeysHits, _indicesHits);
                TableInfo _existingHits = TableInfo.read(_db, "hits");
                // Foreign keys and indices are expected to be empty for every table, so only the
                // columns can differ here.
                if (!_infoHits.equals(_existingHits)) {
                    return new RoomOpenHelper.ValidationResult(false, "hits(com.bridador.flagship.database.HitData).\n Expected:\n" + _infoHits + "\n Found:\n" + _existingHits);
                }
                HashMap<String, TableInfo.Column> _columnsModifications = new HashMap<>(7);
                _columnsModifications.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                // key and visitorId take key positions 1 and 2, which follows the PRIMARY KEY(key,
                // visitorId) order in createAllTables.
                _columnsModifications.put("visitorId", new TableInfo.Column("visitorId", "TEXT", true, 2, null, 1));
                _columnsModifications.put("campaignId", new TableInfo.Column("campaignId", "TEXT", true, 0, null, 1));
                _columnsModifications.put("variationGroupId", new TableInfo.Column("variationGroupId", "TEXT", true, 0, null, 1));
                _columnsModifications.put("variationId", new TableInfo.Column("variationId", "TEXT", true, 0, null, 1));
                _columnsModifications.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                _columnsModifications.put("variationReference", new TableInfo.Column("variationReference", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysModifications = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesModifications = new HashSet<>(0);
                TableInfo _infoModifications = new TableInfo("modifications", _columnsModifications, _foreignKeysModifications, _indicesModifications);
                TableInfo _existingModifications = TableInfo.read(_db, "modifications");
                if (!_infoModifications.equals(_existingModifications)) {
                    return new RoomOpenHelper.ValidationResult(false, "modifications(com.bridador.flagship.database.ModificationData).\n Expected:\n" + _infoModifications + "\n Found:\n" + _existingModifications);
                }
                HashMap<String, TableInfo.Column> _columnsAllocations = new HashMap<>(3);
                // This is the same composite-key layout, with visitorId first and variationGroupId
                // second.
                _columnsAllocations.put("visitorId", new TableInfo.Column("visitorId", "TEXT", true, 1, null, 1));
                _columnsAllocations.put("variationGroupId", new TableInfo.Column("variationGroupId", "TEXT", true, 2, null, 1));
                _columnsAllocations.put("variationId", new TableInfo.Column("variationId", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysAllocations = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesAllocations = new HashSet<>(0);
                TableInfo _infoAllocations = new TableInfo("allocations", _columnsAllocations, _foreignKeysAllocations, _indicesAllocations);
                TableInfo _existingAllocations = TableInfo.read(_db, "allocations");
                if (!_infoAllocations.equals(_existingAllocations)) {
                    return new RoomOpenHelper.ValidationResult(false, "allocations(com.bridador.flagship.database.AllocationData).\n Expected:\n" + _infoAllocations + "\n Found:\n" + _existingAllocations);
                }
                HashMap<String, TableInfo.Column> _columnsBucket = new HashMap<>(4);
                // bid is the bucket table's only primary-key column.
                _columnsBucket.put("bid", new TableInfo.Column("bid", "TEXT", true, 1, null, 1));
                _columnsBucket.put("bucket", new TableInfo.Column("bucket", "TEXT", true, 0, null, 1));
                _columnsBucket.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsBucket.put("lastModified", new TableInfo.Column("lastModified", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysBucket = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesBucket = new HashSet<>(0);
                TableInfo _infoBucket = new TableInfo("bucket", _columnsBucket, _foreignKeysBucket, _indicesBucket);
                TableInfo _existingBucket = TableInfo.read(_db, "bucket");
                if (!_infoBucket.equals(_existingBucket)) {
                    return new RoomOpenHelper.ValidationResult(false, "bucket(com.bridador.flagship.database.BucketData).\n Expected:\n" + _infoBucket + "\n Found:\n" + _existingBucket);
                }
                // Reached only when all four tables match.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "e9ab167dd91257bb202d1df1c8172f36", "498f4e5b0b77f06941fbc7fce100b824")).build();
        // The factory from the builder configuration creates the actual SQLite helper. The file is
        // opened only when a connection is first requested.
        return configuration.sqliteOpenHelperFactory.create(sqliteConfiguration);
    }

    @Override
    public void clearAllTables() {
        // Rejects calls on the main thread unless the builder allowed them, since the deletes and
        // VACUUM can take a long time.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The four deletes share one transaction, so either every table is emptied or, on
            // failure, none is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `hits`");
            _db.execSQL("DELETE FROM `modifications`");
            _db.execSQL("DELETE FROM `allocations`");
            _db.execSQL("DELETE FROM `bucket`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even when a delete throws. After it, a full WAL checkpoint
            // writes the log back into the main file, and VACUUM shrinks the file. VACUUM cannot
            // run inside a transaction, so it is skipped while an outer transaction is still open.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public HitDao hitDao() {
        HitDao _hitDao2;
        // Double-checked lazy creation: the unlocked read serves the common case, and the locked
        // re-check ensures only one HitDao_Impl is built for this database.
        if (this._hitDao != null) {
            return this._hitDao;
        }
        synchronized (this) {
            if (this._hitDao == null) {
                this._hitDao = new HitDao_Impl(this);
            }
            // Read inside the lock, so the returned value is the one stored, whichever thread
            // built it.
            _hitDao2 = this._hitDao;
        }
        return _hitDao2;
    }

    @Override
    public ModificationDao modificationDao() {
        ModificationDao _modificationDao2;
        // Uses the same lazy, single-instance pattern as hitDao.
        if (this._modificationDao != null) {
            return this._modificationDao;
        }
        synchronized (this) {
            if (this._modificationDao == null) {
                this._modificationDao = new ModificationDao_Impl(this);
            }
            _modificationDao2 = this._modificationDao;
        }
        return _modificationDao2;
    }

    @Override
    public AllocationDao allocationDao() {
        AllocationDao _allocationDao2;
        // Uses the same lazy, single-instance pattern as hitDao.
        if (this._allocationDao != null) {
            return this._allocationDao;
        }
        synchronized (this) {
            if (this._allocationDao == null) {
                this._allocationDao = new AllocationDao_Impl(this);
            }
            _allocationDao2 = this._allocationDao;
        }
        return _allocationDao2;
    }

    @Override
    public BucketDao bucketDao() {
        BucketDao _bucketDao2;
        // Uses the same lazy, single-instance pattern as hitDao.
        if (this._bucketDao != null) {
            return this._bucketDao;
        }
        synchronized (this) {
            if (this._bucketDao == null) {
                this._bucketDao = new BucketDao_Impl(this);
            }
            _bucketDao2 = this._bucketDao;
        }
        return _bucketDao2;
    }
}
