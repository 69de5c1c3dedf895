/*
 * Holds parsed experiment configuration: variants keyed by id, an ordered entry list, and a
 * version. fromJson parses the variants, then the entries, then the version. It then merges the
 * optional VersionEntry object into the variant map before the constructor copies everything into
 * unmodifiable collections. All JSON keys come from a masked string table that the static block
 * fills at class load.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsSnapshot {
  private static final String logTag;

  /**
   * Entries by variant id
   */
  private final Map<Long, ConfigEntry> variantsById;
  /**
   * An ordered list of entries
   */
  private final List<ConfigEntry> entries;
  /**
   * Version number
   */
  private final long version;

  /**
   * Empty snapshot constructor
   */
  ResultsSnapshot() {
    this.variantsById = Collections.unmodifiableMap(new HashMap<Long, ConfigEntry>());
    this.entries = Collections.unmodifiableList(new ArrayList<ConfigEntry>());
    this.version = 1; // default version

  }
  
  /**
   * Creates a snapshot holding unmodifiable copies of the given map and list
   * @param variantsById variants to set
   * @param entries entries to set
   * @param version version to set
   */
  ResultsSnapshot(Map<Long, ConfigEntry> variantsById, List<ConfigEntry> entries, long version) {
    // Later changes to the caller's map or list do not show through. A null map or list ends in
    // NullPointerException.
    this.variantsById = Collections.unmodifiableMap(new HashMap<>(variantsById));
    this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    this.version = version;
    if(variantsById == null || entries == null) {
      throw new NullPointerException();
    }
  }


  public static ResultsSnapshot fromJson(JSONObject json, final ScopedTaskRunner runtime) throws JSONException {
    Map<Long, ConfigEntry> variantsById = parseVariants(json, runtime);
    List<ConfigEntry> entries = parseEntries(json, runtime);
    // The version is required: getLong throws JSONException when it is missing or not a number.
    long version = json.getLong(strings[5]);

    // This merges into the map parseVariants built, so it has to run before the constructor copies
    // that map.
    loadVariantEntries(json, variantsById);

    return new ResultsSnapshot(variantsById, entries, version);
  }

  private static Map<Long, ConfigEntry> parseVariants(JSONObject json, ScopedTaskRunner runtime) throws JSONException {
    Map<Long, ConfigEntry> variantsById = new HashMap<>();
    // The variants object is optional; without it the map stays empty.
    if (json.has(strings[6])) {
      JSONObject variants = json.getJSONObject(strings[7]);
      for (Iterator<String> it = variants.keys(); it.hasNext(); ) {
        String key = it.next();

        Long value;
        try {
          // Keys must be decimal longs. A key such as "12a" fails the whole parse with a
          // JSONException that names the key.
          value = Long.parseLong(key);
        } catch (NumberFormatException e) {
          throw new JSONException(strings[9] + key);
        }

        ConfigEntry variant = ConfigEntry.fromJson(variants.getJSONObject(key), runtime);
        // Each variant's own id must equal its key. For example, key "42" holding a variant with
        // id 43 fails the parse.
        if (!value.equals(variant.details.getVariantId())) {
          throw new JSONException(strings[8]);
        }
        variantsById.put(Long.parseLong(key), variant);
      }
    }
    return variantsById;
  }

  private static List<ConfigEntry> parseEntries(JSONObject json, ScopedTaskRunner runtime) throws JSONException {
    List<ConfigEntry> entries = new ArrayList<>();
    // The entries array is required; a missing one throws JSONException.
    JSONArray jsonEntries = json.getJSONArray(strings[10]);
    for (int i = 0; i < jsonEntries.length(); i++) {
      ConfigEntry entry = null;
      try {
        entry = ConfigEntry.fromJson(jsonEntries.getJSONObject(i), runtime);
      } catch (JSONException ex) {
        Logger.error(logTag, strings[11]);
      }
      if (entry == null) {
        entry = VersionEntries.toEntry(VersionEntry.fromJson(jsonEntries.getJSONObject(i)));
      }

      // An entry neither parser produced is dropped, so the list can be shorter than the array.
      if (entry != null) {
        entries.add(entry);
      }
    }
    return entries;
  }

  private static void loadVariantEntries(JSONObject json, Map<Long, ConfigEntry> variantsById) throws JSONException {
    // This object is optional; without it, the variant map is left as parsed.
    JSONObject jsonAppVersionEntries = json.optJSONObject(strings[1]);
    if (jsonAppVersionEntries == null) {
      return;
    }

    for (Iterator<String> it = jsonAppVersionEntries.keys(); it.hasNext(); ) {
      String key = it.next();
      VersionEntry entry = VersionEntry.fromJson(jsonAppVersionEntries.getJSONObject(key));
      // Each entry's id must equal its key, or the whole parse fails.
      if (!key.equals(entry.id)) {
        throw new JSONException(strings[0]);
      }
      VersionEntries.mergeInto(entry, variantsById);
    }
  }

  public synchronized JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();

    json.put(strings[4], variantsToJson());
    json.put(strings[3], entriesToJson());
    json.put(strings[2], version);

    return json;
  }

  private synchronized JSONObject variantsToJson() throws JSONException {
    JSONObject variants = new JSONObject();
    for (Map.Entry<Long, ConfigEntry> entry : variantsById.entrySet()) {
      JSONObject jsonVariant = entry.getValue().toJson();
      // Variant ids are written as decimal strings, the form parseVariants reads with
      // Long.parseLong.
      variants.put(String.valueOf(entry.getKey()), jsonVariant);
    }

    return variants;
  }

  private synchronized JSONArray entriesToJson() throws JSONException {
    JSONArray entries = new JSONArray();
    for (ConfigEntry entry : this.entries) {
      // The array keeps the list's order.
      entries.put(entry.toJson());
    }

    return entries;
  }

  public Map<Long, ConfigEntry> getVariantsById() {
    return variantsById;
  }

  public List<ConfigEntry> getEntries() {
    return entries;
  }

  public long getVersion() {
    return version;
  }
  
  private static final String[] strings;
  static {
    // Decodes the masked string table.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
    char[] key = { 111, 106, 17, 91, 59 };
    strings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        // Each character is XORed with the key character at its index modulo 5, and the result is
        // interned.
        chars[j] ^= key[j % 5];
      }
      strings[n] = new String(chars).intern();
    }
    // This block is the only place either static field is assigned.
    logTag = ResultsSnapshot.class.getSimpleName();
  }
}
