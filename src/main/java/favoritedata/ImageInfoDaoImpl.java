package favoritedata;

import android.database.Cursor;

import androidx.room.f0_2;

import java.util.Collections;
import java.util.List;

import n0.k_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImageInfoDaoImpl implements ImageInfoDao {
  private final f0_2 __db;

  private final n0.g_2<ImageInfo> __insertionAdapterOfImageInfo;

  public ImageInfoDaoImpl(final f0_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfImageInfo = new n0.g_2<ImageInfo>(__db) {
      @Override
      public String d() {
        // nullif lets an image id of 0 mean a new row with a database-assigned id. The returned
        // long is that rowid.
        return "INSERT OR ABORT INTO `ImageInfo` (`image_id`,`original_url`,`source_site_page`,`original_name`,`width`,`height`,`image_modified_date`,`etag`,`gid`,`grid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(final q0.f_2 stmt, final ImageInfo value) {
        stmt.v(1, value.imageId);
        if (value.originalUrl == null) {
          stmt.n(2);
        } else {
          stmt.j(2, value.originalUrl);
        }
        if (value.sourceSitePage == null) {
          stmt.n(3);
        } else {
          stmt.j(3, value.sourceSitePage);
        }
        if (value.originalName == null) {
          stmt.n(4);
        } else {
          stmt.j(4, value.originalName);
        }
        stmt.v(5, value.width);
        stmt.v(6, value.height);
        stmt.v(7, value.modifiedDate);
        if (value.etag == null) {
          stmt.n(8);
        } else {
          stmt.j(8, value.etag);
        }
        if (value.gid == null) {
          stmt.n(9);
        } else {
          stmt.j(9, value.gid);
        }
        if (value.grid == null) {
          stmt.n(10);
        } else {
          stmt.j(10, value.grid);
        }
      }
    };
    // The delete adapter built here is not kept in a field, so nothing in this class can use it.
    new n0.f_2<ImageInfo>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `ImageInfo` WHERE `image_id` = ?";
      }

      @Override
      public void g(final q0.f_2 stmt, final ImageInfo value) {
        stmt.v(1, value.imageId);
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final ImageInfo imageInfo) {
    __db.d();
    __db.e();
    try {
      long _result = __insertionAdapterOfImageInfo.i(imageInfo);
      __db.A();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public ImageInfo findByUrlAndDate(final String originalUrl, final long modifiedDate) {
    final String _sql = "select * from ImageInfo where original_url=? and image_modified_date=?";
    final k_2 _statement = k_2.D(_sql, 2);
    int _argIndex = 1;
    // A null URL is bound as SQL NULL, and original_url=NULL matches no row, so the result is then
    // always null.
    if (originalUrl == null) {
      _statement.n(_argIndex);
    } else {
      _statement.j(_argIndex, originalUrl);
    }
    _argIndex = 2;
    _statement.v(_argIndex, modifiedDate);
    __db.d();
    final Cursor _cursor = p0.c_2.c(__db, _statement, false, null);
    try {
      final int _cursorIndexOfImageId = p0.b_2.e(_cursor, "image_id");
      final int _cursorIndexOfOriginalUrl = p0.b_2.e(_cursor, "original_url");
      final int _cursorIndexOfSourceSitePage = p0.b_2.e(_cursor, "source_site_page");
      final int _cursorIndexOfOriginalName = p0.b_2.e(_cursor, "original_name");
      final int _cursorIndexOfWidth = p0.b_2.e(_cursor, "width");
      final int _cursorIndexOfHeight = p0.b_2.e(_cursor, "height");
      final int _cursorIndexOfModifiedDate = p0.b_2.e(_cursor, "image_modified_date");
      final int _cursorIndexOfEtag = p0.b_2.e(_cursor, "etag");
      final int _cursorIndexOfGid = p0.b_2.e(_cursor, "gid");
      final int _cursorIndexOfGrid = p0.b_2.e(_cursor, "grid");
      final ImageInfo _result;
      // If several rows share a URL and date, only the first is returned.
      if(_cursor.moveToFirst()) {
        final int _tmpImageId;
        // The id is read as an int, so ids above the int range would be truncated.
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
        _result = new ImageInfo(_tmpImageId,_tmpOriginalUrl,_tmpSourceSitePage,_tmpOriginalName,_tmpWidth,_tmpHeight,_tmpModifiedDate,_tmpEtag,_tmpGid,_tmpGrid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.G();
    }
  }
}
