/*
 * toEntry keeps the variant and experiment ids, drops the id and passes 0L. mergeInto keeps the
 * first record per variant, so later duplicates are ignored.
 */
package com.apptimize;

import java.util.Map;

// Turns result records of the older form into ConfigEntry records.
class VersionEntries {
    static ConfigEntry toEntry(VersionEntry entry) {
        return new ConfigEntry(new ConfigEntry.Details(entry.variantId, entry.experimentId), 0L);
    }

    // Adds the record for its variant unless there is one already.
    static void mergeInto(VersionEntry entry, Map<Long, ConfigEntry> variantsById) {
        if (!variantsById.containsKey(entry.variantId)) {
            variantsById.put(entry.variantId, toEntry(entry));
        }
    }
}
