/*
 * Appends debug entries as pretty-printed JSON lines to a file in the app's files directory, but
 * only while both DebugSettings.loggingEnabled and the runtime enabled flag are set. initialize
 * stores the task runner and Context and turns logging on. The log helpers build a JSONObject,
 * often with the current thread's stack trace, and pass it to writeEntry. writeEntry opens the
 * file on first use, takes a process id from the task runner as the session id, and prefixes each
 * output line with label, session id and a running line number. All state is static and shared by
 * every caller.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLogger
{
    // Masked string table, decoded at class load
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    private static final String tag = DebugLogger.class.getSimpleName();
    /**
     * Read only when writeEntry opens the file, to obtain the session id; only initialize sets it.
     */
    private static ScopedTaskRunner sessionProvider = null;
    /**
     * writeEntry needs this for the files directory, so while it is null nothing is written even
     * when enabled is true.
     */
    private static Context context = null;
    private static boolean enabled = false;

    /**
     * writer is opened by writeEntry and cleared by disable; entryCount counts output lines rather
     * than entries and is never reset, so numbering continues across a disable and re-enable.
     */
    private static OutputStreamWriter writer = null;
    private static int entryCount = 0;
    private static int sessionId = 0;

    public static void initialize(ScopedTaskRunner sessionProvider, Context context)
    {
        if (DebugSettings.loggingEnabled)
        {
            DebugLogger.sessionProvider = sessionProvider;
            DebugLogger.context = context;
            enable();
        }
    }

    /**
     * Only sets the flag; nothing reaches the file until initialize has supplied a Context.
     */
    public static void enable()
    {
        enabled = true;
    }

    public static void disable()
    {
        // Logged before enabled is cleared, because every log method returns early once the flag
        // is false.
        logMessageWithStack(STRINGS[0]);
        enabled = false;
        if (writer != null)
        {
            try
            {
                // A failed close is ignored, and finally clears writer either way, so the next
                // writeEntry after enable reopens the file.
                writer.close();
            } catch (IOException e)
            {

            } finally
            {
                writer = null;
            }
        }
    }

    public static void logKeyValue(String key, Object value)
    {
        if (DebugSettings.loggingEnabled && enabled)
        {
          try
          {
            // A null value is logged as this fixed text rather than skipped.
            String logMessage = STRINGS[1];
            if (value != null) {
              logMessage = value.toString();
            }
            // Values containing either of these two strings are dropped and nothing is written.
            if (logMessage.contains(STRINGS[3]) || logMessage.contains(STRINGS[2])) {
                return;
            }
            writeEntry("", new JSONObject().put(key, logMessage));
          } catch (JSONException e) {
            // If the pair cannot be put into the JSON object, an empty object is written, so the
            // call still leaves an entry.
            writeEntry("", new JSONObject());
          }
        }
    }

    public static void logValueWithStack(String key, Object value)
    {
        if (DebugSettings.loggingEnabled && enabled)
        {
          try
          {
            String logMessage = STRINGS[19];
            if (value != null) {
              logMessage = value.toString();
            }
            // Unlike logKeyValue, only one string suppresses the entry, and the stack trace is
            // attached under a separate key.
            if (!logMessage.contains(STRINGS[20])) {
              writeEntry("", new JSONObject().put(key, logMessage).put(STRINGS[18], Arrays.toString(Thread.currentThread().getStackTrace())));
            }
          } catch (JSONException e) {
            writeEntry("", new JSONObject());
          }
        }
    }

    public static void logMessageWithStack(String key)
    {
        if (DebugSettings.loggingEnabled && enabled)
        {
          try
          {
            // Both JSON keys are fixed here, so the argument becomes the message value rather than
            // a key.
            writeEntry("", new JSONObject().put(STRINGS[21], key).put(STRINGS[22], Arrays.toString(Thread.currentThread().getStackTrace())));
          } catch (JSONException e) {
            writeEntry("", new JSONObject());
          }
        }
    }

    public static void logList(String key, List<LoggableEntry> value)
    {
        if (!DebugSettings.loggingEnabled || !enabled) {
            return;
        }
        try {
            JSONArray list = new JSONArray();
            // value must be non-null; an empty list still writes an entry with an empty array, and
            // each element supplies its own JSON.
            for (LoggableEntry e: value) {
                list.put(e.toJson());
            }
            writeEntry("", new JSONObject()
                    .put(STRINGS[16], key)
                    .put(STRINGS[17], Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(STRINGS[15], list)
            );
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Synchronized so the lazy open and the line counter stay consistent across threads; the
     * nested logMessageWithStack call during the open re-enters the same lock.
     */
    public static synchronized void writeEntry(String label, JSONObject value)
    {
        if ((DebugSettings.loggingEnabled) && (enabled) && (context != null))
        {
            if (writer == null) {
                try
                {
                    Logger.info(tag, STRINGS[6] + context.getFilesDir().getAbsolutePath());
                    File file = new File(context.getFilesDir().getAbsolutePath(), STRINGS[9]);
                    // Opens in append mode, so lines from earlier runs stay in the file.
                    writer = new OutputStreamWriter(new FileOutputStream(file, true), STRINGS[8]);
                    System.out.println(STRINGS[7] + writer + STRINGS[11] + file);
                    // sessionId is set before the nested log call, so the session entry already
                    // carries the new id and is written ahead of the entry that triggered the
                    // open.
                    sessionId = sessionProvider.getSyncHub().getProcessId();
                    logMessageWithStack(STRINGS[5] + sessionId);
                } catch (Exception e) {
                    // Any failure during the open is only logged; if the writer was created before
                    // the failure, the entry is still written below.
                    Logger.error(tag, STRINGS[13], e);
                }
            }
            if (writer != null) {
                try
                {
                    // Indented by four spaces and split into lines, so one entry yields several
                    // numbered output lines.
                    String output = value.toString(4);
                    String[] outputLines = output.split(STRINGS[12]);
                    for (int currentLogLine = 0; currentLogLine < outputLines.length; currentLogLine++)
                    {
                        // With an empty label, sessionId 7 and entryCount 12, the prefix is "712"
                        // followed by STRINGS[10]; a three-line entry uses 12, 13 and 14 and
                        // leaves the count at 15.
                        String line = "" + label + sessionId + "" + (entryCount) + STRINGS[10] + outputLines[currentLogLine];
                        entryCount += 1;
                        if (writer != null)
                        {
                            try
                            {
                                // A failed write drops only that line, and its number stays
                                // consumed.
                                writer.write(line + "\n");
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    try {
                        writer.flush();
                    } catch (Exception e) { }
                } catch (JSONException e)
                {
                    // Reached only when the JSON cannot be rendered, before any line of this entry
                    // is written.
                    Logger.error(tag, STRINGS[4] + label + STRINGS[14] + value, e);
                }
            }
        }
    }

    // XORs each character with a repeating five-value mask
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 83;
                    break;
                default:
                    mask = 65;
                    break;
            }
            // Index i uses the mask for i modulo 5, so index 6 gets the case-1 mask; running the
            // routine twice restores the input.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
