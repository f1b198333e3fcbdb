package lib.core.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * A database file opened read-only.
 */
public class SqliteDb {

    private SQLiteDatabase db;

    /**
     * False when the file is missing or not a database.
     */
    public boolean open(String path) {
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Null when the query fails.
     */
    public SqliteCursor query(String sql) {
        try {
            return new SqliteCursor(db.rawQuery(sql, null));
        } catch (SQLiteException e) {
            return null;
        }
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
