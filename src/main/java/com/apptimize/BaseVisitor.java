package com.apptimize;

/**
 * Routes every typed visit to visit(Node) and returns true.
 */
public abstract class BaseVisitor implements Visitor {
    public static int count = 0;

    @Override
    public boolean visit(Metadata event) {
        visit((Node) event);
        return true;
    }

    @Override
    public boolean visit(ContainerNode property) {
        visit((Node) property);
        return true;
    }

    @Override
    public boolean visit(CohortConfig cohortConfig) {
        visit((Node) cohortConfig);
        return true;
    }

    @Override
    public boolean visit(TestConfig configSnapshot) {
        visit((Node) configSnapshot);
        return true;
    }

    @Override
    public boolean visit(Enrollment variant) {
        visit((Node) variant);
        return true;
    }

    @Override
    public boolean visit(Experiment condition) {
        visit((Node) condition);
        return true;
    }

    @Override
    public boolean visit(DeclarativeRule rule) {
        visit((Node) rule);
        return true;
    }

    @Override
    public boolean visit(ConditionSet variant) {
        visit((Node) variant);
        return true;
    }

    public abstract void visit(Node node);

}
