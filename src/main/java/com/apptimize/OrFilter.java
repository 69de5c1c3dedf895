/*
 * Accepts a node when either visitor accepts it, asking the second only when the first rejects.
 */
package com.apptimize;

public class OrFilter extends NodeVisitor {
  protected Visitor first;
  protected Visitor second;

  public OrFilter(Visitor first, Visitor second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean accept(Node node) {
    if (node.accept(first))
      return true;
    return node.accept(second);
  }
}
