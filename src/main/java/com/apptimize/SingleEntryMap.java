package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {
    final String name;
    final Object value;
    final ExperimentManager manager;
    SingleEntryMap(ExperimentManager mgr, String s, Object v) {
        super();
        manager = mgr;
        this.name = s;
        this.value = v;
        put(name, value);
    }
}
