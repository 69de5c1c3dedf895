package com.apptimize;

class SendPolicy extends FilterStack<Evaluable,Boolean> {

    BucketRangeFilter gate;
    IdSetFilter override;
    TargetingEvaluator sampler;

    public SendPolicy() {
        super(Evaluable.class, true);
    }

    @Override
    protected Boolean evaluate(Evaluable lastPassed) {
        // bypass filters when override is explicitly set
        if (override.hasIds() && lastPassed instanceof Enrollment) {
            return override.isMatched();
        }

        boolean defaultValue = current();
        boolean require = sampler.isRequired();
        boolean optOut = override.isMatched();
        boolean sampled = sampler.isAllowed();
        boolean canSend = defaultValue;

        // fail unless the sampler requirement holds
        canSend &= require;

        // the gate applies only to config snapshots
        if (lastPassed instanceof TestConfig) {
            canSend &= gate.current();
        }

        // sampler and override can each force sending
        canSend |= sampled;

        canSend |= optOut;

        return canSend;
    }
}
