/*
 * A task whose run calls rescanChildren on the stored node; run reads only the node, never the
 * owning listener.
 */
package com.apptimize;

class RescanChildrenTask extends BaseTask {
    final ViewNode node;
    final ChildHierarchyListener owner;

    RescanChildrenTask(ChildHierarchyListener owner, ViewNode node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.rescanChildren();
    }
}
