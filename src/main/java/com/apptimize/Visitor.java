package com.apptimize;

// Visits each kind of metadata node; returns true to stop the walk.
interface Visitor {
    boolean visit(Event event);

    boolean visit(ContainerNode node);

    boolean visit(CohortConfig cohort);

    boolean visit(ConfigSnapshot3 test);

    boolean visit(Enrollment variant);

    boolean visit(Experiment experiment);

    boolean visit(DeclarativeRule rule);

    boolean visit(ConditionSet conditions);
}
