/*
 * Keeps an insertion-ordered, duplicate-free log of event entries, each a map with String keys,
 * and keeps it in sync through a SyncedStore and a bridge bound to the sync hub. The constructor
 * creates the store, registers the EntriesLoader, binds addEntry to the bridge, and then reloads.
 * addEvent converts a JSON event and adds it; each new entry is sent over the bridge with an
 * Adler32 checksum of all entries. The public methods that touch entries, and addEntry,
 * synchronize on this object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncedEventLog implements SyncedState
{
  private static final String logTag = SyncedEventLog.class.getSimpleName();
  private Bridge bridge;
  
  /**
   * The set drops entries equal as maps and keeps insertion order, which the checksum depends on.
   */
  private LinkedHashSet<Map<String, Object>> entries = new LinkedHashSet<>();
  private SyncedStore store;
  private ScopedTaskRunner runtime;

  public SyncedEventLog(DataSource dataSource, final ScopedTaskRunner runtime) {
    this.store = new SyncedStore(this, dataSource, runtime);
    this.runtime = runtime;

    // Registered before reset, so the reload can find the loader.
    this.store.register(SyncedStore.LOAD_KEY, new EntriesLoader(this));

    try {
      // getDeclaredMethod also finds the private addEntry; a failed lookup is only logged.
      bridge = new ObjectProxyBuilder(this).addMethod(strings[2], SyncedEventLog.class.getDeclaredMethod("addEntry", Map.class)).bind(runtime.getSyncHub());
    } catch (NoSuchMethodException e) {
      Logger.critical(logTag, strings[3], e);
    }
    reset();
  }

  /**
   * The entries are built in a new set and swapped in at the end, so a JSONException partway
   * through leaves the current entries unchanged.
   */
  synchronized void setEntriesFromJson(JSONArray jsonEntries) throws JSONException {
    LinkedHashSet<Map<String, Object>> entries = new LinkedHashSet<>();

    for (int i = 0; i < jsonEntries.length(); ++i) {
      Map<Object, Object> entry = JsonConverter.toMap(jsonEntries.getJSONObject(i));
      // Only entries whose keys are Strings are kept.
      entries.add(MiscUtils.filterByKeyType(entry, String.class));
    }

    this.entries = entries;
  }

  @Override
  public synchronized long getChecksum()
  {
    // Each entry's hash is fed in insertion order, so the same entries added in another order give
    // a different checksum.
    Adler32 adler = new Adler32();
    for (Map<String, Object> entry : entries) {
      ChecksumUtils.update(adler, ChecksumUtils.hash(entry));
    }
    return adler.getValue();
  }

  @Override
  public void flushPending() {
    // The hub is made ready before the store is flushed.
    runtime.getSyncHub().ensureReady();
    store.flush();
  }

  @Override
  public void reportChecksum()
  {
    runtime.getSyncHub().ensureReady();
    bridge.sendChecksum(getChecksum());
  }

  @Override
  public synchronized void reset()
  {
    store.reload();
  }

  final synchronized JSONArray toJsonArray()
  {
    JSONArray serialized = new JSONArray();
    for (Map<String, Object> entry : entries) {
      // Entries are serialized in insertion order.
      serialized.put(new JSONObject(entry));
    }

    return serialized;
  }

  public synchronized void addEvent(JSONObject event)
  {
    try {
      Map<Object, Object> jsonEvent = JsonConverter.toMap(event);
      addEntry(jsonEvent);
    } catch (RuntimeException ex) {
      Logger.info(logTag, strings[0]);
      runtime.getDispatcher().record(EventType.INVALID_SYNC_MESSAGE);
    }
  }

  /**
   * Adds the event and, if it was not in the set yet, sends it together with the new checksum.
   * @param jsonEvent event added
   */
  private synchronized void addEntry(Map<Object, Object> jsonEvent) {
    // A duplicate returns false, so nothing is sent. For a new entry, the checksum already
    // includes it, and the map sent is the unfiltered one.
    if (entries.add(MiscUtils.filterByKeyType(jsonEvent, String.class))) {
      bridge.invoke(strings[1], getChecksum(), jsonEvent);
    }
  }
  
  
  public synchronized List<Map<String, Object>> getEntries() {
    // Returns a copy, so callers can iterate it outside the lock and cannot change the log.
    return new ArrayList<Map<String, Object>>(entries);
  }

  private static final String[] strings;
  static {
    // Decodes the encoded string table.
    String[] encoded = { "", "", "", "" };
    char[] key = { 45, 77, 99, 72, 80 };
    strings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] ^= key[j % 5];
      }
      strings[n] = new String(chars).intern();
    }
  }
}
