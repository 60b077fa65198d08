/*
 * Implements TechAirDao over a Room database, storing TechAir objects as rows of the techAir table
 * and reading them back into new TechAir objects. The constructor prepares an insertion adapter, a
 * deletion adapter and five reusable single-purpose update or delete statements, all bound to the
 * same RoomDatabase. The write methods borrow one of these, bind their arguments, run it inside a
 * transaction and hand it back. The read methods borrow a pooled query, walk the resulting cursor
 * and copy each of the seventeen columns into a TechAir through its setters. Every method asserts
 * that it is not inside a suspending transaction before running any SQL. Every shared statement,
 * cursor and pooled query acquired here is released in a finally block, so a failing call does not
 * keep it.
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

import entities.TechAir;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class TechAirDao_Impl implements TechAirDao {
  /**
   * The single database that every adapter and statement below is tied to; it also supplies the
   * transactions the write methods open and is the target of every read query.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole TechAir as one row using INSERT OR REPLACE, so an insert that clashes with an
   * existing row's key or unique constraint replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<TechAir> __insertionAdapterOfTechAir;

  /**
   * Removes one row matched on id; only the id of the passed object is bound, so its other fields
   * play no part in which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<TechAir> __deletionAdapterOfTechAir;

  /**
   * Reusable statement that rewrites firmware on every row whose serialNumber matches; shared by
   * all calls to updateFirmwareField.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateFirmwareField;

  /**
   * Same shape as the firmware statement but writes inflator_1, again keyed on serialNumber.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateInflator_1_Field;

  /**
   * Same shape again, writing inflator_2 for rows matched on serialNumber.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateInflator_2_Field;

  /**
   * Writes macAddress, but unlike the three statements above it picks rows by id, not by
   * serialNumber.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateMacAddressField;

  /**
   * Deletes every row carrying a given uid in one statement, which can be many rows or none.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUsersTechAir;

  /**
   * Creates every adapter and statement once for the life of this object; no SQL runs here, each
   * object only holds its query text until a method below uses it.
   */
  public TechAirDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTechAir = new EntityInsertionAdapter<TechAir>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes placeholder positions 1 to 17, which bind below must follow
        // exactly; adding a column means changing the column list, the number of placeholders and
        // bind together.
        return "INSERT OR REPLACE INTO `techAir` (`id`,`serialNumber`,`uid`,`macAddress`,`firmware`,`firmware_tech10_display`,`name`,`techStyle`,`techColor`,`createTime`,`bleVersion`,`techVariant`,`techAirType`,`numberOfDeployments`,`inflator_1`,`inflator_2`,`workingMinutes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TechAir value) {
        // Each String field may be null and is then bound as SQL NULL, so bindString only ever
        // sees a non-null value. For example id "a1" with a null name binds 'a1' at position 1 and
        // NULL at position 7.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getSerialNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSerialNumber());
        }
        if (value.getUid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUid());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMacAddress());
        }
        if (value.getFirmware() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFirmware());
        }
        if (value.getFirmware_tech10_display() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFirmware_tech10_display());
        }
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        // Primitive fields have no null case and all go through bindLong; int values widen without
        // loss, so a techStyle of 3 is stored as 3 at position 8.
        stmt.bindLong(8, value.getTechStyle());
        stmt.bindLong(9, value.getTechColor());
        // createTime is bound straight from its long value and is read back with getLong, so its
        // full range is kept.
        stmt.bindLong(10, value.getCreateTime());
        stmt.bindLong(11, value.getBleVersion());
        stmt.bindLong(12, value.getTechVariant());
        stmt.bindLong(13, value.getTechAirType());
        stmt.bindLong(14, value.getNumberOfDeployments());
        // The two inflator strings take positions 15 and 16 and follow the same null rule as the
        // earlier strings.
        if (value.getInflator_1() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getInflator_1());
        }
        if (value.getInflator_2() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getInflator_2());
        }
        // workingMinutes fills the last placeholder, matching the seventeenth column in the list.
        stmt.bindLong(17, value.getWorkingMinutes());
      }
    };
    this.__deletionAdapterOfTechAir = new EntityDeletionOrUpdateAdapter<TechAir>(__db) {
      @Override
      public String createQuery() {
        // Only id is compared. A null id binds NULL, and because NULL = NULL is not true in SQL,
        // deleting such an object matches no row.
        return "DELETE FROM `techAir` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TechAir value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfUpdateFirmwareField = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Position 1 is the new firmware value and position 2 the serial number; every row sharing
        // that serial is changed, not just the first.
        final String _query = "UPDATE techAir SET firmware =? WHERE serialNumber =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateInflator_1_Field = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Position 1 carries the inflator_1 value, position 2 the serial number used to select
        // rows.
        final String _query = "UPDATE techAir SET inflator_1 =? WHERE serialNumber =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateInflator_2_Field = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Position 1 carries the inflator_2 value, position 2 the serial number used to select
        // rows.
        final String _query = "UPDATE techAir SET inflator_2 =? WHERE serialNumber =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMacAddressField = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Position 1 is the new macAddress, position 2 the id of the row to change.
        final String _query = "UPDATE techAir SET macAddress =? WHERE id =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUsersTechAir = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is the uid whose rows are all removed.
        final String _query = "DELETE FROM techAir  WHERE uid = ?";
        return _query;
      }
    };
  }

  @Override
  public void inser(final TechAir techAir) {
    // Throws if the calling thread is inside a suspending transaction of this database; these
    // blocking methods must not run inside one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTechAir.insert(techAir);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction always runs; it commits only when setTransactionSuccessful was reached
      // first, otherwise it rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TechAir techAir) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTechAir.handle(techAir);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateFirmwareField(final String firmwareValue, final String serialNumber) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the compiled statement shared by every call to this method; it must be
    // paired with the release in the finally block, or later callers lose the reuse of that
    // statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFirmwareField.acquire();
    int _argIndex = 1;
    // A null firmware value is allowed and clears the column to NULL on each matching row.
    if (firmwareValue == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, firmwareValue);
    }
    _argIndex = 2;
    // A null serial number binds NULL; the WHERE comparison can then never be true, so no row
    // changes.
    if (serialNumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serialNumber);
    }
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so a serial number that matches nothing looks the
      // same to the caller as one that matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement goes back for reuse even when execution or
      // commit throws.
      __preparedStmtOfUpdateFirmwareField.release(_stmt);
    }
  }

  @Override
  public void updateInflator_1_Field(final String inflator_1_value, final String serialNumber) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInflator_1_Field.acquire();
    int _argIndex = 1;
    if (inflator_1_value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, inflator_1_value);
    }
    _argIndex = 2;
    if (serialNumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serialNumber);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Handing the statement back here keeps it usable by the next call even if the update
      // failed.
      __preparedStmtOfUpdateInflator_1_Field.release(_stmt);
    }
  }

  @Override
  public void updateInflator_2_Field(final String inflator_2_value, final String serialNumber) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInflator_2_Field.acquire();
    int _argIndex = 1;
    if (inflator_2_value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, inflator_2_value);
    }
    _argIndex = 2;
    if (serialNumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serialNumber);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in the finally block like the other shared statements, after the transaction has
      // ended.
      __preparedStmtOfUpdateInflator_2_Field.release(_stmt);
    }
  }

  @Override
  public void updateMacAddressField(final String macAddress, final String techId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMacAddressField.acquire();
    int _argIndex = 1;
    if (macAddress == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, macAddress);
    }
    _argIndex = 2;
    if (techId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, techId);
    }
    __db.beginTransaction();
    try {
      // Runs inside the transaction opened just above; on an exception the update is rolled back
      // and the exception propagates.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMacAddressField.release(_stmt);
    }
  }

  @Override
  public void deleteUsersTechAir(final String uid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUsersTechAir.acquire();
    int _argIndex = 1;
    if (uid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uid);
    }
    __db.beginTransaction();
    try {
      // All matching rows go in one statement, so either every row for that uid is removed or, on
      // failure, none are.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUsersTechAir.release(_stmt);
    }
  }

  @Override
  public List<TechAir> getAll() {
    final String _sql = "SELECT * FROM techAir";
    // Borrows a pooled query object with zero arguments; the release in the finally block returns
    // it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for no copy of the cursor and null gives no cancellation signal, so the cursor
    // reads straight from the database until it is closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up once by name before the loop, so the order of columns
      // produced by SELECT * does not matter; a column missing from the table makes
      // getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfFirmwareTech10Display = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_tech10_display");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTechStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "techStyle");
      final int _cursorIndexOfTechColor = CursorUtil.getColumnIndexOrThrow(_cursor, "techColor");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfBleVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "bleVersion");
      final int _cursorIndexOfTechVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "techVariant");
      final int _cursorIndexOfTechAirType = CursorUtil.getColumnIndexOrThrow(_cursor, "techAirType");
      final int _cursorIndexOfNumberOfDeployments = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfDeployments");
      final int _cursorIndexOfInflator1 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_1");
      final int _cursorIndexOfInflator2 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_2");
      final int _cursorIndexOfWorkingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "workingMinutes");
      // Capacity is taken from the row count, so three rows give a list sized for three with no
      // regrowth.
      final List<TechAir> _result = new ArrayList<TechAir>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row 0 and the
      // loop stops when it returns false after the last row.
      while (_cursor.moveToNext()) {
        final TechAir _item;
        _item = new TechAir();
        final String _tmpId;
        // The isNull check keeps a NULL column as a null field instead of reading it through
        // getString.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        _item.setSerialNumber(_tmpSerialNumber);
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        _item.setUid(_tmpUid);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        _item.setMacAddress(_tmpMacAddress);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _item.setFirmware(_tmpFirmware);
        final String _tmpFirmware_tech10_display;
        if (_cursor.isNull(_cursorIndexOfFirmwareTech10Display)) {
          _tmpFirmware_tech10_display = null;
        } else {
          _tmpFirmware_tech10_display = _cursor.getString(_cursorIndexOfFirmwareTech10Display);
        }
        _item.setFirmware_tech10_display(_tmpFirmware_tech10_display);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final int _tmpTechStyle;
        // Integer columns are read without a null check, matching the primitive setters they feed.
        _tmpTechStyle = _cursor.getInt(_cursorIndexOfTechStyle);
        _item.setTechStyle(_tmpTechStyle);
        final int _tmpTechColor;
        _tmpTechColor = _cursor.getInt(_cursorIndexOfTechColor);
        _item.setTechColor(_tmpTechColor);
        final long _tmpCreateTime;
        // createTime is read with getLong, matching how it was bound, so values beyond the int
        // range come back intact.
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final int _tmpBleVersion;
        _tmpBleVersion = _cursor.getInt(_cursorIndexOfBleVersion);
        _item.setBleVersion(_tmpBleVersion);
        final int _tmpTechVariant;
        _tmpTechVariant = _cursor.getInt(_cursorIndexOfTechVariant);
        _item.setTechVariant(_tmpTechVariant);
        final int _tmpTechAirType;
        _tmpTechAirType = _cursor.getInt(_cursorIndexOfTechAirType);
        _item.setTechAirType(_tmpTechAirType);
        final int _tmpNumberOfDeployments;
        _tmpNumberOfDeployments = _cursor.getInt(_cursorIndexOfNumberOfDeployments);
        _item.setNumberOfDeployments(_tmpNumberOfDeployments);
        final String _tmpInflator_1;
        if (_cursor.isNull(_cursorIndexOfInflator1)) {
          _tmpInflator_1 = null;
        } else {
          _tmpInflator_1 = _cursor.getString(_cursorIndexOfInflator1);
        }
        _item.setInflator_1(_tmpInflator_1);
        final String _tmpInflator_2;
        if (_cursor.isNull(_cursorIndexOfInflator2)) {
          _tmpInflator_2 = null;
        } else {
          _tmpInflator_2 = _cursor.getString(_cursorIndexOfInflator2);
        }
        _item.setInflator_2(_tmpInflator_2);
        final int _tmpWorkingMinutes;
        _tmpWorkingMinutes = _cursor.getInt(_cursorIndexOfWorkingMinutes);
        _item.setWorkingMinutes(_tmpWorkingMinutes);
        // Each row becomes its own new TechAir, so no object is shared between list entries.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TechAir> getAllUserTechAir(final String uid) {
    // ORDER BY without a direction sorts ascending, so rows with createTime 300, 100 and 200 come
    // back as 100, 200, 300; rows with equal times have no fixed order.
    final String _sql = "SELECT * FROM techAir WHERE uid =? ORDER BY createTime";
    // One argument slot is reserved, filled at position 1 just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid is bound as NULL, which the = comparison never matches.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // The assert runs after binding but before the query reaches the database.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfFirmwareTech10Display = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_tech10_display");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTechStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "techStyle");
      final int _cursorIndexOfTechColor = CursorUtil.getColumnIndexOrThrow(_cursor, "techColor");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfBleVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "bleVersion");
      final int _cursorIndexOfTechVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "techVariant");
      final int _cursorIndexOfTechAirType = CursorUtil.getColumnIndexOrThrow(_cursor, "techAirType");
      final int _cursorIndexOfNumberOfDeployments = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfDeployments");
      final int _cursorIndexOfInflator1 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_1");
      final int _cursorIndexOfInflator2 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_2");
      final int _cursorIndexOfWorkingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "workingMinutes");
      // When no row matches, the loop body never runs and this empty list is returned.
      final List<TechAir> _result = new ArrayList<TechAir>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TechAir _item;
        _item = new TechAir();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        _item.setSerialNumber(_tmpSerialNumber);
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        _item.setUid(_tmpUid);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        _item.setMacAddress(_tmpMacAddress);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _item.setFirmware(_tmpFirmware);
        final String _tmpFirmware_tech10_display;
        if (_cursor.isNull(_cursorIndexOfFirmwareTech10Display)) {
          _tmpFirmware_tech10_display = null;
        } else {
          _tmpFirmware_tech10_display = _cursor.getString(_cursorIndexOfFirmwareTech10Display);
        }
        _item.setFirmware_tech10_display(_tmpFirmware_tech10_display);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final int _tmpTechStyle;
        _tmpTechStyle = _cursor.getInt(_cursorIndexOfTechStyle);
        _item.setTechStyle(_tmpTechStyle);
        final int _tmpTechColor;
        _tmpTechColor = _cursor.getInt(_cursorIndexOfTechColor);
        _item.setTechColor(_tmpTechColor);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final int _tmpBleVersion;
        _tmpBleVersion = _cursor.getInt(_cursorIndexOfBleVersion);
        _item.setBleVersion(_tmpBleVersion);
        final int _tmpTechVariant;
        _tmpTechVariant = _cursor.getInt(_cursorIndexOfTechVariant);
        _item.setTechVariant(_tmpTechVariant);
        final int _tmpTechAirType;
        _tmpTechAirType = _cursor.getInt(_cursorIndexOfTechAirType);
        _item.setTechAirType(_tmpTechAirType);
        final int _tmpNumberOfDeployments;
        _tmpNumberOfDeployments = _cursor.getInt(_cursorIndexOfNumberOfDeployments);
        _item.setNumberOfDeployments(_tmpNumberOfDeployments);
        final String _tmpInflator_1;
        if (_cursor.isNull(_cursorIndexOfInflator1)) {
          _tmpInflator_1 = null;
        } else {
          _tmpInflator_1 = _cursor.getString(_cursorIndexOfInflator1);
        }
        _item.setInflator_1(_tmpInflator_1);
        final String _tmpInflator_2;
        if (_cursor.isNull(_cursorIndexOfInflator2)) {
          _tmpInflator_2 = null;
        } else {
          _tmpInflator_2 = _cursor.getString(_cursorIndexOfInflator2);
        }
        _item.setInflator_2(_tmpInflator_2);
        final int _tmpWorkingMinutes;
        _tmpWorkingMinutes = _cursor.getInt(_cursorIndexOfWorkingMinutes);
        _item.setWorkingMinutes(_tmpWorkingMinutes);
        // Rows are appended in cursor order, which here is the createTime order set by the query.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returning the query object to the pool happens after the cursor is closed, on success and
      // failure alike.
      _statement.release();
    }
  }

  @Override
  public TechAir getTechAir(final String serial) {
    final String _sql = "SELECT * FROM techAir WHERE serialNumber =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null serial is bound as NULL and matches no row, so the method then returns null.
    if (serial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serial);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfFirmwareTech10Display = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_tech10_display");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTechStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "techStyle");
      final int _cursorIndexOfTechColor = CursorUtil.getColumnIndexOrThrow(_cursor, "techColor");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfBleVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "bleVersion");
      final int _cursorIndexOfTechVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "techVariant");
      final int _cursorIndexOfTechAirType = CursorUtil.getColumnIndexOrThrow(_cursor, "techAirType");
      final int _cursorIndexOfNumberOfDeployments = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfDeployments");
      final int _cursorIndexOfInflator1 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_1");
      final int _cursorIndexOfInflator2 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_2");
      final int _cursorIndexOfWorkingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "workingMinutes");
      final TechAir _result;
      // moveToFirst is false when there are no rows, which leads to the null result. When several
      // rows share the serial, only the first is mapped, and with no ORDER BY the query does not
      // fix which one that is.
      if(_cursor.moveToFirst()) {
        _result = new TechAir();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        _result.setSerialNumber(_tmpSerialNumber);
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        _result.setUid(_tmpUid);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        _result.setMacAddress(_tmpMacAddress);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _result.setFirmware(_tmpFirmware);
        final String _tmpFirmware_tech10_display;
        if (_cursor.isNull(_cursorIndexOfFirmwareTech10Display)) {
          _tmpFirmware_tech10_display = null;
        } else {
          _tmpFirmware_tech10_display = _cursor.getString(_cursorIndexOfFirmwareTech10Display);
        }
        _result.setFirmware_tech10_display(_tmpFirmware_tech10_display);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final int _tmpTechStyle;
        _tmpTechStyle = _cursor.getInt(_cursorIndexOfTechStyle);
        _result.setTechStyle(_tmpTechStyle);
        final int _tmpTechColor;
        _tmpTechColor = _cursor.getInt(_cursorIndexOfTechColor);
        _result.setTechColor(_tmpTechColor);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.setCreateTime(_tmpCreateTime);
        final int _tmpBleVersion;
        _tmpBleVersion = _cursor.getInt(_cursorIndexOfBleVersion);
        _result.setBleVersion(_tmpBleVersion);
        final int _tmpTechVariant;
        _tmpTechVariant = _cursor.getInt(_cursorIndexOfTechVariant);
        _result.setTechVariant(_tmpTechVariant);
        final int _tmpTechAirType;
        _tmpTechAirType = _cursor.getInt(_cursorIndexOfTechAirType);
        _result.setTechAirType(_tmpTechAirType);
        final int _tmpNumberOfDeployments;
        _tmpNumberOfDeployments = _cursor.getInt(_cursorIndexOfNumberOfDeployments);
        _result.setNumberOfDeployments(_tmpNumberOfDeployments);
        final String _tmpInflator_1;
        if (_cursor.isNull(_cursorIndexOfInflator1)) {
          _tmpInflator_1 = null;
        } else {
          _tmpInflator_1 = _cursor.getString(_cursorIndexOfInflator1);
        }
        _result.setInflator_1(_tmpInflator_1);
        final String _tmpInflator_2;
        if (_cursor.isNull(_cursorIndexOfInflator2)) {
          _tmpInflator_2 = null;
        } else {
          _tmpInflator_2 = _cursor.getString(_cursorIndexOfInflator2);
        }
        _result.setInflator_2(_tmpInflator_2);
        final int _tmpWorkingMinutes;
        _tmpWorkingMinutes = _cursor.getInt(_cursorIndexOfWorkingMinutes);
        _result.setWorkingMinutes(_tmpWorkingMinutes);
      } else {
        // A null return means no match; callers must check before using the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Cleanup matches the list queries: cursor closed, then the pooled query released.
      _statement.release();
    }
  }

  @Override
  public TechAir getTechAirByMacAddress(final String macAddress) {
    final String _sql = "SELECT * FROM techAir WHERE macAddress =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfFirmwareTech10Display = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_tech10_display");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTechStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "techStyle");
      final int _cursorIndexOfTechColor = CursorUtil.getColumnIndexOrThrow(_cursor, "techColor");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfBleVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "bleVersion");
      final int _cursorIndexOfTechVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "techVariant");
      final int _cursorIndexOfTechAirType = CursorUtil.getColumnIndexOrThrow(_cursor, "techAirType");
      final int _cursorIndexOfNumberOfDeployments = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfDeployments");
      final int _cursorIndexOfInflator1 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_1");
      final int _cursorIndexOfInflator2 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_2");
      final int _cursorIndexOfWorkingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "workingMinutes");
      final TechAir _result;
      // Only the first matching row is read; if several rows hold the same macAddress the others
      // are ignored and the query does not fix which one comes first.
      if(_cursor.moveToFirst()) {
        _result = new TechAir();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        _result.setSerialNumber(_tmpSerialNumber);
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        _result.setUid(_tmpUid);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        _result.setMacAddress(_tmpMacAddress);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _result.setFirmware(_tmpFirmware);
        final String _tmpFirmware_tech10_display;
        if (_cursor.isNull(_cursorIndexOfFirmwareTech10Display)) {
          _tmpFirmware_tech10_display = null;
        } else {
          _tmpFirmware_tech10_display = _cursor.getString(_cursorIndexOfFirmwareTech10Display);
        }
        _result.setFirmware_tech10_display(_tmpFirmware_tech10_display);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final int _tmpTechStyle;
        _tmpTechStyle = _cursor.getInt(_cursorIndexOfTechStyle);
        _result.setTechStyle(_tmpTechStyle);
        final int _tmpTechColor;
        _tmpTechColor = _cursor.getInt(_cursorIndexOfTechColor);
        _result.setTechColor(_tmpTechColor);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.setCreateTime(_tmpCreateTime);
        final int _tmpBleVersion;
        _tmpBleVersion = _cursor.getInt(_cursorIndexOfBleVersion);
        _result.setBleVersion(_tmpBleVersion);
        final int _tmpTechVariant;
        _tmpTechVariant = _cursor.getInt(_cursorIndexOfTechVariant);
        _result.setTechVariant(_tmpTechVariant);
        final int _tmpTechAirType;
        _tmpTechAirType = _cursor.getInt(_cursorIndexOfTechAirType);
        _result.setTechAirType(_tmpTechAirType);
        final int _tmpNumberOfDeployments;
        _tmpNumberOfDeployments = _cursor.getInt(_cursorIndexOfNumberOfDeployments);
        _result.setNumberOfDeployments(_tmpNumberOfDeployments);
        final String _tmpInflator_1;
        if (_cursor.isNull(_cursorIndexOfInflator1)) {
          _tmpInflator_1 = null;
        } else {
          _tmpInflator_1 = _cursor.getString(_cursorIndexOfInflator1);
        }
        _result.setInflator_1(_tmpInflator_1);
        final String _tmpInflator_2;
        if (_cursor.isNull(_cursorIndexOfInflator2)) {
          _tmpInflator_2 = null;
        } else {
          _tmpInflator_2 = _cursor.getString(_cursorIndexOfInflator2);
        }
        _result.setInflator_2(_tmpInflator_2);
        final int _tmpWorkingMinutes;
        _tmpWorkingMinutes = _cursor.getInt(_cursorIndexOfWorkingMinutes);
        _result.setWorkingMinutes(_tmpWorkingMinutes);
      } else {
        // No row had that macAddress.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool, whether mapping
      // succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TechAir getTechAirBySerialNumber(final String serialNumber) {
    final String _sql = "SELECT * FROM techAir WHERE serialNumber =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in getTechAir, a null serial number can match no row.
    if (serialNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialNumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfFirmwareTech10Display = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_tech10_display");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTechStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "techStyle");
      final int _cursorIndexOfTechColor = CursorUtil.getColumnIndexOrThrow(_cursor, "techColor");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfBleVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "bleVersion");
      final int _cursorIndexOfTechVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "techVariant");
      final int _cursorIndexOfTechAirType = CursorUtil.getColumnIndexOrThrow(_cursor, "techAirType");
      final int _cursorIndexOfNumberOfDeployments = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfDeployments");
      final int _cursorIndexOfInflator1 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_1");
      final int _cursorIndexOfInflator2 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_2");
      final int _cursorIndexOfWorkingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "workingMinutes");
      final TechAir _result;
      // The first matching row, if any, is copied into a new TechAir; later rows with the same
      // serial number are skipped.
      if(_cursor.moveToFirst()) {
        _result = new TechAir();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        _result.setSerialNumber(_tmpSerialNumber);
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        _result.setUid(_tmpUid);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        _result.setMacAddress(_tmpMacAddress);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _result.setFirmware(_tmpFirmware);
        final String _tmpFirmware_tech10_display;
        if (_cursor.isNull(_cursorIndexOfFirmwareTech10Display)) {
          _tmpFirmware_tech10_display = null;
        } else {
          _tmpFirmware_tech10_display = _cursor.getString(_cursorIndexOfFirmwareTech10Display);
        }
        _result.setFirmware_tech10_display(_tmpFirmware_tech10_display);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final int _tmpTechStyle;
        _tmpTechStyle = _cursor.getInt(_cursorIndexOfTechStyle);
        _result.setTechStyle(_tmpTechStyle);
        final int _tmpTechColor;
        _tmpTechColor = _cursor.getInt(_cursorIndexOfTechColor);
        _result.setTechColor(_tmpTechColor);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.setCreateTime(_tmpCreateTime);
        final int _tmpBleVersion;
        _tmpBleVersion = _cursor.getInt(_cursorIndexOfBleVersion);
        _result.setBleVersion(_tmpBleVersion);
        final int _tmpTechVariant;
        _tmpTechVariant = _cursor.getInt(_cursorIndexOfTechVariant);
        _result.setTechVariant(_tmpTechVariant);
        final int _tmpTechAirType;
        _tmpTechAirType = _cursor.getInt(_cursorIndexOfTechAirType);
        _result.setTechAirType(_tmpTechAirType);
        final int _tmpNumberOfDeployments;
        _tmpNumberOfDeployments = _cursor.getInt(_cursorIndexOfNumberOfDeployments);
        _result.setNumberOfDeployments(_tmpNumberOfDeployments);
        final String _tmpInflator_1;
        if (_cursor.isNull(_cursorIndexOfInflator1)) {
          _tmpInflator_1 = null;
        } else {
          _tmpInflator_1 = _cursor.getString(_cursorIndexOfInflator1);
        }
        _result.setInflator_1(_tmpInflator_1);
        final String _tmpInflator_2;
        if (_cursor.isNull(_cursorIndexOfInflator2)) {
          _tmpInflator_2 = null;
        } else {
          _tmpInflator_2 = _cursor.getString(_cursorIndexOfInflator2);
        }
        _result.setInflator_2(_tmpInflator_2);
        final int _tmpWorkingMinutes;
        _tmpWorkingMinutes = _cursor.getInt(_cursorIndexOfWorkingMinutes);
        _result.setWorkingMinutes(_tmpWorkingMinutes);
      } else {
        // Reached when the cursor has no rows, meaning no row holds that serial number.
        _result = null;
      }
      return _result;
    } finally {
      // Both resources are freed before the result leaves the method, so the returned object holds
      // no link to the cursor.
      _cursor.close();
      _statement.release();
    }
  }
}
