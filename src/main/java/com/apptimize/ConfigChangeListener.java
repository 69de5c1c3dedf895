/*
 * Callback that ConfigUpdateHandler invokes after it replaces the manager's groups.
 */
package com.apptimize;

// Told when the id lists that targeting rules use have changed.
interface ConfigChangeListener {
    void onGroupsChanged();
}
