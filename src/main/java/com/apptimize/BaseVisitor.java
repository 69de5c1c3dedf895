/*
 * Subclasses write only visit(Node); each typed overload casts its argument to Node, so every node
 * type gets the same handling through that one method.
 */
package com.apptimize;

/**
 * Routes every typed visit to visit(Node) and returns true.
 */
public abstract class BaseVisitor implements Visitor {
    public static int count = 0;

    @Override
    public boolean visit(Metadata metadata) {
        // The (Node) cast selects the abstract visit(Node) overload; without it the call would
        // resolve to this same typed method and recurse until the stack overflows.
        visit((Node) metadata);
        return true;
    }

    @Override
    public boolean visit(ContainerNode container) {
        visit((Node) container);
        return true;
    }

    @Override
    public boolean visit(CohortConfig cohortConfig) {
        visit((Node) cohortConfig);
        return true;
    }

    @Override
    public boolean visit(TestConfig testConfig) {
        visit((Node) testConfig);
        return true;
    }

    @Override
    public boolean visit(Enrollment enrollment) {
        visit((Node) enrollment);
        return true;
    }

    @Override
    public boolean visit(Experiment experiment) {
        visit((Node) experiment);
        return true;
    }

    @Override
    public boolean visit(DeclarativeRule rule) {
        visit((Node) rule);
        return true;
    }

    @Override
    public boolean visit(ConditionSet conditionSet) {
        visit((Node) conditionSet);
        return true;
    }

    /**
     * Receives every node from the typed overloads; it returns void, so those overloads supply the
     * boolean themselves.
     */
    public abstract void visit(Node node);

}
