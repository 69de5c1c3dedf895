/*
 * Tracks the current test's cohort bucket while the aggregate chain walks a subtree. Entering a
 * TestConfig sets bucket from its cohorts, and leaving any node restores the outer value.
 */
package com.apptimize;

// The enrollment walk: an AggregateChain that, on entering a test, works out the user's cohort bucket
// from the test's cohorts (hashing the anonymous id, or the customer id when there is one).
class BucketingChain extends AggregateChain {
    private final String anonymousId;
    private final String customerId;
    Integer bucket;

    BucketingChain(String anonymousId, String customerId, Visitor stage) {
        super(stage);
        this.anonymousId = anonymousId;
        this.customerId = customerId;
    }

    @Override
    public boolean accept(Node node) {
        // The outer value is saved so that, after the subtree, bucket returns to it even if
        // super.accept throws.
        Integer enclosingBucket = bucket;
        if (node instanceof TestConfig) {
            bucket = null;
            // The first cohort that returns a non-null bucket decides; if none does, bucket stays
            // null for the whole test.
            for (CohortConfig cohort : ((TestConfig) node).getCohorts()) {
                bucket = cohort.computeBucket(anonymousId, customerId);
                if (bucket != null) {
                    break;
                }
            }
        }
        try {
            return super.accept(node);
        } finally {
            bucket = enclosingBucket;
        }
    }
}
