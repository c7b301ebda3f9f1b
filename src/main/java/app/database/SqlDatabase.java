/*
 * Keeps one SQLiteOpenHelper per database file and a count of its users, so the SQLiteDatabase
 * stays open while any cursor or write is in progress and closes when the last user releases it.
 * Reads acquire the database and return a CloseAwareCursor that releases it on close, while
 * inserts, deletes and updates acquire and release around the call. The helper's schema and
 * lifecycle callbacks are forwarded to overridable methods of the instance that created the
 * helper. All of this bookkeeping is guarded by the single static LOCK.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SqlDatabase {

  /**
   * Keyed by absolute database path; no code here removes an entry.
   */
  public static final ConcurrentHashMap<String, DatabaseHelper> OPEN_HELPERS =
      new ConcurrentHashMap<>();
  public static final Object LOCK = new Object();
  public DatabaseHelper helper;
  public SQLiteDatabase database;

  @SuppressWarnings("SameParameterValue")
  public SqlDatabase(Context context, String dbName, int dbVersion) {
    String path = context.getApplicationContext().getDatabasePath(dbName).getAbsolutePath();

    // one helper per database file, shared by all instances opening that file
    synchronized (LOCK) {
      this.helper = OPEN_HELPERS.get(path);
      if (this.helper == null) {
        this.helper = new DatabaseHelper(context, dbName, dbVersion, this);
        OPEN_HELPERS.put(path, this.helper);
      }
      // Opens the database without counting a user, so openCount stays at zero until
      // acquireDatabase is called.
      this.database = this.helper.getWritableDatabase();
    }
  }

  public static class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The first SqlDatabase that opened this file; later instances that share the helper never
     * receive the callbacks.
     */
    public SqlDatabase owner;
    /**
     * Shared by every instance that uses this helper, so users of all of them count toward closing
     * the database.
     */
    public AtomicInteger openCount = new AtomicInteger(0);

    public DatabaseHelper(Context context, String name, int version, SqlDatabase owner) {
      super(context, name, null, version);
      this.owner = owner;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
      this.owner.onConfigureDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      this.owner.onCreateSchema(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      this.owner.onDowngradeDatabase();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      this.owner.onOpenDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      this.owner.onUpgradeSchema(db, oldVersion, newVersion);
    }
  }

  /** Counts one more user of the database; pair with {@link #releaseDatabase()}. */
  public SQLiteDatabase acquireDatabase() {
    SQLiteDatabase db = null;
    synchronized (LOCK) {
      this.helper.openCount.incrementAndGet();
      // Reopens after a release closed the database; the null check covers the field being cleared
      // at zero.
      if (this.database == null || !this.database.isOpen()) {
        this.database = this.helper.getWritableDatabase();
      }
      db = this.database;
    }
    return db;
  }

  /** Closes the database once the last user released it; returns true if it was the last. */
  public boolean releaseDatabase() {
    int count = 0;
    synchronized (LOCK) {
      // The count never goes below zero. For example, two open cursors give 2; the first close
      // leaves 1 and the database open, and the second gives 0 and closes it.
      if (helper.openCount.get() > 0) count = this.helper.openCount.decrementAndGet();
      else count = this.helper.openCount.get();
      if (count == 0) {
        try {
          // Any open transaction is ended before closing. A release when database is already null
          // throws NullPointerException, which is caught and printed.
          if (this.database.inTransaction()) this.database.endTransaction();
          if (this.database.isOpen()) this.database.close();
          this.database = null;
        } catch (IllegalStateException | NullPointerException e) {
          e.printStackTrace();
        }
      }
    }
    return count == 0;
  }

  public void onConfigureDatabase() {}

  public abstract void onCreateSchema(SQLiteDatabase db);

  public void onDowngradeDatabase() {}

  public void onOpenDatabase() {}

  public abstract void onUpgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion);

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    SQLiteDatabase db = this.acquireDatabase();
    // The returned cursor owns this acquire, which is released only when the caller closes the
    // cursor.
    return new CloseAwareCursor(db.rawQuery(sql, selectionArgs), this);
  }

  public Cursor query(
      String table,
      String[] columns,
      String selection,
      String[] selectionArgs,
      String groupBy,
      String having,
      String orderBy,
      String limit) {

    SQLiteDatabase db = this.acquireDatabase();
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(table);
    return new CloseAwareCursor(
        builder.query(db, columns, selection, selectionArgs, groupBy, having, orderBy, limit), this);
  }

  public long insert(String table, ContentValues values, int conflictAlgorithm) {
    long id = -1;
    SQLiteDatabase db = this.acquireDatabase();
    try {
      id = db.insertWithOnConflict(table, null, values, conflictAlgorithm);
    } finally {
      // Released in finally, so a failing insert still drops its count.
      releaseDatabase();
    }
    return id;
  }

  public int delete(String table, String whereClause, String[] whereArgs) {
    int rowsAffected = 0;
    SQLiteDatabase db = this.acquireDatabase();
    try {
      rowsAffected = db.delete(table, whereClause, whereArgs);
    } finally {
      releaseDatabase();
    }
    return rowsAffected;
  }

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    return updateWithOnConflict(table, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_NONE);
  }

  public int updateWithOnConflict(
      String table, ContentValues values, String whereClause, String[] whereArgs, int onConflict) {
    int rowsAffected = 0;
    SQLiteDatabase db = this.acquireDatabase();
    try {
      rowsAffected = db.updateWithOnConflict(table, values, whereClause, whereArgs, onConflict);
    } finally {
      releaseDatabase();
    }
    return rowsAffected;
  }
}
