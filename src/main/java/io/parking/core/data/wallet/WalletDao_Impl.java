/*
 * Implements WalletDao by mapping Wallet objects to rows of the wallets table and back. The
 * constructor builds three statement adapters (insert-or-replace, delete by id, update by id), and
 * each write method runs its adapter inside its own database transaction. The two reads return
 * LiveData whose value is computed on the database's query executor and recomputed whenever the
 * wallets table is reported changed. Card and Offer are stored as strings through
 * WalletTypeConverter, autoRecharge as 0 or 1, and a null paypal_id as SQL NULL.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.payments.cards.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class WalletDao_Impl implements WalletDao {
  /**
   * Database that every adapter, query and transaction in this DAO runs against.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWallet;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWallet;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfWallet;

  public WalletDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWallet = new EntityInsertionAdapter<Wallet>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a wallet whose id already exists overwrites that row instead of
        // failing; the id is bound as given, so an id of 0 is stored as 0.
        return "INSERT OR REPLACE INTO `wallets`(`id`,`autoRecharge`,`balance`,`card`,`paypal_id`,`offer`,`rechargeAmount`) VALUES (?,?,?,?,?,?,?)";
      }

      // Placeholder positions 1 to 7 follow the column list in createQuery, so reordering one
      // without the other puts values into the wrong columns without any error.
      @Override
      public void bind(SupportSQLiteStatement stmt, Wallet value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers treat any
        // nonzero value as true.
        _tmp = value.getAutoRecharge() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindDouble(3, value.getBalance());
        final String _tmp_1;
        // A null string from the converter is written as SQL NULL rather than handed to
        // bindString.
        _tmp_1 = WalletTypeConverter.fromCard(value.getCard());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        // paypal_id is a nullable Long, so null is bound as NULL instead of being unboxed for
        // bindLong, which would throw.
        if (value.getPaypal_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getPaypal_id());
        }
        final String _tmp_2;
        _tmp_2 = WalletTypeConverter.fromOffer(value.getOffer());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        stmt.bindDouble(7, value.getRechargeAmount());
      }
    };
    // Deletion matches on id alone; every other field of the passed wallet is ignored, and an id
    // with no row deletes nothing.
    this.__deletionAdapterOfWallet = new EntityDeletionOrUpdateAdapter<Wallet>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `wallets` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Wallet value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfWallet = new EntityDeletionOrUpdateAdapter<Wallet>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort the statement and throw, which then rolls
        // back the transaction in update().
        return "UPDATE OR ABORT `wallets` SET `id` = ?,`autoRecharge` = ?,`balance` = ?,`card` = ?,`paypal_id` = ?,`offer` = ?,`rechargeAmount` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Wallet value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.getAutoRecharge() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindDouble(3, value.getBalance());
        final String _tmp_1;
        _tmp_1 = WalletTypeConverter.fromCard(value.getCard());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getPaypal_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getPaypal_id());
        }
        final String _tmp_2;
        _tmp_2 = WalletTypeConverter.fromOffer(value.getOffer());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        stmt.bindDouble(7, value.getRechargeAmount());
        // Position 8 feeds the WHERE clause with the same id bound at position 1, so an update
        // never moves a row to another key; an id with no row changes nothing.
        stmt.bindLong(8, value.getId());
      }
    };
  }

  @Override
  public LiveData<Wallet> get(long id) {
    // The query comes from Room's statement pool; the finalize override below returns it once the
    // LiveData wrapper is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * From wallets WHERE id=?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<Wallet>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Wallet compute() {
        // The observer is created on the first compute, not at construction, and registered weakly
        // so the tracker does not keep this wrapper alive.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("wallets") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any change to wallets marks the value stale, and ComputableLiveData reruns compute
              // on the executor.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are looked up by name, so a missing column throws IllegalArgumentException
          // instead of reading the wrong index.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAutoRecharge = _cursor.getColumnIndexOrThrow("autoRecharge");
          final int _cursorIndexOfBalance = _cursor.getColumnIndexOrThrow("balance");
          final int _cursorIndexOfCard = _cursor.getColumnIndexOrThrow("card");
          final int _cursorIndexOfPaypalId = _cursor.getColumnIndexOrThrow("paypal_id");
          final int _cursorIndexOfOffer = _cursor.getColumnIndexOrThrow("offer");
          final int _cursorIndexOfRechargeAmount = _cursor.getColumnIndexOrThrow("rechargeAmount");
          final Wallet _result;
          // Only the first row is read; if no wallet has this id the LiveData emits null.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpAutoRecharge;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoRecharge);
            _tmpAutoRecharge = _tmp != 0;
            final float _tmpBalance;
            // balance is written with bindDouble but read with getFloat, so it comes back at float
            // precision.
            _tmpBalance = _cursor.getFloat(_cursorIndexOfBalance);
            final Card _tmpCard;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCard);
            _tmpCard = WalletTypeConverter.cardFromJson(_tmp_1);
            final Long _tmpPaypal_id;
            // getLong returns 0 for a NULL column, so this check is what keeps an absent PayPal id
            // as null instead of 0.
            if (_cursor.isNull(_cursorIndexOfPaypalId)) {
              _tmpPaypal_id = null;
            } else {
              _tmpPaypal_id = _cursor.getLong(_cursorIndexOfPaypalId);
            }
            final Offer _tmpOffer;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfOffer);
            _tmpOffer = WalletTypeConverter.fromOfferString(_tmp_2);
            final float _tmpRechargeAmount;
            _tmpRechargeAmount = _cursor.getFloat(_cursorIndexOfRechargeAmount);
            _result = new Wallet(_tmpId,_tmpAutoRecharge,_tmpBalance,_tmpCard,_tmpPaypal_id,_tmpOffer,_tmpRechargeAmount);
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
  public LiveData<List<Wallet>> getAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * From wallets", 0);
    return new ComputableLiveData<List<Wallet>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Wallet> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("wallets") {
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
          final int _cursorIndexOfAutoRecharge = _cursor.getColumnIndexOrThrow("autoRecharge");
          final int _cursorIndexOfBalance = _cursor.getColumnIndexOrThrow("balance");
          final int _cursorIndexOfCard = _cursor.getColumnIndexOrThrow("card");
          final int _cursorIndexOfPaypalId = _cursor.getColumnIndexOrThrow("paypal_id");
          final int _cursorIndexOfOffer = _cursor.getColumnIndexOrThrow("offer");
          final int _cursorIndexOfRechargeAmount = _cursor.getColumnIndexOrThrow("rechargeAmount");
          // The list is presized to the row count; an empty table yields an empty list, never
          // null.
          final List<Wallet> _result = new ArrayList<Wallet>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Wallet _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpAutoRecharge;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoRecharge);
            _tmpAutoRecharge = _tmp != 0;
            final float _tmpBalance;
            _tmpBalance = _cursor.getFloat(_cursorIndexOfBalance);
            final Card _tmpCard;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCard);
            _tmpCard = WalletTypeConverter.cardFromJson(_tmp_1);
            final Long _tmpPaypal_id;
            if (_cursor.isNull(_cursorIndexOfPaypalId)) {
              _tmpPaypal_id = null;
            } else {
              _tmpPaypal_id = _cursor.getLong(_cursorIndexOfPaypalId);
            }
            final Offer _tmpOffer;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfOffer);
            _tmpOffer = WalletTypeConverter.fromOfferString(_tmp_2);
            final float _tmpRechargeAmount;
            _tmpRechargeAmount = _cursor.getFloat(_cursorIndexOfRechargeAmount);
            _item = new Wallet(_tmpId,_tmpAutoRecharge,_tmpBalance,_tmpCard,_tmpPaypal_id,_tmpOffer,_tmpRechargeAmount);
            _result.add(_item);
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
  public void delete(Wallet args) {
    // If handle throws, setTransactionSuccessful is skipped and endTransaction rolls the delete
    // back.
    __db.beginTransaction();
    try {
      __deletionAdapterOfWallet.handle(args);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Wallet args) {
    __db.beginTransaction();
    try {
      __updateAdapterOfWallet.handle(args);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(Wallet args) {
    __db.beginTransaction();
    try {
      // Returns the row id SQLite reports for the inserted or replacing row.
      long _result = __insertionAdapterOfWallet.insertAndReturnId(args);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long[] insert(Wallet... args) {
    __db.beginTransaction();
    try {
      // All wallets are written in one transaction, so one failure rolls back every insert; ids
      // come back in the same order as args.
      Long[] _result = __insertionAdapterOfWallet.insertAndReturnIdsArrayBox((java.lang.Object[]) args);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
