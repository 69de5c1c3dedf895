package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Checks through reflection whether an optional class is present and
// reports it when it is.
public class ReflectiveCheck {
  private static final String[] strings = { decode(""), decode("") };

  public static Class<?> loadTargetClass() throws ClassNotFoundException {
    return Class.forName(strings[1]);
  }

  public static boolean isAvailable() throws ClassNotFoundException, NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
    Class<?> clazz = loadTargetClass();
    Method method = clazz.getMethod(strings[0]);
    return (Boolean)method.invoke(null);
  }

  static public void reportIfAvailable(ScopedTaskRunner runtime) {
    try {
      if (isAvailable()) {
        runtime.getDispatcher().record(EventType.SDK_DETECTED);
      }
    } catch (ClassNotFoundException e) {
      // not present, nothing to report
    } catch (NoSuchMethodException e) {
      // not present, nothing to report
    } catch (IllegalAccessException e) {
      // not accessible, nothing to report
    } catch (InvocationTargetException e) {
      // check failed, nothing to report
    }
  }

  // Decodes a masked string constant
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 30; break;
        case 1: mask = 50; break;
        case 2: mask = 103; break;
        case 3: mask = 65; break;
        default: mask = 34; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
