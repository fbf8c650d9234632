/*
 * Stores TermsAndConditions objects as rows of the `terms` table through a Room database, and
 * reads them back. The constructor builds four write helpers once: an insert adapter, a delete
 * adapter, an update adapter, and a shared delete-by-id statement. Every write method wraps its
 * helper in beginTransaction, setTransactionSuccessful and endTransaction, so a thrown exception
 * rolls the write back. Reads bind their argument into a pooled RoomSQLiteQuery, find each column
 * by name and rebuild each row with the nine-argument constructor in column order. The same
 * "updated > ?" query is offered three ways: as a blocking list, as a Single that runs when
 * subscribed, and as a LiveData that reruns whenever the `terms` table changes.
 */
package io.parking.core.data.termsconditions;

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

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class TermsAndConditionsDao_Impl extends TermsAndConditionsDao {
  /**
   * Shared database used by every adapter, query and transaction in this class.
   */
  private final RoomDatabase __db;

  /**
   * Because the SQL is INSERT OR REPLACE, inserting an entity whose key conflicts with an existing
   * row replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<TermsAndConditions> __insertionAdapterOfTermsAndConditions;

  private final EntityDeletionOrUpdateAdapter<TermsAndConditions> __deletionAdapterOfTermsAndConditions;

  private final EntityDeletionOrUpdateAdapter<TermsAndConditions> __updateAdapterOfTermsAndConditions;

  /**
   * Reusable compiled statement for delete(String); each call must acquire it and then release it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public TermsAndConditionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTermsAndConditions = new EntityInsertionAdapter<TermsAndConditions>(__db) {
      @Override
      public String createQuery() {
        // The nine placeholders are filled by position, so their order must match the bind indexes
        // 1 to 9 below and the column list.
        return "INSERT OR REPLACE INTO `terms`(`environment`,`source`,`type`,`id`,`major`,`minor`,`content`,`title`,`updated`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TermsAndConditions value) {
        // Nullable string fields are bound with bindNull, not bindString, so a null field is
        // stored as SQL NULL.
        if (value.getEnvironment() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getEnvironment());
        }
        if (value.getSource() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSource());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
        // major, minor and updated are primitive longs, so they are bound directly with no null
        // check.
        stmt.bindLong(5, value.getMajor());
        stmt.bindLong(6, value.getMinor());
        if (value.getContent() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getContent());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTitle());
        }
        stmt.bindLong(9, value.getUpdated());
      }
    };
    // The delete adapter matches on id alone, so every other field of the passed object is
    // ignored.
    this.__deletionAdapterOfTermsAndConditions = new EntityDeletionOrUpdateAdapter<TermsAndConditions>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `terms` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TermsAndConditions value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTermsAndConditions = new EntityDeletionOrUpdateAdapter<TermsAndConditions>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint conflict fail the statement. The id is bound twice,
        // as the new value at index 4 and as the match key at index 10, both from the same object.
        // For example, an entity with id "a" runs SET id='a' WHERE id='a', so the key never
        // changes.
        return "UPDATE OR ABORT `terms` SET `environment` = ?,`source` = ?,`type` = ?,`id` = ?,`major` = ?,`minor` = ?,`content` = ?,`title` = ?,`updated` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TermsAndConditions value) {
        if (value.getEnvironment() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getEnvironment());
        }
        if (value.getSource() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSource());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
        stmt.bindLong(5, value.getMajor());
        stmt.bindLong(6, value.getMinor());
        if (value.getContent() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getContent());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTitle());
        }
        stmt.bindLong(9, value.getUpdated());
        // Index 10 is the WHERE id parameter. It must come from the same getId() as index 4.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes by a raw id string instead of an entity; used by delete(String).
        final String _query = "DELETE FROM terms WHERE id=?";
        return _query;
      }
    };
  }

  @Override
  public TermsAndConditions get(String id) {
    // Returns the row with the given id, or null when no row matches. A null id is bound as NULL,
    // and `id = NULL` matches nothing in SQL.
    final String _sql = "SELECT * FROM terms WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before reading rows. getColumnIndexOrThrow
      // throws IllegalArgumentException if the table lacks a column.
      final int _cursorIndexOfEnvironment = _cursor.getColumnIndexOrThrow("environment");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMajor = _cursor.getColumnIndexOrThrow("major");
      final int _cursorIndexOfMinor = _cursor.getColumnIndexOrThrow("minor");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
      final TermsAndConditions _result;
      // Only the first row is mapped. An empty cursor gives a null result.
      if(_cursor.moveToFirst()) {
        final String _tmpEnvironment;
        _tmpEnvironment = _cursor.getString(_cursorIndexOfEnvironment);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final long _tmpMajor;
        _tmpMajor = _cursor.getLong(_cursorIndexOfMajor);
        final long _tmpMinor;
        _tmpMinor = _cursor.getLong(_cursorIndexOfMinor);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result = new TermsAndConditions(_tmpEnvironment,_tmpSource,_tmpType,_tmpId,_tmpMajor,_tmpMinor,_tmpContent,_tmpTitle,_tmpUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The finally block closes the cursor and returns the statement to the pool, even if mapping
      // a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<TermsAndConditions>> getAll(long updated) {
    // The comparison is strictly greater: with updated = 100, a row stamped 105 is returned and a
    // row stamped 100 is not.
    final String _sql = "SELECT * FROM terms WHERE updated > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, updated);
    // The argument is bound now, but the query runs only when the Single is subscribed, on the
    // subscriber's thread. Each subscription runs the query again.
    return Single.fromCallable(new Callable<List<TermsAndConditions>>() {
      @Override
      public List<TermsAndConditions> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfEnvironment = _cursor.getColumnIndexOrThrow("environment");
          final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfMajor = _cursor.getColumnIndexOrThrow("major");
          final int _cursorIndexOfMinor = _cursor.getColumnIndexOrThrow("minor");
          final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          // The list is sized from the row count. A query with no matches returns an empty list,
          // never null.
          final List<TermsAndConditions> _result = new ArrayList<TermsAndConditions>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row exactly once.
          while(_cursor.moveToNext()) {
            final TermsAndConditions _item;
            final String _tmpEnvironment;
            _tmpEnvironment = _cursor.getString(_cursorIndexOfEnvironment);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpMajor;
            _tmpMajor = _cursor.getLong(_cursorIndexOfMajor);
            final long _tmpMinor;
            _tmpMinor = _cursor.getLong(_cursorIndexOfMinor);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new TermsAndConditions(_tmpEnvironment,_tmpSource,_tmpType,_tmpId,_tmpMajor,_tmpMinor,_tmpContent,_tmpTitle,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when this Callable is collected, because every
        // subscription's call() reuses the same bound statement.
        _statement.release();
      }
    });
  }

  @Override
  public List<TermsAndConditions> getAllTerms(long updated) {
    // This is the blocking form of the same query. It runs on the caller's thread and releases the
    // statement in finally.
    final String _sql = "SELECT * FROM terms WHERE updated > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, updated);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfEnvironment = _cursor.getColumnIndexOrThrow("environment");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMajor = _cursor.getColumnIndexOrThrow("major");
      final int _cursorIndexOfMinor = _cursor.getColumnIndexOrThrow("minor");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
      final List<TermsAndConditions> _result = new ArrayList<TermsAndConditions>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TermsAndConditions _item;
        final String _tmpEnvironment;
        _tmpEnvironment = _cursor.getString(_cursorIndexOfEnvironment);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final long _tmpMajor;
        _tmpMajor = _cursor.getLong(_cursorIndexOfMajor);
        final long _tmpMinor;
        _tmpMinor = _cursor.getLong(_cursorIndexOfMinor);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _item = new TermsAndConditions(_tmpEnvironment,_tmpSource,_tmpType,_tmpId,_tmpMajor,_tmpMinor,_tmpContent,_tmpTitle,_tmpUpdated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<TermsAndConditions>> getDocuments(long updated) {
    // The query runs on the database's query executor. The LiveData recomputes after any change to
    // the `terms` table while it has active observers.
    final String _sql = "SELECT * FROM terms WHERE updated > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, updated);
    return new ComputableLiveData<List<TermsAndConditions>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<TermsAndConditions> compute() {
        // The observer is created and registered on the first compute only, so later recomputes do
        // not register duplicates.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("terms") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // invalidate() marks the value stale so that compute() runs again and posts a fresh
              // list.
              invalidate();
            }
          };
          // A weak observer lets the invalidation tracker drop this LiveData once nothing else
          // references it.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfEnvironment = _cursor.getColumnIndexOrThrow("environment");
          final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfMajor = _cursor.getColumnIndexOrThrow("major");
          final int _cursorIndexOfMinor = _cursor.getColumnIndexOrThrow("minor");
          final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final List<TermsAndConditions> _result = new ArrayList<TermsAndConditions>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TermsAndConditions _item;
            final String _tmpEnvironment;
            _tmpEnvironment = _cursor.getString(_cursorIndexOfEnvironment);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpMajor;
            _tmpMajor = _cursor.getLong(_cursorIndexOfMajor);
            final long _tmpMinor;
            _tmpMinor = _cursor.getLong(_cursorIndexOfMinor);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new TermsAndConditions(_tmpEnvironment,_tmpSource,_tmpType,_tmpId,_tmpMajor,_tmpMinor,_tmpContent,_tmpTitle,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As with the Single, the statement is released only when this object is collected,
        // because each recompute reuses it.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public void delete(TermsAndConditions terms) {
    __db.beginTransaction();
    try {
      // handle returns the number of deleted rows, which is discarded here. A missing id simply
      // deletes nothing.
      __deletionAdapterOfTermsAndConditions.handle(terms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TermsAndConditions terms) {
    __db.beginTransaction();
    try {
      // An entity whose id matches no row updates nothing and raises no error.
      __updateAdapterOfTermsAndConditions.handle(terms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(TermsAndConditions terms) {
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigns to the inserted or replacing row.
      long _result = __insertionAdapterOfTermsAndConditions.insertAndReturnId(terms);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(String id) {
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      // The count of deleted rows is not used. An unknown id deletes zero rows without error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public Long[] insert(TermsAndConditions... terms) {
    __db.beginTransaction();
    try {
      // All entities are inserted in one transaction, so either all of them commit or none do. One
      // row id is returned per entity passed.
      Long[] _result = __insertionAdapterOfTermsAndConditions.insertAndReturnIdsArrayBox(terms);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
