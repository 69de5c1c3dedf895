/*
 * Keeps a map from group names to key sets, loaded through a SyncedStore whose load handler is
 * registered at construction and mirrored over a proxy bridge bound to the sync hub. Each change
 * builds a new map and hands it to storeGroups, which publishes an unmodifiable copy and sends its
 * checksum and contents over the bridge. The checksum is a digest of the current map, and
 * collectNames walks metadata with a TargetCollector to gather the keys its conditions need.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ConfigManager implements SyncedState {
  /**
   * Starts empty so that checksum and getGroups work before the first load; the map is replaced
   * wholesale and never changed in place.
   */
  Map<String, Set<String>> groups = Collections.emptyMap();
  private final IdListPreprocessor stateListener;
  private final SyncedStore syncedStore;

  final ActivityBridge activityBridge;
  final ExecutorService executor;
  final IdListDownloader downloader;
  final ScopedTaskRunner context;
  private Bridge bridge;

  static final String TAG = ConfigManager.class.getSimpleName();

  ConfigChangeListener listener;

  private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };

  public MetadataPreprocessor getState() {
    return stateListener;
  }

  public synchronized void setListener(ConfigChangeListener listener) {
    this.listener = listener;
  }

  public ConfigManager(DataSource dataSource,
                       ScopedTaskRunner context,
                       IdListDownloader downloader,
                       ActivityBridge activityBridge,
                       ExecutorService executor) {
    syncedStore = new SyncedStore(this, dataSource, context);
    this.downloader = downloader;
    stateListener = new IdListPreprocessor(this);
    this.context = context;
    this.executor = executor;
    this.activityBridge = activityBridge;

    syncedStore.register(SyncedStore.LOAD_KEY, new ConfigUpdateHandler(this));

    try {
      // Exposes the private storeGroups to the sync hub through the proxy, registered under a
      // masked constant.
      bridge = new ObjectProxyBuilder(this)
          .addMethod(strings[2],
                     ConfigManager.class.getDeclaredMethod("storeGroups",
                                                           Map.class))
          .bind(context.getSyncHub());
    } catch(NoSuchMethodException e) {
      Logger.error(TAG, strings[1], e);
    }

    // load the configuration right away
    reset();
  }

  @Override
  public synchronized long getChecksum() {
    return Digest.ofMap(groups);
  }

  @Override
  public synchronized void reset() {
    syncedStore.reload();
  }

  @Override
  public void flushPending() {
    syncedStore.flush();
  }

  @Override
  public void reportChecksum() {
    bridge.sendChecksum(getChecksum());
  }

  private synchronized void storeGroups(Map<String, Set<String>> updated) {
    // Copying before wrapping keeps later changes to the caller's map out of groups; the key sets
    // themselves are shared, not copied.
    groups = Collections.unmodifiableMap(new HashMap<String, Set<String>>(updated));
    bridge.invoke(strings[3], getChecksum(), groups);
  }

  public synchronized void addGroup(String name, Set<String> keys) {
    Map<String, Set<String>> newGroups = new HashMap<String, Set<String>>(groups);
    // An existing name has its key set replaced.
    newGroups.put(name, keys);
    storeGroups(newGroups);
  }

  synchronized void retainGroups(Set<String> retain) {
    Map<String, Set<String>> newGroups = new HashMap<String, Set<String>>(groups);
    // Drops every name not in retain, so an empty retain set clears all groups.
    newGroups.keySet().retainAll(retain);
    storeGroups(newGroups);
  }

  public synchronized Map<String, Set<String>> getGroups() { return groups; }

  public ConfigSetsAccessor openSession() {
    return new ConfigSetsAccessor(this);
  }

  static Set<String> collectNames(Metadata metadata, EvalContext context) throws ConditionException {
    TargetCollector collector = new TargetCollector(context);
    // A true result from the traversal means a collector step failed, so the call throws rather
    // than returning an incomplete set.
    if (metadata.accept(new TraversingVisitor(collector))) {
      throw new ConditionException(strings[0]);
    }
    return collector.names;
  }

  // Decodes a masked string constant
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask repeats every five characters, picked by the index modulo 5, and applying the
      // same XOR again restores the input.
      switch (i % 5) {
        case 0: mask = 28; break;
        case 1: mask = 70; break;
        case 2: mask = 72; break;
        case 3: mask = 12; break;
        default: mask = 2; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
