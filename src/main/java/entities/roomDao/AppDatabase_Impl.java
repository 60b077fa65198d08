/*
 * Declares and opens the app's SQLite database through Room. createOpenHelper wraps a delegate
 * that creates and drops the five tables listed in TABLE_NAMES and CREATE_TABLES, records
 * IDENTITY_HASH in room_master_table, and checks each table's columns against maps in
 * onValidateSchema. The same TABLE_NAMES list drives dropping, clearing and invalidation tracking,
 * so a table added to one place must appear in all of them. CREATE_TABLES and the column maps in
 * onValidateSchema must describe the same columns, since existing databases are checked against
 * the maps. Each DAO accessor lazily creates one implementation per database under the instance
 * lock and returns it on every later call.
 */
package entities.roomDao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room database, version 11, that Room.databaseBuilder finds by name. Five tables, one per
 * entity; each DAO is created on first use and kept.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Handed to RoomOpenHelper.Delegate, which compares it with the version stored in the SQLite
  // file to decide whether to create, migrate or just open the database.
  static final int VERSION = 11;

  /**
   * Changes with the schema below; Room refuses to open a database written with another hash at
   * the same version.
   */
  static final String IDENTITY_HASH = "3674caf841e9618805e461381092eb4d";

  // Used by dropAllTables, clearAllTables and the invalidation tracker; adding a table means
  // adding its name here and its CREATE statement at the same index of CREATE_TABLES.
  static final String[] TABLE_NAMES = {"techAir", "techAirBlue", "ride", "user", "eMessage"};

  /**
   * The CREATE statement of each table, in TABLE_NAMES order. techAir and techAirBlue hold the
   * columns their kept DAOs write; Strings are TEXT, int/long/boolean INTEGER NOT NULL, double
   * REAL NOT NULL.
   */
  static final String[] CREATE_TABLES = {
      "CREATE TABLE IF NOT EXISTS `techAir` (`id` TEXT NOT NULL, `serialNumber` TEXT, `uid` TEXT, `macAddress` TEXT, `firmware` TEXT, `firmware_tech10_display` TEXT, `name` TEXT, `techStyle` INTEGER NOT NULL, `techColor` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `bleVersion` INTEGER NOT NULL, `techVariant` INTEGER NOT NULL, `techAirType` INTEGER NOT NULL, `numberOfDeployments` INTEGER NOT NULL, `inflator_1` TEXT, `inflator_2` TEXT, `workingMinutes` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `techAirBlue` (`id` TEXT NOT NULL, `serialNumber` TEXT, `inflator_1` TEXT, `inflator_2` TEXT, `isRed` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `ride` (`serverDataPath` TEXT, `id` TEXT NOT NULL, `name` TEXT, `uid` TEXT, `description` TEXT, `image` TEXT, `motorcycleModel` TEXT, `serialNumber` TEXT, `timeStart` INTEGER NOT NULL, `timeLast` INTEGER NOT NULL, `lenght` REAL NOT NULL, `averageSpeed` REAL NOT NULL, `maxSpeed` REAL NOT NULL, `averageRoll` REAL NOT NULL, `maxRoll` REAL NOT NULL, `unitOfMeasurement` INTEGER NOT NULL, `syncState` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `user` (`uid` TEXT NOT NULL, `firstName` TEXT, `lastName` TEXT, `email` TEXT, `phone` TEXT, `country` TEXT, `address` TEXT, `vatNumber` TEXT, `postalCode` TEXT, `dealer` INTEGER NOT NULL, `dealerLevel` INTEGER NOT NULL, `unitOfMeasurement` INTEGER NOT NULL, `recordRide` INTEGER NOT NULL, `doNotDisturb` INTEGER NOT NULL, PRIMARY KEY(`uid`))",
      "CREATE TABLE IF NOT EXISTS `eMessage` (`id` TEXT NOT NULL, `firstName` TEXT, `lastName` TEXT, `phone` TEXT, `uid` TEXT, `enable` INTEGER NOT NULL, `emergencyNumber` INTEGER NOT NULL, PRIMARY KEY(`id`))"
  };

  // volatile, so that a DAO published under the lock by one thread is seen fully built by another
  // thread's unlocked read in the accessor; the four fields below work the same way.
  private volatile eMessageDao _eMessageDao;

  private volatile RideDao _rideDao;

  private volatile TechAirDao _techAirDao;

  private volatile UserDao _userDao;

  private volatile BlueTechAirDao _blueTechAirDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The delegate below supplies the per-table work, while RoomOpenHelper decides when to call it
    // by checking VERSION and IDENTITY_HASH on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(VERSION) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Runs only for a new or freshly dropped database; each statement uses IF NOT EXISTS, so a
        // table that is already present is left untouched.
        for (String _createTable : CREATE_TABLES) {
          db.execSQL(_createTable);
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 keeps a single row, which INSERT OR REPLACE overwrites on re-creation;
        // the hash is made only of hex digits, so splicing it into the SQL literal needs no
        // escaping.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        for (String _tableName : TABLE_NAMES) {
          // IF EXISTS lets the drop succeed even when a table was never created.
          db.execSQL("DROP TABLE IF EXISTS `" + _tableName + "`");
        }
        // mCallbacks is null when no callback was added to the builder, so it is read once into a
        // local and checked.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Tells each callback that the data was discarded, after every table is gone.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Runs after createAllTables, so callbacks see the new tables.
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set first, so the invalidation tracker and the callbacks can already use
        // the open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      /**
       * Run after migrations: every table must match the schema above exactly.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each map describes one table as its entity expects it: Column(name, SQL type, notNull,
        // primaryKeyPosition, default, origin); position 1 marks the single-column primary key,
        // and 0 any other column. The capacity of 17 equals techAir's column count.
        final HashMap<String, TableInfo.Column> _columnsTechAir = new HashMap<String, TableInfo.Column>(17);
        _columnsTechAir.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("serialNumber", new TableInfo.Column("serialNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("macAddress", new TableInfo.Column("macAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("firmware", new TableInfo.Column("firmware", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("firmware_tech10_display", new TableInfo.Column("firmware_tech10_display", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("techStyle", new TableInfo.Column("techStyle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("techColor", new TableInfo.Column("techColor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("bleVersion", new TableInfo.Column("bleVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("techVariant", new TableInfo.Column("techVariant", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("techAirType", new TableInfo.Column("techAirType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("numberOfDeployments", new TableInfo.Column("numberOfDeployments", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("inflator_1", new TableInfo.Column("inflator_1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("inflator_2", new TableInfo.Column("inflator_2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAir.put("workingMinutes", new TableInfo.Column("workingMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Validation stops at the first table that does not match, so the tables after it are not
        // checked and only one mismatch is reported.
        final RoomOpenHelper.ValidationResult _resultTechAir = __validateTable(db, "techAir", "entities.TechAir", _columnsTechAir);
        if (!_resultTechAir.isValid) {
          return _resultTechAir;
        }
        // Capacity 5, one entry per techAirBlue column.
        final HashMap<String, TableInfo.Column> _columnsTechAirBlue = new HashMap<String, TableInfo.Column>(5);
        _columnsTechAirBlue.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAirBlue.put("serialNumber", new TableInfo.Column("serialNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAirBlue.put("inflator_1", new TableInfo.Column("inflator_1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAirBlue.put("inflator_2", new TableInfo.Column("inflator_2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTechAirBlue.put("isRed", new TableInfo.Column("isRed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultTechAirBlue = __validateTable(db, "techAirBlue", "entities.TechAirBlue", _columnsTechAirBlue);
        if (!_resultTechAirBlue.isValid) {
          return _resultTechAirBlue;
        }
        // Capacity 17 for ride's columns; the names must match the CREATE statement exactly, since
        // TableInfo compares them as given.
        final HashMap<String, TableInfo.Column> _columnsRide = new HashMap<String, TableInfo.Column>(17);
        _columnsRide.put("serverDataPath", new TableInfo.Column("serverDataPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("motorcycleModel", new TableInfo.Column("motorcycleModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("serialNumber", new TableInfo.Column("serialNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("timeStart", new TableInfo.Column("timeStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("timeLast", new TableInfo.Column("timeLast", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("lenght", new TableInfo.Column("lenght", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("averageSpeed", new TableInfo.Column("averageSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("maxSpeed", new TableInfo.Column("maxSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("averageRoll", new TableInfo.Column("averageRoll", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("maxRoll", new TableInfo.Column("maxRoll", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("unitOfMeasurement", new TableInfo.Column("unitOfMeasurement", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRide.put("syncState", new TableInfo.Column("syncState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultRide = __validateTable(db, "ride", "entities.Ride", _columnsRide);
        if (!_resultRide.isValid) {
          return _resultRide;
        }
        // Capacity 14 for user's columns, keyed by uid rather than id.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(14);
        _columnsUser.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("vatNumber", new TableInfo.Column("vatNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("postalCode", new TableInfo.Column("postalCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("dealer", new TableInfo.Column("dealer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("dealerLevel", new TableInfo.Column("dealerLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("unitOfMeasurement", new TableInfo.Column("unitOfMeasurement", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("recordRide", new TableInfo.Column("recordRide", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("doNotDisturb", new TableInfo.Column("doNotDisturb", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultUser = __validateTable(db, "user", "entities.User", _columnsUser);
        if (!_resultUser.isValid) {
          return _resultUser;
        }
        // Capacity 7 for eMessage's columns.
        final HashMap<String, TableInfo.Column> _columnsEMessage = new HashMap<String, TableInfo.Column>(7);
        _columnsEMessage.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEMessage.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEMessage.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEMessage.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEMessage.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEMessage.put("enable", new TableInfo.Column("enable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEMessage.put("emergencyNumber", new TableInfo.Column("emergencyNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // eMessage is checked last, and its result is returned directly, whether valid or not.
        return __validateTable(db, "eMessage", "entities.eMessage", _columnsEMessage);
      }
    }, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the expected TableInfo with no foreign keys and no indices, reads the actual table from
  // db, and compares the two; a table that carries an index or foreign key would therefore differ.
  // A mismatch message starts like "user(entities.User)." and then shows both descriptions.
  private static RoomOpenHelper.ValidationResult __validateTable(final SupportSQLiteDatabase db,
      final String tableName, final String entityName, final Map<String, TableInfo.Column> columns) {
    final TableInfo _info = new TableInfo(tableName, columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
    final TableInfo _existing = TableInfo.read(db, tableName);
    if (!_info.equals(_existing)) {
      return new RoomOpenHelper.ValidationResult(false, tableName + "(" + entityName + ").\n"
              + " Expected:\n" + _info + "\n"
              + " Found:\n" + _existing);
    }
    // A valid result carries no message.
    return new RoomOpenHelper.ValidationResult(true, null);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views are declared, so the tracker watches only the five tables
    // directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLE_NAMES);
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and the VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All deletes run in one transaction, so a failure part way through leaves every table as it
    // was.
    try {
      super.beginTransaction();
      for (String _tableName : TABLE_NAMES) {
        _db.execSQL("DELETE FROM `" + _tableName + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, after the transaction ends: a full WAL checkpoint moves the changes into
      // the main file, and the query's cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction; if the caller holds an outer transaction,
      // endTransaction leaves it open and the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * No DAO needs a type converter.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(eMessageDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(RideDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(TechAirDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(UserDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(BlueTechAirDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The empty set matches getAutoMigrations, which also returns nothing.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * None: every version step is a manual migration (MigrationUtils).
   */
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public eMessageDao eMessageDao() {
    // Fast path without the lock once the DAO exists; the second null check inside
    // synchronized(this) makes concurrent first calls share a single instance.
    if (_eMessageDao != null) {
      return _eMessageDao;
    } else {
      synchronized(this) {
        if(_eMessageDao == null) {
          // Built with this database, so the DAO runs its queries on this instance.
          _eMessageDao = new eMessageDao_Impl(this);
        }
        return _eMessageDao;
      }
    }
  }

  @Override
  public RideDao rideDao() {
    // Same lazy, locked creation as eMessageDao, for RideDao_Impl.
    if (_rideDao != null) {
      return _rideDao;
    } else {
      synchronized(this) {
        if(_rideDao == null) {
          _rideDao = new RideDao_Impl(this);
        }
        return _rideDao;
      }
    }
  }

  @Override
  public TechAirDao techAirDao() {
    // Same lazy, locked creation as eMessageDao, for TechAirDao_Impl.
    if (_techAirDao != null) {
      return _techAirDao;
    } else {
      synchronized(this) {
        if(_techAirDao == null) {
          _techAirDao = new TechAirDao_Impl(this);
        }
        return _techAirDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Same lazy, locked creation as eMessageDao, for UserDao_Impl.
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
  public BlueTechAirDao blueTechAirDao() {
    // Same lazy, locked creation as eMessageDao, for BlueTechAirDao_Impl, which works on the
    // techAirBlue table.
    if (_blueTechAirDao != null) {
      return _blueTechAirDao;
    } else {
      synchronized(this) {
        if(_blueTechAirDao == null) {
          _blueTechAirDao = new BlueTechAirDao_Impl(this);
        }
        return _blueTechAirDao;
      }
    }
  }
}
