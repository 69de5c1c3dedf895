/*
 * Registers two integer-valued NumberPicker properties with a PropertyRegistry, and only on
 * HONEYCOMB and later. Their names come from a string table that decode builds once, when the
 * class loads. Each property pairs the decimal value type and an IntValueConverter with a
 * reflective mapper, which derives the setter to call from the name it is given.
 */
package com.apptimize;

import android.os.Build;
import android.widget.NumberPicker;

public class NumberPickerBindings {

	private static final String[] strings = new String[4];

	// the strings are stored XOR-encoded and decoded once when the class is loaded
	static {
		final String[] encoded = { "", "", "", "" };
		for (int i = 0; i < encoded.length; i++)
			strings[i] = decode(encoded[i]);
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, so the keys repeat every
	 * five characters; for example, index 7 takes the case 2 key. The resulting string is
	 * interned.
	 */
	private static String decode(String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			final int key;
			switch (i % 5)
			{
				case 0:
					key = 76;
					break;
				case 1:
					key = 87;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 36;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static void register(PropertyRegistry registry)
	{
		// NumberPicker exists only from HONEYCOMB onward, so older devices register nothing here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
            // Given a single name, forMethod treats it as the property name and derives the setter
            // from it as set plus the capitalized name.
            registry.add(ViewProperty.create(strings[3],
                                             ValueType.decimalType,
                                             new IntValueConverter(),
                                             ReflectivePropertyMapper.forMethod(NumberPicker.class, int.class, strings[1])));

            registry.add(ViewProperty.create(strings[0],
                                             ValueType.decimalType,
                                             new IntValueConverter(),
                                             ReflectivePropertyMapper.forMethod(NumberPicker.class, int.class, strings[2])));
		}
	}
}
