/*
 * Tree nodes for a visitor walk: accept dispatches to the visitor, and getChildren supplies the
 * nodes to walk next.
 */
package com.apptimize;

import java.util.List;

// A node of the experiment metadata tree, walked by a Visitor.
interface Node {
    // Lets the visitor visit this node under its own type; true stops the walk.
    boolean accept(Visitor visitor);

    List<Node> getChildren();
}
