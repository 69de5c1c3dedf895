/*
 * Calls methods on a target object by name through reflection, using a fixed name-to-Method map
 * given at construction. Its SyncedState methods do nothing, and its checksum is always zero.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ReflectiveInvoker implements SyncedState {

  private Object target;
  private Map<String, Method> methodsByName;

  public ReflectiveInvoker(Object target, Map<String, Method> methodsByName) {
    this.target = target;
    // The map is copied and wrapped as unmodifiable, so later changes to the caller's map do not
    // affect lookups.
    this.methodsByName = Collections.unmodifiableMap(new HashMap<>(methodsByName));
  }

  @Override
  public long getChecksum() {
    return 0L;
  }

  @Override
  public void flushPending() {}

  @Override
  public void reportChecksum() {}

  @Override
  public void reset() {}

  /**
   * Looks up the Method by name and invokes it on the target. Reflection failures are logged, not
   * rethrown; InvocationTargetException wraps whatever the invoked method threw.
   */
  private void invokeMethod(String methodName, Object [] args) {
    try {
      Method method = methodsByName.get(methodName);
      method.invoke(target, args);
    } catch (IllegalAccessException e) {
      Logger.error(LogTags.TAG, strings[1], e);
    } catch (InvocationTargetException e) {
      Logger.error(LogTags.TAG, strings[0], e);
    }
  }
  
  private static final String[] strings;
  static {
    // Decodes the masked string table.
    String[] encoded = { "", "" };
    char[] key = { 107, 11, 120, 71, 35 };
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
