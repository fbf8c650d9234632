/*
 * Implements SpaceDao on a RoomDatabase. Writes go through insert, update and delete adapters
 * built once in the constructor, each write inside its own transaction. Reads return LiveData
 * whose query is bound once and re-run on the database's query executor whenever its table is
 * invalidated. Two tables are covered: spaces rows map to Space, and spaces_availability rows map
 * to SpaceAvailability, whose notifications are kept as JSON text through
 * NotificationTypeConverter in both directions.
 */
package io.parking.core.data.space;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.zone.Notification;
import io.parking.core.data.zone.NotificationTypeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SpaceDao_Impl extends SpaceDao {
  /**
   * Every adapter and query below is bound to this database; its transactions and invalidation
   * tracker are what tie the writes to the LiveData reads.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSpace;

  private final EntityInsertionAdapter __insertionAdapterOfSpaceAvailability;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSpace;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSpace;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SpaceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Maps Space fields to the five placeholders in column order. OR REPLACE means an insert whose
    // key collides with an existing row replaces that row instead of failing.
    this.__insertionAdapterOfSpace = new EntityInsertionAdapter<Space>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `spaces`(`id`,`zoneId`,`spacePolicy`,`number`,`updated`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Space value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getZoneId());
        // spacePolicy and number are nullable strings, so a null is bound as SQL NULL; id, zoneId
        // and updated are longs and are always bound.
        if (value.getSpacePolicy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSpacePolicy());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNumber());
        }
        stmt.bindLong(5, value.getUpdated());
      }
    };
    this.__insertionAdapterOfSpaceAvailability = new EntityInsertionAdapter<SpaceAvailability>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `spaces_availability`(`id`,`isOpen`,`notifications`,`updated`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpaceAvailability value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        // isOpen is stored as an integer, 1 for true and 0 for false; getSpaceAvailability reads
        // any non-zero value back as true.
        _tmp = value.isOpen() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final String _tmp_1;
        // The notification list becomes one JSON text column; a null from the converter is stored
        // as NULL.
        _tmp_1 = NotificationTypeConverter.toJsonString(value.getNotifications());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        stmt.bindLong(4, value.getUpdated());
      }
    };
    // Deletes by id only, so the other fields of the passed Space play no part.
    this.__deletionAdapterOfSpace = new EntityDeletionOrUpdateAdapter<Space>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `spaces` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Space value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // OR ABORT turns a constraint conflict into an exception. That exception skips
    // setTransactionSuccessful in update, so the transaction rolls back.
    this.__updateAdapterOfSpace = new EntityDeletionOrUpdateAdapter<Space>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `spaces` SET `id` = ?,`zoneId` = ?,`spacePolicy` = ?,`number` = ?,`updated` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Space value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getZoneId());
        if (value.getSpacePolicy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSpacePolicy());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNumber());
        }
        stmt.bindLong(5, value.getUpdated());
        // Slot 6 is the WHERE id and comes from the same getId as slot 1, so a row's id is set to
        // itself and never changes. A Space whose id has no row updates nothing.
        stmt.bindLong(6, value.getId());
      }
    };
    // A single compiled statement shared across calls; deleteAll acquires it and hands it back so
    // it is reused rather than rebuilt.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM spaces";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is released in finally, after endTransaction, so it goes back even when the
    // delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Marking success before endTransaction makes it commit; if an exception skips this line,
      // endTransaction rolls the delete back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Space>> getAll(final long zoneId, final long updated) {
    // updated > ? is strict: with updated = 100, a row stamped 100 is left out and one stamped 101
    // is kept. Casting number to INTEGER sorts numerically, so "2", "10", "9" come back as 2, 9,
    // 10 rather than the text order "10", "2", "9". In SQLite "12A" casts to 12, and text with no
    // leading digits casts to 0.
    final String _sql = "SELECT * From spaces where zoneId = ? AND updated > ? ORDER BY CAST(number AS INTEGER)";
    // The arguments are bound once here and reused by every recompute, so they stay fixed for the
    // life of the returned LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zoneId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, updated);
    // compute runs on the database's query executor, not on the caller's thread.
    return new ComputableLiveData<List<Space>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Space> compute() {
        // The observer is created on the first compute and only once. Any change to spaces calls
        // invalidate(), which makes the LiveData run compute again and emit a fresh list.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("spaces") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // The tracker holds the observer weakly, so this registration alone does not keep the
          // LiveData alive.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Each lookup throws if the result lacks that column, so the table schema and the Space
          // fields must agree.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfZoneId = _cursor.getColumnIndexOrThrow("zoneId");
          final int _cursorIndexOfSpacePolicy = _cursor.getColumnIndexOrThrow("spacePolicy");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          // When no rows match, the result is an empty list, never null.
          final List<Space> _result = new ArrayList<Space>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Space _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpZoneId;
            _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
            final String _tmpSpacePolicy;
            _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this object is garbage collected, which ties its
        // lifetime to the LiveData.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<Space> getSpace(final long zoneId, final long id) {
    // Both zone and id must match; LIMIT 1 reads at most one row.
    final String _sql = "SELECT * From spaces where zoneId = ?  and id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zoneId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<Space>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Space compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("spaces") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfZoneId = _cursor.getColumnIndexOrThrow("zoneId");
          final int _cursorIndexOfSpacePolicy = _cursor.getColumnIndexOrThrow("spacePolicy");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final Space _result;
          // With no matching row the LiveData emits null rather than a Space.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpZoneId;
            _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
            final String _tmpSpacePolicy;
            _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<SpaceAvailability> getSpaceAvailability(final long id, final long updated) {
    final String _sql = "SELECT * From spaces_availability where id = ? AND updated > ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, updated);
    return new ComputableLiveData<SpaceAvailability>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected SpaceAvailability compute() {
        if (_observer == null) {
          // Watches spaces_availability only, so writes to spaces do not re-run this query.
          _observer = new InvalidationTracker.Observer("spaces_availability") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfIsOpen = _cursor.getColumnIndexOrThrow("isOpen");
          final int _cursorIndexOfNotifications = _cursor.getColumnIndexOrThrow("notifications");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final SpaceAvailability _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpIsOpen;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOpen);
            // Any non-zero integer counts as open, matching the 1/0 written by the insertion
            // adapter.
            _tmpIsOpen = _tmp != 0;
            final ArrayList<Notification> _tmpNotifications;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfNotifications);
            // The JSON text is turned back into a list of Notification; what a NULL column becomes
            // is decided by the converter.
            _tmpNotifications = NotificationTypeConverter.fromJsonString(_tmp_1);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new SpaceAvailability(_tmpId,_tmpIsOpen,_tmpNotifications,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<Space> getSpaceByNumber(final long zoneId, final String number) {
    final String _sql = "SELECT * From spaces where zoneId = ?  and number = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zoneId);
    _argIndex = 2;
    // A null number binds NULL. Since number = NULL is never true in SQL, no row matches and the
    // LiveData emits null.
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    return new ComputableLiveData<Space>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Space compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("spaces") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfZoneId = _cursor.getColumnIndexOrThrow("zoneId");
          final int _cursorIndexOfSpacePolicy = _cursor.getColumnIndexOrThrow("spacePolicy");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final Space _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpZoneId;
            _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
            final String _tmpSpacePolicy;
            _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public void delete(final Space space) {
    __db.beginTransaction();
    try {
      // Runs the id-based delete for this one Space; an id with no row deletes nothing and raises
      // no error.
      __deletionAdapterOfSpace.handle(space);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Space space) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSpace.handle(space);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final Space space) {
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted or replacing row. The value is taken before the
      // commit, and finally ends the transaction before the method returns.
      long _result = __insertionAdapterOfSpace.insertAndReturnId(space);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long[] insert(final Space... spaces) {
    __db.beginTransaction();
    try {
      // Returns one boxed id per input Space, in argument order, and an empty array for no
      // arguments. All rows share one transaction, so a failure partway through leaves none of
      // them written.
      Long[] _result = __insertionAdapterOfSpace.insertAndReturnIdsArrayBox(spaces);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final SpaceAvailability spaceAvail) {
    __db.beginTransaction();
    try {
      // Same OR REPLACE rule as for spaces, but unlike the Space inserts no row id comes back.
      __insertionAdapterOfSpaceAvailability.insert(spaceAvail);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
