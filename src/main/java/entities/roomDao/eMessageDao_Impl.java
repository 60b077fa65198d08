/*
 * Maps eMessage objects to rows of the eMessage table and back through Room. Insert and update
 * share __bindeMessage to fill the seven columns in positions 1 to 7. Update then binds the id
 * again at 8 for its WHERE clause, and delete binds only the id. A shared prepared statement
 * removes every row of one uid. Reads bind their argument to a RoomSQLiteQuery and pass it to
 * __queryList or __queryOne, which convert rows with the shared cursor converter and free the
 * cursor and query afterwards; each write runs in its own transaction.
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

import entities.eMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the eMessage table (emergency contacts), keyed by the Firestore document id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class eMessageDao_Impl implements eMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<eMessage> __insertionAdapterOfeMessage;

  private final EntityDeletionOrUpdateAdapter<eMessage> __deletionAdapterOfeMessage;

  // Overwrites the row whose id matches the object's id. The id column is set to that same value,
  // so the key does not change.
  private final EntityDeletionOrUpdateAdapter<eMessage> __updateAdapterOfeMessage;

  // One compiled DELETE by uid, acquired and released around each deleteUsersEMessages call so
  // that it can be reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteUsersEMessages;

  public eMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfeMessage = new EntityInsertionAdapter<eMessage>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: the enable switch stores the whole contact again under the same id.
        return "INSERT OR REPLACE INTO `eMessage` (`id`,`firstName`,`lastName`,`phone`,`uid`,`enable`,`emergencyNumber`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, eMessage value) {
        __bindeMessage(stmt, value);
      }
    };
    this.__deletionAdapterOfeMessage = new EntityDeletionOrUpdateAdapter<eMessage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `eMessage` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, eMessage value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfeMessage = new EntityDeletionOrUpdateAdapter<eMessage>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint conflict stops this statement and throws. An id that matches
        // no row changes nothing.
        return "UPDATE OR ABORT `eMessage` SET `id` = ?,`firstName` = ?,`lastName` = ?,`phone` = ?,`uid` = ?,`enable` = ?,`emergencyNumber` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, eMessage value) {
        // Positions 1 to 7 come from the shared binder. Position 8 repeats the id for the WHERE
        // clause, so the row is found by the id it already has.
        __bindeMessage(stmt, value);
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteUsersEMessages = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM eMessage WHERE uid = ?";
        return _query;
      }
    };
  }

  // Fills positions 1 to 7 in the column order of both the insert list and the update SET list,
  // with null strings bound as NULL. Changing the column order in either query means changing this
  // method too.
  private static void __bindeMessage(SupportSQLiteStatement stmt, eMessage value) {
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getId());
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
    if (value.getPhone() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getPhone());
    }
    if (value.getUid() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getUid());
    }
    // enable and emergencyNumber are written only as 1 or 0, which the queries that filter on
    // enable = 1 and emergencyNumber = 0 or 1 rely on.
    final int _tmp;
    _tmp = value.isEnable() ? 1 : 0;
    stmt.bindLong(6, _tmp);
    final int _tmp_1;
    _tmp_1 = value.isEmergencyNumber() ? 1 : 0;
    stmt.bindLong(7, _tmp_1);
  }

  @Override
  public void inser(final eMessage eMessage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A thrown insert skips setTransactionSuccessful, so endTransaction rolls it back.
      __insertionAdapterOfeMessage.insert(eMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final eMessage eMessage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns how many rows changed, and that count is ignored here, so an update of zero
      // rows is not an error.
      __updateAdapterOfeMessage.handle(eMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final eMessage eMessage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfeMessage.handle(eMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUsersEMessages(final String uid) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared holder and bound before the transaction starts.
    // Releasing it in finally hands it back for the next call even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUsersEMessages.acquire();
    int _argIndex = 1;
    // A null uid binds NULL, which matches no row, so nothing is deleted.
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
      __preparedStmtOfDeleteUsersEMessages.release(_stmt);
    }
  }

  @Override
  public List<eMessage> getAll() {
    final String _sql = "SELECT * FROM eMessage";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryList(_statement);
  }

  @Override
  public eMessage getUsereMessageEmergencyNumber(final String uid) {
    // When a user has more than one contact flagged as the emergency number, LIMIT 1 keeps the
    // first row the database returns. With none flagged the result is null.
    final String _sql = "SELECT * FROM eMessage WHERE uid = ? AND emergencyNumber = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return __queryOne(_statement);
  }

  @Override
  public List<eMessage> getAllUsereMessageNotEmergencyNumber(final String uid) {
    // The other side of the query above: the user's contacts whose flag is 0, or an empty list
    // when there are none.
    final String _sql = "SELECT * FROM eMessage WHERE uid = ? AND emergencyNumber = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return __queryList(_statement);
  }

  /**
   * The user's contacts whose switch is on; the vest's emergency call counts as ON when any is.
   */
  @Override
  public List<eMessage> getEnableMessages(final String uid) {
    final String _sql = "SELECT * FROM eMessage WHERE enable = 1 AND uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return __queryList(_statement);
  }

  @Override
  public eMessage geteMessage(final String id) {
    // There is no LIMIT here, but __queryOne reads only the first row, so the result is one
    // contact or null.
    final String _sql = "SELECT * FROM eMessage WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    return __queryOne(_statement);
  }

  // Reads every row into a list sized from getCount. No rows gives an empty list, never null.
  private List<eMessage> __queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<eMessage> _result = new ArrayList<eMessage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_entitieseMessage(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Converts only the first row and returns null when the query yields none; the cursor and query
  // are freed in finally either way.
  private eMessage __queryOne(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final eMessage _result;
      if (_cursor.moveToFirst()) {
        _result = __entityCursorConverter_entitieseMessage(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Builds one eMessage from the current row, looking columns up by name; getColumnIndexOrThrow
  // throws when any of the seven is missing. NULL strings stay null, and each flag is true for any
  // nonzero value; for example, a stored 1 gives setEnable(true).
  private eMessage __entityCursorConverter_entitieseMessage(final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
    final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
    final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
    final int _cursorIndexOfEmergencyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "emergencyNumber");
    final eMessage _item;
    _item = new eMessage();
    final String _tmpId;
    if (_cursor.isNull(_cursorIndexOfId)) {
      _tmpId = null;
    } else {
      _tmpId = _cursor.getString(_cursorIndexOfId);
    }
    _item.setId(_tmpId);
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
    final String _tmpPhone;
    if (_cursor.isNull(_cursorIndexOfPhone)) {
      _tmpPhone = null;
    } else {
      _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
    }
    _item.setPhone(_tmpPhone);
    final String _tmpUid;
    if (_cursor.isNull(_cursorIndexOfUid)) {
      _tmpUid = null;
    } else {
      _tmpUid = _cursor.getString(_cursorIndexOfUid);
    }
    _item.setUid(_tmpUid);
    final boolean _tmpEnable;
    final int _tmp;
    _tmp = _cursor.getInt(_cursorIndexOfEnable);
    _tmpEnable = _tmp != 0;
    _item.setEnable(_tmpEnable);
    final boolean _tmpEmergencyNumber;
    final int _tmp_1;
    _tmp_1 = _cursor.getInt(_cursorIndexOfEmergencyNumber);
    _tmpEmergencyNumber = _tmp_1 != 0;
    _item.setEmergencyNumber(_tmpEmergencyNumber);
    return _item;
  }
}
