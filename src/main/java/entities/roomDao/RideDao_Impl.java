/*
 * Maps Ride objects to rows of the ride table and back, on the RoomDatabase given to the
 * constructor. The constructor builds four write statements once: an OR REPLACE insert and an
 * update that both fill the seventeen columns through __bindRide, a delete keyed on id, and a
 * reusable delete by uid. Each write method runs its statement inside its own transaction, so a
 * statement that throws is rolled back. Each read builds a RoomSQLiteQuery, binds any arguments
 * from index 1, and hands it to __queryList or __queryOne, which turn rows into Ride objects
 * through __entityCursorConverter_entitiesRide and then close the cursor and release the query.
 */
package entities.roomDao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entities.Ride;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the ride table. The points, the vest and the log stream of a Ride are not
 * stored here: the points live in the ride's points.json, which Ride.setId loads.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RideDao_Impl implements RideDao {
  // Database that every statement, query and transaction in this class runs on.
  private final RoomDatabase __db;

  // Holds the OR REPLACE insert; inser and inserOrUpdate both go through it.
  private final EntityInsertionAdapter<Ride> __insertionAdapterOfRide;

  // Deletes by id alone; delete uses it.
  private final EntityDeletionOrUpdateAdapter<Ride> __deletionAdapterOfRide;

  // Rewrites every column of the row whose id matches; update uses it.
  private final EntityDeletionOrUpdateAdapter<Ride> __updateAdapterOfRide;

  // Delete-by-uid statement, handed out by acquire and given back by release on each call to
  // deleteUsersRides.
  private final SharedSQLiteStatement __preparedStmtOfDeleteUsersRides;

  public RideDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRide = new EntityInsertionAdapter<Ride>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: saving a ride again (draft, then synched) overwrites its row.
        return "INSERT OR REPLACE INTO `ride` (`serverDataPath`,`id`,`name`,`uid`,`description`,`image`,`motorcycleModel`,`serialNumber`,`timeStart`,`timeLast`,`lenght`,`averageSpeed`,`maxSpeed`,`averageRoll`,`maxRoll`,`unitOfMeasurement`,`syncState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Delegates to __bindRide, so insert and update put the same field at the same position, 1
      // to 17.
      @Override
      public void bind(SupportSQLiteStatement stmt, Ride value) {
        __bindRide(stmt, value);
      }
    };
    this.__deletionAdapterOfRide = new EntityDeletionOrUpdateAdapter<Ride>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ride` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ride value) {
        // A null id binds NULL, and id = NULL matches no row in SQL, so deleting a ride that has
        // no id removes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfRide = new EntityDeletionOrUpdateAdapter<Ride>(__db) {
      @Override
      public String createQuery() {
        // The id is both set (position 2) and matched (position 18) from the same getter, so the
        // key of a row never changes. A ride with no matching row updates zero rows and adds
        // nothing. OR ABORT stops the statement on a constraint failure.
        return "UPDATE OR ABORT `ride` SET `serverDataPath` = ?,`id` = ?,`name` = ?,`uid` = ?,`description` = ?,`image` = ?,`motorcycleModel` = ?,`serialNumber` = ?,`timeStart` = ?,`timeLast` = ?,`lenght` = ?,`averageSpeed` = ?,`maxSpeed` = ?,`averageRoll` = ?,`maxRoll` = ?,`unitOfMeasurement` = ?,`syncState` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ride value) {
        __bindRide(stmt, value);
        // Position 18 is the WHERE id, after the seventeen SET values bound by __bindRide.
        if (value.getId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteUsersRides = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null uid binds NULL, which compares as unknown, so no row is deleted.
        final String _query = "DELETE FROM ride WHERE uid = ?";
        return _query;
      }
    };
  }

  /**
   * Binds the seventeen columns in table order, 1 to 17; null strings bind as SQL NULL.
   */
  private static void __bindRide(SupportSQLiteStatement stmt, Ride value) {
    if (value.getServerDataPath() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getServerDataPath());
    }
    if (value.getId() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getId());
    }
    if (value.getName() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getName());
    }
    if (value.getUid() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getUid());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getDescription());
    }
    if (value.getImage() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getImage());
    }
    if (value.getMotorcycleModel() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getMotorcycleModel());
    }
    if (value.getSerialNumber() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getSerialNumber());
    }
    // The numeric columns are bound with no null check. Their positions must stay in step with the
    // column lists of the INSERT and the UPDATE; for example, position 11 is lenght in both.
    stmt.bindLong(9, value.getTimeStart());
    stmt.bindLong(10, value.getTimeLast());
    stmt.bindDouble(11, value.getLenght());
    stmt.bindDouble(12, value.getAverageSpeed());
    stmt.bindDouble(13, value.getMaxSpeed());
    stmt.bindDouble(14, value.getAverageRoll());
    stmt.bindDouble(15, value.getMaxRoll());
    stmt.bindLong(16, value.getUnitOfMeasurement());
    stmt.bindLong(17, value.getSyncState());
  }

  @Override
  public void inser(final Ride ride) {
    // Insert inside a transaction: if the statement throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRide.insert(ride);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the same OR REPLACE insert as inser. A ride whose id is already stored replaces that row;
  // a new id adds a row.
  @Override
  public void inserOrUpdate(final Ride ride) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRide.insert(ride);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Only the ride's id is used; its other fields do not affect which row goes.
  @Override
  public void delete(final Ride ride) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRide.handle(ride);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Has no effect when no stored row has the ride's id.
  @Override
  public void update(final Ride ride) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfRide.handle(ride);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every ride of one user with a single statement. Binding happens before the transaction
  // starts. The release sits in finally, after endTransaction, so the shared statement is given
  // back even when execution throws.
  @Override
  public void deleteUsersRides(final String uid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUsersRides.acquire();
    int _argIndex = 1;
    if (uid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUsersRides.release(_stmt);
    }
  }

  // BETWEEN includes both bounds. With startTime 1000 and endTime 2000, rides starting at 1000 or
  // at 2000 are both returned; with startTime above endTime, none are. A null serial or user binds
  // NULL and matches no row.
  @Override
  public List<Ride> getFilterRide(final String techSerial, final String userId, final long startTime,
      final long endTime) {
    // Rides of one vest and user that started within [startTime, endTime], newest first.
    final String _sql = "SELECT * FROM ride WHERE serialNumber = ? AND uid = ? AND timeStart BETWEEN ? AND ? ORDER BY timeStart DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (techSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, techSerial);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 4;
    _statement.bindLong(_argIndex, endTime);
    return __queryList(_statement);
  }

  @Override
  public List<Ride> getAll() {
    // No filter and no ORDER BY, so the rows come back in whatever order SQLite yields.
    final String _sql = "SELECT * FROM ride";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryList(_statement);
  }

  @Override
  public List<Ride> getAllTechAirRides(final String techSerial, final String userId) {
    // Every ride of one vest and user, latest start first; a null argument matches nothing.
    final String _sql = "SELECT * FROM ride WHERE serialNumber = ? AND uid = ? ORDER BY timeStart DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (techSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, techSerial);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    return __queryList(_statement);
  }

  /**
   * The only caller (MainActivity) passes the user's uid: returns that user's rides still in
   * draft, i.e. not yet saved on the server, oldest first.
   */
  @Override
  public List<Ride> getAllTechAirRidesNotSync(final String uid) {
    final String _sql = "SELECT * FROM ride WHERE uid = ? AND syncState = ? ORDER BY timeStart";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    // Binds the draft constant, so rides in any other sync state are left out.
    _statement.bindLong(_argIndex, Ride.SyncState.draft);
    return __queryList(_statement);
  }

  /**
   * The vest's ride that ended last, or null when it has none.
   */
  @Override
  public Ride getLastSessionRide(final String techSerial) {
    // Orders by timeLast, not timeStart. For two rides ending at 500 and 900, LIMIT 1 keeps the
    // one at 900. Rides with equal timeLast have no fixed winner.
    final String _sql = "SELECT * FROM ride WHERE serialNumber = ? ORDER BY timeLast DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (techSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, techSerial);
    }
    return __queryOne(_statement);
  }

  /**
   * The only caller (MyRideDetailActivity) passes a ride id: returns that ride, or null.
   */
  @Override
  public Ride getSessionRide(final String rideId) {
    // Matches on the key, so at most one row comes back and __queryOne maps it.
    final String _sql = "SELECT * FROM ride WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (rideId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rideId);
    }
    return __queryOne(_statement);
  }

  // Presizes the list to the row count and maps the rows in cursor order. Closing the cursor and
  // releasing the query in finally returns the pooled RoomSQLiteQuery even when mapping a row
  // throws; the query must not be used after this call.
  private List<Ride> __queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Ride> _result = new ArrayList<Ride>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_entitiesRide(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Maps only the first row; an empty result gives null rather than throwing, so callers must
  // check for null.
  private Ride __queryOne(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Ride _result;
      if (_cursor.moveToFirst()) {
        _result = __entityCursorConverter_entitiesRide(_cursor);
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
   * Maps the current row. new Ride() reads the session user's unit, so a user must be signed in.
   * The setters run in column order: setId (second) loads the points from the ride's points.json
   * and derives the totals from them, then the stored totals, unit and sync state replace those,
   * so a ride reads back as it was saved, with its points.
   */
  private Ride __entityCursorConverter_entitiesRide(final Cursor _cursor) {
    // Indexes are looked up by name, so the column order of SELECT * does not matter; a missing
    // column throws instead of mapping a wrong value.
    final int _cursorIndexOfServerDataPath = CursorUtil.getColumnIndexOrThrow(_cursor, "serverDataPath");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
    final int _cursorIndexOfMotorcycleModel = CursorUtil.getColumnIndexOrThrow(_cursor, "motorcycleModel");
    final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
    final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStart");
    final int _cursorIndexOfTimeLast = CursorUtil.getColumnIndexOrThrow(_cursor, "timeLast");
    final int _cursorIndexOfLenght = CursorUtil.getColumnIndexOrThrow(_cursor, "lenght");
    final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
    final int _cursorIndexOfMaxSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "maxSpeed");
    final int _cursorIndexOfAverageRoll = CursorUtil.getColumnIndexOrThrow(_cursor, "averageRoll");
    final int _cursorIndexOfMaxRoll = CursorUtil.getColumnIndexOrThrow(_cursor, "maxRoll");
    final int _cursorIndexOfUnitOfMeasurement = CursorUtil.getColumnIndexOrThrow(_cursor, "unitOfMeasurement");
    final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
    final Ride _item;
    _item = new Ride();
    final String _tmpServerDataPath;
    // Text columns check isNull first, so a NULL stays null on the Ride; numeric columns further
    // down are read with no such check.
    if (_cursor.isNull(_cursorIndexOfServerDataPath)) {
      _tmpServerDataPath = null;
    } else {
      _tmpServerDataPath = _cursor.getString(_cursorIndexOfServerDataPath);
    }
    _item.setServerDataPath(_tmpServerDataPath);
    final String _tmpId;
    if (_cursor.isNull(_cursorIndexOfId)) {
      _tmpId = null;
    } else {
      _tmpId = _cursor.getString(_cursorIndexOfId);
    }
    _item.setId(_tmpId);
    final String _tmpName;
    if (_cursor.isNull(_cursorIndexOfName)) {
      _tmpName = null;
    } else {
      _tmpName = _cursor.getString(_cursorIndexOfName);
    }
    _item.setName(_tmpName);
    final String _tmpUid;
    if (_cursor.isNull(_cursorIndexOfUid)) {
      _tmpUid = null;
    } else {
      _tmpUid = _cursor.getString(_cursorIndexOfUid);
    }
    _item.setUid(_tmpUid);
    final String _tmpDescription;
    if (_cursor.isNull(_cursorIndexOfDescription)) {
      _tmpDescription = null;
    } else {
      _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
    }
    _item.setDescription(_tmpDescription);
    final String _tmpImage;
    if (_cursor.isNull(_cursorIndexOfImage)) {
      _tmpImage = null;
    } else {
      _tmpImage = _cursor.getString(_cursorIndexOfImage);
    }
    _item.setImage(_tmpImage);
    final String _tmpMotorcycleModel;
    if (_cursor.isNull(_cursorIndexOfMotorcycleModel)) {
      _tmpMotorcycleModel = null;
    } else {
      _tmpMotorcycleModel = _cursor.getString(_cursorIndexOfMotorcycleModel);
    }
    _item.setMotorcycleModel(_tmpMotorcycleModel);
    final String _tmpSerialNumber;
    if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
      _tmpSerialNumber = null;
    } else {
      _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
    }
    _item.setSerialNumber(_tmpSerialNumber);
    final long _tmpTimeStart;
    _tmpTimeStart = _cursor.getLong(_cursorIndexOfTimeStart);
    _item.setTimeStart(_tmpTimeStart);
    final long _tmpTimeLast;
    _tmpTimeLast = _cursor.getLong(_cursorIndexOfTimeLast);
    _item.setTimeLast(_tmpTimeLast);
    final double _tmpLenght;
    _tmpLenght = _cursor.getDouble(_cursorIndexOfLenght);
    _item.setLenght(_tmpLenght);
    final double _tmpAverageSpeed;
    _tmpAverageSpeed = _cursor.getDouble(_cursorIndexOfAverageSpeed);
    _item.setAverageSpeed(_tmpAverageSpeed);
    final double _tmpMaxSpeed;
    _tmpMaxSpeed = _cursor.getDouble(_cursorIndexOfMaxSpeed);
    _item.setMaxSpeed(_tmpMaxSpeed);
    final double _tmpAverageRoll;
    _tmpAverageRoll = _cursor.getDouble(_cursorIndexOfAverageRoll);
    _item.setAverageRoll(_tmpAverageRoll);
    final double _tmpMaxRoll;
    _tmpMaxRoll = _cursor.getDouble(_cursorIndexOfMaxRoll);
    _item.setMaxRoll(_tmpMaxRoll);
    final int _tmpUnitOfMeasurement;
    _tmpUnitOfMeasurement = _cursor.getInt(_cursorIndexOfUnitOfMeasurement);
    _item.setUnitOfMeasurement(_tmpUnitOfMeasurement);
    final int _tmpSyncState;
    _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
    // Sync state is set last, so the stored value stands on the returned Ride, whatever the
    // earlier setters did.
    _item.setSyncState(_tmpSyncState);
    return _item;
  }
}
