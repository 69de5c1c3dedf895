package com.apptimize;

public abstract class NodeVisitor implements Visitor {
  public abstract boolean accept(Node n);

  @Override
  public boolean visit(Metadata n) {
    return accept((Node) n);
  }

  @Override
  public boolean visit(ContainerNode n) {
    return accept((Node) n);
  }

  @Override
  public boolean visit(CohortConfig n) {
    return accept((Node) n);
  }

  @Override
  public boolean visit(TestConfig n) {
    return accept((Node) n);
  }

  @Override
  public boolean visit(Enrollment n) {
    return accept((Node) n);
  }

  @Override
  public boolean visit(Experiment n) {
    return accept((Node) n);
  }

  @Override
  public boolean visit(DeclarativeRule n) {
    return accept((Node) n);
  }

  @Override
  public boolean visit(ConditionSet n) {
    return accept((Node) n);
  }
}
