package com.apptimize;

class NodeTask extends BaseTask {
    final HookCallbacks node;
    final NodeCallbacks owner;

    NodeTask(NodeCallbacks callbacks, HookCallbacks node) {
        this.owner = callbacks;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.onDestroy();
    }
}
