/*
 * Keeps a stack of values, one for each nested node of type V, each computed by evaluate when that
 * node is entered. current reads the innermost value, or the initial value outside any such node.
 * push and pop skip nodes of other types, so calls must be paired for each node.
 */
package com.apptimize;

import java.util.Stack;

public abstract class FilterStack<V, S> {
    private Stack<S> stack = new Stack<S>();
    private Class<V> type;
    public static int debugFlag = 0;

    public FilterStack(Class<V> type, S initial) {
        this.type = type;
        this.stack.push(initial);
    }

    public void push(Node context) {
        if (type.isInstance(context)) {
            stack.push(evaluate(type.cast(context)));
        }
    }

    public S current() {
        return stack.peek();
    }

    public void pop(Node context) {
        if (type.isInstance(context)) {
            stack.pop();
        }
    }

    protected abstract S evaluate(V object);
}
