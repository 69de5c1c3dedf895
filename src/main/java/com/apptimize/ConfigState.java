package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains sticky ABVariant assignments and exposures.
 */
public class ConfigState {

    // Masked string table, decoded at class load
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // No external synchronization is needed if the following are observed:
    // - assignments and exposures are mutated (and viewed) only via the synchronized methods
    // - assignments and exposures are unmodifiable or otherwise synchronized objects
    // - no fields are changed outside of a synchronized method
    // guarded_by this
    private Map<Long, Long> assignments;
    private Map<Long, Long> exposures;

    ConfigState() {
        assignments = Collections.emptyMap();
        exposures = new HashMap<Long, Long>();
    }

    private ConfigState(Map<Long, Long> assignments, Map<Long, Long> exposures) {
        this.assignments = Collections.unmodifiableMap(new HashMap<Long, Long>(assignments));
        this.exposures = new HashMap<Long, Long>(exposures);
    }

    static ConfigState fromJson(JSONObject configState) throws JSONException {
        Map<Long, Long> assignments = parseMap(STRINGS[3], configState);
        Map<Long, Long> exposures = parseMap(STRINGS[4], configState);
        return new ConfigState(assignments, exposures);
    }

    private static Map<Long, Long> parseMap(String key, JSONObject source) throws JSONException {
        final Map<String, Long> inputMap = JsonConverter.getTypedMap(key, source, Long.class);
        final Map<Long, Long> outputMap = new HashMap<Long, Long>();
        for (Map.Entry<String, Long> entry : inputMap.entrySet()) {
            try {
                outputMap.put(Long.parseLong(entry.getKey()), entry.getValue());
            } catch (NumberFormatException e) {
                throw new JSONException(STRINGS[0] + entry.getKey());
            }
        }
        return outputMap;
    }

    synchronized JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(STRINGS[1], mapToJson(assignments));
        json.put(STRINGS[2], mapToJson(exposures));
        return json;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        Map<String, Object> outputMap = new HashMap<String, Object>();
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            outputMap.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return new JSONObject(outputMap);
    }

    /**
     * Retain or add all assignments from matchedIds, using a new assignment value, if needed.
     * Retain all exposures of matchedIds that already have an exposure.
     *
     * @param matchedIds Matched variant ids
     * @param variantId  The Variant Id of an active assignment to be used if there is not already an assignment
     * @return Whether the ConfigState changed as a result of this call
     */
    synchronized boolean update(Set<Long> matchedIds, long variantId) {
        final Map<Long, Long> newAssignments = new HashMap<Long, Long>();
        final Map<Long, Long> newExposures = new HashMap<Long, Long>();
        if (matchedIds != null) {
            for (Long matchedId : matchedIds) {
                if (assignments.containsKey(matchedId)) {
                    newAssignments.put(matchedId, assignments.get(matchedId));
                } else {
                    newAssignments.put(matchedId, variantId);
                }
                if (exposures.containsKey(matchedId)) {
                    newExposures.put(matchedId, exposures.get(matchedId));
                }
            }
        }
        boolean changed = false;
        if (!assignments.equals(newAssignments)) {
            assignments = Collections.unmodifiableMap(newAssignments);
            changed = true;
        }
        if (!exposures.equals(newExposures)) {
            exposures = newExposures;
            changed = true;
        }
        return changed;
    }

    /**
     * Record the given timestamp as the exposure time for assignmentId if an exposure does not
     * already exist.
     *
     * @param assignmentId the Variant the exposure is for
     * @param appId        not used
     * @param exposureTime the timestamp to record on the exposure
     * @return true if an exposure was saved; false if there was already an exposure for the ID present
     */
    synchronized boolean addIfAbsent(long assignmentId, long appId, long exposureTime) {
        if (!exposures.containsKey(assignmentId)) {
            exposures.put(assignmentId, exposureTime);
            return true;
        }
        return false;
    }

    /**
     * @param assignmentId the Variant to check for
     * @return true if an exposure exists for assignmentId
     */
    synchronized boolean hasExposure(long assignmentId) {
        return exposures.containsKey(assignmentId);
    }

    /**
     * Returns the map of assigned variants (assignmentId -> variantId).
     *
     * @return assignments
     */
    synchronized Map<Long, Long> getAssignments() {
        return assignments;
    }

    synchronized Map<Long, Long> getExposures() {
        return Collections.unmodifiableMap(exposures);
    }

    // XORs each character with a repeating five-value mask
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 16;
                    break;
                default:
                    mask = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
