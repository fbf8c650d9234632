/*
 * Implements QueryDao directly on a RoomDatabase. get binds the zone id into a one-parameter
 * SELECT and reads at most the first row into a PageQuery. insert passes the row to an insertion
 * adapter whose INSERT OR REPLACE overwrites any row with the same zoneId, inside a transaction.
 */
package io.parking.core.data.query;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class QueryDao_Impl extends QueryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PageQuery> __insertionAdapterOfPageQuery;

  public QueryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPageQuery = new EntityInsertionAdapter<PageQuery>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `queries`(`zoneId`,`nextPage`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageQuery value) {
        stmt.bindLong(1, value.getZoneId());
        // Binding NULL keeps "last page loaded" distinct from any page number when the row is read
        // back.
        if (value.getNextPage() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getNextPage());
        }
      }
    };
  }

  @Override
  public PageQuery get(final long zoneId) {
    final String _sql = "SELECT * FROM queries WHERE zoneId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, zoneId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfZoneId = _cursor.getColumnIndexOrThrow("zoneId");
      final int _cursorIndexOfNextPage = _cursor.getColumnIndexOrThrow("nextPage");
      final PageQuery _result;
      // zoneId is the primary key, so at most one row can match; no row yields null.
      if (_cursor.moveToFirst()) {
        // getInt cannot return null, so the null test keeps a missing next page from turning into
        // a number.
        final Integer _tmpNextPage = _cursor.isNull(_cursorIndexOfNextPage) ? null : _cursor.getInt(_cursorIndexOfNextPage);
        _result = new PageQuery(_cursor.getLong(_cursorIndexOfZoneId), _tmpNextPage);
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
  public void insert(final PageQuery query) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfPageQuery.insert(query);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
