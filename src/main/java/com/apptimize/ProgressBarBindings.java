/*
 * Registers ProgressBar properties in a PropertyRegistry, each pairing a masked property name and
 * a value type with a converter and a reflective mapper for a named ProgressBar setter.
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarBindings {
  private static final String[] strings = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  public static void register(PropertyRegistry registry) {
    // The two decimal properties go through IntValueConverter onto int-parameter setters, pairing
    // name strings[5] with setter strings[2] and name strings[1] with setter strings[4].
    registry.add(ViewProperty.create(
            strings[5],
            ValueType.decimalType,
            new IntValueConverter(),
            ReflectivePropertyMapper.forMethod(ProgressBar.class, int.class, strings[2])));

    registry.add(ViewProperty.create(
            strings[1],
            ValueType.decimalType,
            new IntValueConverter(),
            ReflectivePropertyMapper.forMethod(ProgressBar.class, int.class, strings[4])));

    // The boolean property pairs name strings[0] with a boolean-parameter setter named by
    // strings[3] and converts values as Boolean.
    registry.add(ViewProperty.create(
            strings[0],
            ValueType.booleanType,
            BooleanValueConverter.forType(Boolean.class),
            ReflectivePropertyMapper.forMethod(ProgressBar.class, boolean.class, strings[3])));
  }

  // Decodes a masked string constant
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 52; break;
        case 1: mask = 23; break;
        case 2: mask = 118; break;
        case 3: mask = 68; break;
        default: mask = 5; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
