package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Static utility methods used by other classes in this package.
 */
public class MiscUtils {
    /**
     * Gets the current time in seconds since the epoch, Jan 1, 1970 00:00:00.
     * @return The current time in seconds since the epoch.
     */
    public static double currentTimeSeconds() {
        long currentMilliseconds = System.currentTimeMillis();
        final double millisecondsPerSecond = 1000.0;
        return currentMilliseconds / millisecondsPerSecond;
    }

    private static final String[] STRINGS;
    static {
        // @formatter:off
        final String[] strings = {
                /* 0 */ "",
                /* 1 */ "",
                /* 2 */ "",
                /* 3 */ "",
                /* 4 */ "",
                /* 5 */ "",
                /* 6 */ "",
                /* 7 */ "",
                /* 8 */ "",
        };
        final char[] keys = { 44, 83, 127, 126, 40 };
        // @formatter:on
        // Decode the XOR-masked string table.
        for (int i = 0; i < strings.length; i++) {
            char[] chars = strings[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] ^= keys[j % keys.length];
            }
            strings[i] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    private static final String LOG_TAG = MiscUtils.class.getSimpleName();

    /**
     * @return the stored name constant.
     */
    public static String getDefaultName() {
        return STRINGS[8];
    }

    /**
     * Returns the number of non-null values among the given arguments.
     * @param values the objects to count.
     * @return the number of values that are not null.
     */
    public static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            count += (value != null) ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns a new Map containing all the elements of the original Map
     * that have keys that match the given subclass of the generic type. Casting error should never occur,
     * because we test the instance type before casting. No checks are done on the values.
     *
     * @param map the original map to filter (not altered by this method).
     * @param classType The generic subtype.
     * @param <KeyTo> The key object type, generic.
     * @param <KeyFrom> The key object type, subtype from generic KeyTo.
     * @param <Value> The value object type, filtering ignores this type.
     * @return the new Map with keys matching items in the original map matching the generic subtypes, copied from the original map.
     */
    public static <KeyTo, KeyFrom extends KeyTo, Value> Map<KeyFrom, Value> filterByKeyType(Map<KeyTo, Value> map, Class<KeyFrom> classType) {
        Map<KeyFrom, Value> filteredObjectMap = new HashMap<>();
        for (Map.Entry<KeyTo, Value> entry : map.entrySet()) {
            if (classType.isInstance(entry.getKey())) {
                KeyFrom key = classType.cast(entry.getKey());
                Value value = entry.getValue();

                filteredObjectMap.put(key, value);
            }
        }
        return filteredObjectMap;
    }

    public static String stackTraceToString(Exception exception) {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        printWriter.println(exception.getClass().getName() + STRINGS[0] + exception.getMessage());
        exception.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Recursively delete a directory.
     * @param file Directory to delete (if not a directory, will just delete the single file).
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null)
                for (final File child : children)
                    if (child != null)
                        deleteRecursively(child);
        }

        file.delete();
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static boolean numericOrEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return NumberUtils.matches(a, b);
        }
        return equalsNullSafe(a, b);
    }

    /**
     * Returns the first token of an existing file, or null if it does not exist or cannot be
     * read.
     * @param file file to read from
     * @return first token in the file, or null
     */
    public static String readFirstToken(File file) {
        String result = null;
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            if (file.exists()) {
                Logger.info(LOG_TAG, STRINGS[5] + file.getAbsolutePath());
                Scanner scanner = null;
                try {
                    scanner = new Scanner(file, STRINGS[2]).useDelimiter(STRINGS[7]);
                    result = scanner.hasNext() ? scanner.next().trim() : "";
                } catch (Exception ex) {
                    Logger.error(LOG_TAG,STRINGS[4] + file.getAbsolutePath(), ex);
                } finally {
                    if (scanner != null)
                        scanner.close();
                }
            } else {
                Logger.info(LOG_TAG,STRINGS[6] + file.getAbsolutePath());
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        Logger.info(LOG_TAG, STRINGS[1] + file.getAbsolutePath() + STRINGS[3] + result + "");
        return result;
    }
}
