/*
 * Every change is made under the object's lock. The version only grows, and markUploaded keeps the
 * highest version sent, so comparing the two shows whether anything is unsent. After stop, every
 * change is ignored, while reads still work.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The results store: the variants whose results are collected, the participations and the tracked values,
// with a version that each change raises and the version of the last upload.
class ResultsStore {
    private final Map<Long, ConfigEntry> variants = new HashMap<Long, ConfigEntry>();
    private final List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
    private final Set<Long> participations = new HashSet<Long>();
    private final Map<String, Double> totals = new HashMap<String, Double>();
    private final Map<String, Double> values = new HashMap<String, Double>();
    /**
     * A fresh store starts at version 1, already above its uploaded version of 0.
     */
    private long version = 1;
    private long uploadedVersion = 0;
    private boolean stopped;

    /** The collected metadata, at the current version. */
    synchronized ResultsSnapshot getMetadata() {
        // The snapshot copies the collections, so later changes here do not alter it.
        return new ResultsSnapshot(variants, entries, version);
    }

    /** The version of the results that the last upload carried. */
    synchronized long getUploadedVersion() {
        return uploadedVersion;
    }

    /** Notes that the results of the given metadata were uploaded. */
    synchronized void markUploaded(ResultsSnapshot metadata) {
        // Taking the max means a late mark for an older snapshot never lowers it. For example,
        // after marking 7, marking 5 leaves 7.
        uploadedVersion = Math.max(uploadedVersion, metadata.getVersion());
    }

    /** Adds the variants and entries of newly applied metadata; those collected before stay until uploaded. */
    synchronized void update(Map<Long, ConfigEntry> newVariants, List<ConfigEntry> newEntries) {
        if (stopped) {
            return;
        }
        // A variant with an existing id is replaced. An entry is added only if no equal entry
        // exists, keeping first-seen order. The version rises even when nothing is new.
        variants.putAll(newVariants);
        for (ConfigEntry entry : newEntries) {
            if (!entries.contains(entry)) {
                entries.add(entry);
            }
        }
        version++;
    }

    /** Records the participation in the experiment with the given id. */
    synchronized void recordParticipation(long experimentId) {
        // Only a first participation raises the version; repeating an id changes nothing.
        if (!stopped && participations.add(experimentId)) {
            version++;
        }
    }

    /** Adds a value to the total of the named event. */
    synchronized void addValue(String name, double value) {
        if (stopped) {
            return;
        }
        Double total = totals.get(name);
        // A total starts at the first value and then sums: adding 2 and then 3 under one name
        // gives 5.
        totals.put(name, total == null ? value : total + value);
        version++;
    }

    /** Sets the recorded value of the named field. */
    synchronized void setValue(String name, double value) {
        if (stopped) {
            return;
        }
        // Unlike addValue, a later set replaces the earlier value.
        values.put(name, value);
        version++;
    }

    /** The participations, totals and values, as the upload sends them. */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("participations", new JSONArray(participations));
        json.put("totals", new JSONObject(totals));
        json.put("values", new JSONObject(values));
        return json;
    }

    synchronized void stop() {
        stopped = true;
    }
}
