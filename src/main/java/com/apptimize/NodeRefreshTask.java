/*
 * Task that calls refresh on a single adapter-view node; run does not read the stored owner.
 */
package com.apptimize;

class NodeRefreshTask extends BaseTask {
    final AdapterViewNode adapterViewNode;
    final AdapterViewCallbacks owner;

    NodeRefreshTask(AdapterViewCallbacks owner, AdapterViewNode adapterViewNode) {
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
