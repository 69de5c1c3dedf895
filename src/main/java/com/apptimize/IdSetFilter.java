/*
 * Tracks whether the innermost enclosing enrollment has an id in the given set. Outside any
 * enrollment, isMatched is false.
 */
package com.apptimize;

import java.util.Set;

public class IdSetFilter extends FilterStack<Enrollment, Boolean> {
    private final Set<Long> ids;

    public IdSetFilter(Set<Long> ids) {
        super(Enrollment.class, false);
        this.ids = ids;
    }

    public boolean isMatched() {
        return current();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean evaluate(Enrollment enrollment) {
        return ids.contains(enrollment.getId());
    }
}
