package com.apptimize;

public class OrFilter extends NodeVisitor {
  protected Visitor first;
  protected Visitor second;

  public OrFilter(Visitor g, Visitor h) {
    first = g;
    second = h;
  }

  @Override
  public boolean accept(Node node) {
    if (node.accept(first))
      return true;
    return node.accept(second);
  }
}
