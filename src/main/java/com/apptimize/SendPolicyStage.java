package com.apptimize;

// Counts the targeted nodes that the send policy let through or turned down.
class SendPolicyStage extends NodeVisitor {
    private final StatsCollector stats;
    SendPolicy sendPolicy;

    SendPolicyStage(StatsCollector stats) {
        this.stats = stats;
    }

    @Override
    public boolean accept(Node node) {
        if (node instanceof Evaluable) {
            stats.count(node, sendPolicy.current());
        }
        return false;
    }
}
