package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchNode> {
    final MatchList matchList;
    final Map matchSpecificities;

    SpecificityComparator(MatchList matchList, Map matchSpecificities) {
        this.matchList = matchList;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(MatchNode m1, MatchNode m2) {
        return ((Integer) this.matchSpecificities.get(m1)).compareTo((Integer) this.matchSpecificities.get(m2));
    }
}
