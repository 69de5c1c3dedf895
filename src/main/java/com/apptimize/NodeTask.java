package com.apptimize;

class NodeTask extends BaseTask {
    final HookCallbacks node;
    final NodeCallbacks owner;

    NodeTask(NodeCallbacks owner, HookCallbacks node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.rescanChildren();
    }
}
