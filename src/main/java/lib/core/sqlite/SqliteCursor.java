package lib.core.sqlite;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * The rows of a query of SqliteDb.
 */
public class SqliteCursor extends CursorWrapper {

    SqliteCursor(Cursor cursor) {
        super(cursor);
    }
}
