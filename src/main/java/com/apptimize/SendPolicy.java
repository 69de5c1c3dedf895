package com.apptimize;

class SendPolicy extends FilterStack<Evaluable,Boolean> {

    BucketRangeFilter bucketRange;
    IdSetFilter forcedIds;
    TargetingEvaluator targeting;

    public SendPolicy() {
        super(Evaluable.class, true);
    }

    @Override
    protected Boolean evaluate(Evaluable lastPassed) {
        // bypass filters when forced ids are given
        if (forcedIds.hasIds() && lastPassed instanceof Enrollment) {
            return forcedIds.isMatched();
        }

        boolean defaultValue = current();
        boolean notDenied = targeting.isRequired();
        boolean forced = forcedIds.isMatched();
        boolean allowed = targeting.isAllowed();
        boolean canSend = defaultValue;

        // fail unless the targeting requirement holds
        canSend &= notDenied;

        // the bucket range applies only to test configs
        if (lastPassed instanceof TestConfig) {
            canSend &= bucketRange.current();
        }

        // a matching override rule or a forced id can each force sending
        canSend |= allowed;

        canSend |= forced;

        return canSend;
    }
}
