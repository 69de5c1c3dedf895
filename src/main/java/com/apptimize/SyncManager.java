/*
 * Keeps one connection's state: whether it is ready, offline, disabled or shut down. It starts and
 * stops a Transport to match that state, and routes each incoming command by its type to the
 * experiment manager, the loader, an optional CommandHandler or the transport. Outgoing messages
 * are built as JSONObjects. Commands sent through sendOrQueue wait in a queue until the server
 * reports ready; the other senders write straight to the transport. All JSON keys, command types
 * and log texts are read from a static string table by index.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    /**
     * Shared by every instance. It is read by the constructor and by the send loops.
     */
    public static boolean verbose;
    static final String logTag = SyncManager.class.getSimpleName();
    /**
     * Filled once by the static initializer. Every lookup depends on its index order lining up
     * with the encoded array.
     */
    private static final String[] strings;

    // Decodes the string table by XOR with a repeating five-value key.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The decoded array has the same length and order as the encoded one, so index N here is
        // still entry N for every lookup below.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key depends only on the character's position mod 5 and restarts for each
                // string. For example, position 7 gives 7 % 5 = 2, which selects 47, and position
                // 9 gives 4, which falls to the default of 53.
                switch (pos % 5) {
                    case 0:
                        key = 105;
                        break;
                    case 1:
                        key = 117;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 63;
                        break;
                    default:
                        key = 53;
                        break;
                }
                // XOR with the same key is its own inverse, so applying this loop twice gives back
                // the input.
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning lets equal entries share one instance. Command matching still uses equals,
            // so it does not depend on this.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    private final JsonQueue<JSONObject> eventQueue = new JsonQueue<>(10);

    /**
     * Stays false until the server's ready command arrives. Until then sendOrQueue holds commands
     * in eventQueue.
     */
    private boolean ready = false;
    /**
     * Starts true, so neither flush nor flushInternal starts the transport until setOffline(false)
     * is called.
     */
    private boolean offline = true;
    private boolean disabled;
    /**
     * One-way. Nothing here sets it back to false, so after shutdown() the transport is never
     * started again.
     */
    private boolean shutdown = false;

    final String apiKey;
    final String userId;
    final String deviceId;
    CommandHandler handler;

    ScopedTaskRunner runtime;
    private final ExperimentManager experimentManager;

    final Transport transport;
    private final ExperimentLoader loader;

    /**
     * Builds the Transport with a TransportListener bound to this instance and registers a
     * ManagerListener with the experiment manager. Both receive this object before the constructor
     * returns.
     */
    public SyncManager(String apiKey, String userId, String deviceId, String apiBaseUrl,
            RequestFactory requestFactory, ExperimentManager experimentManager,
            ExperimentLoader loader, ScopedTaskRunner runtime, boolean disabled) {
        this.apiKey = apiKey;
        this.userId = userId;
        this.deviceId = deviceId;
        this.transport = new Transport(apiBaseUrl, requestFactory, new TransportListener(this), runtime);
        this.experimentManager = experimentManager;
        this.loader = loader;
        this.runtime = runtime;
        this.disabled = disabled;

        experimentManager.addManagerListener(new ManagerListener(this));

        if (verbose) {
            BaseTask.active = !BaseTask.active;
        }
    }

    /**
     * Starts the transport only when none of the three blocking flags is set.
     */
    public synchronized void flush() {
        if (shutdown || disabled || offline) return;
        transport.start();
    }

    /**
     * Guarded by this object's lock, as is isReady, so sendOrQueue reads the value under the same
     * lock that writes it.
     */
    synchronized void setReady(boolean status) {
        ready = status;
    }

    private synchronized boolean isReady() {
        return ready;
    }

    /**
     * Hands the callback a new ActivityStateListener bound to this manager, synchronously.
     */
    public void register(ResultCallback callback) {
        callback.onResult(new ActivityStateListener(this));
    }

    /**
     * Not synchronized. handleCommand checks for null before each use, and when the handler is
     * absent it logs and drops the command.
     */
    public void setHandler(CommandHandler handler) {
        this.handler = handler;
    }

    /**
     * Unlike setDisabled, this acts even if the status is unchanged. Going offline stops the
     * transport; coming online restarts it unless the manager is shut down or disabled.
     */
    synchronized void setOffline(boolean status) {
        offline = status;
        if (offline) {
            drain();
        } else {
            flushInternal();
        }
    }

    /**
     * The early return avoids stopping or restarting the transport when the value is the same.
     */
    public synchronized void setDisabled(boolean disable) {
        if (disabled == disable) {
            return;
        }
        disabled = disable;
        if (disabled) {
            drain();
        } else {
            flushInternal();
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        drain();
    }

    /**
     * Only stops the transport. Commands already in eventQueue stay there.
     */
    private void drain() {
        transport.stop();
    }

    /**
     * Called from other synchronized methods. Java monitors are reentrant, so the nested lock does
     * not block.
     */
    private synchronized void flushInternal() {
        if (shutdown || disabled) return;
        if (!offline) transport.start();
    }

    /**
     * Compares the type against table entries in order, and the first match wins. Types that match
     * nothing are logged with the whole body and trigger a reconnect. Branches that need the
     * handler fall back to an info log when it is unset.
     */
    public void handleCommand(JSONObject body, final ScopedTaskRunner runtime) {
        final String type = body.optString(strings[39]);

        if (null == type) {
            Logger.debug(logTag, strings[59]);
            transport.reconnect();
        } else if (type.equals(strings[44])) {
            experimentManager.discardPreview();
            if (null != handler) handler.refresh();
        } else if (type.equals(strings[36])) {
            logMessage(body);
        } else if (type.equals(strings[52])) {
            rejectCommand(body);
        } else if (type.equals(strings[41])) {
            discardPreview();
        } else if (type.equals(strings[37])) {
            return; // ignored
        } else if (type.equals(strings[49])) {
            loader.reload();
        } else if (type.equals(strings[65])) {
            if (null != handler) {
                handler.requestCommand(body);
            } else {
                Logger.info(logTag, strings[55]);
            }
        } else if (type.equals(strings[56])) {
            if (null != handler) {
                handler.updateCommand(body);
            } else {
                Logger.info(logTag, strings[43]);
            }
        } else if (type.equals(strings[53])) {
            if (null != handler) {
                handler.queryCommand(body);
            } else {
                Logger.info(logTag, strings[58]);
            }
        } else if (type.equals(strings[66])) {
            if (null != handler) {
                handler.applyCommand(body);
            } else {
                Logger.info(logTag, strings[40]);
            }
        } else if (type.equals(strings[50])) {
            if (null != handler) {
                handler.loadCommand(body);
                handler.refresh();
            } else {
                Logger.info(logTag, strings[67]);
            }
        } else if (type.equals(strings[57])) {
            // Ready is set before the queue is drained. From this point sendOrQueue sends
            // directly, and takeAll hands over whatever was queued earlier.
            setReady(true);
            ConnectionEvents.onReady();
            sendAllQueued();
        } else if (type.equals(strings[35])) {
            if (null != handler) {
                handler.previewCommand(body);
            } else {
                Logger.info(logTag, strings[42]);
            }
        } else if (type.equals(strings[61])) {
            try {
                // Parses the metadata, applies it as a preview, then evaluates its indexed rules
                // against a context built from the manager's current state. A parse or condition
                // failure is logged as a warning, with no reconnect.
                Metadata metadata = Metadata.fromJson(body.getJSONObject(strings[45]), runtime);
                experimentManager.previewMetadata(metadata);
                sendEvents(metadata.getIndexedRules(), new EvalContext(experimentManager.getSyncHub(),
                        experimentManager.getAttributes(), experimentManager.getOverrides(),
                        experimentManager.getFlags(), experimentManager.getExperimentHistory(),
                        experimentManager.getFeatures(), EvalKind.DEFAULT, -1));
            } catch (ConditionException e) {
                Logger.warn(logTag, strings[60], e);
            } catch (JSONException e) {
                Logger.warn(logTag, strings[47], e);
            }
        } else if (type.equals(strings[51])) {
            sendAttributeNames();
        } else if (type.equals(strings[62])) {
            // org.json's optInt returns 0 when the field is missing, so a missing field takes the
            // reconnect path below. Only the value 8 shuts the manager down and logs critically.
            if (body.optInt(strings[54]) == 8) {
                shutdown();

                String serverBid = "";
                // The server name is added to the message only when it differs from that table
                // entry.
                if (!strings[63].equals(transport.getServerName())) {
                    serverBid = strings[38] + transport.getServerName();
                }

                Logger.critical(logTag, strings[68] + serverBid + strings[48]);
                return;
            }

            Logger.trace(logTag, strings[46] + body);
            transport.reconnect();
        } else {
            Logger.trace(logTag, strings[64] + body);
            transport.reconnect();
        }
    }

    /**
     * Reflects the transport connection only, not the ready flag.
     */
    public boolean canSend() {
        return transport.isConnected();
    }

    /**
     * Wraps the command in an envelope: a fixed type pair plus the command under another key. It
     * does not check readiness. If building the envelope throws, the message is logged and
     * dropped.
     */
    public void sendMessage(JSONObject command) {
        JSONObject fullPayload = new JSONObject();

        try {
            fullPayload.put(strings[30], strings[28]);
            fullPayload.put(strings[27], command);
            transport.send(fullPayload);
        } catch (JSONException e) {
            Logger.error(logTag, strings[29], e);
        }
    }

    /**
     * Before ready, commands are appended to eventQueue. After ready, they go out at once through
     * sendMessage.
     */
    public void sendOrQueue(JSONObject command) {
        if (isReady()) sendMessage(command);
        else eventQueue.add(command);
    }

    /**
     * takeAll hands over the queued commands, and each one is wrapped by sendMessage.
     */
    private void sendAllQueued() {
        for (JSONObject json : eventQueue.takeAll()) {
            sendMessage(json);
            if (verbose) break;
        }
    }

    /**
     * A body without the message field throws JSONException, which is logged at error level.
     */
    public void logMessage(JSONObject body) {
        try {
            String msg = body.getString(strings[26]);

            Logger.info(logTag, strings[25] + msg);
        } catch (JSONException e) {
            Logger.error(logTag, strings[24], e);
        }
    }

    private void rejectCommand(JSONObject body) {
        throw new UnsupportedOperationException(strings[17]);
    }

    private void discardPreview() {
        experimentManager.discardPreview();
    }

    /**
     * The properties map is wrapped in a JSONObject and sent immediately. Tracked events bypass
     * the ready queue.
     */
    public void sendTrackedEvent(String eventName, TrackedEventKind kind, Map<String, Object> properties) {
        try {
            JSONObject data = new JSONObject();
            data.put(strings[22], strings[19]);
            data.put(strings[18], eventName);
            data.put(strings[20], kind.getKey());
            data.put(strings[21], new JSONObject(properties));

            sendMessage(data);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[23]);
        }
    }

    /**
     * Queued until ready, through sendOrQueue.
     */
    public void sendStatus(String status) {
        try {
            JSONObject command = new JSONObject();
            command.put(strings[4], strings[7]);
            command.put(strings[6], status);
            sendOrQueue(command);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[5]);
        }
    }

    /**
     * After queuing, it also records a stack trace through DebugLogger. A JSONException skips that
     * step.
     */
    public void sendSessionStart(long startTime) {
        try {
            JSONObject command = new JSONObject();
            command.put(strings[10], strings[12]);
            command.put(strings[9], startTime);
            sendOrQueue(command);

            DebugLogger.logMessageWithStack(strings[8]);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[11]);
        }
    }

    /**
     * Every entry shares the same evaluation context and this manager. A rule with a non-null
     * index is added as a MessageEntry. The array is sent in the sendMessage envelope.
     */
    public void sendEvents(List<IndexedRule> rules, EvalContext evalContext) {

        try {
            JSONObject output = new JSONObject();
            output.put(strings[1], strings[0]);

            JSONArray array = new JSONArray();

            for(IndexedRule rule: rules) {
                Long index = rule.getIndex();
                if (null != index || verbose) {
                    array.put(new MessageEntry(this, index, rule, evalContext));
                    if (verbose) break;
                }
            }

            output.put(strings[3], array);

            sendMessage(output);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[2]);
        }
    }

    /**
     * Sends the keys of the filtered attribute map. It calls transport.send directly, so there is
     * no sendMessage envelope and no ready check.
     */
    public void sendAttributeNames() {
        try {
            JSONObject output = new JSONObject();
            output.put(strings[32], strings[31]);

            JSONArray array = new JSONArray();
            Map<String, ?> attributes = experimentManager.getAttributesByType(AttributeStore.createFilter());
            for(String key: attributes.keySet()) {
                array.put(key);
                if (verbose) break;
            }
            output.put(strings[34], array);

            transport.send(output);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[33]);
        }
    }

    /**
     * Flattens the registry's lists into one array, each entry carrying its variable, type and
     * default value. Like sendAttributeNames, it writes straight to the transport.
     */
    public void sendVariables() {
        try {
            JSONObject output = new JSONObject();
            output.put(strings[13], strings[16]);

            JSONArray array = new JSONArray();
            for(List<ApptimizeVar> variables : VariableRegistry.getAll().values()) {
                for(ApptimizeVar variable : variables) {
                    String type = ApptimizeVarUtil.getType(variable);
                    Object value = ApptimizeVarUtil.getDefaultValue(variable);

                    array.put(new VariableEntry(this, variable, type, value));
                    if (verbose) break;
                }
                if (verbose) break;
            }

            output.put(strings[15], array);

            transport.send(output);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[14]);
        }
    }

}
