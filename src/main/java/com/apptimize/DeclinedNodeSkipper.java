/*
 * accept returns true, which skips the subtree, only for an Evaluable node while the send policy
 * is not current and the id filter holds no ids.
 */
package com.apptimize;

// Skips the subtree of a targeted node that the send policy turned down (unless variants are forced),
// and hands such nodes to the given visitor, if any.
class DeclinedNodeSkipper extends NodeVisitor {
    private final Visitor rejected;
    TargetingEvaluator targetingEvaluator;
    IdSetFilter idFilter;
    SendPolicy sendPolicy;

    DeclinedNodeSkipper(Visitor rejected) {
        this.rejected = rejected;
    }

    @Override
    public boolean accept(Node node) {
        // sendPolicy and idFilter must be set before an Evaluable node arrives.
        if (!(node instanceof Evaluable) || sendPolicy.current() || idFilter.hasIds()) {
            return false;
        }
        Logger.verbose(StateManager.className, node.getClass().getSimpleName());
        if (rejected != null) {
            node.accept(rejected);
        }
        return true;
    }
}
