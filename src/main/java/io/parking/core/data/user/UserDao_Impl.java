/*
 * Implements UserDao over a RoomDatabase. Writes bind a User's twelve fields through one shared
 * binder, and reads map a cursor row back with readUser. The two LiveData queries recompute
 * whenever the users table changes. Inserts replace any row with the same id, updates match on id,
 * and every write runs in its own transaction, which rolls back if the statement throws. The plain
 * reads run on the calling thread; the LiveData reads run on the database's query executor.
 */
package io.parking.core.data.user;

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

import java.util.Set;

/**
 * Reads and writes the users table. userSettings is kept as JSON text; updated is the time the row
 * was last fetched, which findUser filters on.
 */
public final class UserDao_Impl extends UserDao {
  /**
   * Every query and transaction in this class goes through this database.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR REPLACE, so inserting a user whose id already exists replaces that row.
   */
  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  /**
   * UPDATE OR ABORT keyed on id; a constraint violation throws and the enclosing transaction rolls
   * back.
   */
  private final EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;

  /**
   * One compiled DELETE statement, shared across calls; deleteUsers acquires it and releases it
   * after each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUsers;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The column order here must match the positions 1 to 12 that bindUser fills.
        return "INSERT OR REPLACE INTO `users`(`id`,`phone`,`email`,`locale`,`type`,`hasPin`,`firstName`,`lastName`,`isVerified`,`userSettings`,`updated`,`paypalId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        bindUser(stmt, value);
      }
    };
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `users` SET `id` = ?,`phone` = ?,`email` = ?,`locale` = ?,`type` = ?,`hasPin` = ?,`firstName` = ?,`lastName` = ?,`isVerified` = ?,`userSettings` = ?,`updated` = ?,`paypalId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // bindUser fills placeholders 1 to 12. Placeholder 13 is the id in the WHERE clause.
        bindUser(stmt, value);
        if (value.getId() == null) {
          // In SQL, id = NULL is never true, so a user without an id updates no row.
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteUsers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM users";
        return _query;
      }
    };
  }

  /**
   * Shared by the insert and the update so both bind the columns in the same positions. Booleans
   * become 1 or 0, and null references become SQL NULL.
   */
  private static void bindUser(SupportSQLiteStatement stmt, User value) {
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, value.getId());
    }
    bindString(stmt, 2, value.getPhone());
    bindString(stmt, 3, value.getEmail());
    bindString(stmt, 4, value.getLocale());
    bindString(stmt, 5, value.getType());
    // hasPin is never null, so it is always 1 or 0.
    stmt.bindLong(6, value.getHasPin() ? 1 : 0);
    bindString(stmt, 7, value.getFirstName());
    bindString(stmt, 8, value.getLastName());
    // isVerified keeps three states: null binds NULL, true binds 1, false binds 0.
    final Integer _tmp = value.isVerified() == null ? null : (value.isVerified() ? 1 : 0);
    if (_tmp == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindLong(9, _tmp);
    }
    // fromUserSettings gives null for null settings, which bindString turns into NULL; otherwise
    // the column holds JSON text.
    bindString(stmt, 10, UserSettingsTypeConverter.fromUserSettings(value.getUserSettings()));
    stmt.bindLong(11, value.getUpdated());
    if (value.getPaypalId() == null) {
      stmt.bindNull(12);
    } else {
      stmt.bindLong(12, value.getPaypalId());
    }
  }

  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Looks up columns by name, so the mapping works for SELECT * whatever the column order.
   * getColumnIndexOrThrow throws if any column is missing from the result.
   */
  private static User readUser(Cursor _cursor) {
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfPhone = _cursor.getColumnIndexOrThrow("phone");
    final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
    final int _cursorIndexOfLocale = _cursor.getColumnIndexOrThrow("locale");
    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
    final int _cursorIndexOfHasPin = _cursor.getColumnIndexOrThrow("hasPin");
    final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
    final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
    final int _cursorIndexOfIsVerified = _cursor.getColumnIndexOrThrow("isVerified");
    final int _cursorIndexOfUserSettings = _cursor.getColumnIndexOrThrow("userSettings");
    final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
    final int _cursorIndexOfPaypalId = _cursor.getColumnIndexOrThrow("paypalId");
    final Long _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getLong(_cursorIndexOfId);
    // Any non-zero stored value reads as true.
    final Boolean _tmpIsVerified = _cursor.isNull(_cursorIndexOfIsVerified) ? null : _cursor.getInt(_cursorIndexOfIsVerified) != 0;
    UserSettings _tmpUserSettings = UserSettingsTypeConverter.toUserSettings(_cursor.getString(_cursorIndexOfUserSettings));
    // A NULL userSettings column becomes settings with both preferences null, so a User read here
    // never carries null settings.
    if (_tmpUserSettings == null) {
      _tmpUserSettings = new UserSettings(null, null);
    }
    final Long _tmpPaypalId = _cursor.isNull(_cursorIndexOfPaypalId) ? null : _cursor.getLong(_cursorIndexOfPaypalId);
    return new User(_tmpId, _cursor.getString(_cursorIndexOfPhone), _cursor.getString(_cursorIndexOfEmail),
        _cursor.getString(_cursorIndexOfLocale), _cursor.getString(_cursorIndexOfType),
        _cursor.getInt(_cursorIndexOfHasPin) != 0, _cursor.getString(_cursorIndexOfFirstName),
        _cursor.getString(_cursorIndexOfLastName), _tmpIsVerified, _tmpUserSettings,
        _cursor.getLong(_cursorIndexOfUpdated), _tmpPaypalId);
  }

  /**
   * Returns null both when the table is empty and when the id column is NULL. The cursor and the
   * statement are freed in finally, even if the read throws.
   */
  @Override
  public Long getUserId() {
    final String _sql = "SELECT id FROM users LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Long _result;
      // moveToFirst is false on an empty result, which gives null.
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        _result = _cursor.getLong(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The query is not run here but in compute, on the query executor. It runs again each time the
   * users table is invalidated, for example by insert, update or deleteUsers. The statement is
   * reused by every recompute.
   */
  @Override
  public LiveData<Long> getUserIdLiveData() {
    final String _sql = "SELECT id FROM users LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<Long>(__db.getQueryExecutor()) {
      // Holding the observer in this field keeps it alive, because the tracker only references it
      // weakly.
      private InvalidationTracker.Observer _observer;

      @Override
      protected Long compute() {
        // The observer is registered once, on the first compute, rather than when the LiveData is
        // built.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("users") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final Long _result;
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getLong(0);
          } else {
            _result = null;
          }
          // A null value is pushed to observers when no user is stored.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when this object is garbage collected, because every
      // recompute reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
   * back.
   */
  @Override
  public void insert(final User user) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Recomputes on every change to users, like getUserIdLiveData. It emits null when no row is
   * newer than minUpdated, so callers see a stale or missing user the same way.
   */
  @Override
  public LiveData<User> findUser(final long minUpdated) {
    final String _sql = "SELECT * FROM users WHERE updated > ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The cutoff is bound once. For example, with minUpdated = 1000, a row with updated = 1000
    // never matches, and the cutoff does not move later as time passes.
    _statement.bindLong(1, minUpdated);
    return new ComputableLiveData<User>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected User compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("users") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Only the first matching row is read.
          return _cursor.moveToFirst() ? readUser(_cursor) : null;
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

  /**
   * The shared statement is released in finally, after endTransaction, so the next call can
   * acquire it again.
   */
  @Override
  public void deleteUsers() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUsers.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUsers.release(_stmt);
    }
  }

  /**
   * A synchronous read on the caller's thread. It returns null on an empty table.
   */
  @Override
  public User getUser() {
    final String _sql = "SELECT * FROM users LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      return _cursor.moveToFirst() ? readUser(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final User user) {
    __db.beginTransaction();
    try {
      // An id that matches no row changes nothing and raises no error.
      __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
