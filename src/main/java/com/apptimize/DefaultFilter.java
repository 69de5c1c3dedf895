/*
 * An entry passes only when AttributeScope.INTERNAL yields no unqualified key for its key.
 */
package com.apptimize;

import java.util.Map;

/** The filter of AttributeStore.createFilter(): every attribute but the SDK's own markers. */
class DefaultFilter implements Filter {
    @Override
    public boolean accepts(Map.Entry<String, Object> entry) {
        return AttributeScope.INTERNAL.getUnqualifiedKey(entry.getKey()) == null;
    }
}
