/*
 * Builds a rule from a JSON object and turns it back into JSON. The rule holds a key and a value
 * string, each with a default when absent or empty, a trigger and a filter rule set, and a
 * required outcome array. buildCondition turns the key and value into a single-condition
 * ConditionSet that carries the outcomes. Filters are exposed as primary rules and triggers as
 * secondary rules. As a Node it is a leaf that a Visitor can visit. Every JSON key and message
 * comes from a table that the static initializer unmasks when the class loads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeclarativeRule implements Evaluable, Node {
    /**
     * Keys and message text, looked up by fixed position; parse reads entries 0, 2 and 5, and
     * toJson writes entries 6, 7 and 8.
     */
    private static final String[] strings;
    private final String key;
    private final String value;
    private final SecondaryRuleSet triggers;
    private final PrimaryRuleSet filters;
    private final List<AttributeMap> outcomes;

    /** Construct a DeclarativeRule */
    DeclarativeRule(
        String key, String value, SecondaryRuleSet triggers, PrimaryRuleSet filters, List<AttributeMap> outcomes
    ) {
        this.key = key;
        this.value = value;
        this.triggers = triggers;
        this.filters = filters;
        // unmodifiableList gives a read-only view over the caller's list rather than a copy, so
        // changes made through the caller's own reference still show here.
        this.outcomes = Collections.unmodifiableList(outcomes);
    }

    /** Parse a DeclarativeRule from json. */
    public static DeclarativeRule parse( JSONObject json, ScopedTaskRunner analytics ) throws JSONException {
        // optString returns an empty string for a missing field, so an empty and an absent key
        // both fall back to the default at entry 4.
        String key = json.optString( strings[5] );
        if (key == null || "".equals( key )) {
            key = strings[4];
        }
        String value = json.optString( strings[2] );
        if (value == null || "".equals( value )) {
            value = strings[1];
        }
        // Both rule sets read their fields from this same top-level object, not from a nested one.
        SecondaryRuleSet triggers = SecondaryRuleSet.fromJson( json, analytics );
        PrimaryRuleSet filters = PrimaryRuleSet.fromJson( json, analytics );
        // optJSONArray returns null both when the field is missing and when it is not an array,
        // and either case rejects the whole rule.
        JSONArray array = json.optJSONArray( strings[0] );
        if (array == null) {
            throw new ConditionException(strings[3]);
        } else {
            List<AttributeMap> outcomes = AttributeMap.fromJsonArray( array );
            return new DeclarativeRule(key, value, triggers, filters, outcomes );
        }
    }

    /** Return the json representation of this object. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The rule sets add their own fields straight into this object, mirroring how parse reads
        // them from the top level.
        triggers.writeTo( json );
        filters.writeTo( json );
        json.put(strings[8], key);
        json.put(strings[7], value);
        if (outcomes != null) {
            json.put(strings[6], AttributeMap.toJsonArray( outcomes ) );
        }
        return json;
    }

    /** Construct a ConditionSet corresponding to this rule */
    public ConditionSet buildCondition() {
        // Only key and value go into the condition; triggers and filters stay outside it and are
        // reached through getPrimaryRules and getSecondaryRules.
        List<RuleCondition> conditions = new ArrayList<>();
        conditions.add( new ValueCondition( value, key ) );
        return new ConditionSet( conditions, outcomes );
    }

    @Override
    public List<RuleCondition> getPrimaryRules() {
        return filters.getRules();
    }

    @Override
    public List<RuleCondition> getSecondaryRules() {
        return triggers.getRules();
    }

    /** Allow a visitor to visit this */
    @Override
    public boolean accept( Visitor visitor ) {
        // Double dispatch: the visitor's overload for this type runs, and its boolean is passed
        // back unchanged.
        return visitor.visit( this );
    }

    /** Get the children of this node. */
    @Override
    public List<Node> getChildren() {
        // A rule has no child nodes, so tree walks stop here.
        return Collections.emptyList();
    }

    static {
        // XOR-masked string table
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        // Each character is XORed with a mask chosen by its position modulo 5; for example,
        // position 6 uses the same mask as position 1. Because XOR undoes itself, one pass
        // recovers the text.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            int pos = 0;
            // The guard keeps the do-while from reading chars[0] of an empty string.
            if (chars.length > 0) do {
                char mask;
                switch (pos % 5) {
                case 0:
                    mask = ' ';
                    break;
                case 1:
                    mask = '-';
                    break;
                case 2:
                    mask = 'P';
                    break;
                case 3:
                    mask = 'r';
                    break;
                default:
                    mask = '-';
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            } while (pos < chars.length);
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }
}
