/*
 * Runs the blue-record contract against the techAirBlue table through Room. The constructor fixes
 * all SQL once: an insertion adapter and four shared statements, one per write. Each write checks
 * it is not in a suspending transaction, acquires its statement, binds arguments by position and
 * executes inside a transaction, releasing the statement in finally. The lookup binds into a
 * pooled query and maps at most the first row into a TechAirBlue, or returns null.
 */
package entities.roomDao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entities.TechAirBlue;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BlueTechAirDao_Impl implements BlueTechAirDao {
  // Database every method uses for its guard, transactions and queries; the adapter and statements
  // are bound to it at construction.
  private final RoomDatabase __db;

  // Uses INSERT OR REPLACE, so an insert whose key clashes with an existing row replaces that row
  // instead of failing.
  private final EntityInsertionAdapter<TechAirBlue> __insertionAdapterOfTechAirBlue;

  // Each shared statement is compiled once and reused; every acquire must be matched by a release,
  // as the write methods do in finally.
  private final SharedSQLiteStatement __preparedStmtOfUpdateInflator_1_Field;

  private final SharedSQLiteStatement __preparedStmtOfUpdateInflator_2_Field;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTechAirBlue;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUsersBlueTechAir;

  public BlueTechAirDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTechAirBlue = new EntityInsertionAdapter<TechAirBlue>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes bind positions 1 to 5 below, so both must change together.
        return "INSERT OR REPLACE INTO `techAirBlue` (`id`,`serialNumber`,`inflator_1`,`inflator_2`,`isRed`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TechAirBlue value) {
        // Null strings are bound with bindNull, because bindString does not accept null.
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
        if (value.getInflator_1() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getInflator_1());
        }
        if (value.getInflator_2() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getInflator_2());
        }
        final int _tmp;
        // The flag is stored as an integer: true binds 1, false binds 0; the lookup reads any
        // non-zero value back as true.
        _tmp = value.isRed() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__preparedStmtOfUpdateInflator_1_Field = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by serialNumber only: with no matching row nothing changes and no error is
        // raised, and every row sharing the serial is updated.
        final String _query = "UPDATE techAirBlue SET inflator_1 =? WHERE serialNumber =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateInflator_2_Field = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE techAirBlue SET inflator_2 =? WHERE serialNumber =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTechAirBlue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes both inflators and the flag in one statement, so they change together.
        final String _query = "UPDATE techAirBlue SET inflator_1 = ?, inflator_2 =?, isRed =? WHERE serialNumber =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUsersBlueTechAir = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row with the given serial; a serial with no row changes nothing.
        final String _query = "DELETE FROM techAirBlue  WHERE  serialNumber = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TechAirBlue techAirBlue) {
    // Room's guard that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTechAirBlue.insert(techAirBlue);
      // Marks the transaction to commit; if insert throws first, endTransaction in finally rolls
      // it back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateInflator_1_Field(final String inflator_1_value, final String techSerial) {
    __db.assertNotSuspendingTransaction();
    // The acquired statement is shared across calls, so it is released in finally, only after the
    // transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInflator_1_Field.acquire();
    int _argIndex = 1;
    if (inflator_1_value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, inflator_1_value);
    }
    _argIndex = 2;
    if (techSerial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, techSerial);
    }
    __db.beginTransaction();
    try {
      // The affected-row count this returns is dropped, so callers cannot tell whether the serial
      // matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateInflator_1_Field.release(_stmt);
    }
  }

  @Override
  public void updateInflator_2_Field(final String inflator_2_value, final String techSerial) {
    __db.assertNotSuspendingTransaction();
    // Same acquire, bind, transact and release sequence as the first inflator, against inflator_2.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInflator_2_Field.acquire();
    int _argIndex = 1;
    if (inflator_2_value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, inflator_2_value);
    }
    _argIndex = 2;
    if (techSerial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, techSerial);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateInflator_2_Field.release(_stmt);
    }
  }

  @Override
  public void updateTechAirBlue(final String inflator_1_value, final String inflator_2_value,
      final boolean isRed, final String techSerial) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTechAirBlue.acquire();
    int _argIndex = 1;
    if (inflator_1_value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, inflator_1_value);
    }
    _argIndex = 2;
    if (inflator_2_value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, inflator_2_value);
    }
    // Positions follow the placeholders: 1 inflator_1, 2 inflator_2, 3 the flag as 1 or 0, 4 the
    // serial.
    _argIndex = 3;
    final int _tmp;
    _tmp = isRed ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 4;
    if (techSerial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, techSerial);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTechAirBlue.release(_stmt);
    }
  }

  @Override
  public void deleteUsersBlueTechAir(final String techSerial) {
    __db.assertNotSuspendingTransaction();
    // Single-argument delete following the same shared-statement pattern; its row count is
    // likewise discarded.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUsersBlueTechAir.acquire();
    int _argIndex = 1;
    if (techSerial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, techSerial);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUsersBlueTechAir.release(_stmt);
    }
  }

  @Override
  public TechAirBlue getTechAirBlueBySerialNumber(final String serialNumber) {
    final String _sql = "SELECT * FROM techAirBlue WHERE serialNumber =?";
    // Takes a pooled query sized for one argument; it goes back to the pool in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null serial binds NULL, and serialNumber = NULL is never true in SQL, so the method then
    // returns null.
    if (serialNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialNumber);
    }
    __db.assertNotSuspendingTransaction();
    // Runs outside an explicit transaction, without copying the cursor and without a cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once before reading; a missing column throws instead of
      // reading the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final int _cursorIndexOfInflator1 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_1");
      final int _cursorIndexOfInflator2 = CursorUtil.getColumnIndexOrThrow(_cursor, "inflator_2");
      final int _cursorIndexOfIsRed = CursorUtil.getColumnIndexOrThrow(_cursor, "isRed");
      final TechAirBlue _result;
      // Only the first row is mapped: further rows sharing the serial are ignored, and an empty
      // result yields null.
      if(_cursor.moveToFirst()) {
        _result = new TechAirBlue();
        final String _tmpId;
        // getString returns null for a NULL column, so any string field may come back null.
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _result.setSerialNumber(_tmpSerialNumber);
        final String _tmpInflator_1;
        _tmpInflator_1 = _cursor.getString(_cursorIndexOfInflator1);
        _result.setInflator_1(_tmpInflator_1);
        final String _tmpInflator_2;
        _tmpInflator_2 = _cursor.getString(_cursorIndexOfInflator2);
        _result.setInflator_2(_tmpInflator_2);
        final boolean _tmpIsRed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRed);
        _tmpIsRed = _tmp != 0;
        _result.setRed(_tmpIsRed);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
