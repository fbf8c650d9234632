/*
 * Implements WalletTransactionDao by mapping Wallet.Transaction objects to rows of the
 * wallet_transactions table. Insert, update and delete go through statement adapters built once in
 * the constructor, and each write runs in its own transaction; deleteAll reuses one shared
 * compiled statement. getAll returns LiveData recomputed on the query executor whenever
 * wallet_transactions changes. Transaction type and payment method are stored as strings through
 * WalletTransactionTypeConverter, while date is kept as the string it already is.
 */
package io.parking.core.data.wallet;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class WalletTransactionDao_Impl implements WalletTransactionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTransaction;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTransaction;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTransaction;

  /**
   * One compiled DELETE shared across deleteAll calls; releasing it after each use lets later
   * calls reuse it instead of compiling another.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WalletTransactionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTransaction = new EntityInsertionAdapter<Wallet.Transaction>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a transaction built with id 0 is not stored
        // under the key 0; any other existing id is overwritten because of OR REPLACE.
        return "INSERT OR REPLACE INTO `wallet_transactions`(`id`,`amount`,`newBalance`,`type`,`date`,`paymentMethod`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Wallet.Transaction value) {
        stmt.bindLong(1, value.getId());
        stmt.bindDouble(2, value.getAmount());
        stmt.bindDouble(3, value.getNewBalance());
        final String _tmp;
        // A null string from the converter is bound as SQL NULL rather than handed to bindString.
        _tmp = WalletTransactionTypeConverter.toTransactionTypeString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        // date is bound as the string it already is; no conversion happens in either direction.
        if (value.getDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDate());
        }
        final String _tmp_1;
        _tmp_1 = WalletTransactionTypeConverter.toPaymentMethodString(value.getPaymentMethod());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfTransaction = new EntityDeletionOrUpdateAdapter<Wallet.Transaction>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `wallet_transactions` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Wallet.Transaction value) {
        // Only the id is bound, so deletion ignores every other field of the transaction.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTransaction = new EntityDeletionOrUpdateAdapter<Wallet.Transaction>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `wallet_transactions` SET `id` = ?,`amount` = ?,`newBalance` = ?,`type` = ?,`date` = ?,`paymentMethod` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Wallet.Transaction value) {
        stmt.bindLong(1, value.getId());
        stmt.bindDouble(2, value.getAmount());
        stmt.bindDouble(3, value.getNewBalance());
        final String _tmp;
        _tmp = WalletTransactionTypeConverter.toTransactionTypeString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDate());
        }
        final String _tmp_1;
        _tmp_1 = WalletTransactionTypeConverter.toPaymentMethodString(value.getPaymentMethod());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        // Position 7 repeats the id for the WHERE clause, so the row keeps its key; an id with no
        // row updates nothing.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM wallet_transactions";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row but keeps the table, so a later getAll yields an empty list.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Wallet.Transaction>> getAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * From wallet_transactions", 0);
    return new ComputableLiveData<List<Wallet.Transaction>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Wallet.Transaction> compute() {
        if (_observer == null) {
          // Registered lazily and weakly as in the wallet reads, so a change to
          // wallet_transactions reruns compute.
          _observer = new InvalidationTracker.Observer("wallet_transactions") {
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
          final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
          final int _cursorIndexOfNewBalance = _cursor.getColumnIndexOrThrow("newBalance");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfPaymentMethod = _cursor.getColumnIndexOrThrow("paymentMethod");
          // Rows arrive in whatever order SQLite returns them, since the query has no ORDER BY; an
          // empty table gives an empty list.
          final List<Wallet.Transaction> _result = new ArrayList<Wallet.Transaction>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Wallet.Transaction _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final float _tmpAmount;
            // amount and newBalance are written with bindDouble but read with getFloat, so they
            // come back at float precision.
            _tmpAmount = _cursor.getFloat(_cursorIndexOfAmount);
            final float _tmpNewBalance;
            _tmpNewBalance = _cursor.getFloat(_cursorIndexOfNewBalance);
            final Wallet.Transaction.Type _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            // The raw string, null for a NULL column, is handed to the converter unchanged.
            _tmpType = WalletTransactionTypeConverter.fromTransactionTypeString(_tmp);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final Wallet.Transaction.PaymentMethod _tmpPaymentMethod;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPaymentMethod);
            _tmpPaymentMethod = WalletTransactionTypeConverter.fromPaymentMethodString(_tmp_1);
            _item = new Wallet.Transaction(_tmpId,_tmpAmount,_tmpNewBalance,_tmpType,_tmpDate,_tmpPaymentMethod);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once the LiveData wrapper is collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public void delete(Wallet.Transaction args) {
    // A failure in handle skips setTransactionSuccessful, so endTransaction rolls the delete back.
    __db.beginTransaction();
    try {
      __deletionAdapterOfTransaction.handle(args);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Wallet.Transaction args) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTransaction.handle(args);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(Wallet.Transaction args) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTransaction.insertAndReturnId(args);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long[] insert(Wallet.Transaction... args) {
    __db.beginTransaction();
    try {
      // One transaction covers every insert, so a failure undoes all of them; ids are returned in
      // argument order.
      Long[] _result = __insertionAdapterOfTransaction.insertAndReturnIdsArrayBox((java.lang.Object[]) args);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
