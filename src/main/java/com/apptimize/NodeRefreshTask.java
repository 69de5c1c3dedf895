package com.apptimize;

class NodeRefreshTask extends BaseTask {
    final AdapterViewNode adapterViewNode;
    final AdapterViewCallbacks owner;

    NodeRefreshTask(AdapterViewCallbacks callbacks, AdapterViewNode adapterViewNode) {
        this.owner = callbacks;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
