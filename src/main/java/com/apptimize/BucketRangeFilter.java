/*
 * Decides, for each nested bucket target, whether the shared chain's bucket falls in one of the
 * target's ranges, and keeps a true result only while the enclosing value is still true.
 */
package com.apptimize;

class BucketRangeFilter
extends FilterStack<BucketTarget, Boolean>
{
    BucketingChain chain;

    public BucketRangeFilter() {
        super(BucketTarget.class, true);
    }

    @Override
    protected Boolean evaluate(BucketTarget input) {
        boolean value = current();
        for (BucketRange range : input.getFilters().getRanges()) {
            // Ranges are half-open, so bucket 42 matches 40 to 50 but not 30 to 42. A null bucket
            // never matches.
            if (value && chain.bucket != null && chain.bucket >= range.getStart() && chain.bucket < range.getEnd()) {
                return true;
            }

            if (BaseEvent.debugMode) break;
        }
        return false;
    }
}
