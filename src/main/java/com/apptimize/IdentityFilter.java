/*
 * current yields the innermost enclosing enrollment, or null outside any enrollment.
 */
package com.apptimize;

class IdentityFilter
extends FilterStack<Enrollment, Enrollment>
{
    public IdentityFilter() {
        super(Enrollment.class, null);
    }

    @Override
    protected Enrollment evaluate(Enrollment enrollment) {
        return enrollment;
    }
}
