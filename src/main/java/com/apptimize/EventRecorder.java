/*
 * Collects tracking events and forwards them to an ExperimentManager sink, buffering them in
 * pendingEvents until a sink is set. Only the first event of each type is kept, and later ones of
 * the same type are dropped whether or not a sink exists. The error, message and log helpers build
 * their property maps and route them through recordEvent.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventRecorder {
  private ExperimentManager sink;
  /**
   * Also serves as the per-type record used to drop repeats, so entries stay here after being
   * forwarded.
   */
  private Map<EventType, Map<String, Object>> pendingEvents = new HashMap<EventType, Map<String, Object>>();

  private static final String[] strings = { decode(""), decode("") };

  public void setSink(ExperimentManager sink) {
    Map<EventType, Map<String, Object>> pending;
    synchronized (this) {
      // Only the first sink is accepted; later calls keep the existing sink and send nothing.
      if (this.sink != null)
        return;

      this.sink = sink;
      // Snapshotting under the lock and replaying outside it keeps the sink call off the lock; an
      // event recorded after this block sees the sink and sends itself, so each event goes out
      // exactly once.
      pending = new HashMap<EventType, Map<String, Object>>(pendingEvents);
    }

    for (Map.Entry<EventType, Map<String, Object>> entry : pending.entrySet()) {
      sink.trackWithProperties(entry.getKey().getName(), entry.getValue());
    }
  }

  public void record(EventType eventType) {
    recordEvent(eventType, new HashMap<String, Object>());
  }

  public void recordError(final EventType eventType, Exception error) {
    Map<String, Object> info = new ErrorInfoMap(this,
        error);
    recordEvent(eventType, info);
  }

  public void recordEvent(EventType eventType, Map<String, Object> data) {
    // The copy keeps later changes to the caller's map out of the stored event.
    final Map<String, Object> info = new HashMap<String, Object>(data);

    ExperimentManager sink;
    synchronized (this) {
      if (!pendingEvents.containsKey(eventType)) {
        pendingEvents.put(eventType, info);
      } else {
        return;
      }
      sink = this.sink;
    }

    if (sink != null) {
      sink.trackWithProperties(eventType.getName(), info);
    }
  }

  public void recordMessage(String message) {
    recordEvent(EventType.MESSAGE, new MessageInfoMap(this,
                                                     message));
  }

  public void logError(String tag, String msg, String details) {
    log(tag, true, msg, details);
  }

  public void logInfo(String tag, String msg, String details) {
    log(tag, false, msg, details);
  }

  public void log(String tag, boolean isError, final String msg, final String details) {
    if (isError) {
      Logger.info(tag, strings[0] + msg);
    }
    if (DebugSettings.logDetails) {
      Logger.info(tag, strings[1] + details);
    }
    // Empty details give an empty trace instead of a digest; because ERROR_DETAILS is recorded
    // once per type, only the first logged call reaches the sink.
    String trace = "".equals(details) ? "" : Digest.ofText(details);
    recordEvent(EventType.ERROR_DETAILS, new ErrorDetailsMap(this,
                                                             msg, trace));
  }

  public String getEndpointName(ScopedTaskRunner context) {
    new RecorderEndpoint(this).handle(null, "");
    return EndpointNames.forContext(context, RecorderEndpoint.class);
  }

  public static String getEndpointClassName() {
    return EndpointNames.forClass(RecorderEndpoint.class);
  }

  public Object newEndpoint() {
    return new RecorderEndpoint(this);
  }

  // Decodes a masked string constant
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 61; break;
        case 1: mask = 103; break;
        case 2: mask = 63; break;
        case 3: mask = 33; break;
        default: mask = 82; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
