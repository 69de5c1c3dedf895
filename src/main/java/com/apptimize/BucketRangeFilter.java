package com.apptimize;

class BucketRangeFilter
extends FilterStack<BucketTarget, Boolean>
{
    private Bucket bucket;

    public BucketRangeFilter() {
        super(BucketTarget.class, true);
    }

    @Override
    protected Boolean evaluate(BucketTarget input) {
        boolean dbg = BaseEvent3.debugMode;
        boolean value = current();
        for (BucketRange range : input.getFilters().getRanges()) {
            if (value && Bucket._access$900(bucket) >= range.getStart() && Bucket._access$900(bucket) < range.getEnd()) {
                return true;
            }

            if (dbg) break;
        }
        return false;
    }

    static Bucket _access$1402(BucketRangeFilter filter, Bucket bucket) {
        filter.bucket = bucket;
        return bucket;
    }
}
