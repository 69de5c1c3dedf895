package com.apptimize;

class BucketRangeFilter
extends FilterStack<BucketTarget, Boolean>
{
    FilterChain next;

    public BucketRangeFilter() {
        super(BucketTarget.class, true);
    }

    @Override
    protected Boolean evaluate(BucketTarget input) {
        boolean dbg = BaseEvent.debugMode;
        boolean value = current();
        for (BucketRange range : input.getFilters().getRanges()) {
            if (value && next.bucket != null && next.bucket >= range.getStart() && next.bucket < range.getEnd()) {
                return true;
            }

            if (dbg) break;
        }
        return false;
    }

    static FilterChain _access$1402(BucketRangeFilter filter, FilterChain bucket) {
        filter.next = bucket;
        return bucket;
    }
}
