/*
 * Stores and reads parking sessions in the `sessions` table of a Room database, implementing the
 * queries and writes declared by SessionDao. Each Session is flattened into thirteen columns:
 * nested objects, dates and lists go through the type converters as strings, and the same
 * converters turn the strings back into objects on read. All writes run inside a database
 * transaction on the caller's thread. Reads return LiveData or an RxJava Observable that run the
 * query on a background executor and run it again whenever the `sessions` table changes. Every
 * read rebuilds Session objects from the cursor with the same column-to-field mapping.
 */
package io.parking.core.data.session;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import io.reactivex.Observable;

import io.parking.core.data.db.DateTypeConverter;
import io.parking.core.data.db.SessionTypeConverter;
import io.parking.core.data.lineitem.LineItem;
import io.parking.core.data.lineitem.LineItemArrayListTypeConverter;
import io.parking.core.data.payments.cards.Card;
import io.parking.core.data.space.Space;
import io.parking.core.data.vehicle.Vehicle;
import io.parking.core.data.wallet.Wallet;
import io.parking.core.data.zone.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.threeten.bp.OffsetDateTime;

public final class SessionDao_Impl extends SessionDao {
  /**
   * Database that owns the connection, transactions, query executor and invalidation tracker
   * shared by every method below.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole Session with INSERT OR REPLACE; used by save and both insert overloads.
   */
  private final androidx.room.EntityInsertionAdapter<Session> __insertionAdapterOfSession;

  /**
   * Deletes a Session row matched only by its id; the other fields of the passed Session are
   * ignored.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<Session> __deletionAdapterOfSession;

  /**
   * Rewrites every column of the row whose id equals the Session's id.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<Session> __updateAdapterOfSession;

  /**
   * Reusable compiled statement that empties the table; acquire and release let repeated calls
   * share one prepared statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteSessions;

  /**
   * Reusable compiled statement that deletes one row by id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Builds the three entity adapters and two shared statements once, so each DAO call only binds
   * values and runs them.
   */
  public SessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Parameter positions 1 to 13 in bind must follow the column order listed in createQuery;
    // reordering one side without the other writes values into the wrong columns.
    this.__insertionAdapterOfSession = new androidx.room.EntityInsertionAdapter<Session>(__db) {
      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Session value) {
        // Card is stored as the string from SessionTypeConverter; a null result is stored as SQL
        // NULL instead of a string.
        final String _tmp;
        _tmp = SessionTypeConverter.fromCard(value.getCard());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = SessionTypeConverter.fromWallet(value.getWallet());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        // Currency is already a string and is bound directly, with null mapped to SQL NULL.
        if (value.getCurrency() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrency());
        }
        final String _tmp_2;
        // Dates are stored as text so the SQL queries below can parse them with datetime().
        _tmp_2 = DateTypeConverter.fromOffsetDateTime(value.getEndTime());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = LineItemArrayListTypeConverter.fromArrayList(value.getFees());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
        // id is a primitive long and is bound as is, so no NULL is possible here and the row keeps
        // whatever id the Session carries.
        stmt.bindLong(6, value.getId());
        final String _tmp_4;
        _tmp_4 = SessionTypeConverter.fromSpace(value.getSpace());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = DateTypeConverter.fromOffsetDateTime(value.getStartTime());
        if (_tmp_5 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_5);
        }
        // total is bound as a REAL; reads below take it back with getFloat.
        stmt.bindDouble(9, value.getTotal());
        final String _tmp_6;
        _tmp_6 = TransactionArrayListTypeConverter.fromArrayList(value.getTransactions());
        if (_tmp_6 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_6);
        }
        // user_id is bound as a primitive long, so it is never NULL.
        stmt.bindLong(11, value.getUser_id());
        final String _tmp_7;
        _tmp_7 = SessionTypeConverter.fromZone(value.getZone());
        if (_tmp_7 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_7);
        }
        final String _tmp_8;
        _tmp_8 = SessionTypeConverter.fromVehicle(value.getVehicle());
        if (_tmp_8 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_8);
        }
      }

      // OR REPLACE makes a row that conflicts on a unique constraint get removed and replaced
      // instead of failing the insert.
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sessions`(`card`,`wallet`,`currency`,`endTime`,`fees`,`id`,`space`,`startTime`,`total`,`transactions`,`user_id`,`zone`,`vehicle`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Only the id is bound, so a Session whose other fields differ from the stored row still
    // deletes that row.
    this.__deletionAdapterOfSession = new androidx.room.EntityDeletionOrUpdateAdapter<Session>(__db) {
      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Session value) {
        stmt.bindLong(1, value.getId());
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `sessions` WHERE `id` = ?";
      }
    };
    // Binds the same thirteen values as the insert adapter in the same order, then the id a second
    // time for the WHERE clause.
    this.__updateAdapterOfSession = new androidx.room.EntityDeletionOrUpdateAdapter<Session>(__db) {
      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Session value) {
        final String _tmp;
        _tmp = SessionTypeConverter.fromCard(value.getCard());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = SessionTypeConverter.fromWallet(value.getWallet());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        if (value.getCurrency() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrency());
        }
        final String _tmp_2;
        _tmp_2 = DateTypeConverter.fromOffsetDateTime(value.getEndTime());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = LineItemArrayListTypeConverter.fromArrayList(value.getFees());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
        stmt.bindLong(6, value.getId());
        final String _tmp_4;
        _tmp_4 = SessionTypeConverter.fromSpace(value.getSpace());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = DateTypeConverter.fromOffsetDateTime(value.getStartTime());
        if (_tmp_5 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_5);
        }
        stmt.bindDouble(9, value.getTotal());
        final String _tmp_6;
        _tmp_6 = TransactionArrayListTypeConverter.fromArrayList(value.getTransactions());
        if (_tmp_6 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_6);
        }
        stmt.bindLong(11, value.getUser_id());
        final String _tmp_7;
        _tmp_7 = SessionTypeConverter.fromZone(value.getZone());
        if (_tmp_7 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_7);
        }
        final String _tmp_8;
        _tmp_8 = SessionTypeConverter.fromVehicle(value.getVehicle());
        if (_tmp_8 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_8);
        }
        // Fourteenth parameter is the WHERE `id` = ? key; if no row has this id the update changes
        // nothing.
        stmt.bindLong(14, value.getId());
      }

      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement; the surrounding transaction in
        // update then ends without being marked successful and rolls back.
        return "UPDATE OR ABORT `sessions` SET `card` = ?,`wallet` = ?,`currency` = ?,`endTime` = ?,`fees` = ?,`id` = ?,`space` = ?,`startTime` = ?,`total` = ?,`transactions` = ?,`user_id` = ?,`zone` = ?,`vehicle` = ? WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfDeleteSessions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every session row is removed.
        final String _query = "DELETE FROM sessions";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sessions WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Deletes the row with the given id; an id with no row is not an error and deletes nothing.
   */
  @Override
  public void deleteById(final long id) {
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it is returned for reuse even when the delete throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      // Marking success before endTransaction commits the delete; an exception skips this line and
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * Removes all sessions in one transaction using the shared statement.
   */
  @Override
  public void deleteSessions() {
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSessions.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSessions.release(_stmt);
    }
  }

  /**
   * Returns sessions whose end time is later than the given moment, newest start first, as
   * LiveData that refreshes on table changes.
   */
  @Override
  public LiveData<List<Session>> getActiveSessions(final OffsetDateTime date) {
    // Rows whose endTime text SQLite's datetime() cannot parse yield NULL, and a comparison with
    // NULL is never true, so such rows are left out.
    final String _sql = "\n"
            + "        SELECT * FROM sessions\n"
            + "        WHERE datetime(sessions.endTime) > datetime(?)\n"
            + "        ORDER BY datetime(startTime) DESC\n"
            + "        ";
    // Acquires a pooled query object sized for one argument; it is held until the LiveData object
    // is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    // If date is null the converter result is bound as NULL, datetime(NULL) is NULL, and the query
    // returns an empty list.
    _tmp = DateTypeConverter.fromOffsetDateTime(date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // compute runs on the database query executor, not the calling thread, and its result is
    // posted to the returned LiveData.
    return new androidx.lifecycle.ComputableLiveData<List<Session>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected void finalize() {
        // Returns the pooled query object when the LiveData wrapper is garbage-collected rather
        // than after each run, because every recompute reuses the same bound statement.
        _statement.release();
      }

      @Override
      protected List<Session> compute() {
        // Registers the table observer lazily on the first compute, once per LiveData instance;
        // later computes reuse it.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("sessions") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any write to `sessions` marks the data stale, which makes compute run again and
              // push a fresh list.
              invalidate();
            }
          };
          // Registered weakly so the tracker alone does not keep this LiveData alive; the
          // _observer field holds the strong reference.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The query reads with the argument bound once above, so every recompute compares against
        // the same date, not the current time.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query because SELECT * gives no fixed
          // order; a missing column throws IllegalArgumentException.
          final int _cursorIndexOfCard = _cursor.getColumnIndexOrThrow("card");
          final int _cursorIndexOfWallet = _cursor.getColumnIndexOrThrow("wallet");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
          final int _cursorIndexOfFees = _cursor.getColumnIndexOrThrow("fees");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSpace = _cursor.getColumnIndexOrThrow("space");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfTransactions = _cursor.getColumnIndexOrThrow("transactions");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
          final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("zone");
          final int _cursorIndexOfVehicle = _cursor.getColumnIndexOrThrow("vehicle");
          // Pre-sizes the list to the row count; an empty table yields an empty list, never null.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Session _item;
            final Card _tmpCard;
            // Each nested object column is parsed back from its stored string by the matching
            // converter.
            _tmpCard = SessionTypeConverter.cardFromJson(_cursor.getString(_cursorIndexOfCard));
            final Wallet _tmpWallet;
            _tmpWallet = SessionTypeConverter.walletFromJson(_cursor.getString(_cursorIndexOfWallet));
            final String _tmpCurrency;
            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            final OffsetDateTime _tmpEndTime;
            _tmpEndTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfEndTime));
            final ArrayList<LineItem> _tmpFees;
            _tmpFees = LineItemArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfFees));
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Space _tmpSpace;
            _tmpSpace = SessionTypeConverter.spaceFromJson(_cursor.getString(_cursorIndexOfSpace));
            final OffsetDateTime _tmpStartTime;
            _tmpStartTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfStartTime));
            final float _tmpTotal;
            // total comes back as a float here, so any digits beyond float precision in the stored
            // REAL are dropped.
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            _tmpTransactions = TransactionArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfTransactions));
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            _tmpZone = SessionTypeConverter.zoneFromJson(_cursor.getString(_cursorIndexOfZone));
            final Vehicle _tmpVehicle;
            _tmpVehicle = SessionTypeConverter.vehicleFromJson(_cursor.getString(_cursorIndexOfVehicle));
            // Constructor arguments follow the same thirteen-field order used when binding, so a
            // change to Session's constructor must be matched here and in every other read.
            _item = new Session(_tmpCard,_tmpWallet,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a converter throws while parsing a row.
          _cursor.close();
        }
      }
    }.getLiveData();
  }

  /**
   * Same query and mapping as getActiveSessions, returned as an RxJava Observable instead of
   * LiveData.
   */
  @Override
  public Observable<List<Session>> getActiveSessionsFlowable(final OffsetDateTime date) {
    final String _sql = "\n"
            + "        SELECT * FROM sessions\n"
            + "        WHERE datetime(sessions.endTime) > datetime(?)\n"
            + "        ORDER BY datetime(startTime) DESC\n"
            + "        ";
    // One pooled query object serves every emission; it is released only when the Callable is
    // finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    // A null date binds NULL and makes every emission an empty list, as in getActiveSessions.
    _tmp = DateTypeConverter.fromOffsetDateTime(date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // RxRoom emits the result of call on subscription and again each time the `sessions` table is
    // invalidated.
    return RxRoom.createObservable(__db, new String[]{"sessions"}, new Callable<List<Session>>() {

      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Session> call() throws Exception {
        // call repeats the query with the same bound date on every emission.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfCard = _cursor.getColumnIndexOrThrow("card");
          final int _cursorIndexOfWallet = _cursor.getColumnIndexOrThrow("wallet");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
          final int _cursorIndexOfFees = _cursor.getColumnIndexOrThrow("fees");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSpace = _cursor.getColumnIndexOrThrow("space");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfTransactions = _cursor.getColumnIndexOrThrow("transactions");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
          final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("zone");
          final int _cursorIndexOfVehicle = _cursor.getColumnIndexOrThrow("vehicle");
          // Sized from the row count; no matching rows give an empty list.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Session _item;
            final Card _tmpCard;
            _tmpCard = SessionTypeConverter.cardFromJson(_cursor.getString(_cursorIndexOfCard));
            final Wallet _tmpWallet;
            _tmpWallet = SessionTypeConverter.walletFromJson(_cursor.getString(_cursorIndexOfWallet));
            final String _tmpCurrency;
            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            final OffsetDateTime _tmpEndTime;
            _tmpEndTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfEndTime));
            final ArrayList<LineItem> _tmpFees;
            _tmpFees = LineItemArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfFees));
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Space _tmpSpace;
            _tmpSpace = SessionTypeConverter.spaceFromJson(_cursor.getString(_cursorIndexOfSpace));
            final OffsetDateTime _tmpStartTime;
            _tmpStartTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfStartTime));
            final float _tmpTotal;
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            _tmpTransactions = TransactionArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfTransactions));
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            _tmpZone = SessionTypeConverter.zoneFromJson(_cursor.getString(_cursorIndexOfZone));
            final Vehicle _tmpVehicle;
            _tmpVehicle = SessionTypeConverter.vehicleFromJson(_cursor.getString(_cursorIndexOfVehicle));
            // Field order matches the insert and update binding order.
            _item = new Session(_tmpCard,_tmpWallet,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cursor is closed in finally so a parsing failure does not leak it.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Returns sessions whose end time is already past, newest start first, refreshed when the table
   * changes.
   */
  @Override
  public LiveData<List<Session>> getExpiredSessions() {
    // datetime('now') is SQLite's current UTC time, evaluated each time the query runs; the list
    // is therefore recomputed only on table writes, not as the clock moves a session past its end.
    final String _sql = "\n"
            + "        SELECT * FROM sessions\n"
            + "        WHERE datetime(sessions.endTime) < datetime('now')\n"
            + "        ORDER BY datetime(startTime) DESC\n"
            + "        ";
    // Zero arguments are declared because the comparison time comes from SQLite itself.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new androidx.lifecycle.ComputableLiveData<List<Session>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      protected List<Session> compute() {
        // Observer is created and registered on the first compute only, as in the other LiveData
        // queries.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("sessions") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Writes to the table trigger a new compute, which re-reads the clock through
              // datetime('now').
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs on the query executor thread chosen by ComputableLiveData.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfCard = _cursor.getColumnIndexOrThrow("card");
          final int _cursorIndexOfWallet = _cursor.getColumnIndexOrThrow("wallet");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
          final int _cursorIndexOfFees = _cursor.getColumnIndexOrThrow("fees");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSpace = _cursor.getColumnIndexOrThrow("space");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfTransactions = _cursor.getColumnIndexOrThrow("transactions");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
          final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("zone");
          final int _cursorIndexOfVehicle = _cursor.getColumnIndexOrThrow("vehicle");
          // An empty result gives an empty list.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Session _item;
            final Card _tmpCard;
            _tmpCard = SessionTypeConverter.cardFromJson(_cursor.getString(_cursorIndexOfCard));
            final Wallet _tmpWallet;
            _tmpWallet = SessionTypeConverter.walletFromJson(_cursor.getString(_cursorIndexOfWallet));
            final String _tmpCurrency;
            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            final OffsetDateTime _tmpEndTime;
            _tmpEndTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfEndTime));
            final ArrayList<LineItem> _tmpFees;
            _tmpFees = LineItemArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfFees));
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Space _tmpSpace;
            _tmpSpace = SessionTypeConverter.spaceFromJson(_cursor.getString(_cursorIndexOfSpace));
            final OffsetDateTime _tmpStartTime;
            _tmpStartTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfStartTime));
            final float _tmpTotal;
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            _tmpTransactions = TransactionArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfTransactions));
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            _tmpZone = SessionTypeConverter.zoneFromJson(_cursor.getString(_cursorIndexOfZone));
            final Vehicle _tmpVehicle;
            _tmpVehicle = SessionTypeConverter.vehicleFromJson(_cursor.getString(_cursorIndexOfVehicle));
            // Same thirteen-field mapping as the other list queries.
            _item = new Session(_tmpCard,_tmpWallet,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor whether or not mapping succeeded.
          _cursor.close();
        }
      }
    }.getLiveData();
  }

  /**
   * Returns the single session with the given id as LiveData, re-queried whenever the table
   * changes.
   */
  @Override
  public LiveData<Session> getSession(final long id) {
    final String _sql = "SELECT * FROM sessions WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is a primitive, so the argument is never NULL.
    _statement.bindLong(_argIndex, id);
    return new androidx.lifecycle.ComputableLiveData<Session>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      protected Session compute() {
        // Observer registration happens once, on the first compute.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("sessions") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Table changes, including deleting this row, cause a recompute.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfCard = _cursor.getColumnIndexOrThrow("card");
          final int _cursorIndexOfWallet = _cursor.getColumnIndexOrThrow("wallet");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
          final int _cursorIndexOfFees = _cursor.getColumnIndexOrThrow("fees");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSpace = _cursor.getColumnIndexOrThrow("space");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfTransactions = _cursor.getColumnIndexOrThrow("transactions");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
          final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("zone");
          final int _cursorIndexOfVehicle = _cursor.getColumnIndexOrThrow("vehicle");
          final Session _result;
          // Only the first row is read; with no matching row, for example after deleteById, the
          // LiveData value becomes null.
          if(_cursor.moveToFirst()) {
            final Card _tmpCard;
            _tmpCard = SessionTypeConverter.cardFromJson(_cursor.getString(_cursorIndexOfCard));
            final Wallet _tmpWallet;
            _tmpWallet = SessionTypeConverter.walletFromJson(_cursor.getString(_cursorIndexOfWallet));
            final String _tmpCurrency;
            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            final OffsetDateTime _tmpEndTime;
            _tmpEndTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfEndTime));
            final ArrayList<LineItem> _tmpFees;
            _tmpFees = LineItemArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfFees));
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Space _tmpSpace;
            _tmpSpace = SessionTypeConverter.spaceFromJson(_cursor.getString(_cursorIndexOfSpace));
            final OffsetDateTime _tmpStartTime;
            _tmpStartTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfStartTime));
            final float _tmpTotal;
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            _tmpTransactions = TransactionArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfTransactions));
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            _tmpZone = SessionTypeConverter.zoneFromJson(_cursor.getString(_cursorIndexOfZone));
            final Vehicle _tmpVehicle;
            _tmpVehicle = SessionTypeConverter.vehicleFromJson(_cursor.getString(_cursorIndexOfVehicle));
            // Built with the same field order as the list queries.
            _result = new Session(_tmpCard,_tmpWallet,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
          } else {
            // No row for this id gives null rather than an exception.
            _result = null;
          }
          return _result;
        } finally {
          // Cursor is closed in every case, including the empty result.
          _cursor.close();
        }
      }
    }.getLiveData();
  }

  /**
   * Returns every stored session, newest start first, as LiveData refreshed on table changes.
   */
  @Override
  public LiveData<List<Session>> getSessions() {
    // Rows whose startTime cannot be parsed by datetime() sort as NULL, which SQLite places last
    // in descending order.
    final String _sql = "\n"
            + "        SELECT * FROM sessions\n"
            + "        ORDER BY datetime(startTime) DESC\n"
            + "        ";
    // No arguments to bind; the statement is held for the life of the LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new androidx.lifecycle.ComputableLiveData<List<Session>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      protected List<Session> compute() {
        // Observer is created and registered lazily on the first compute.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("sessions") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Reads the whole table on the query executor each time compute runs.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfCard = _cursor.getColumnIndexOrThrow("card");
          final int _cursorIndexOfWallet = _cursor.getColumnIndexOrThrow("wallet");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
          final int _cursorIndexOfFees = _cursor.getColumnIndexOrThrow("fees");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSpace = _cursor.getColumnIndexOrThrow("space");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfTransactions = _cursor.getColumnIndexOrThrow("transactions");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
          final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("zone");
          final int _cursorIndexOfVehicle = _cursor.getColumnIndexOrThrow("vehicle");
          // Empty table gives an empty list, not null.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Session _item;
            final Card _tmpCard;
            _tmpCard = SessionTypeConverter.cardFromJson(_cursor.getString(_cursorIndexOfCard));
            final Wallet _tmpWallet;
            _tmpWallet = SessionTypeConverter.walletFromJson(_cursor.getString(_cursorIndexOfWallet));
            final String _tmpCurrency;
            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            final OffsetDateTime _tmpEndTime;
            _tmpEndTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfEndTime));
            final ArrayList<LineItem> _tmpFees;
            _tmpFees = LineItemArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfFees));
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Space _tmpSpace;
            _tmpSpace = SessionTypeConverter.spaceFromJson(_cursor.getString(_cursorIndexOfSpace));
            final OffsetDateTime _tmpStartTime;
            _tmpStartTime = DateTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfStartTime));
            final float _tmpTotal;
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            _tmpTransactions = TransactionArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfTransactions));
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            _tmpZone = SessionTypeConverter.zoneFromJson(_cursor.getString(_cursorIndexOfZone));
            final Vehicle _tmpVehicle;
            _tmpVehicle = SessionTypeConverter.vehicleFromJson(_cursor.getString(_cursorIndexOfVehicle));
            // Same constructor argument order as every other read.
            _item = new Session(_tmpCard,_tmpWallet,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cursor closed even if a converter throws.
          _cursor.close();
        }
      }
    }.getLiveData();
  }

  /**
   * Writes the session with INSERT OR REPLACE inside a transaction and discards the row id.
   */
  @Override
  public void save(final Session session) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSession.insert(session);
      // Success is marked only after the insert returns; a thrown exception leaves the transaction
      // unmarked so endTransaction rolls it back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose id matches the session; the count of deleted rows is not returned.
   */
  @Override
  public void delete(final Session session) {
    __db.beginTransaction();
    try {
      // handle binds the session's id and runs the DELETE; no matching row is not an error.
      __deletionAdapterOfSession.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites all columns of the row with the session's id; an id not in the table changes
   * nothing.
   */
  @Override
  public void update(final Session session) {
    __db.beginTransaction();
    try {
      // An OR ABORT failure throws out of handle before success is marked, so the transaction
      // rolls back.
      __updateAdapterOfSession.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or replaces one session and returns the SQLite row id of the written row.
   */
  @Override
  public long insert(final Session session) {
    __db.beginTransaction();
    try {
      // The row id comes from the insert statement itself, inside the same transaction.
      long _result = __insertionAdapterOfSession.insertAndReturnId(session);
      __db.setTransactionSuccessful();
      // The value is returned from inside try, but finally still runs endTransaction first,
      // committing because success was marked.
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or replaces each session in order within a single transaction and returns their row
   * ids in the same order.
   */
  @Override
  public Long[] insert(final Session... sessions) {
    __db.beginTransaction();
    try {
      // All rows commit together or, if any insert throws, none do; the ids are boxed Long values,
      // one per input session.
      Long[] _result = __insertionAdapterOfSession.insertAndReturnIdsArrayBox(sessions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
