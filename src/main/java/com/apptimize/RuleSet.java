/*
 * Pairs an attribute list with a rule list, storing both exactly as given, uncopied and unchecked.
 */
package com.apptimize;

import java.util.List;

/** The rules of a visual variant for the views at one descriptor path. */
class RuleSet {
    final List<AttributeMap> attributes;
    final List<Rule> rules;

    RuleSet(List<AttributeMap> attributes, List<Rule> rules) {
        this.attributes = attributes;
        this.rules = rules;
    }
}
