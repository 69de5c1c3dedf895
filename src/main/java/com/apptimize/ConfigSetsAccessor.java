/*
 * Exposes the ConfigManager's groups, a string-keyed map of string sets, as rule sets.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class ConfigSetsAccessor
{
    final ConfigManager manager;

    public ConfigSetsAccessor(ConfigManager manager)
    {
        this.manager = manager;
    }

    public Map<String, Set<String>> getRuleSets()
    {
        return manager.getGroups();
    }
}
