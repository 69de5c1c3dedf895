/*
 * A code-block test's variant that names the method to run and carries a value. Its JSON is the
 * base experiment's JSON plus the method name under "method".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A code-block test's variant: the name of the public no-arg method of the test to run.
class TestMethodSpec extends Experiment {
    private final String methodName;
    private final Object value;

    TestMethodSpec(String name, String methodName, boolean useDefault, String type, Object value) {
        // The base constructor takes name, type and useDefault, in a different order from this
        // constructor's parameters.
        super(name, type, useDefault);
        this.methodName = methodName;
        this.value = value;
    }

    String getMethodName() {
        return methodName;
    }

    @Override
    Object getValue() {
        return value;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // put returns the same object, so the method key is added to the base JSON in place.
        return super.toJson().put("method", methodName);
    }
}
