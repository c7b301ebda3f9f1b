package app.database.rx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.SqlDatabase;

import rx.Observable;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.schedulers.Schedulers;

public abstract class ReactiveDatabase extends SqlDatabase {
  /**
   * Shared by all instances; every insert, update or delete on any instance notifies each subject
   * here.
   * Copy on write, so queries may subscribe or unsubscribe on any thread while a write iterates.
   */
  public static List<PublishSubject<String>> subscriptions = new CopyOnWriteArrayList<>();

  public ReactiveDatabase(Context context, String dbName, int dbVersion) {
    super(context, dbName, dbVersion);
  }

  public Observable<Cursor> queryReactive(
      String table,
      String[] columns,
      String selection,
      String[] selectionArgs,
      String groupBy,
      String having,
      String orderBy,
      String limit,
      List<String> tableNames,
      int timeoutMs) {
    // Without explicit names, table is split on commas, so "a, b" watches both a and b.
    List<String> tables =
        tableNames == null ? Arrays.asList(table.split("\\s*,\\s*")) : tableNames;
    PublishSubject<String> subject = PublishSubject.create();
    subscriptions.add(subject);
    // "*" comes first and passes the filter for any table; the subject then
    // receives the names of changed tables
    // The predicate below accepts the initial "*" and names in tables; any other changed table
    // gives false.
    return subject
        .startWith("*")
        .filter(changedTable -> tables.contains(changedTable) || changedTable.equals("*"))
        .debounce(timeoutMs, TimeUnit.MILLISECONDS)
        .map(changedTable -> query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit))
        .doOnUnsubscribe(
            () -> {
              if (!subject.hasObservers()) {
                ReactiveDatabase.subscriptions.remove(subject);
              }
            });
  }

  @Override
  public int updateWithOnConflict(
      String table, ContentValues values, String whereClause, String[] whereArgs, int onConflict) {
    int rows = super.updateWithOnConflict(table, values, whereClause, whereArgs, onConflict);
    // Notifies even when no row changed, after the use count is released.
    notifyChanged(table);
    return rows;
  }

  @Override
  public int delete(String table, String whereClause, String[] whereArgs) {
    int rows = super.delete(table, whereClause, whereArgs);
    // Notifies even when no row was deleted.
    notifyChanged(table);
    return rows;
  }

  @Override
  public long insert(String table, ContentValues values, int conflictAlgorithm) {
    long id = super.insert(table, values, conflictAlgorithm);
    // Notifies even when insert returned -1.
    notifyChanged(table);
    return id;
  }

  /**
   * Runs on each write for every registered subject, on the calling thread.
   */
  public final void notifyChanged(String tableName) {
    for (PublishSubject<String> subject : subscriptions) {
      subject.onNext(tableName);
    }
  }
}
