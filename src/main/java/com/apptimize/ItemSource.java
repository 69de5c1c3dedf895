/*
 * Supplies attribute maps either live from a listener or from a list captured at construction; a
 * set listener always takes precedence over stored items.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ItemSource {

    // Gives the items of a source when they are asked for.
    interface Listener {
        List<AttributeMap> getAttributes();
    }

    private final Listener source;
    private final List<AttributeMap> items;

    public ItemSource(Listener source, List<AttributeMap> items) {

        this.source = source;
        // This is a shallow copy, so later changes to the caller's list are not seen, but the maps
        // themselves are shared.
        this.items = items == null ? null : new ArrayList<AttributeMap>(items);
    }

    public static ItemSource fromSource(Listener source) {
        return new ItemSource(source, null);
    }
    public static ItemSource fromItems(List<AttributeMap> items) {
        return new ItemSource(null, items);
    }

    public Listener getSource() {
        return source;
    }
    public List<AttributeMap> getItems() {
        // The listener is asked again on each call, and with neither set this returns null.
        return source != null ? source.getAttributes() : items;
    }

} // class
