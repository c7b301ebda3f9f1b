/*
 * Wraps a cursor so that closing it also releases one use of the SqlDatabase that opened it.
 */
package app.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class CloseAwareCursor extends CursorWrapper {
  public SqlDatabase database;

  public CloseAwareCursor(Cursor cursor, SqlDatabase database) {
    super(cursor);
    this.database = database;
  }

  @Override
  public void close() {
    super.close();
    this.database.releaseDatabase();
  }
}
