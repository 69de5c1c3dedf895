/*
 * Rebuilds a Snapshot from JSON cached in the database: loadConfig reads the stored string, parses
 * it, and hands the root object to buildConfig. buildConfig turns one nested object into a
 * StateEntry, collects test names either from a JSON array or from the entry's enrollments,
 * derives defaults from those names, and fills enrolled experiments, experiment ids and variant
 * ids from a keyed entries object. Any failure while building is logged and yields null rather
 * than a partial snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {
   private static final String logTag;
   final private static String[] strings;
   static {
      // decodes the masked string constants
      String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
      String[] decoded = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++) {
         char[] chars = encoded[n].toCharArray();
         int i = 0;
         if (chars.length > 0) do {
            int key;
            // Each char is XORed with a key picked by its position modulo 5, so the key sequence
            // repeats every five characters and applying the same XOR again restores the input.
            switch (i % 5) {
               case 0:
                  key = 13;
                  break;
               case 1:
                  key = 106;
                  break;
               case 2:
                  key = 53;
                  break;
               case 3:
                  key = 27;
                  break;
               default:
                  key = 102;
                  break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
         } while (i < chars.length);
         // Interned so equal decoded constants share one String instance.
         decoded[n] = new String(chars).intern();
      }
      strings = decoded;
      logTag = ConfigLoader.class.getSimpleName();
   }

   /**
    * Reads the cached string inside a database transaction and parses it; returns null when
    * nothing is stored or the text is not valid JSON, logging only the parse failure.
    */
   static JSONObject readCachedJson(DatabaseManager database) {
      EventStore transaction = database.beginTransaction();

      String json;
      try {
         json = transaction.readString(strings[2]);
         transaction.markSuccessful();
      } finally {
         // Runs in finally so the transaction is released even when the read throws.
         transaction.close();
      }

      JSONObject result;
      if(json == null) {
         result = null;
      } else {
         try {
            result = new JSONObject(json);
         } catch (JSONException e) {
            Logger.error(logTag, strings[3]);
            result = null;
         }
      }

      return result;
   }

   /**
    * Returns the optional child object under one fixed key, or null when the root or that child is
    * absent; the debug log fires only when a child is found.
    */
   public static JSONObject extractNestedJson(JSONObject root) {
      JSONObject nested = null;
      if(root != null) {
         nested = root.optJSONObject(strings[1]);
         if(nested != null) {
            Logger.debug(logTag, strings[0]);
         }
      }

      return nested;
   }

   /**
    * Null comes back in three cases: no cached JSON, buildConfig throwing (any Exception, logged
    * here), or buildConfig rejecting the entry itself.
    */
   public static Snapshot loadConfig(DatabaseManager database, ScopedTaskRunner analytics) {
      Snapshot snapshot = null;
      JSONObject root = readCachedJson(database);
      if(root == null) {
         Logger.debug(logTag, strings[5]);
      } else {
         Logger.debug(logTag, strings[6]);

         try {
            snapshot = buildConfig(root, analytics);
         } catch (Exception e) {
            Logger.error(logTag, strings[7]);
            return null;
         }
      }

      return snapshot;
   }

   /**
    * Requires a StateEntry whose metadata is a Metadata, otherwise returns null before parsing
    * anything else. Test names are parsed before defaults because collectDefaults consumes them;
    * updates is passed along empty.
    */
   private static Snapshot buildConfig(JSONObject root, ScopedTaskRunner analytics) throws JSONException, ConditionException {
      StateEntry entry = StateEntry.fromJson(root.getJSONObject(strings[4]), analytics);
      if(!(entry.getMetadata() instanceof Metadata)) {
         return null;
      }
      Map<String, Experiment> enrolled = new HashMap<>();
      Map<String, Long> experimentIds = new HashMap<>();
      Set<Long> variantIds = new HashSet<>();
      Set<String> testNames = parseTestNames(root, entry);
      List<TriggerValue> updates = new ArrayList<>();
      Map<String, Experiment> defaults = ConfigHelper.collectDefaults(entry, testNames);
      parseEntries(root, enrolled, experimentIds, variantIds);
      return new Snapshot(entry, enrolled, defaults, experimentIds, variantIds, testNames, updates);
   }

   /**
    * Each key of the entries object must equal the key field of the VariantRecord parsed from its
    * value; a mismatch throws JSONException, which loadConfig turns into a null snapshot. A
    * missing entries object leaves all three collections empty.
    */
   private static void parseEntries(JSONObject root, Map<String, Experiment> enrolled, Map<String, Long> experimentIds, Set<Long> variantIds) throws JSONException {
      boolean flag = MeasuredEvent.flowFlag;
      JSONObject entries = root.optJSONObject(strings[9]);
      if(entries == null) {
         return;
      }

      Iterator<String> keys = entries.keys();
      while(keys.hasNext()) {
         String key = keys.next();
         VariantRecord record = VariantRecord.fromJson(entries.getJSONObject(key));
         if(!key.equals(record.key)) {
            throw new JSONException(strings[8]);
         }

         // Variant ids go into a set, so a repeated id across records is kept once.
         variantIds.add(record.variant.getId());
         ConfigHelper.addVariant(record, enrolled, experimentIds);
         if(flag) {
            break;
         }
      }
   }

   /**
    * When root lacks one key, names come from the entry's enrollments (none if the metadata isn't
    * a Metadata); otherwise they are read from a JSON array whose every element must be a
    * non-empty string, or ConditionException aborts the load. The HashSet drops duplicate names.
    */
   private static Set<String> parseTestNames(JSONObject root, StateEntry entry) throws JSONException, ConditionException {
      boolean flag = MeasuredEvent.flowFlag;
      HashSet<String> names = new HashSet<>();
      if(!root.has(strings[10])) {
         StoredMetadata metadata = entry.getMetadata();
         if(metadata instanceof Metadata) {
            for (Enrollment enrollment : ((Metadata)metadata).getEnrollments()) {
               names.add(enrollment.getExperimentName());
               if(flag) {
                  break;
               }
            }
         }
      } else {
         JSONArray array = root.getJSONArray(strings[12]);
         int i = 0;

         while(i < array.length()) {
            String name = array.getString(i);
            if(name == null || "".equals(name)) {
               throw new ConditionException(strings[11]);
            }

            names.add(name);
            i++;
            if(flag) {
               break;
            }
         }
      }

      return names;
   }
}
