/*
 * Orders threads by getId, returning -1, 0 or 1.
 */
package com.apptimize;

import java.util.Comparator;

// Orders threads by id, so that no two live threads compare equal.
class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        // Compared rather than subtracted, because casting a long difference to int could overflow
        // and flip the sign.
        return a.getId() < b.getId() ? -1 : (a.getId() == b.getId() ? 0 : 1);
    }
}
