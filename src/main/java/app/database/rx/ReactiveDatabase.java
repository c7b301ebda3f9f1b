package app.database.rx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.SqlDatabase;

import e.d_2;
import e.l.n;
import e.m.a.b_2;
import e.m.a.h;
import e.m.e.l;
import e.m.e.q;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.schedulers.Schedulers;

public abstract class ReactiveDatabase extends SqlDatabase {
  /**
   * Shared by all instances; every insert, update or delete on any instance notifies each subject
   * here.
   */
  public static List<e.p.a_2<String>> subscriptions = new ArrayList<>();

  public ReactiveDatabase(Context context, String dbName, int dbVersion) {
    super(context, dbName, dbVersion);
  }

  public d_2<Cursor> queryReactive(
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
    e.p.a_2<String> subject = new e.p.a_2<>(new e.p.a_2.b_2<>());
    subscriptions.add(subject);
    // "*" comes first and passes the filter for any table; the subject then
    // receives the names of changed tables
    Object[] sources = {new l<>("*"), subject};
    int length = sources.length;
    d_2 source;
    if (length == 0) {
      source = b_2.c;
    } else if (length == 1) {
      source = new l<>(sources[0]);
    } else {
      source = d_2.a(new h(sources));
    }
    ReactiveDatabase self = this;
    // The predicate below accepts the initial "*" and names in tables; any other changed table
    // gives false.
    return source
        .a(q.INSTANCE)
        .b((n) x -> tables.contains(x) || x.equals("*"))
        .a(timeoutMs, TimeUnit.MILLISECONDS)
        .c((n) x -> self.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit))
        .a(
            (e.l.a_2) () -> {
              if (((e.p.a_2.a_3[]) subject.c.get()).length == 0) {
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
  public long insert(String table, ContentValues values, int restrictTo) {
    long id = super.insert(table, values, restrictTo);
    // Notifies even when insert returned -1.
    notifyChanged(table);
    return id;
  }

  /**
   * Runs on each write for every registered subject, on the calling thread through
   * Schedulers.immediate.
   */
  public final void notifyChanged(String tableName) {
    for (e.p.a_2<String> subject : subscriptions) {
      d_2.a(
              (d_2.a_2) o -> {
                e.h subscriber = (e.h) o;
                try {
                  if (!subscriber.b.c) subscriber.b(tableName);
                } catch (Exception ex) {
                  subscriber.a(ex);
                }
              })
          .b(Schedulers.immediate())
          .a(Schedulers.immediate())
          .a(subject);
    }
  }
}
