/*
 * Keeps a FIFO of at most capacity items, guarded by the instance lock. add evicts from the head
 * when the queue is full, and takeAll drains everything in insertion order.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Bounded queue of messages held until the dashboard says it is ready; when full the oldest one is dropped.
 */
class JsonQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();

    JsonQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // With capacity 2 holding a and b, adding c removes a. Capacity must be at least 1: with
        // 0, the first add calls removeFirst on an empty deque, which throws.
        if (items.size() >= capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized List<T> takeAll() {
        List<T> all = new ArrayList<>(items);
        items.clear();
        return all;
    }
}
