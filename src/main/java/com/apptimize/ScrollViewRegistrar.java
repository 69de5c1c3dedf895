/*
 * Registers one boolean property for ScrollView with a PropertyRegistry. The static initializer
 * decodes two name constants into NAMES. Slot 0 names the ScrollView method used by the reflective
 * mapper. Slot 1 is the property name the registry stores and that appears in JSON. register goes
 * through registry.add, so the property is stored and, if a listener is set, its setter is hooked.
 */
package com.apptimize;

import android.widget.ScrollView;

public class ScrollViewRegistrar {
    /**
     * Two names, decoded once when the class initializes; register reads both slots.
     */
    private static final String[] NAMES;

    // Decodes the encoded string constants.
    static {
        String[] strings = new String[2];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        // The first pass (marker -1) fills slot 0 and switches the marker to 0. The second pass
        // then fills slot 1 and publishes the array.
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with one of five keys, chosen by its position
                        // modulo 5.
                        switch (pos % 5) {
                            case 0:
                                key = 89;
                                break;
                            case 1:
                                key = 45;
                                break;
                            case 2:
                                key = 125;
                                break;
                            case 3:
                                key = 102;
                                break;
                            default:
                                key = 123;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    // Interning makes equal decoded strings share one String instance.
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            NAMES = strings;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    public static void register(PropertyRegistry registry){
        // The value side uses Boolean, while the mapper looks up a ScrollView method named
        // NAMES[0] with a primitive boolean parameter. NAMES[1] is the name under which the
        // registry stores the property.
        registry.add(ViewProperty.create(NAMES[1], ValueType.booleanType, BooleanValueConverter.forType(Boolean.class),
                ReflectivePropertyMapper.forMethod(ScrollView.class, boolean.class, NAMES[0])));
    }
}
