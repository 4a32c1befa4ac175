/*
 * Backs the two DAO accessors and tells Room how to create, open, check and empty the
 * FavoriteDetails and ImageInfo tables. createOpenHelper wires in a RoomOpenHelper delegate. Room
 * calls it as the database opens: it builds the schema on first open, turns on foreign keys on
 * each open and compares the live tables with the expected layout. The DAO getters share this
 * object's monitor so each DAO is built at most once. clearAllTables wipes both tables in one
 * transaction, child table first.
 */
package com.evterel.imagesearch.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import favoritedata.FavoriteDetailsDao;
import favoritedata.FavoriteDetailsDaoImpl;
import favoritedata.ImageInfoDao;
import favoritedata.ImageInfoDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OtarImageDatabase_Impl extends OtarImageDatabase {
    /**
     * Volatile so that a DAO fully built under the lock is seen by the unlocked read in its
     * getter.
     */
    private volatile FavoriteDetailsDao _favoriteDao;

    private volatile ImageInfoDao _imageInfoDao;

    @Override
    public FavoriteDetailsDao getFavoriteDao() {
        // Double-checked locking. The unsynchronized read returns quickly once the DAO is set. The
        // second check inside the lock stops two threads that both saw null from each building a
        // DAO.
        if (_favoriteDao != null) {
            return _favoriteDao;
        } else {
            synchronized(this) {
                if(_favoriteDao == null) {
                    _favoriteDao = new FavoriteDetailsDaoImpl(this);
                }
                return _favoriteDao;
            }
        }
    }

    @Override
    public ImageInfoDao getImageInfoDao() {
        // Same lazy, at-most-once construction as getFavoriteDao, on the same monitor.
        if (_imageInfoDao != null) {
            return _imageInfoDao;
        } else {
            synchronized(this) {
                if(_imageInfoDao == null) {
                    _imageInfoDao = new ImageInfoDaoImpl(this);
                }
                return _imageInfoDao;
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because no shadow tables or views are declared, so the tracker
        // watches only the two named tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FavoriteDetails","ImageInfo");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 3, which Room compares with the version stored in the file to decide
        // whether migrations run.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // FavoriteDetails references ImageInfo before that table exists. SQLite accepts
                // this because foreign keys are checked only when rows change.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `FavoriteDetails` (`favorite_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `favorite_image_path` TEXT, `image_info_id` INTEGER NOT NULL, `favorite_date` INTEGER NOT NULL, FOREIGN KEY(`image_info_id`) REFERENCES `ImageInfo`(`image_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                // With this index and the next, a second favorite with the same path or the same
                // image_info_id breaks a unique constraint. Several rows may still hold a NULL
                // path, since SQLite treats NULLs as distinct in unique indexes.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_FavoriteDetails_favorite_image_path` ON `FavoriteDetails` (`favorite_image_path`)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_FavoriteDetails_image_info_id` ON `FavoriteDetails` (`image_info_id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ImageInfo` (`image_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `original_url` TEXT, `source_site_page` TEXT, `original_name` TEXT, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `image_modified_date` INTEGER NOT NULL, `etag` TEXT, `gid` TEXT, `grid` TEXT)");
                // An original_url may repeat only with a different image_modified_date.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ImageInfo_original_url_image_modified_date` ON `ImageInfo` (`original_url`, `image_modified_date`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the identity hash in fixed row 42. Later opens compare it with the first
                // hash passed to this helper to detect a schema change.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dcaad797ec501b630a5c2a0677d95b68')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Used for destructive migration: both tables are dropped, then each registered
                // callback is told.
                _db.execSQL("DROP TABLE IF EXISTS `FavoriteDetails`");
                _db.execSQL("DROP TABLE IF EXISTS `ImageInfo`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Keeps the open connection for the base class before the tracker or callbacks use
                // it.
                mDatabase = _db;
                // SQLite leaves foreign key enforcement off on each new connection, so it is
                // switched on at every open. Without it, image_info_id would not be checked
                // against ImageInfo.
                _db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Drops full-text sync triggers once migrations finish; no table in this schema is
                // declared as full-text.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds each table's expected layout and compares it with what TableInfo.read
                // finds in the file. On the first mismatch it returns an invalid result carrying
                // both layouts, and Room then refuses to open the database. Each column gives its
                // name, SQL type, not-null flag, primary key position (1 for the id, 0 otherwise)
                // and default.
                final HashMap<String, TableInfo.Column> _columnsFavoriteDetails = new HashMap<String, TableInfo.Column>(4);
                _columnsFavoriteDetails.put("favorite_id", new TableInfo.Column("favorite_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavoriteDetails.put("favorite_image_path", new TableInfo.Column("favorite_image_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavoriteDetails.put("image_info_id", new TableInfo.Column("image_info_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavoriteDetails.put("favorite_date", new TableInfo.Column("favorite_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteDetails = new HashSet<TableInfo.ForeignKey>(1);
                // image_info_id points at ImageInfo.image_id with no action on update or delete.
                // While enforcement is on, deleting an ImageInfo row that a favorite still uses is
                // rejected.
                _foreignKeysFavoriteDetails.add(new TableInfo.ForeignKey("ImageInfo", "NO ACTION", "NO ACTION", Arrays.asList("image_info_id"), Arrays.asList("image_id")));
                final HashSet<TableInfo.Index> _indicesFavoriteDetails = new HashSet<TableInfo.Index>(2);
                _indicesFavoriteDetails.add(new TableInfo.Index("index_FavoriteDetails_favorite_image_path", true, Arrays.asList("favorite_image_path")));
                _indicesFavoriteDetails.add(new TableInfo.Index("index_FavoriteDetails_image_info_id", true, Arrays.asList("image_info_id")));
                final TableInfo _infoFavoriteDetails = new TableInfo("FavoriteDetails", _columnsFavoriteDetails, _foreignKeysFavoriteDetails, _indicesFavoriteDetails);
                final TableInfo _existingFavoriteDetails = TableInfo.read(_db, "FavoriteDetails");
                if (! _infoFavoriteDetails.equals(_existingFavoriteDetails)) {
                    return new RoomOpenHelper.ValidationResult(false, "FavoriteDetails(com.evterel.imagesearch.database.EntityFavoriteInfo).\n"
                            + " Expected:\n" + _infoFavoriteDetails + "\n"
                            + " Found:\n" + _existingFavoriteDetails);
                }
                final HashMap<String, TableInfo.Column> _columnsImageInfo = new HashMap<String, TableInfo.Column>(10);
                _columnsImageInfo.put("image_id", new TableInfo.Column("image_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("original_url", new TableInfo.Column("original_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("source_site_page", new TableInfo.Column("source_site_page", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("original_name", new TableInfo.Column("original_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("image_modified_date", new TableInfo.Column("image_modified_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("etag", new TableInfo.Column("etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("gid", new TableInfo.Column("gid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsImageInfo.put("grid", new TableInfo.Column("grid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysImageInfo = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesImageInfo = new HashSet<TableInfo.Index>(1);
                _indicesImageInfo.add(new TableInfo.Index("index_ImageInfo_original_url_image_modified_date", true, Arrays.asList("original_url", "image_modified_date")));
                final TableInfo _infoImageInfo = new TableInfo("ImageInfo", _columnsImageInfo, _foreignKeysImageInfo, _indicesImageInfo);
                final TableInfo _existingImageInfo = TableInfo.read(_db, "ImageInfo");
                if (! _infoImageInfo.equals(_existingImageInfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "ImageInfo(com.evterel.imagesearch.database.EntityImageInfo).\n"
                            + " Expected:\n" + _infoImageInfo + "\n"
                            + " Found:\n" + _existingImageInfo);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "dcaad797ec501b630a5c2a0677d95b68", "a07a772848f340cd9333f2da2277e827");
        // Opens the database file named in the Room configuration, with the callback above,
        // through the helper factory that configuration supplies.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Deleting every row is blocking work, so the base class rejects this call on the main
        // thread unless the configuration allows main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // Favorites go first so that no favorite points at a deleted image when the checks
            // run.
            _db.execSQL("DELETE FROM `FavoriteDetails`");
            _db.execSQL("DELETE FROM `ImageInfo`");
            super.setTransactionSuccessful();
        } finally {
            // Always ends the transaction and restores foreign keys on older versions, even if a
            // delete throws. Without setTransactionSuccessful the deletes are rolled back.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // A full WAL checkpoint writes the log back into the main file, then VACUUM shrinks
            // it. VACUUM cannot run inside a transaction, so it is skipped while the caller still
            // holds one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation reports, so Room can
        // check that they were supplied.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(FavoriteDetailsDao.class, FavoriteDetailsDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ImageInfoDao.class, ImageInfoDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
