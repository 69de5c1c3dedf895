/*
 * Wraps a writable database whose transaction begins in the constructor; every read hands that
 * same database to the manager, so it runs inside the transaction.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

// This class will keep open a transaction to the database
// until close() is called.
public class DatabaseTransaction implements EventStore {

  final DatabaseManager manager;
  protected SQLiteDatabase database;

  public DatabaseTransaction(DatabaseManager manager) {
    this.manager = manager;
    database = manager.getWritableDatabase();
    database.beginTransaction();
  }

  @Override
  public void markSuccessful() {
    // Without this call before close, ending the transaction rolls its changes back instead of
    // committing them.
    database.setTransactionSuccessful();
  }

  @Override
  public void close() {
    try {
      database.endTransaction();
    } finally {
      // Clearing the handle in finally drops it even when ending the transaction throws.
      database = null;
    }
  }

  @Override
  public String readString(String id) {
    return manager.readString(database, id);
  }

  @Override
  public List<JSONObject> getRecords() {
    return manager.getRecords(database);
  }

  @Override
  public int getCount() {
    return manager.getCount(database);
  }

  @Override
  public JSONObject getLastRecord() {
    return manager.getLastRecord(database);
  }
}
