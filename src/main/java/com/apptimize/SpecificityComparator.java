/*
 * Orders match nodes by ascending specificity, read from the supplied map.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchNode> {
    final MatchList matchList;
    final Map<MatchNode, Integer> matchSpecificities;

    SpecificityComparator(MatchList matchList, Map<MatchNode, Integer> matchSpecificities) {
        this.matchList = matchList;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(MatchNode left, MatchNode right) {
        // Both nodes need map entries, otherwise unboxing null throws NullPointerException; equal
        // specificities compare as 0.
        return this.matchSpecificities.get(left).compareTo(this.matchSpecificities.get(right));
    }
}
