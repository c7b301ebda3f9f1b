/*
 * Defines the SQLite schema in main.db at version 1, with a webapp table and a blacklist table,
 * through ReactiveDatabase's create and upgrade hooks. Creation runs both CREATE TABLE statements.
 * An upgrade drops both tables, and all their rows are lost.
 */
package app.webapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.database.rx.ReactiveDatabase;

import timber.log.Timber;

public class DatabaseHelper extends ReactiveDatabase {

  // Database Version
  private static final int DATABASE_VERSION = 1;

  // Database Name
  private static final String DATABASE_NAME = "main.db";

  public DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, DATABASE_VERSION);
  }

  @Override
  public void onCreateSchema(SQLiteDatabase db) {
    db.execSQL(CreateTableWebapp.SQL);
    db.execSQL(CreateTableBlacklist.SQL);
  }

  @Override
  public void onUpgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop older tables if they exist
    Timber.w("Upgrading database from version %d to %d, which will destroy all old data", oldVersion, newVersion);
    // This method only drops tables and creates none itself.
    db.execSQL("DROP TABLE IF EXISTS webapp");
    db.execSQL("DROP TABLE IF EXISTS blacklist");
  }

  public static class CreateTableWebapp {
    /**
     * name is UNIQUE, so inserting a second row with the same name fails. The certificate validity
     * bounds are stored as integers.
     */
    public static final String SQL = "CREATE TABLE webapp" +
      " (" +
        "_id"                       + " INTEGER PRIMARY KEY," +
        "name"                      + " TEXT UNIQUE," +
        "usage"                     + " INTEGER," +
        "sort_order"                + " INTEGER," +
        "flags"                     + " INTEGER," +
        "url"                       + " TEXT," +
        "cert_issued_by"            + " TEXT," +
        "cert_issued_to"            + " TEXT," +
        "cert_valid_from"           + " INTEGER," +
        "cert_valid_to"             + " INTEGER" +
      ");";
  }
  public static class CreateTableBlacklist {
    /**
     * domain is neither unique nor NOT NULL, which is why BlacklistTable.syncDomains queries
     * before each insert.
     */
    public static final String SQL = "CREATE TABLE blacklist" +
      " (" +
        "_id"                       + " INTEGER PRIMARY KEY,"
        + "domain"                  + " TEXT" +
      ");";
  }
}
