/*
 * Registers four RatingBar view properties with a PropertyRegistry. Each property pairs a value
 * type and a converter with a reflective mapper on RatingBar methods. Every property name and
 * method name is taken from a table built by XOR-decoding string literals.
 */
package com.apptimize;

import android.widget.RatingBar;

public class RatingBarBindings {
    public static void register(final PropertyRegistry registry) {
        // This integer property goes through add, while the two float properties below go through
        // register, whose result then binds a further method by name with an int parameter.
        registry.add(ViewProperty.create(strings[9], ValueType.numberType, new IntValueConverter(), ReflectivePropertyMapper.forMethod(RatingBar.class, int.class, strings[1])));
        registry.register(ViewProperty.create(strings[5], ValueType.numberType, new NumberFloatConverter(), ReflectivePropertyMapper.forMethod(RatingBar.class, float.class, strings[0]))).bindMethodByName(registry, strings[3], int.class);
        registry.register(ViewProperty.create(strings[11], ValueType.numberType, new NumberFloatConverter(), ReflectivePropertyMapper.forMethod(RatingBar.class, float.class, strings[2]))).bindMethodByName(registry, strings[7], int.class);
        // This boolean property's mapper is given three method names rather than one.
        registry.add(ViewProperty.create(strings[10], ValueType.booleanType, BooleanValueConverter.forType(Boolean.class), ReflectivePropertyMapper.forMethod(RatingBar.class, boolean.class, strings[4], strings[8], strings[6])));
    }

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // Reverses the XOR applied to the string literals of this class.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles over five values by character position; for example, index 7 gives 7
            // % 5 = 2, so the key is 105.
            switch (index % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
