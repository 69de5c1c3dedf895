package com.apptimize;

public abstract class NodeVisitor implements Visitor {
  public abstract boolean accept(Node n);

  @Override
  public boolean accept(Event n) {
    return accept((Node) n);
  }

  @Override
  public boolean accept(ContainerNode n) {
    return accept((Node) n);
  }

  @Override
  public boolean accept(CohortConfig n) {
    return accept((Node) n);
  }

  @Override
  public boolean accept(ConfigSnapshot3 n) {
    return accept((Node) n);
  }

  @Override
  public boolean accept(Enrollment n) {
    return accept((Node) n);
  }

  @Override
  public boolean accept(StringUtil n) {
    return accept((Node) n);
  }

  @Override
  public boolean accept(DeclarativeRule n) {
    return accept((Node) n);
  }

  @Override
  public boolean accept(ConditionSet n) {
    return accept((Node) n);
  }
}
