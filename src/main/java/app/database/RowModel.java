/*
 * Turns a row model's fields into ContentValues for the given columns, and declares how cursor
 * values are bound back into it. buildValues maps each known column name to a field of WebApp, so
 * it only works on instances of that class. A name outside the switch keeps value null and is
 * written as an explicit NULL.
 */
package app.database;

import android.content.ContentValues;

import app.webapp.WebApp;

public abstract class RowModel {
  /** Marker; a column whose value equals it is left out of the built values. */
  public static final NullSentinel NULL_SENTINEL = new NullSentinel();

  /**
   * Dao.readList calls this once per column per row; for a non-blob column only the argument
   * matching its SQLite type is non-null.
   */
  public abstract void bindValues(
      String col, Long numberValue, Double realValue, String stringValue, byte[] blobValue);

  public ContentValues buildValues(String[] columns) {
    ContentValues values = new ContentValues();
    for (String col : columns) {
      Object value = null;
      switch (col) {
        case "_id":
          value = ((WebApp)this).id;
          break;
        case "name":
          value = ((WebApp)this).name;
          break;
        case "usage":
          value = ((WebApp)this).usage;
          break;
        case "url":
          value = ((WebApp)this).url;
          break;
        case "cert_issued_by":
          value = ((WebApp)this).certIssuedBy;
          break;
        case "cert_issued_to":
          value = ((WebApp)this).certIssuedTo;
          break;
        case "cert_valid_from":
          value = ((WebApp)this).certValidFrom;
          break;
        case "cert_valid_to":
          value = ((WebApp)this).certValidTo;
          break;
        case "sort_order":
          value = ((WebApp)this).sortOrder;
          break;
        case "flags":
          value = ((WebApp)this).flags;
          break;
      }
      // NullSentinel declares no equals, so only the shared NULL_SENTINEL object itself is
      // skipped; a value of a type not listed below is silently dropped.
      if (!NULL_SENTINEL.equals(value)) {
        if (value == null) values.putNull(col);
        else if (value instanceof Integer) values.put(col, (Integer) value);
        else if (value instanceof Long) values.put(col, (Long) value);
        else if (value instanceof Float) values.put(col, (Float) value);
        else if (value instanceof Double) values.put(col, (Double) value);
        else if (value instanceof String) values.put(col, (String) value);
        else if (value instanceof Byte) values.put(col, (Byte) value);
        else if (value instanceof Boolean) values.put(col, (Boolean) value);
        else if (value instanceof Short) values.put(col, (Short) value);
        else if (value instanceof byte[]) values.put(col, (byte[]) value);
      }
    }
    return values;
  }

  /** Marker type for NULL_SENTINEL. */
  public static class NullSentinel {}
}
