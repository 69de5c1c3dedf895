/*
 * Resolves a criterion to a downloaded id list. The name selects a URL template, the template is
 * filled with the device ids and the revision, and the list stored under the resulting URL is
 * returned.
 */
package com.apptimize;

// Names a server-hosted id list; its value is the list fetched from the URL built for this device.
class AttributeCriterion extends CriterionSource {
    AttributeCriterion(String name) {
        super(name);
    }

    String getName() {
        return name;
    }

    @Override
    Object getValue(EvalContext context) {
        Object template = context.getHub().getUrlTemplates().get(name);
        // A name with no template gives null.
        if (template == null) {
            return null;
        }
        String url = RuleCondition.buildUrl((String) template, context.getDeviceIds(), context.getRevision());
        // A template that cannot be filled also gives null, as does a URL with no list stored yet.
        return url == null ? null : context.getIds().get(url);
    }
}
