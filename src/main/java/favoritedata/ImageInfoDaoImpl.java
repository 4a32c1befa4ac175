/*
 * Inserts ImageInfo rows and finds one by URL and modified date on a RoomDatabase. It binds object
 * fields to SQL parameters and reads cursor columns back into new ImageInfo objects. The insert
 * runs in its own transaction and returns the new row id. The lookup runs a single query outside a
 * transaction and releases its statement and cursor when done.
 */
package favoritedata;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImageInfoDaoImpl implements ImageInfoDao {
  private final RoomDatabase __db;

  // Writes all ten columns. nullif turns an image id of 0 into NULL, so SQLite assigns a new row
  // id, and ABORT makes a conflicting row throw rather than replace the stored one.
  private final EntityInsertionAdapter<ImageInfo> __insertionAdapterOfImageInfo;

  public ImageInfoDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImageInfo = new EntityInsertionAdapter<ImageInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `ImageInfo` (`image_id`,`original_url`,`source_site_page`,`original_name`,`width`,`height`,`image_modified_date`,`etag`,`gid`,`grid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final ImageInfo value) {
        // Null strings are bound as SQL NULL, while width, height and modified date are always
        // bound as numbers.
        stmt.bindLong(1, value.imageId);
        if (value.originalUrl == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.originalUrl);
        }
        if (value.sourceSitePage == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sourceSitePage);
        }
        if (value.originalName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.originalName);
        }
        stmt.bindLong(5, value.width);
        stmt.bindLong(6, value.height);
        stmt.bindLong(7, value.modifiedDate);
        if (value.etag == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.etag);
        }
        if (value.gid == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.gid);
        }
        if (value.grid == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.grid);
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<ImageInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ImageInfo` WHERE `image_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final ImageInfo value) {
        stmt.bindLong(1, value.imageId);
      }
    };
  }

  // No type converters are needed, because every column is an int, a long or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final ImageInfo imageInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the row id of the new row. If it throws, setTransactionSuccessful
      // is skipped and endTransaction ends the transaction without committing.
      long _result = __insertionAdapterOfImageInfo.insertAndReturnId(imageInfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ImageInfo findByUrlAndDate(final String originalUrl, final long modifiedDate) {
    final String _sql = "select * from ImageInfo where original_url=? and image_modified_date=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null URL is bound as NULL, and in SQL original_url = NULL is never true, so a null URL
    // never finds a row.
    if (originalUrl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, originalUrl);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, modifiedDate);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if a column is missing from the result, so every field below
      // is read from a known column.
      final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
      final int _cursorIndexOfOriginalUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "original_url");
      final int _cursorIndexOfSourceSitePage = CursorUtil.getColumnIndexOrThrow(_cursor, "source_site_page");
      final int _cursorIndexOfOriginalName = CursorUtil.getColumnIndexOrThrow(_cursor, "original_name");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "image_modified_date");
      final int _cursorIndexOfEtag = CursorUtil.getColumnIndexOrThrow(_cursor, "etag");
      final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
      final int _cursorIndexOfGrid = CursorUtil.getColumnIndexOrThrow(_cursor, "grid");
      final ImageInfo _result;
      // Only the first matching row is read: when several rows share a URL and date the rest are
      // ignored, and when none match the result is null.
      if(_cursor.moveToFirst()) {
        final int _tmpImageId;
        _tmpImageId = _cursor.getInt(_cursorIndexOfImageId);
        final String _tmpOriginalUrl;
        if (_cursor.isNull(_cursorIndexOfOriginalUrl)) {
          _tmpOriginalUrl = null;
        } else {
          _tmpOriginalUrl = _cursor.getString(_cursorIndexOfOriginalUrl);
        }
        final String _tmpSourceSitePage;
        if (_cursor.isNull(_cursorIndexOfSourceSitePage)) {
          _tmpSourceSitePage = null;
        } else {
          _tmpSourceSitePage = _cursor.getString(_cursorIndexOfSourceSitePage);
        }
        final String _tmpOriginalName;
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null;
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName);
        }
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpEtag;
        if (_cursor.isNull(_cursorIndexOfEtag)) {
          _tmpEtag = null;
        } else {
          _tmpEtag = _cursor.getString(_cursorIndexOfEtag);
        }
        final String _tmpGid;
        if (_cursor.isNull(_cursorIndexOfGid)) {
          _tmpGid = null;
        } else {
          _tmpGid = _cursor.getString(_cursorIndexOfGid);
        }
        final String _tmpGrid;
        if (_cursor.isNull(_cursorIndexOfGrid)) {
          _tmpGrid = null;
        } else {
          _tmpGrid = _cursor.getString(_cursorIndexOfGrid);
        }
        // Fields are taken by column name, so the order of columns in the table does not matter.
        _result = new ImageInfo(_tmpImageId,_tmpOriginalUrl,_tmpSourceSitePage,_tmpOriginalName,_tmpWidth,_tmpHeight,_tmpModifiedDate,_tmpEtag,_tmpGid,_tmpGrid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are both released on every exit, including when an
      // exception is thrown.
      _cursor.close();
      _statement.release();
    }
  }
}
