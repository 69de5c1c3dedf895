/*
 * Declares one overload per metadata node type. TraversingVisitor combines it with a subtree walk,
 * where a true return ends the whole walk.
 */
package com.apptimize;

// Visits each kind of metadata node; returns true to stop the walk.
interface Visitor {
    boolean visit(Metadata metadata);

    boolean visit(ContainerNode node);

    boolean visit(CohortConfig cohort);

    boolean visit(TestConfig test);

    boolean visit(Enrollment variant);

    boolean visit(Experiment experiment);

    boolean visit(DeclarativeRule rule);

    boolean visit(ConditionSet conditions);
}
