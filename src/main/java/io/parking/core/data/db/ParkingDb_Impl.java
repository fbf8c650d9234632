/*
 * Implements ParkingDb on SQLite. createOpenHelper builds the open helper, whose delegate creates
 * or drops the ten tables, records the schema hash, and on each open starts invalidation tracking
 * and runs the builder's callbacks. The invalidation tracker watches the same ten tables, so
 * queries observing them re-run after writes. clearAllTables empties them in one transaction. Each
 * DAO getter creates its DAO lazily, once, under a lock, and the DAO shares this database.
 */
package io.parking.core.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.parking.core.data.query.QueryDao;
import io.parking.core.data.query.QueryDao_Impl;
import io.parking.core.data.session.SessionDao;
import io.parking.core.data.session.SessionDao_Impl;
import io.parking.core.data.space.SpaceDao;
import io.parking.core.data.space.SpaceDao_Impl;
import io.parking.core.data.termsconditions.TermsAndConditionsDao;
import io.parking.core.data.termsconditions.TermsAndConditionsDao_Impl;
import io.parking.core.data.user.UserDao;
import io.parking.core.data.user.UserDao_Impl;
import io.parking.core.data.wallet.WalletDao;
import io.parking.core.data.wallet.WalletDao_Impl;
import io.parking.core.data.wallet.WalletTransactionDao;
import io.parking.core.data.wallet.WalletTransactionDao_Impl;
import io.parking.core.data.zone.ZoneDao;
import io.parking.core.data.zone.ZoneDao_Impl;

/**
 * The database behind ParkingDb: creates the tables on first open and hands out one instance of
 * each DAO implementation.
 */
public final class ParkingDb_Impl extends ParkingDb {
  /**
   * Volatile, so a thread that reads a non-null DAO here sees it fully built; the getters rely on
   * this for their unlocked first check.
   */
  private volatile SessionDao _sessionDao;

  private volatile SpaceDao _spaceDao;

  private volatile ZoneDao _zoneDao;

  private volatile TermsAndConditionsDao _termsAndConditionsDao;

  private volatile WalletDao _walletDao;

  private volatile WalletTransactionDao _walletTransactionDao;

  private volatile UserDao _userDao;

  private volatile QueryDao _queryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) is the schema version and must match the version in ParkingDb's @Database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // TEXT columns without NOT NULL accept null; id is the only key, so each session id is
        // stored once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`card` TEXT, `wallet` TEXT, `currency` TEXT, `endTime` TEXT, `fees` TEXT, `id` INTEGER NOT NULL, `space` TEXT, `startTime` TEXT, `total` REAL NOT NULL, `transactions` TEXT, `user_id` INTEGER NOT NULL, `zone` TEXT, `vehicle` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces` (`id` INTEGER NOT NULL, `zoneId` INTEGER NOT NULL, `spacePolicy` TEXT, `number` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Has the same columns as zones_availability: id, isOpen, notifications and a NOT NULL
        // updated stamp.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `spaces_availability` (`id` INTEGER NOT NULL, `isOpen` INTEGER NOT NULL, `notifications` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `zones_availability` (`id` INTEGER NOT NULL, `isOpen` INTEGER NOT NULL, `notifications` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `terms` (`environment` TEXT, `source` TEXT, `type` TEXT, `id` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `content` TEXT, `title` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wallets` (`id` INTEGER NOT NULL, `autoRecharge` INTEGER NOT NULL, `balance` REAL NOT NULL, `card` TEXT, `paypal_id` INTEGER, `offer` TEXT, `rechargeAmount` REAL NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are
        // deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `amount` REAL NOT NULL, `newBalance` REAL NOT NULL, `type` TEXT, `date` TEXT, `paymentMethod` TEXT)");
        // The INTEGER flags without NOT NULL, such as extensionsEnabled, can hold null besides 0
        // and 1.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `zones` (`id` INTEGER NOT NULL, `info` TEXT, `type` TEXT, `nearby` INTEGER NOT NULL, `name` TEXT, `number` TEXT, `operatorName` TEXT, `phoneNumber` TEXT, `paymentMethods` TEXT, `timeZone` TEXT, `updated` INTEGER NOT NULL, `address` TEXT, `cc` TEXT, `city` TEXT, `country` TEXT, `lat` REAL, `lng` REAL, `postalCode` TEXT, `state` TEXT, `alphaNumericSpacesEnabled` INTEGER, `extensionsEnabled` INTEGER, `stopParkingEnabled` INTEGER, `smsEnabled` INTEGER, `smsReceiptsEnabledByDefault` INTEGER, `smsRemindersEnabledByDefault` INTEGER, `showInMap` INTEGER, `parkingEnabled` INTEGER, PRIMARY KEY(`id`))");
        // id is an INTEGER PRIMARY KEY that may be null, so SQLite assigns the next row id when a
        // user is inserted without one. updated holds the NTP stamp set by AuthClient.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER, `phone` TEXT, `email` TEXT, `locale` TEXT, `type` TEXT, `hasPin` INTEGER NOT NULL, `firstName` TEXT, `lastName` TEXT, `isVerified` INTEGER, `userSettings` TEXT, `updated` INTEGER NOT NULL, `paypalId` INTEGER, PRIMARY KEY(`id`))");
        // Holds one row per zoneId; nextPage may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `queries` (`zoneId` INTEGER NOT NULL, `nextPage` INTEGER, PRIMARY KEY(`zoneId`))");
        // The hash table is created only if absent. INSERT OR REPLACE with a fixed key keeps a
        // single row, which RoomOpenHelper compares on each open with the hash passed below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c7bbe643c1925a18131e89e2cddb191a\")");
      }

      // Runs when the helper rebuilds the schema without a migration; createAllTables then
      // recreates the tables.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `sessions`");
        _db.execSQL("DROP TABLE IF EXISTS `spaces`");
        _db.execSQL("DROP TABLE IF EXISTS `spaces_availability`");
        _db.execSQL("DROP TABLE IF EXISTS `zones_availability`");
        _db.execSQL("DROP TABLE IF EXISTS `terms`");
        _db.execSQL("DROP TABLE IF EXISTS `wallets`");
        _db.execSQL("DROP TABLE IF EXISTS `wallet_transactions`");
        _db.execSQL("DROP TABLE IF EXISTS `zones`");
        _db.execSQL("DROP TABLE IF EXISTS `users`");
        _db.execSQL("DROP TABLE IF EXISTS `queries`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The builder's callbacks run only when the file is first created, after the tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first, so the tracker set up next, and the callbacks after it, work on
        // this open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Version 1 has no migrations to check.
      }
    }, "c7bbe643c1925a18131e89e2cddb191a", "c7bbe643c1925a18131e89e2cddb191a");
    // A null configuration.name gives an in-memory database that is gone once closed.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only changes to these tables notify observing queries; a table left out here would never
    // refresh its observers.
    return new InvalidationTracker(this, "sessions","spaces","spaces_availability","zones_availability","terms","wallets","wallet_transactions","zones","users","queries");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The deletes commit together, or, if one throws, none of them do.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `sessions`");
      _db.execSQL("DELETE FROM `spaces`");
      _db.execSQL("DELETE FROM `spaces_availability`");
      _db.execSQL("DELETE FROM `zones_availability`");
      _db.execSQL("DELETE FROM `terms`");
      _db.execSQL("DELETE FROM `wallets`");
      _db.execSQL("DELETE FROM `wallet_transactions`");
      _db.execSQL("DELETE FROM `zones`");
      _db.execSQL("DELETE FROM `users`");
      _db.execSQL("DELETE FROM `queries`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After endTransaction, a WAL checkpoint moves the deletions into the main file and VACUUM
      // then shrinks it. VACUUM cannot run inside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SessionDao sessionDao() {
    // Unlocked fast path; only the first calls take the lock.
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      // The second check under the lock keeps two threads from each building a SessionDao_Impl.
      synchronized(this) {
        if(_sessionDao == null) {
          // The DAO receives this database, and its queries and transactions go through it.
          _sessionDao = new SessionDao_Impl(this);
        }
        return _sessionDao;
      }
    }
  }

  /**
   * Uses the same lazy pattern as sessionDao(), as do the getters below. Every one locks this
   * object, so a first call for one DAO can briefly wait while another DAO is being created.
   */
  @Override
  public SpaceDao spaceDao() {
    if (_spaceDao != null) {
      return _spaceDao;
    } else {
      synchronized(this) {
        if(_spaceDao == null) {
          _spaceDao = new SpaceDao_Impl(this);
        }
        return _spaceDao;
      }
    }
  }

  @Override
  public ZoneDao zoneDao() {
    if (_zoneDao != null) {
      return _zoneDao;
    } else {
      synchronized(this) {
        if(_zoneDao == null) {
          _zoneDao = new ZoneDao_Impl(this);
        }
        return _zoneDao;
      }
    }
  }

  @Override
  public TermsAndConditionsDao termsAndConditionsDao() {
    if (_termsAndConditionsDao != null) {
      return _termsAndConditionsDao;
    } else {
      synchronized(this) {
        if(_termsAndConditionsDao == null) {
          _termsAndConditionsDao = new TermsAndConditionsDao_Impl(this);
        }
        return _termsAndConditionsDao;
      }
    }
  }

  @Override
  public WalletDao walletDao() {
    if (_walletDao != null) {
      return _walletDao;
    } else {
      synchronized(this) {
        if(_walletDao == null) {
          _walletDao = new WalletDao_Impl(this);
        }
        return _walletDao;
      }
    }
  }

  @Override
  public WalletTransactionDao walletTransactionDao() {
    if (_walletTransactionDao != null) {
      return _walletTransactionDao;
    } else {
      synchronized(this) {
        if(_walletTransactionDao == null) {
          _walletTransactionDao = new WalletTransactionDao_Impl(this);
        }
        return _walletTransactionDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public QueryDao queryDao() {
    if (_queryDao != null) {
      return _queryDao;
    } else {
      synchronized(this) {
        if(_queryDao == null) {
          _queryDao = new QueryDao_Impl(this);
        }
        return _queryDao;
      }
    }
  }
}
