package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads and writes one table through the database's counted connection.
 */
public abstract class Dao<T extends RowModel> {
  public SqlDatabase database;

  public Dao(SqlDatabase database) {
    this.database = database;
  }

  /**
   * Remember to call close() when finished. Use a finally block to ensure it is called.
   */
  public Cursor queryCursor(
      String[] columns,
      String selection,
      String[] selectionArgs,
      String groupBy,
      String having,
      String orderBy,
      String limit) {
    return this.database.query(
        tableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }

  /** Runs the query and reads all rows; the cursor is closed afterwards. */
  public ArrayList<T> queryAll(
      String[] columns,
      String selection,
      String[] selectionArgs,
      String groupBy,
      String having,
      String orderBy,
      String limit) {
    Cursor cursor =
        this.database.query(
            tableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    ArrayList<T> list = readList(cursor);
    cursor.close();
    return list;
  }

  /** Runs the query and reads all rows; the cursor is closed afterwards. */
  public ArrayList<T> query(
      String[] columns, String selection, String[] selectionArgs, String sortOrder) {
    Cursor cursor = queryCursor(columns, selection, selectionArgs, null, null, sortOrder, null);
    ArrayList<T> list = readList(cursor);
    cursor.close();
    return list;
  }

  public abstract String tableName();

  /**
   * Column keys read from the cursor.
   *
   * @return column keys bound to each item.
   */
  public abstract String[] columns();

  /**
   * Creates a new item that the values of the current cursor row are bound to.
   *
   * @return new item binding values with cursor.
   */
  public abstract T newItem();

  /**
   * One item per row, bound once for each name in columns(); a null item skips the row, names
   * missing from the cursor are not bound, and an empty cursor gives an empty list.
   */
  public ArrayList<T> readList(Cursor cursor) {
    ArrayList<T> list = new ArrayList<>();
    T item;
    Object value;
    if (cursor.moveToFirst()) {
      int pos;
      while (!cursor.isAfterLast()) {
        // If binding moved the cursor, the walk resumes at the row after this saved position.
        pos = cursor.getPosition();
        item = newItem();
        if (item != null) {
          for (String col : columns()) {
            int index = cursor.getColumnIndex(col);
            value = null;
            if (index != -1) {
              switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                  // INTEGER always arrives as Long and FLOAT as Double, whatever the declared
                  // column type.
                  value = cursor.getLong(index);
                  break;
                case Cursor.FIELD_TYPE_FLOAT:
                  value = cursor.getDouble(index);
                  break;
                case Cursor.FIELD_TYPE_STRING:
                  value = cursor.getString(index);
                  break;
                // continue skips the shared bindValues call below, so a blob is bound only once.
                case Cursor.FIELD_TYPE_BLOB:
                  item.bindValues(col, null, null, null, cursor.getBlob(index));
                  continue;
              }
              // A NULL column leaves value null, so every value argument is null.
              item.bindValues(
                  col, Long.class.isInstance(value) ? (Long) value : null,
                  Double.class.isInstance(value) ? (Double) value : null, String.class.isInstance(value)
                          ? (String) value
                          : null, null);
            }
          }
          list.add(item);
        }
        if (pos == cursor.getPosition()) cursor.moveToNext();
        else cursor.moveToPosition(pos + 1);
      }
    }
    return list;
  }

  public long insert(ContentValues values) {
    long id = -1;
    // A row that fails validate is not inserted and gives -1, the same result as a failed insert.
    if (validate(values)) id = this.database.insert(tableName(), values, SQLiteDatabase.CONFLICT_NONE);
    return id;
  }

  /**
   * Ensure that required data is provided.
   *
   * @param values data to be persisted
   * @return true if validation succeeded
   */
  public abstract boolean validate(ContentValues values);
}
