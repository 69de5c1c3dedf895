/*
 * Routes every typed visit overload to the single accept method, so a subclass decides on any node
 * with one predicate whatever its concrete type, and the boolean result passes back unchanged.
 */
package com.apptimize;

public abstract class NodeVisitor implements Visitor {
  public abstract boolean accept(Node node);

  @Override
  public boolean visit(Metadata node) {
    return accept(node);
  }

  @Override
  public boolean visit(ContainerNode node) {
    return accept(node);
  }

  @Override
  public boolean visit(CohortConfig node) {
    return accept(node);
  }

  @Override
  public boolean visit(TestConfig node) {
    return accept(node);
  }

  @Override
  public boolean visit(Enrollment node) {
    return accept(node);
  }

  @Override
  public boolean visit(Experiment node) {
    return accept(node);
  }

  @Override
  public boolean visit(DeclarativeRule node) {
    return accept(node);
  }

  @Override
  public boolean visit(ConditionSet node) {
    return accept(node);
  }
}
