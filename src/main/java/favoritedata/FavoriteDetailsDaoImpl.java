/*
 * Implements the favorite and image reads and writes on a RoomDatabase, using SQL statements,
 * cursors and Room insertion and deletion adapters. Writes, and the multi-step methods of the
 * abstract DAO, run inside a database transaction that is marked successful only when the body
 * returns without throwing. observeAll reads every favorite row, gathers the distinct image ids,
 * loads the matching ImageInfo rows in batches through loadImageInfos, and pairs each favorite
 * with its list. That result is exposed as LiveData, which reruns the query when either table
 * changes.
 */
package favoritedata;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evterel.imagesearch.database.OtarImageDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteDetailsDaoImpl extends FavoriteDetailsDao {
  private final RoomDatabase __db;

  // Writes every column of a favorite. The id goes through nullif, so an id of 0 is stored as NULL
  // and SQLite assigns a new row id. ABORT makes a conflicting insert throw instead of replacing
  // the stored row.
  private final EntityInsertionAdapter<FavoriteDetails> __insertionAdapterOfFavoriteDetails;

  // Deletes by favorite_id alone, so only the id of the object passed in matters.
  private final EntityDeletionOrUpdateAdapter<FavoriteDetails> __deletionAdapterOfFavoriteDetails;

  public FavoriteDetailsDaoImpl(final OtarImageDatabase __db) {
    // The superclass constructor takes the image DAO from the same database that both adapters
    // write through.
    super(__db);
    this.__db = __db;
    this.__insertionAdapterOfFavoriteDetails = new EntityInsertionAdapter<FavoriteDetails>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `FavoriteDetails` (`favorite_id`,`favorite_image_path`,`image_info_id`,`favorite_date`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final FavoriteDetails value) {
        stmt.bindLong(1, value.favoriteId);
        if (value.favoritePath == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.favoritePath);
        }
        stmt.bindLong(3, value.imageInfoId);
        stmt.bindLong(4, value.favoriteDate);
      }
    };
    this.__deletionAdapterOfFavoriteDetails = new EntityDeletionOrUpdateAdapter<FavoriteDetails>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `FavoriteDetails` WHERE `favorite_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final FavoriteDetails value) {
        stmt.bindLong(1, value.favoriteId);
      }
    };
  }

  // Fills each list in the map, keyed by image id, with the ImageInfo rows whose image_id equals
  // that key. Keys with no matching row keep their lists unchanged, and an empty map issues no
  // query.
  private void loadImageInfos(final LongSparseArray<ArrayList<ImageInfo>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Load in chunks of at most 999 bind parameters
    if (_map.size() > 999) {
      // Larger maps are split in key order into chunks, and each chunk is loaded by a recursive
      // call that takes the single-query path below. For 2500 keys the calls get 999, 999 and 502
      // keys.
      LongSparseArray<ArrayList<ImageInfo>> _tmpInnerMap = new LongSparseArray<ArrayList<ImageInfo>>(999);
      final int _mapSize = _map.size();
      int _tmpIndex = 0;
      int _tmpBracketStart = 0;
      while (_tmpIndex < _mapSize) {
        _tmpInnerMap.put(_map.keyAt(_tmpIndex), _map.valueAt(_tmpIndex));
        _tmpIndex++;
        _tmpBracketStart++;
        if (_tmpBracketStart == 999) {
          loadImageInfos(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<ImageInfo>>(999);
          _tmpBracketStart = 0;
        }
      }
      // Loads the last partial chunk; when the size is an exact multiple of 999 this chunk is
      // empty and skipped.
      if(_tmpBracketStart > 0) {
        loadImageInfos(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `image_id`,`original_url`,`source_site_page`,`original_name`,`width`,`height`,`image_modified_date`,`etag`,`gid`,`grid` FROM `ImageInfo` WHERE `image_id` IN (");
    final int _inputSize = _map.size();
    // One ? placeholder is written per key, so the argument count equals the map size, which is at
    // most 999 on this path.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      // Arguments are bound in the map's key order, starting at index 1 as SQLite requires.
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "image_id");
      // Without an image_id column no row can be matched to a key, so nothing is added; the
      // finally block still closes the cursor.
      if (_itemKeyIndex == -1) {
        return;
      }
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
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // A row whose id is not a key in this map is skipped.
          final ArrayList<ImageInfo> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final ImageInfo _item_1;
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
            _item_1 = new ImageInfo(_tmpImageId,_tmpOriginalUrl,_tmpSourceSitePage,_tmpOriginalName,_tmpWidth,_tmpHeight,_tmpModifiedDate,_tmpEtag,_tmpGid,_tmpGrid);
            // Each matched row becomes a new ImageInfo appended to its key's list.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // No type converters are needed, because every column maps to a long, an int or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void delete(final FavoriteDetails favorite) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the favorite's id into the DELETE; the transaction is marked successful only if this
      // returns normally.
      __deletionAdapterOfFavoriteDetails.handle(favorite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<FavoriteWithImages>> observeAll() {
    final String _sql = "select * from FavoriteDetails";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watching both tables means a change to either favorites or images reruns the callable. The
    // callable opens its own transaction, so both passes over the cursor and the image load see
    // the same data.
    return __db.getInvalidationTracker().createLiveData(new String[] {"ImageInfo","FavoriteDetails"}, true, new Callable<List<FavoriteWithImages>>() {
      @Override
      public List<FavoriteWithImages> call() {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfFavoriteId = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_id");
            final int _cursorIndexOfFavoritePath = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_image_path");
            final int _cursorIndexOfImageInfoId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_info_id");
            final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
            final LongSparseArray<ArrayList<ImageInfo>> _collectionImages = new LongSparseArray<ArrayList<ImageInfo>>();
            // First pass: each distinct non-null image_info_id becomes a key with an empty list,
            // so favorites that share an image share one list.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfImageInfoId)) {
                final long _tmpKey = _cursor.getLong(_cursorIndexOfImageInfoId);
                ArrayList<ImageInfo> _tmpImagesCollection = _collectionImages.get(_tmpKey);
                if (_tmpImagesCollection == null) {
                  _tmpImagesCollection = new ArrayList<ImageInfo>();
                  _collectionImages.put(_tmpKey, _tmpImagesCollection);
                }
              }
            }
            // Rewinds to before the first row, so the second pass starts at row zero after the
            // image lists are filled.
            _cursor.moveToPosition(-1);
            loadImageInfos(_collectionImages);
            final List<FavoriteWithImages> _result = new ArrayList<FavoriteWithImages>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final FavoriteDetails _item;
              // A row whose four columns are all null yields a null favorite rather than one built
              // from default values.
              final boolean _tmp = _cursor.isNull(_cursorIndexOfFavoriteId) && _cursor.isNull(_cursorIndexOfFavoritePath) && _cursor.isNull(_cursorIndexOfImageInfoId) && _cursor.isNull(_cursorIndexOfFavoriteDate);
              if (_tmp) {
                _item = null;
              } else {
                final long _tmpFavoriteId;
                _tmpFavoriteId = _cursor.getLong(_cursorIndexOfFavoriteId);
                final String _tmpFavoritePath;
                if (_cursor.isNull(_cursorIndexOfFavoritePath)) {
                  _tmpFavoritePath = null;
                } else {
                  _tmpFavoritePath = _cursor.getString(_cursorIndexOfFavoritePath);
                }
                final long _tmpImageInfoId;
                _tmpImageInfoId = _cursor.getLong(_cursorIndexOfImageInfoId);
                final long _tmpFavoriteDate;
                _tmpFavoriteDate = _cursor.getLong(_cursorIndexOfFavoriteDate);
                _item = new FavoriteDetails(_tmpFavoriteId,_tmpFavoritePath,_tmpImageInfoId,_tmpFavoriteDate);
              }
              ArrayList<ImageInfo> _tmpImagesCollection_1;
              if (!_cursor.isNull(_cursorIndexOfImageInfoId)) {
                final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfImageInfoId);
                _tmpImagesCollection_1 = _collectionImages.get(_tmpKey_1);
              } else {
                _tmpImagesCollection_1 = null;
              }
              // Only a null image id leaves no list at this point; it gets a new empty one, so
              // every result has a non-null images list.
              if (_tmpImagesCollection_1 == null) {
                _tmpImagesCollection_1 = new ArrayList<ImageInfo>();
              }
              final FavoriteWithImages _tmpObject = new FavoriteWithImages(_item);
              // Favorites with the same image id receive the same list instance.
              _tmpObject.images = _tmpImagesCollection_1;
              _result.add(_tmpObject);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        // The statement is reused on every rerun of the callable and is released only when the
        // callable itself is garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public FavoriteDetails getByImageInfoId(final long imageId) {
    final String _sql = "select * from FavoriteDetails where image_info_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, imageId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFavoriteId = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_id");
      final int _cursorIndexOfFavoritePath = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_image_path");
      final int _cursorIndexOfImageInfoId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_info_id");
      final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
      final FavoriteDetails _result;
      if(_cursor.moveToFirst()) {
        final long _tmpFavoriteId;
        _tmpFavoriteId = _cursor.getLong(_cursorIndexOfFavoriteId);
        final String _tmpFavoritePath;
        if (_cursor.isNull(_cursorIndexOfFavoritePath)) {
          _tmpFavoritePath = null;
        } else {
          _tmpFavoritePath = _cursor.getString(_cursorIndexOfFavoritePath);
        }
        final long _tmpImageInfoId;
        _tmpImageInfoId = _cursor.getLong(_cursorIndexOfImageInfoId);
        final long _tmpFavoriteDate;
        _tmpFavoriteDate = _cursor.getLong(_cursorIndexOfFavoriteDate);
        _result = new FavoriteDetails(_tmpFavoriteId,_tmpFavoritePath,_tmpImageInfoId,_tmpFavoriteDate);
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
  public FavoriteDetails getByImage(final ImageInfo imageInfo) {
    // Runs the lookup by URL and date and the favorite read in one transaction, so both steps see
    // the same state.
    __db.beginTransaction();
    try {
      FavoriteDetails result = super.getByImage(imageInfo);
      __db.setTransactionSuccessful();
      return result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  long insertRow(final FavoriteDetails newFavorite) {
    __db.assertNotSuspendingTransaction();
    // insertAndReturnId returns the new row id. A constraint failure throws before
    // setTransactionSuccessful, so endTransaction ends this transaction without marking it
    // successful.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFavoriteDetails.insertAndReturnId(newFavorite);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public FavoriteDetails insertOrFind(final long imageId, final String favoritePath) {
    // The insert attempt and the fallback lookup of insertOrFind run in one enclosing transaction.
    __db.beginTransaction();
    try {
      FavoriteDetails result = super.insertOrFind(imageId, favoritePath);
      __db.setTransactionSuccessful();
      return result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public FavoriteDetails addFavorite(final ImageInfo imageInfo, final String favoritePath) {
    // The image lookup, any image insert and the favorite insert share one transaction, which is
    // marked successful only if no exception escapes.
    __db.beginTransaction();
    try {
      FavoriteDetails result = super.addFavorite(imageInfo, favoritePath);
      __db.setTransactionSuccessful();
      return result;
    } finally {
      __db.endTransaction();
    }
  }
}
