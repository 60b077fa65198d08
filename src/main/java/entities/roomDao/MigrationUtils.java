package entities.roomDao;

import android.database.Cursor;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Version steps of the Room database, 1 to 11. The layouts before version 11 are not recorded, so
 * steps up to 10 change nothing and the last step, which every upgrade ends with, brings each table
 * to the version-11 layout of AppDatabase_Impl, keeping the rows and the columns both layouts share.
 * Room then checks the result against that layout.
 */
public class MigrationUtils {

    public static final Migration MIGRATION_1_2 = new EmptyMigration(1, 2);
    public static final Migration MIGRATION_2_3 = new EmptyMigration(2, 3);
    public static final Migration MIGRATION_3_4 = new EmptyMigration(3, 4);
    public static final Migration MIGRATION_4_5 = new EmptyMigration(4, 5);
    public static final Migration MIGRATION_5_6 = new EmptyMigration(5, 6);
    public static final Migration MIGRATION_6_7 = new EmptyMigration(6, 7);
    public static final Migration MIGRATION_7_8 = new EmptyMigration(7, 8);
    public static final Migration MIGRATION_8_9 = new EmptyMigration(8, 9);
    public static final Migration MIGRATION_9_10 = new EmptyMigration(9, 10);

    public static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            for (int i = 0; i < AppDatabase_Impl.TABLE_NAMES.length; i++) {
                rebuildTable(database, AppDatabase_Impl.TABLE_NAMES[i], AppDatabase_Impl.CREATE_TABLES[i]);
            }
        }
    };

    private static class EmptyMigration extends Migration {
        EmptyMigration(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(SupportSQLiteDatabase database) {
        }
    }

    /**
     * A missing table is created. An existing one is renamed, created anew and refilled: shared
     * columns are copied, a NULL or missing value of a NOT NULL column becomes 0, other new
     * columns stay NULL.
     */
    private static void rebuildTable(SupportSQLiteDatabase database, String table, String createTable) {
        Set<String> oldColumns = columnNames(database, table);
        if (oldColumns.isEmpty()) {
            database.execSQL(createTable);
            return;
        }
        database.execSQL("ALTER TABLE `" + table + "` RENAME TO `" + table + "_old`");
        database.execSQL(createTable);
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        Cursor cursor = database.query("PRAGMA table_info(`" + table + "`)");
        try {
            while (cursor.moveToNext()) {
                String column = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                boolean notNull = cursor.getInt(cursor.getColumnIndexOrThrow("notnull")) != 0;
                if (columns.length() > 0) {
                    columns.append(',');
                    values.append(',');
                }
                columns.append('`').append(column).append('`');
                if (oldColumns.contains(column)) {
                    values.append(notNull ? "IFNULL(`" + column + "`, 0)" : "`" + column + "`");
                } else {
                    values.append(notNull ? "0" : "NULL");
                }
            }
        } finally {
            cursor.close();
        }
        database.execSQL("INSERT OR REPLACE INTO `" + table + "` (" + columns + ") SELECT " + values + " FROM `" + table + "_old`");
        database.execSQL("DROP TABLE `" + table + "_old`");
    }

    private static Set<String> columnNames(SupportSQLiteDatabase database, String table) {
        Set<String> names = new HashSet<>();
        Cursor cursor = database.query("PRAGMA table_info(`" + table + "`)");
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            cursor.close();
        }
        return names;
    }
}
