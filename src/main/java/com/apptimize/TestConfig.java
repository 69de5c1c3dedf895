/*
 * Holds one test's configuration parsed from JSON: bucket filters, primary and secondary targeting
 * rules, variant enrollments, cohorts and optional metadata. fromJson builds each part from its
 * own key, using empty defaults for missing arrays and null for missing metadata. toJson writes
 * back only the parts that are non-empty or present. As a Node it exposes its variants and cohorts
 * as children, so visitors walk from a test into them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestConfig implements Evaluable, Node, BucketTarget {

    /**
     * JSON keys of the config's sections, resolved once when the class loads.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private final BucketRangeSet filters;
    private final PrimaryRuleSet primaryRules;
    private final SecondaryRuleSet secondaryRules;
    private final MetadataMap metadata;
    private final List<Enrollment> variants;
    private final List<CohortConfig> cohorts;

    /** Reverses the XOR masking applied to the string constants. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Private, so instances come only from fromJson; the lists are stored as given, not copied.
     */
    private TestConfig(BucketRangeSet filters, PrimaryRuleSet primaryRules, SecondaryRuleSet secondaryRules,
                           final List<Enrollment> variants, final List<CohortConfig> cohorts, final MetadataMap metadata) {
        this.filters = filters;
        this.primaryRules = primaryRules;
        this.secondaryRules = secondaryRules;

        this.variants = variants;
        this.cohorts = cohorts;
        this.metadata = metadata;
    }

    static public TestConfig fromJson(final JSONObject json, final ScopedTaskRunner runtime) throws JSONException {
        // Starts empty, so a config without a filters array has no ranges rather than null.
        BucketRangeSet filters = BucketRangeSet.empty();
        final JSONArray filtersJson = json.optJSONArray(STRINGS[6]);
        if (filtersJson != null) {
            filters = BucketRangeSet.fromJsonArray(filtersJson);
        }

        // Each rule set reads its own keys from the same JSON object.
        final PrimaryRuleSet primaryRules = PrimaryRuleSet.fromJson(json, runtime);
        final SecondaryRuleSet secondaryRules = SecondaryRuleSet.fromJson(json, runtime);

        final List<Enrollment> enrollments = new ArrayList<>();
        final JSONArray enrollmentsJson = json.optJSONArray(STRINGS[7]);
        if (enrollmentsJson != null) {
            for (int i = 0; i < enrollmentsJson.length(); ++i) {
                // getJSONObject throws JSONException when an element is not an object, which
                // aborts the whole parse.
                final JSONObject enrollmentJson = enrollmentsJson.getJSONObject(i);
                final Enrollment enrollment = Enrollment.fromJson(enrollmentJson, runtime);
                enrollments.add(enrollment);
            }
        }

        final List<CohortConfig> cohorts = new ArrayList<>();
        final JSONArray cohortsJson = json.optJSONArray(STRINGS[4]);
        if (cohortsJson != null) {
            for (int i = 0; i < cohortsJson.length(); i++) {
                final JSONObject cohortJson = cohortsJson.getJSONObject(i);
                final CohortConfig cohort = CohortConfig.fromJson(cohortJson, runtime);
                cohorts.add(cohort);
            }
        }

        // Stays null when there is no metadata object, so callers of getMetadata must handle null.
        MetadataMap metadata = null;
        final JSONObject metadataJson = json.optJSONObject(STRINGS[5]);
        if (metadataJson != null) {
            metadata = MetadataMap.fromJson(metadataJson);
        }

        return new TestConfig(filters, primaryRules, secondaryRules, enrollments, cohorts, metadata);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        // An empty filter set is left out; fromJson reads the missing key back as
        // BucketRangeSet.empty(), which has the same content.
        if (!filters.getRanges().isEmpty()) {
            final JSONArray filtersJson = filters.toJson();
            json.put(STRINGS[0], filtersJson);
        }

        primaryRules.writeTo(json);
        secondaryRules.writeTo(json);

        // Empty lists are left out; fromJson turns a missing array back into an empty list.
        if (!variants.isEmpty()) {
            final JSONArray variantsJson = new JSONArray();
            for (final Enrollment enrollment : variants) {
                variantsJson.put(enrollment.toJson());
            }
            json.put(STRINGS[3], variantsJson);
        }

        if (!cohorts.isEmpty()) {
            final JSONArray cohortsJson = new JSONArray();
            for (final CohortConfig cohort : cohorts) {
                cohortsJson.put(cohort.toJson());
            }
            json.put(STRINGS[2], cohortsJson);
        }

        // Null metadata writes no key.
        if (metadata != null) {
            json.put(STRINGS[1], metadata.toJson());
        }

        return json;
    }

    
    @Override
    public List<RuleCondition> getPrimaryRules() {
        return primaryRules.getRules();
    }

    @Override
    public List<RuleCondition> getSecondaryRules() {
        return secondaryRules.getRules();
    }

    public BucketRangeSet getFilters() {
        return filters;
    }
    
    public List<Enrollment> getVariants() {
        // The list passed to the constructor, returned live.
        return variants;
    }

    public List<CohortConfig> getCohorts() {
        return cohorts;
    }

    public MetadataMap getMetadata() {
        return metadata;
    }

    @Override
    public boolean accept(final Visitor visitor) {
        // Double dispatch: the visitor's TestConfig overload handles this node, and its result is
        // returned.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // A new list on each call, variants first and then cohorts; for example, 2 variants and 1
        // cohort give [v0, v1, c0]. It is wrapped read-only so callers cannot change it.
        final List<Node> children = new ArrayList<>();
        children.addAll(getVariants());
        children.addAll(getCohorts());
        return Collections.unmodifiableList(children);
    }
}
