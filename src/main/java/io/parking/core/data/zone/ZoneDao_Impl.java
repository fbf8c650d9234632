/*
 * Stores zones and zone availability in SQLite through Room and reads them back, either once on
 * the calling thread or as LiveData that re-queries when its table changes. Two insertion adapters
 * flatten a Zone into the 27 columns of `zones`, including its embedded Location and Settings, and
 * a ZoneAvailability into the 4 columns of `zones_availability`. The read paths rebuild the same
 * objects from cursor columns looked up by name. Every write runs inside a database transaction.
 * The LiveData readers register an invalidation observer on their first computation, so a
 * committed write to the watched table schedules a fresh read.
 */
package io.parking.core.data.zone;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.db.StringArrayListTypeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Concrete ZoneDao over one RoomDatabase. The constructor builds every field once, and every later
 * call reuses them, so one instance serves all zone reads and writes for that database.
 */
public final class ZoneDao_Impl extends ZoneDao {
  /**
   * Every query, transaction and invalidation observer goes through this database. The two
   * adapters and the two shared statements are tied to it at construction.
   */
  private final RoomDatabase __db;

  /**
   * Holds the 27-placeholder INSERT OR REPLACE for zones. Both insert(Zone) and insert(List<Zone>)
   * delegate to it, so its column layout is the single definition of how a Zone is flattened.
   */
  private final EntityInsertionAdapter<Zone> __insertionAdapterOfZone;

  /**
   * Writes ZoneAvailability rows into zones_availability. Only insert(ZoneAvailability) uses it.
   */
  private final EntityInsertionAdapter<ZoneAvailability> __insertionAdapterOfZoneAvailability;

  /**
   * Reusable UPDATE statement. acquire() hands out a compiled statement and release() returns it,
   * so every use must pair the two calls; clearNearbyZones does this in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearNearbyZones;

  /**
   * Reusable DELETE statement, acquired and released in deleteAllZones with the same pairing rule
   * as the nearby-clearing statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllZones;

  /**
   * Only wires the adapters and statements to the database. No SQL is compiled or run here,
   * because Room evaluates each createQuery lazily, the first time the statement is acquired.
   */
  public ZoneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter whose query text and bind order must agree exactly: bind fills
    // placeholders by position, not by column name.
    this.__insertionAdapterOfZone = new EntityInsertionAdapter<Zone>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the bind indexes used below. Indexes 1 to 11 are the zone's own
        // fields, 12 to 19 the flattened Location and 20 to 27 the flattened Settings. Adding a
        // column means adding a placeholder here and shifting every later index in bind. OR
        // REPLACE makes a row that conflicts with a stored row on a unique key replace that row
        // instead of failing.
        return "INSERT OR REPLACE INTO `zones`(`id`,`info`,`type`,`nearby`,`name`,`number`,`operatorName`,`phoneNumber`,`paymentMethods`,`timeZone`,`updated`,`address`,`cc`,`city`,`country`,`lat`,`lng`,`postalCode`,`state`,`alphaNumericSpacesEnabled`,`extensionsEnabled`,`stopParkingEnabled`,`smsEnabled`,`smsReceiptsEnabledByDefault`,`smsRemindersEnabledByDefault`,`showInMap`,`parkingEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Zone value) {
        // id and updated are bound directly with bindLong and have no null branch. The String
        // columns each check their getter first and bind SQL NULL when it returns null.
        stmt.bindLong(1, value.getId());
        if (value.getInfo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getInfo());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        final int _tmp;
        // Booleans are stored as integers, with true as 1 and false as 0. getNearbyZones filters
        // on nearby = 1 and clearNearbyZones writes 0, so both depend on this encoding.
        _tmp = value.getNearby() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNumber());
        }
        if (value.getOperatorName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getOperatorName());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhoneNumber());
        }
        final String _tmp_1;
        // The payment method list is stored in one column as the string
        // StringArrayListTypeConverter.fromArrayList produces. Every read path reverses it with
        // fromString. A null result from the converter is stored as SQL NULL, not as text.
        _tmp_1 = StringArrayListTypeConverter.fromArrayList(value.getPaymentMethods());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_1);
        }
        if (value.getTimeZone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTimeZone());
        }
        stmt.bindLong(11, value.getUpdated());
        // Location is embedded: its eight fields share the zones row rather than living in another
        // table. The read paths decide whether a Location exists only by checking whether all
        // eight of these columns are NULL.
        final Location _tmpLocation = value.getLocation();
        if (_tmpLocation != null) {
          if (_tmpLocation.getAddress() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpLocation.getAddress());
          }
          if (_tmpLocation.getCc() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpLocation.getCc());
          }
          if (_tmpLocation.getCity() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpLocation.getCity());
          }
          if (_tmpLocation.getCountry() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpLocation.getCountry());
          }
          // While a Location exists, lat and lng are bound as doubles and never as NULL. A row
          // written with a Location therefore always has at least two non-null Location columns,
          // so it reads back with a Location even if every string field was null.
          stmt.bindDouble(16, _tmpLocation.getLat());
          stmt.bindDouble(17, _tmpLocation.getLng());
          if (_tmpLocation.getPostalCode() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpLocation.getPostalCode());
          }
          if (_tmpLocation.getState() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpLocation.getState());
          }
        } else {
          // Every placeholder must be bound, so an absent Location still fills indexes 12 through
          // 19 with NULL. In a list insert the same compiled statement is reused, and leaving
          // these indexes unbound could let the previous zone's values carry over. All-NULL is
          // also the exact state the readers map back to a null Location.
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
        }
        // Settings is embedded the same way as Location, in columns 20 to 27. Each flag becomes 1
        // or 0, so a zone that has Settings never stores NULL there.
        final Zone.Settings _tmpSettings = value.getSettings();
        if (_tmpSettings != null) {
          final int _tmp_2;
          // Each Settings boolean becomes 1 for true and 0 for false, matching the `!= 0` test the
          // readers apply to these columns.
          _tmp_2 = _tmpSettings.getAlphaNumericSpacesEnabled() ? 1 : 0;
          stmt.bindLong(20, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpSettings.getExtensionsEnabled() ? 1 : 0;
          stmt.bindLong(21, _tmp_3);
          final int _tmp_4;
          _tmp_4 = _tmpSettings.getStopParkingEnabled() ? 1 : 0;
          stmt.bindLong(22, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpSettings.getSmsEnabled() ? 1 : 0;
          stmt.bindLong(23, _tmp_5);
          final int _tmp_6;
          _tmp_6 = _tmpSettings.getSmsReceiptsEnabledByDefault() ? 1 : 0;
          stmt.bindLong(24, _tmp_6);
          final int _tmp_7;
          _tmp_7 = _tmpSettings.getSmsRemindersEnabledByDefault() ? 1 : 0;
          stmt.bindLong(25, _tmp_7);
          final int _tmp_8;
          _tmp_8 = _tmpSettings.getShowInMap() ? 1 : 0;
          stmt.bindLong(26, _tmp_8);
          final int _tmp_9;
          _tmp_9 = _tmpSettings.getParkingEnabled() ? 1 : 0;
          stmt.bindLong(27, _tmp_9);
        } else {
          // A zone without Settings stores NULL in all eight flag columns. It reads back with null
          // Settings, not with a Settings whose flags are all false, so the two cases stay
          // distinct.
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
        }
      }
    };
    // Four-column writer for zones_availability, also INSERT OR REPLACE. A new snapshot that
    // conflicts with a stored row on a unique key replaces that row instead of raising a
    // constraint error.
    this.__insertionAdapterOfZoneAvailability = new EntityInsertionAdapter<ZoneAvailability>(__db) {
      @Override
      public String createQuery() {
        // The positions of id, isOpen, notifications and updated here fix bind indexes 1 to 4 in
        // the method below.
        return "INSERT OR REPLACE INTO `zones_availability`(`id`,`isOpen`,`notifications`,`updated`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZoneAvailability value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        // isOpen is bound as 1 or 0 and never as NULL. Rows written through this adapter therefore
        // always pass the isOpen IS NOT NULL filter in getZoneAvailability.
        _tmp = value.isOpen() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final String _tmp_1;
        // The notification list is turned into one string by
        // NotificationTypeConverter.toJsonString and read back with fromJsonString in
        // getZoneAvailability. A null result is stored as SQL NULL.
        _tmp_1 = NotificationTypeConverter.toJsonString(value.getNotifications());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        // updated is the value that getZoneAvailability compares against its updatedAfter
        // argument. Snapshots are filtered on whatever number is written here.
        stmt.bindLong(4, value.getUpdated());
      }
    };
    // Shared statement with no placeholders. Each acquire reuses the same compiled UPDATE.
    this.__preparedStmtOfClearNearbyZones = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every zone row gets nearby = 0, including rows that already hold
        // 0. Nothing is deleted and no other column changes.
        final String _query = "UPDATE zones SET nearby = 0";
        return _query;
      }
    };
    // Shared statement with no placeholders, holding the unconditional DELETE used by
    // deleteAllZones.
    this.__preparedStmtOfDeleteAllZones = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every zone row but leaves zones_availability untouched. Availability rows for
        // removed zones remain, and getZoneAvailability can still return them.
        final String _query = "DELETE FROM zones";
        return _query;
      }
    };
  }

  /**
   * Runs the shared UPDATE inside a transaction. If executeUpdateDelete throws,
   * setTransactionSuccessful is skipped and endTransaction rolls the change back. After a commit,
   * every LiveData here that observes zones (findById, findByNumber, getAll, getNearbyZones) is
   * invalidated and re-reads.
   */
  @Override
  public void clearNearbyZones() {
    // Acquired before the transaction starts, so the finally block always has a statement to hand
    // back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearNearbyZones.acquire();
    // beginTransaction sits outside the try, so endTransaction in finally only runs for a
    // transaction that was actually started.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Marks the transaction for commit. It is reached only if the update returned normally.
      __db.setTransactionSuccessful();
    } finally {
      // Commits or rolls back first. The statement is returned to the shared holder afterwards,
      // whether or not the update succeeded, so the next caller can acquire it.
      __db.endTransaction();
      __preparedStmtOfClearNearbyZones.release(_stmt);
    }
  }

  /**
   * Uses the same acquire, transaction and release pattern as clearNearbyZones. After it commits,
   * the zone LiveData readers emit null or an empty list, and getZoneById and findByIdAsEntity
   * return null until zones are inserted again.
   */
  @Override
  public void deleteAllZones() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllZones.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllZones.release(_stmt);
    }
  }

  /**
   * Emits the zone with this id only while its updated value is strictly greater than
   * updatedAfter. With updated = 1200 and updatedAfter = 1200 it emits null, as it does when no
   * row has the id. Both arguments are bound once here, so every later emission re-runs the same
   * filter with the same values.
   */
  @Override
  public LiveData<Zone> findById(final long id, final long updatedAfter) {
    final String _sql = "SELECT * FROM zones WHERE id = ? AND updated > ?";
    // Takes a query object with two argument slots from Room's pool. It is reused for every
    // recomputation of this LiveData and handed back only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, updatedAfter);
    // Nothing is queried yet. compute runs on the database's query executor when the LiveData
    // becomes active, and again after each invalidate().
    return new ComputableLiveData<Zone>(__db.getQueryExecutor()) {
      // Held per LiveData instance. It stays null until the first compute.
      private InvalidationTracker.Observer _observer;

      @Override
      protected Zone compute() {
        // The null check makes registration happen only once. Without it every recompute would add
        // another observer, and a single write would trigger several re-reads.
        if (_observer == null) {
          // Watches only the zones table. Writes to zones_availability never re-run this query.
          _observer = new InvalidationTracker.Observer("zones") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // invalidate() marks the current value stale and schedules compute again. This is
              // how committed writes reach observers of the returned LiveData.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addObserver(_observer);
        }
        // Runs the bound SELECT on the executor thread. The cursor is closed in finally even when
        // mapping throws, but the query object stays open for the next recompute.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are resolved by name rather than by position, so the mapping does not
          // depend on the order of columns in SELECT *. getColumnIndexOrThrow throws
          // IllegalArgumentException if a column is missing.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfNearby = _cursor.getColumnIndexOrThrow("nearby");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfOperatorName = _cursor.getColumnIndexOrThrow("operatorName");
          final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
          final int _cursorIndexOfPaymentMethods = _cursor.getColumnIndexOrThrow("paymentMethods");
          final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
          final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
          final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
          final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postalCode");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfAlphaNumericSpacesEnabled = _cursor.getColumnIndexOrThrow("alphaNumericSpacesEnabled");
          final int _cursorIndexOfExtensionsEnabled = _cursor.getColumnIndexOrThrow("extensionsEnabled");
          final int _cursorIndexOfStopParkingEnabled = _cursor.getColumnIndexOrThrow("stopParkingEnabled");
          final int _cursorIndexOfSmsEnabled = _cursor.getColumnIndexOrThrow("smsEnabled");
          final int _cursorIndexOfSmsReceiptsEnabledByDefault = _cursor.getColumnIndexOrThrow("smsReceiptsEnabledByDefault");
          final int _cursorIndexOfSmsRemindersEnabledByDefault = _cursor.getColumnIndexOrThrow("smsRemindersEnabledByDefault");
          final int _cursorIndexOfShowInMap = _cursor.getColumnIndexOrThrow("showInMap");
          final int _cursorIndexOfParkingEnabled = _cursor.getColumnIndexOrThrow("parkingEnabled");
          final Zone _result;
          // moveToFirst returns false for an empty result, and that case yields null. Only the
          // first row is mapped.
          if(_cursor.moveToFirst()) {
            final Location _tmpLocation;
            // Location is rebuilt only when at least one of its eight columns is non-null.
            // All-null means the zone was written without a Location, so null is restored. A row
            // with only city set still gets a Location, with the other string fields null.
            if (!(_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
              final String _tmpAddress;
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
              final String _tmpCc;
              _tmpCc = _cursor.getString(_cursorIndexOfCc);
              final String _tmpCity;
              _tmpCity = _cursor.getString(_cursorIndexOfCity);
              final String _tmpCountry;
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              final double _tmpLng;
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
              final String _tmpPostalCode;
              _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
              final String _tmpState;
              _tmpState = _cursor.getString(_cursorIndexOfState);
              _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
            }  else  {
              _tmpLocation = null;
            }
            final Zone.Settings _tmpSettings;
            // Settings follows the same rule: if all eight flag columns are NULL, Settings is
            // null; otherwise it is built from them. A stored 1 becomes true and 0 becomes false,
            // and any other non-zero integer, such as 2, also reads as true.
            if (!(_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfShowInMap) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
              final boolean _tmpAlphaNumericSpacesEnabled;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
              _tmpAlphaNumericSpacesEnabled = _tmp != 0;
              final boolean _tmpExtensionsEnabled;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
              _tmpExtensionsEnabled = _tmp_1 != 0;
              final boolean _tmpStopParkingEnabled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
              _tmpStopParkingEnabled = _tmp_2 != 0;
              final boolean _tmpSmsEnabled;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
              _tmpSmsEnabled = _tmp_3 != 0;
              final boolean _tmpSmsReceiptsEnabledByDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
              _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
              final boolean _tmpSmsRemindersEnabledByDefault;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
              _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
              final boolean _tmpShowInMap;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfShowInMap);
              _tmpShowInMap = _tmp_6 != 0;
              final boolean _tmpParkingEnabled;
              final int _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfParkingEnabled);
              _tmpParkingEnabled = _tmp_7 != 0;
              _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpShowInMap,_tmpParkingEnabled);
            }  else  {
              _tmpSettings = null;
            }
            // Zone is filled through setters after its no-argument constructor, while Location and
            // Settings are built through constructors. Their arguments are positional, so the
            // order must match those constructors' parameters.
            _result = new Zone();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setInfo(_cursor.getString(_cursorIndexOfInfo));
            _result.setType(_cursor.getString(_cursorIndexOfType));
            final boolean _tmpNearby;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfNearby);
            // Mirrors the write side: the adapter stores 1 or 0, and here 0 gives false and
            // anything else gives true.
            _tmpNearby = _tmp_8 != 0;
            _result.setNearby(_tmpNearby);
            _result.setName(_cursor.getString(_cursorIndexOfName));
            _result.setNumber(_cursor.getString(_cursorIndexOfNumber));
            _result.setOperatorName(_cursor.getString(_cursorIndexOfOperatorName));
            _result.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
            // Turns the stored string back into a list with
            // StringArrayListTypeConverter.fromString. What a NULL column yields depends on that
            // converter.
            _result.setPaymentMethods(StringArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfPaymentMethods)));
            _result.setTimeZone(_cursor.getString(_cursorIndexOfTimeZone));
            // updated is restored unchanged, so a zone read here and passed back to insert keeps
            // the same freshness value.
            _result.setUpdated(_cursor.getLong(_cursorIndexOfUpdated));
            _result.setLocation(_tmpLocation);
            _result.setSettings(_tmpSettings);
          } else {
            // Declared final and assigned once on each branch, so every path returns either a
            // fully built Zone or null.
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor here frees its window on every recompute. The query object is
          // released separately, in finalize.
          _cursor.close();
        }
      }

      // Returns the pooled query object only when this LiveData holder is garbage-collected,
      // because every recomputation reuses it.
      @Override
      protected void finalize() {
        // Hands the query object back to the pool for other callers to reuse.
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Synchronous lookup by id with no freshness filter: unlike findById it ignores updated and runs
   * on the calling thread, returning the zone or null. The cursor and the pooled query are both
   * released in finally, so nothing stays held after it returns.
   */
  @Override
  public Zone findByIdAsEntity(final long id) {
    final String _sql = "SELECT * FROM zones WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Executes immediately on the caller's thread. There is no observer, so later writes do not
    // refresh the Zone returned here.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfNearby = _cursor.getColumnIndexOrThrow("nearby");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfOperatorName = _cursor.getColumnIndexOrThrow("operatorName");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfPaymentMethods = _cursor.getColumnIndexOrThrow("paymentMethods");
      final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
      final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
      final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
      final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postalCode");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfAlphaNumericSpacesEnabled = _cursor.getColumnIndexOrThrow("alphaNumericSpacesEnabled");
      final int _cursorIndexOfExtensionsEnabled = _cursor.getColumnIndexOrThrow("extensionsEnabled");
      final int _cursorIndexOfStopParkingEnabled = _cursor.getColumnIndexOrThrow("stopParkingEnabled");
      final int _cursorIndexOfSmsEnabled = _cursor.getColumnIndexOrThrow("smsEnabled");
      final int _cursorIndexOfSmsReceiptsEnabledByDefault = _cursor.getColumnIndexOrThrow("smsReceiptsEnabledByDefault");
      final int _cursorIndexOfSmsRemindersEnabledByDefault = _cursor.getColumnIndexOrThrow("smsRemindersEnabledByDefault");
      final int _cursorIndexOfShowInMap = _cursor.getColumnIndexOrThrow("showInMap");
      final int _cursorIndexOfParkingEnabled = _cursor.getColumnIndexOrThrow("parkingEnabled");
      final Zone _result;
      // If no row has this id, moveToFirst is false and the method returns null.
      if(_cursor.moveToFirst()) {
        final Location _tmpLocation;
        // Location and Settings use the same all-NULL rule as findById. Every reader of zones must
        // stay in step with the adapter's column layout.
        if (!(_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
          final String _tmpAddress;
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
          final String _tmpCc;
          _tmpCc = _cursor.getString(_cursorIndexOfCc);
          final String _tmpCity;
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
          final String _tmpCountry;
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
          final double _tmpLat;
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
          final double _tmpLng;
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
          final String _tmpPostalCode;
          _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
          final String _tmpState;
          _tmpState = _cursor.getString(_cursorIndexOfState);
          _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
        }  else  {
          _tmpLocation = null;
        }
        final Zone.Settings _tmpSettings;
        // A zone inserted with Settings has all eight flags as 0 or 1, so this branch runs and
        // rebuilds Settings exactly.
        if (!(_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfShowInMap) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
          final boolean _tmpAlphaNumericSpacesEnabled;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
          _tmpAlphaNumericSpacesEnabled = _tmp != 0;
          final boolean _tmpExtensionsEnabled;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
          _tmpExtensionsEnabled = _tmp_1 != 0;
          final boolean _tmpStopParkingEnabled;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
          _tmpStopParkingEnabled = _tmp_2 != 0;
          final boolean _tmpSmsEnabled;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
          _tmpSmsEnabled = _tmp_3 != 0;
          final boolean _tmpSmsReceiptsEnabledByDefault;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
          _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
          final boolean _tmpSmsRemindersEnabledByDefault;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
          _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
          final boolean _tmpShowInMap;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfShowInMap);
          _tmpShowInMap = _tmp_6 != 0;
          final boolean _tmpParkingEnabled;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfParkingEnabled);
          _tmpParkingEnabled = _tmp_7 != 0;
          _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpShowInMap,_tmpParkingEnabled);
        }  else  {
          _tmpSettings = null;
        }
        _result = new Zone();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _result.setType(_cursor.getString(_cursorIndexOfType));
        final boolean _tmpNearby;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfNearby);
        _tmpNearby = _tmp_8 != 0;
        _result.setNearby(_tmpNearby);
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setNumber(_cursor.getString(_cursorIndexOfNumber));
        _result.setOperatorName(_cursor.getString(_cursorIndexOfOperatorName));
        _result.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
        // Payment methods are decoded from the single text column the adapter wrote at bind index
        // 9.
        _result.setPaymentMethods(StringArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfPaymentMethods)));
        _result.setTimeZone(_cursor.getString(_cursorIndexOfTimeZone));
        _result.setUpdated(_cursor.getLong(_cursorIndexOfUpdated));
        _result.setLocation(_tmpLocation);
        _result.setSettings(_tmpSettings);
      } else {
        // Reached when the id is absent, including just after deleteAllZones.
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor first, then returns the query object to the pool, on both success and
      // exception. Unlike the LiveData readers, nothing is kept for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Live list of every zone whose number equals the argument and whose updated is strictly greater
   * than updatedAfter. With no match the LiveData emits an empty list, not null.
   */
  @Override
  public LiveData<List<Zone>> findByNumber(final String number, final long updatedAfter) {
    final String _sql = "SELECT * FROM zones WHERE number = ? AND updated > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null number binds SQL NULL. In SQL, number = NULL is never true, so a null argument always
    // produces an empty list, even for zones stored with a NULL number.
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, updatedAfter);
    // Computed lazily on the query executor, like findById, but the result is a list rather than a
    // single zone.
    return new ComputableLiveData<List<Zone>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Zone> compute() {
        if (_observer == null) {
          // Also watches only zones. Any insert, clear or delete there re-runs this query with the
          // original number and updatedAfter.
          _observer = new InvalidationTracker.Observer("zones") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addObserver(_observer);
        }
        // Each recompute runs the SELECT again with the same bound arguments and returns a newly
        // built list.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfNearby = _cursor.getColumnIndexOrThrow("nearby");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfOperatorName = _cursor.getColumnIndexOrThrow("operatorName");
          final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
          final int _cursorIndexOfPaymentMethods = _cursor.getColumnIndexOrThrow("paymentMethods");
          final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
          final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
          final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
          final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postalCode");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfAlphaNumericSpacesEnabled = _cursor.getColumnIndexOrThrow("alphaNumericSpacesEnabled");
          final int _cursorIndexOfExtensionsEnabled = _cursor.getColumnIndexOrThrow("extensionsEnabled");
          final int _cursorIndexOfStopParkingEnabled = _cursor.getColumnIndexOrThrow("stopParkingEnabled");
          final int _cursorIndexOfSmsEnabled = _cursor.getColumnIndexOrThrow("smsEnabled");
          final int _cursorIndexOfSmsReceiptsEnabledByDefault = _cursor.getColumnIndexOrThrow("smsReceiptsEnabledByDefault");
          final int _cursorIndexOfSmsRemindersEnabledByDefault = _cursor.getColumnIndexOrThrow("smsRemindersEnabledByDefault");
          final int _cursorIndexOfShowInMap = _cursor.getColumnIndexOrThrow("showInMap");
          final int _cursorIndexOfParkingEnabled = _cursor.getColumnIndexOrThrow("parkingEnabled");
          // The list is pre-sized to the row count. An empty cursor produces an empty ArrayList,
          // which the LiveData emits as is.
          final List<Zone> _result = new ArrayList<Zone>(_cursor.getCount());
          // moveToNext starts before the first row, so every row, including the first, is mapped
          // exactly once.
          while(_cursor.moveToNext()) {
            final Zone _item;
            final Location _tmpLocation;
            // Each row is decoded on its own, so one zone in the list can have a Location while
            // another has null.
            if (!(_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
              final String _tmpAddress;
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
              final String _tmpCc;
              _tmpCc = _cursor.getString(_cursorIndexOfCc);
              final String _tmpCity;
              _tmpCity = _cursor.getString(_cursorIndexOfCity);
              final String _tmpCountry;
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              final double _tmpLng;
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
              final String _tmpPostalCode;
              _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
              final String _tmpState;
              _tmpState = _cursor.getString(_cursorIndexOfState);
              _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
            }  else  {
              _tmpLocation = null;
            }
            final Zone.Settings _tmpSettings;
            // Per-row Settings decision: a zone stored without Settings comes back with null
            // Settings even when its neighbours in the list have Settings.
            if (!(_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfShowInMap) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
              final boolean _tmpAlphaNumericSpacesEnabled;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
              _tmpAlphaNumericSpacesEnabled = _tmp != 0;
              final boolean _tmpExtensionsEnabled;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
              _tmpExtensionsEnabled = _tmp_1 != 0;
              final boolean _tmpStopParkingEnabled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
              _tmpStopParkingEnabled = _tmp_2 != 0;
              final boolean _tmpSmsEnabled;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
              _tmpSmsEnabled = _tmp_3 != 0;
              final boolean _tmpSmsReceiptsEnabledByDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
              _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
              final boolean _tmpSmsRemindersEnabledByDefault;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
              _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
              final boolean _tmpShowInMap;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfShowInMap);
              _tmpShowInMap = _tmp_6 != 0;
              final boolean _tmpParkingEnabled;
              final int _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfParkingEnabled);
              _tmpParkingEnabled = _tmp_7 != 0;
              _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpShowInMap,_tmpParkingEnabled);
            }  else  {
              _tmpSettings = null;
            }
            // A new Zone is created for every row, so list elements never share state.
            _item = new Zone();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
            _item.setType(_cursor.getString(_cursorIndexOfType));
            final boolean _tmpNearby;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfNearby);
            _tmpNearby = _tmp_8 != 0;
            _item.setNearby(_tmpNearby);
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setNumber(_cursor.getString(_cursorIndexOfNumber));
            _item.setOperatorName(_cursor.getString(_cursorIndexOfOperatorName));
            _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
            _item.setPaymentMethods(StringArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfPaymentMethods)));
            _item.setTimeZone(_cursor.getString(_cursorIndexOfTimeZone));
            _item.setUpdated(_cursor.getLong(_cursorIndexOfUpdated));
            _item.setLocation(_tmpLocation);
            _item.setSettings(_tmpSettings);
            // Rows are appended in cursor order. This query has no ORDER BY, so the list order is
            // whatever SQLite returns.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query when this LiveData holder is collected, as in findById.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Live list of every zone, with no id or freshness filter, so rows are included whatever their
   * updated value. Any committed write to zones triggers a full re-read, including
   * clearNearbyZones, which changes no row count.
   */
  @Override
  public LiveData<List<Zone>> getAll() {
    // number is written with bindString, so if it is stored as text the sort is lexicographic:
    // "10" comes before "9". Zones with a NULL number come first, because SQLite places NULL below
    // every other value in ascending order.
    final String _sql = "SELECT * From zones ORDER BY number ASC ";
    // Zero argument slots, so nothing is bound. The pooled query object must still be released,
    // which finalize does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The same unbound query serves every recomputation for the life of this LiveData.
    return new ComputableLiveData<List<Zone>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Zone> compute() {
        if (_observer == null) {
          // Observes zones. Since the query reads the whole table, any change there can alter the
          // result.
          _observer = new InvalidationTracker.Observer("zones") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfNearby = _cursor.getColumnIndexOrThrow("nearby");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfOperatorName = _cursor.getColumnIndexOrThrow("operatorName");
          final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
          final int _cursorIndexOfPaymentMethods = _cursor.getColumnIndexOrThrow("paymentMethods");
          final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
          final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
          final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
          final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postalCode");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfAlphaNumericSpacesEnabled = _cursor.getColumnIndexOrThrow("alphaNumericSpacesEnabled");
          final int _cursorIndexOfExtensionsEnabled = _cursor.getColumnIndexOrThrow("extensionsEnabled");
          final int _cursorIndexOfStopParkingEnabled = _cursor.getColumnIndexOrThrow("stopParkingEnabled");
          final int _cursorIndexOfSmsEnabled = _cursor.getColumnIndexOrThrow("smsEnabled");
          final int _cursorIndexOfSmsReceiptsEnabledByDefault = _cursor.getColumnIndexOrThrow("smsReceiptsEnabledByDefault");
          final int _cursorIndexOfSmsRemindersEnabledByDefault = _cursor.getColumnIndexOrThrow("smsRemindersEnabledByDefault");
          final int _cursorIndexOfShowInMap = _cursor.getColumnIndexOrThrow("showInMap");
          final int _cursorIndexOfParkingEnabled = _cursor.getColumnIndexOrThrow("parkingEnabled");
          // Capacity equals the number of zones currently stored. The list can be empty but is
          // never null.
          final List<Zone> _result = new ArrayList<Zone>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Zone _item;
            final Location _tmpLocation;
            // The Location rule is applied row by row, for example after inserting zones with and
            // without a Location in one batch.
            if (!(_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
              final String _tmpAddress;
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
              final String _tmpCc;
              _tmpCc = _cursor.getString(_cursorIndexOfCc);
              final String _tmpCity;
              _tmpCity = _cursor.getString(_cursorIndexOfCity);
              final String _tmpCountry;
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              final double _tmpLng;
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
              final String _tmpPostalCode;
              _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
              final String _tmpState;
              _tmpState = _cursor.getString(_cursorIndexOfState);
              _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
            }  else  {
              _tmpLocation = null;
            }
            final Zone.Settings _tmpSettings;
            // The eight flag columns decide Settings per row. A zone written without Settings
            // keeps null here.
            if (!(_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfShowInMap) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
              final boolean _tmpAlphaNumericSpacesEnabled;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
              _tmpAlphaNumericSpacesEnabled = _tmp != 0;
              final boolean _tmpExtensionsEnabled;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
              _tmpExtensionsEnabled = _tmp_1 != 0;
              final boolean _tmpStopParkingEnabled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
              _tmpStopParkingEnabled = _tmp_2 != 0;
              final boolean _tmpSmsEnabled;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
              _tmpSmsEnabled = _tmp_3 != 0;
              final boolean _tmpSmsReceiptsEnabledByDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
              _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
              final boolean _tmpSmsRemindersEnabledByDefault;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
              _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
              final boolean _tmpShowInMap;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfShowInMap);
              _tmpShowInMap = _tmp_6 != 0;
              final boolean _tmpParkingEnabled;
              final int _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfParkingEnabled);
              _tmpParkingEnabled = _tmp_7 != 0;
              _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpShowInMap,_tmpParkingEnabled);
            }  else  {
              _tmpSettings = null;
            }
            _item = new Zone();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
            _item.setType(_cursor.getString(_cursorIndexOfType));
            final boolean _tmpNearby;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfNearby);
            _tmpNearby = _tmp_8 != 0;
            _item.setNearby(_tmpNearby);
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setNumber(_cursor.getString(_cursorIndexOfNumber));
            _item.setOperatorName(_cursor.getString(_cursorIndexOfOperatorName));
            _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
            // Stored payment methods are decoded separately for each zone in the list.
            _item.setPaymentMethods(StringArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfPaymentMethods)));
            _item.setTimeZone(_cursor.getString(_cursorIndexOfTimeZone));
            _item.setUpdated(_cursor.getLong(_cursorIndexOfUpdated));
            _item.setLocation(_tmpLocation);
            _item.setSettings(_tmpSettings);
            // Appended in the order that ORDER BY number produced.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Frees the pooled zero-argument query once this LiveData is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Live list of zones whose nearby column holds 1. After clearNearbyZones commits, it recomputes
   * to an empty list until rows with nearby = 1 are written again.
   */
  @Override
  public LiveData<List<Zone>> getNearbyZones() {
    // The adapter stores nearby only as 0 or 1, so for rows written through this class the filter
    // matches exactly the zones stored with nearby true.
    final String _sql = "SELECT * From zones WHERE nearby = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<Zone>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Zone> compute() {
        if (_observer == null) {
          // Watching zones covers both ways this result changes: inserts of zones marked nearby
          // and the bulk reset done by clearNearbyZones.
          _observer = new InvalidationTracker.Observer("zones") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfNearby = _cursor.getColumnIndexOrThrow("nearby");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfOperatorName = _cursor.getColumnIndexOrThrow("operatorName");
          final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
          final int _cursorIndexOfPaymentMethods = _cursor.getColumnIndexOrThrow("paymentMethods");
          final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
          final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
          final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
          final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postalCode");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfAlphaNumericSpacesEnabled = _cursor.getColumnIndexOrThrow("alphaNumericSpacesEnabled");
          final int _cursorIndexOfExtensionsEnabled = _cursor.getColumnIndexOrThrow("extensionsEnabled");
          final int _cursorIndexOfStopParkingEnabled = _cursor.getColumnIndexOrThrow("stopParkingEnabled");
          final int _cursorIndexOfSmsEnabled = _cursor.getColumnIndexOrThrow("smsEnabled");
          final int _cursorIndexOfSmsReceiptsEnabledByDefault = _cursor.getColumnIndexOrThrow("smsReceiptsEnabledByDefault");
          final int _cursorIndexOfSmsRemindersEnabledByDefault = _cursor.getColumnIndexOrThrow("smsRemindersEnabledByDefault");
          final int _cursorIndexOfShowInMap = _cursor.getColumnIndexOrThrow("showInMap");
          final int _cursorIndexOfParkingEnabled = _cursor.getColumnIndexOrThrow("parkingEnabled");
          // Empty right after a clear or a delete. Otherwise there is one entry per nearby zone.
          final List<Zone> _result = new ArrayList<Zone>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Zone _item;
            final Location _tmpLocation;
            // Location is decoded exactly as in the other readers, so nearby zones saved without a
            // Location come back with null.
            if (!(_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
              final String _tmpAddress;
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
              final String _tmpCc;
              _tmpCc = _cursor.getString(_cursorIndexOfCc);
              final String _tmpCity;
              _tmpCity = _cursor.getString(_cursorIndexOfCity);
              final String _tmpCountry;
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              final double _tmpLng;
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
              final String _tmpPostalCode;
              _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
              final String _tmpState;
              _tmpState = _cursor.getString(_cursorIndexOfState);
              _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
            }  else  {
              _tmpLocation = null;
            }
            final Zone.Settings _tmpSettings;
            // Same eight-column check for Settings as in every other zone reader.
            if (!(_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfShowInMap) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
              final boolean _tmpAlphaNumericSpacesEnabled;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
              _tmpAlphaNumericSpacesEnabled = _tmp != 0;
              final boolean _tmpExtensionsEnabled;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
              _tmpExtensionsEnabled = _tmp_1 != 0;
              final boolean _tmpStopParkingEnabled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
              _tmpStopParkingEnabled = _tmp_2 != 0;
              final boolean _tmpSmsEnabled;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
              _tmpSmsEnabled = _tmp_3 != 0;
              final boolean _tmpSmsReceiptsEnabledByDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
              _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
              final boolean _tmpSmsRemindersEnabledByDefault;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
              _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
              final boolean _tmpShowInMap;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfShowInMap);
              _tmpShowInMap = _tmp_6 != 0;
              final boolean _tmpParkingEnabled;
              final int _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfParkingEnabled);
              _tmpParkingEnabled = _tmp_7 != 0;
              _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpShowInMap,_tmpParkingEnabled);
            }  else  {
              _tmpSettings = null;
            }
            _item = new Zone();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setInfo(_cursor.getString(_cursorIndexOfInfo));
            _item.setType(_cursor.getString(_cursorIndexOfType));
            final boolean _tmpNearby;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfNearby);
            _tmpNearby = _tmp_8 != 0;
            // The filter already requires nearby = 1, so every zone in this list has nearby set to
            // true.
            _item.setNearby(_tmpNearby);
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setNumber(_cursor.getString(_cursorIndexOfNumber));
            _item.setOperatorName(_cursor.getString(_cursorIndexOfOperatorName));
            _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
            _item.setPaymentMethods(StringArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfPaymentMethods)));
            _item.setTimeZone(_cursor.getString(_cursorIndexOfTimeZone));
            _item.setUpdated(_cursor.getLong(_cursorIndexOfUpdated));
            _item.setLocation(_tmpLocation);
            _item.setSettings(_tmpSettings);
            // Every mapped row is added, so the list size equals the number of rows with nearby =
            // 1.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query when this LiveData holder is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Live single availability snapshot for one zone id. It observes zones_availability only, so
   * deleteAllZones has no effect on it, and it re-runs after each committed
   * insert(ZoneAvailability).
   */
  @Override
  public LiveData<ZoneAvailability> getZoneAvailability(final long id, final long updatedAfter) {
    // A row with a NULL isOpen is never returned. updatedAfter is a strict lower bound on updated:
    // updated = 500 with updatedAfter = 500 gives null. LIMIT 1 caps the result at one row.
    final String _sql = "SELECT * FROM zones_availability WHERE id = ? AND isOpen IS NOT NULL AND updated > ? LIMIT 1";
    // Two slots, bound in order as id and then updatedAfter. Swapping them would compare the id
    // against updated.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, updatedAfter);
    // Recomputed on the query executor whenever the LiveData is active and invalidated.
    return new ComputableLiveData<ZoneAvailability>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected ZoneAvailability compute() {
        if (_observer == null) {
          // Observes zones_availability, the only table this query reads. Zone writes do not
          // re-run it.
          _observer = new InvalidationTracker.Observer("zones_availability") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addObserver(_observer);
        }
        // Runs on the executor with the arguments bound at creation. The cursor holds at most one
        // row because of LIMIT 1.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfIsOpen = _cursor.getColumnIndexOrThrow("isOpen");
          final int _cursorIndexOfNotifications = _cursor.getColumnIndexOrThrow("notifications");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
          final ZoneAvailability _result;
          // Unlike Zone, ZoneAvailability is built in one constructor call from four values, so
          // the order id, isOpen, notifications, updated must match its parameters.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpIsOpen;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOpen);
            // isOpen cannot be NULL here because the WHERE clause excludes such rows, so getInt
            // reads a real stored integer; 0 gives false and anything else gives true.
            _tmpIsOpen = _tmp != 0;
            final ArrayList<Notification> _tmpNotifications;
            // Notifications come back through NotificationTypeConverter.fromJsonString, the
            // reverse of what the adapter stored at index 3.
            _tmpNotifications = NotificationTypeConverter.fromJsonString(_cursor.getString(_cursorIndexOfNotifications));
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            // Built only after all four columns are read, so a converter exception leaves no
            // half-built snapshot.
            _result = new ZoneAvailability(_tmpId,_tmpIsOpen,_tmpNotifications,_tmpUpdated);
          } else {
            // No fresh row for the id: the LiveData emits null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query when this LiveData holder is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * The same synchronous, unfiltered id lookup as findByIdAsEntity, with identical mapping, so
   * callers get the zone or null on the calling thread. Any change to the column layout must be
   * made in both copies and in the LiveData readers.
   */
  @Override
  public Zone getZoneById(final long id) {
    final String _sql = "SELECT * FROM zones WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Executes immediately on the caller's thread, without registering an observer.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfInfo = _cursor.getColumnIndexOrThrow("info");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfNearby = _cursor.getColumnIndexOrThrow("nearby");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfOperatorName = _cursor.getColumnIndexOrThrow("operatorName");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfPaymentMethods = _cursor.getColumnIndexOrThrow("paymentMethods");
      final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
      final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
      final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
      final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postalCode");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfAlphaNumericSpacesEnabled = _cursor.getColumnIndexOrThrow("alphaNumericSpacesEnabled");
      final int _cursorIndexOfExtensionsEnabled = _cursor.getColumnIndexOrThrow("extensionsEnabled");
      final int _cursorIndexOfStopParkingEnabled = _cursor.getColumnIndexOrThrow("stopParkingEnabled");
      final int _cursorIndexOfSmsEnabled = _cursor.getColumnIndexOrThrow("smsEnabled");
      final int _cursorIndexOfSmsReceiptsEnabledByDefault = _cursor.getColumnIndexOrThrow("smsReceiptsEnabledByDefault");
      final int _cursorIndexOfSmsRemindersEnabledByDefault = _cursor.getColumnIndexOrThrow("smsRemindersEnabledByDefault");
      final int _cursorIndexOfShowInMap = _cursor.getColumnIndexOrThrow("showInMap");
      final int _cursorIndexOfParkingEnabled = _cursor.getColumnIndexOrThrow("parkingEnabled");
      final Zone _result;
      // An unknown id makes moveToFirst false, and the method returns null.
      if(_cursor.moveToFirst()) {
        final Location _tmpLocation;
        // A Location is restored whenever any of its eight columns is non-null, as in every
        // reader.
        if (!(_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
          final String _tmpAddress;
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
          final String _tmpCc;
          _tmpCc = _cursor.getString(_cursorIndexOfCc);
          final String _tmpCity;
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
          final String _tmpCountry;
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
          final double _tmpLat;
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
          final double _tmpLng;
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
          final String _tmpPostalCode;
          _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
          final String _tmpState;
          _tmpState = _cursor.getString(_cursorIndexOfState);
          _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
        }  else  {
          _tmpLocation = null;
        }
        final Zone.Settings _tmpSettings;
        // Settings is restored unless all eight flag columns are NULL.
        if (!(_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfShowInMap) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
          final boolean _tmpAlphaNumericSpacesEnabled;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
          _tmpAlphaNumericSpacesEnabled = _tmp != 0;
          final boolean _tmpExtensionsEnabled;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
          _tmpExtensionsEnabled = _tmp_1 != 0;
          final boolean _tmpStopParkingEnabled;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
          _tmpStopParkingEnabled = _tmp_2 != 0;
          final boolean _tmpSmsEnabled;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
          _tmpSmsEnabled = _tmp_3 != 0;
          final boolean _tmpSmsReceiptsEnabledByDefault;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
          _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
          final boolean _tmpSmsRemindersEnabledByDefault;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
          _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
          final boolean _tmpShowInMap;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfShowInMap);
          _tmpShowInMap = _tmp_6 != 0;
          final boolean _tmpParkingEnabled;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfParkingEnabled);
          _tmpParkingEnabled = _tmp_7 != 0;
          _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpShowInMap,_tmpParkingEnabled);
        }  else  {
          _tmpSettings = null;
        }
        // Filled through setters, in the same field order the other zone readers use.
        _result = new Zone();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setInfo(_cursor.getString(_cursorIndexOfInfo));
        _result.setType(_cursor.getString(_cursorIndexOfType));
        final boolean _tmpNearby;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfNearby);
        _tmpNearby = _tmp_8 != 0;
        _result.setNearby(_tmpNearby);
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setNumber(_cursor.getString(_cursorIndexOfNumber));
        _result.setOperatorName(_cursor.getString(_cursorIndexOfOperatorName));
        _result.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
        // Decodes the payment method string stored at bind index 9.
        _result.setPaymentMethods(StringArrayListTypeConverter.fromString(_cursor.getString(_cursorIndexOfPaymentMethods)));
        _result.setTimeZone(_cursor.getString(_cursorIndexOfTimeZone));
        _result.setUpdated(_cursor.getLong(_cursorIndexOfUpdated));
        _result.setLocation(_tmpLocation);
        _result.setSettings(_tmpSettings);
      } else {
        // Returned for an absent id, including after deleteAllZones.
        _result = null;
      }
      return _result;
    } finally {
      // Cursor first, then the pooled query, on every exit path.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Writes every zone in one transaction: either all elements are stored or, if one insert throws,
   * endTransaction rolls the whole batch back. An empty list commits without writing anything.
   * Observers of zones are notified after the commit, not once per row.
   */
  @Override
  public void insert(final List<Zone> zones) {
    // Started outside the try, so the finally block ends only a transaction that actually began.
    __db.beginTransaction();
    try {
      // The adapter binds and runs its compiled statement for each element in list order. A later
      // zone that conflicts on a key with an earlier one in the same list replaces it.
      __insertionAdapterOfZone.insert(zones);
      __db.setTransactionSuccessful();
    } finally {
      // Commits if setTransactionSuccessful was reached; otherwise rolls back every row this call
      // wrote.
      __db.endTransaction();
    }
  }

  /**
   * Single-zone form. The transaction makes the write atomic and defers invalidation of zone
   * observers until it commits.
   */
  @Override
  public void insert(final Zone zone) {
    __db.beginTransaction();
    try {
      // Reuses the adapter's compiled INSERT OR REPLACE, so storing a zone that conflicts with a
      // stored row replaces that row.
      __insertionAdapterOfZone.insert(zone);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Stores one availability snapshot. A committed write invalidates getZoneAvailability observers,
   * which then re-run with their original id and updatedAfter.
   */
  @Override
  public void insert(final ZoneAvailability zoneAvailability) {
    __db.beginTransaction();
    try {
      // Bound through the four-column adapter. Notifications are turned into one string before
      // storage.
      __insertionAdapterOfZoneAvailability.insert(zoneAvailability);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs ZoneDao's own updateNearby inside one transaction, so whatever database work it does
   * through this DAO commits together or, on an exception, rolls back together, and observers see
   * only the final state.
   */
  @Override
  public void updateNearby(final List<Zone> zones) {
    __db.beginTransaction();
    try {
      // Calls the inherited implementation. This override adds only the transaction around it.
      super.updateNearby(zones);
      // Reached only if the inherited call returns normally. An exception skips it, so
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction on every path, so a failure inside the inherited call cannot leave
      // the database in an open transaction.
      __db.endTransaction();
    }
  }
}
