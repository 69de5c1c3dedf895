/*
 * Accepts a node when the wrapped visitor accepts any direct child, stopping at the first match; a
 * node with no children is rejected.
 */
package com.apptimize;

public class ChildMatchFilter extends NodeVisitor {
  private final Visitor filter;

  public ChildMatchFilter(Visitor filter) {
    this.filter = filter;
  }

  @Override
  public boolean accept(Node node) {
    for (Node child : node.getChildren()) {
      if (child.accept(filter)) {
        return true;
      }
    }

    return false;
  }
}
