package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ObjectProxyBuilder {

    private SyncedState target;
    private String className;
    private Map<String, Method> methods;

    public ObjectProxyBuilder(SyncedState target) {
        this.target = target;
        className =  target.getClass().getName();
        methods = new HashMap<String, Method>();
    }

    public ObjectProxyBuilder setClassName(String name) {
        className = name;
        return this;
    }

    public ObjectProxyBuilder addMethod(String name, Method method) {
        method.setAccessible(true); // ensure we invoke the right method even though the class has private access
        methods.put(name, method);
        return this;
    }

    public Bridge bind(SyncHub hub) {

        Bridge bridge = new Bridge(target, hub, className, methods);

        //Register it with the hub
        hub.register(className, bridge);

        //Return the Bridge for reference
        return bridge;
    }

}
