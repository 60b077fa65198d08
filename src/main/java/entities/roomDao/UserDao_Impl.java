/*
 * Maps User objects to rows of the user table and back through Room. Writes go through two
 * adapters built once in the constructor: one binds all fourteen columns for an insert-or-replace,
 * the other binds only the uid for a delete. Each write runs in its own transaction. Reads build a
 * RoomSQLiteQuery, bind its arguments and hand it to __queryList or __queryOne, which run it, turn
 * each row into a User with the shared cursor converter, and release the cursor and the query.
 * Every public method first asserts it is not inside a suspending transaction.
 */
package entities.roomDao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entities.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the user table, keyed by uid. The signed-in user is stored again on every
 * login and profile edit, so insert replaces the row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  // Database that every statement and transaction of this class runs against; both adapters are
  // built from this same instance.
  private final RoomDatabase __db;

  // Compiles its insert-or-replace statement from createQuery and reuses it for each insert. A
  // User whose uid is already stored overwrites that row in all fourteen columns.
  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  // Deletes by uid only; no other field of the User passed in decides which row goes.
  private final EntityDeletionOrUpdateAdapter<User> __deletionAdapterOfUser;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the bind positions, so bind must fill 1 to 14 in exactly this
        // order. Adding or moving a column means changing both together.
        return "INSERT OR REPLACE INTO `user` (`uid`,`firstName`,`lastName`,`email`,`phone`,`country`,`address`,`vatNumber`,`postalCode`,`dealer`,`dealerLevel`,`unitOfMeasurement`,`recordRide`,`doNotDisturb`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // A null getter value is bound as SQL NULL rather than passed to bindString; the same
        // pattern repeats for each string column.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEmail());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhone());
        }
        if (value.getCountry() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCountry());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAddress());
        }
        if (value.getVatNumber() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVatNumber());
        }
        if (value.getPostalCode() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPostalCode());
        }
        // Booleans are stored as integers, true as 1 and false as 0, and the cursor converter
        // reads any nonzero value back as true.
        final int _tmp;
        _tmp = value.isDealer() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        // Dealer level and unit of measurement are plain ints and go in unchanged.
        stmt.bindLong(11, value.getDealerLevel());
        stmt.bindLong(12, value.getUnitOfMeasurement());
        final int _tmp_1;
        _tmp_1 = value.recordRide() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.doNotDisturb() ? 1 : 0;
        stmt.bindLong(14, _tmp_2);
      }
    };
    this.__deletionAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // A null uid binds NULL, and since uid = NULL is never true in SQL, such a delete removes
        // no row.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
  }

  @Override
  public void insert(final User user) {
    // Fails fast when called inside a suspending transaction; the write then opens its own
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // write back.
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete for this user's uid. When no row has that uid, nothing changes and
      // no error is raised.
      __deletionAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<User> getAll() {
    // Returns every row, or an empty list when the table is empty, never null.
    final String _sql = "SELECT * FROM user";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryList(_statement);
  }

  /**
   * One bind argument per id, in an IN list.
   */
  @Override
  public List<User> loadAllByIds(final int[] userIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM user WHERE uid IN (");
    final int _inputSize = userIds.length;
    // For userIds {3, 7} this builds SELECT * FROM user WHERE uid IN (?,?). It then acquires a
    // query with two arguments and binds 3 at position 1 and 7 at position 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    return __queryList(_statement);
  }

  @Override
  public User findById(final String uid) {
    // LIMIT 1 stops at the first match, so at most one User comes back, and no match gives null.
    final String _sql = "SELECT * FROM user WHERE uid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid is bound as NULL, and uid = NULL is never true, so the lookup then returns null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return __queryOne(_statement);
  }

  /**
   * The phone as stored (the one the user signed in with), or null when no row has it.
   */
  @Override
  public User findByPhone(final String phone) {
    final String _sql = "SELECT * FROM user WHERE phone = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null phone binds NULL, which matches no row, so the result is null.
    if (phone == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phone);
    }
    return __queryOne(_statement);
  }

  // Runs the query and builds one User per row in cursor order, in a list sized from getCount up
  // front. No rows gives an empty list.
  private List<User> __queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<User> _result = new ArrayList<User>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_entitiesUser(_cursor));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even when a row fails to
      // convert. The query must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  // Works like __queryList but converts only the first row and ignores any further rows; with no
  // row at all it returns null.
  private User __queryOne(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final User _result;
      if (_cursor.moveToFirst()) {
        _result = __entityCursorConverter_entitiesUser(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Builds a User from the cursor's current row, so the caller must have moved the cursor onto a
  // row first. Columns are found by name, so the select may list them in any order, but
  // getColumnIndexOrThrow throws when any of the fourteen is missing.
  private User __entityCursorConverter_entitiesUser(final Cursor _cursor) {
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
    final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
    final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
    final int _cursorIndexOfVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "vatNumber");
    final int _cursorIndexOfPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postalCode");
    final int _cursorIndexOfDealer = CursorUtil.getColumnIndexOrThrow(_cursor, "dealer");
    final int _cursorIndexOfDealerLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "dealerLevel");
    final int _cursorIndexOfUnitOfMeasurement = CursorUtil.getColumnIndexOrThrow(_cursor, "unitOfMeasurement");
    final int _cursorIndexOfRecordRide = CursorUtil.getColumnIndexOrThrow(_cursor, "recordRide");
    final int _cursorIndexOfDoNotDisturb = CursorUtil.getColumnIndexOrThrow(_cursor, "doNotDisturb");
    final User _item;
    _item = new User();
    final String _tmpUid;
    // A NULL string column becomes a null field and is not read with getString.
    if (_cursor.isNull(_cursorIndexOfUid)) {
      _tmpUid = null;
    } else {
      _tmpUid = _cursor.getString(_cursorIndexOfUid);
    }
    _item.setUid(_tmpUid);
    final String _tmpFirstName;
    if (_cursor.isNull(_cursorIndexOfFirstName)) {
      _tmpFirstName = null;
    } else {
      _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
    }
    _item.setFirstName(_tmpFirstName);
    final String _tmpLastName;
    if (_cursor.isNull(_cursorIndexOfLastName)) {
      _tmpLastName = null;
    } else {
      _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
    }
    _item.setLastName(_tmpLastName);
    final String _tmpEmail;
    if (_cursor.isNull(_cursorIndexOfEmail)) {
      _tmpEmail = null;
    } else {
      _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
    }
    _item.setEmail(_tmpEmail);
    final String _tmpPhone;
    if (_cursor.isNull(_cursorIndexOfPhone)) {
      _tmpPhone = null;
    } else {
      _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
    }
    _item.setPhone(_tmpPhone);
    final String _tmpCountry;
    if (_cursor.isNull(_cursorIndexOfCountry)) {
      _tmpCountry = null;
    } else {
      _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
    }
    _item.setCountry(_tmpCountry);
    final String _tmpAddress;
    if (_cursor.isNull(_cursorIndexOfAddress)) {
      _tmpAddress = null;
    } else {
      _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
    }
    _item.setAddress(_tmpAddress);
    final String _tmpVatNumber;
    if (_cursor.isNull(_cursorIndexOfVatNumber)) {
      _tmpVatNumber = null;
    } else {
      _tmpVatNumber = _cursor.getString(_cursorIndexOfVatNumber);
    }
    _item.setVatNumber(_tmpVatNumber);
    final String _tmpPostalCode;
    if (_cursor.isNull(_cursorIndexOfPostalCode)) {
      _tmpPostalCode = null;
    } else {
      _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
    }
    _item.setPostalCode(_tmpPostalCode);
    final boolean _tmpDealer;
    final int _tmp;
    _tmp = _cursor.getInt(_cursorIndexOfDealer);
    // Any nonzero integer reads as true, matching the 1 and 0 that bind writes; for example, a
    // stored 1 gives setDealer(true).
    _tmpDealer = _tmp != 0;
    _item.setDealer(_tmpDealer);
    final int _tmpDealerLevel;
    _tmpDealerLevel = _cursor.getInt(_cursorIndexOfDealerLevel);
    _item.setDealerLevel(_tmpDealerLevel);
    final int _tmpUnitOfMeasurement;
    _tmpUnitOfMeasurement = _cursor.getInt(_cursorIndexOfUnitOfMeasurement);
    _item.setUnitOfMeasurement(_tmpUnitOfMeasurement);
    final boolean _tmpRecordRide;
    final int _tmp_1;
    _tmp_1 = _cursor.getInt(_cursorIndexOfRecordRide);
    _tmpRecordRide = _tmp_1 != 0;
    _item.setRecordRide(_tmpRecordRide);
    final boolean _tmpDoNotDisturb;
    final int _tmp_2;
    _tmp_2 = _cursor.getInt(_cursorIndexOfDoNotDisturb);
    _tmpDoNotDisturb = _tmp_2 != 0;
    _item.setDoNotDisturb(_tmpDoNotDisturb);
    return _item;
  }
}
