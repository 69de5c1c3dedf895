package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestConfig implements Evaluable, com.apptimize.Node, BucketTarget {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private final com.apptimize.FilterSet filters;
    private final PrimaryRuleSet attributes;
    private final SecondaryRuleSet conditions;
    private final MetadataMap metadata;
    private final List<com.apptimize.Enrollment> variants;
    private final List<com.apptimize.CohortConfig> experiments;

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
    
    private TestConfig(com.apptimize.FilterSet filters, PrimaryRuleSet attributes, SecondaryRuleSet conditions,
                           final List<com.apptimize.Enrollment> variants, final List<com.apptimize.CohortConfig> experiments, final MetadataMap metadata) {
        this.filters = filters;
        this.attributes = attributes;
        this.conditions = conditions;

        this.variants = variants;
        this.experiments = experiments;
        this.metadata = metadata;
    }

    static public TestConfig fromJson(final JSONObject json, final ScopedTaskRunner config) throws JSONException {
        com.apptimize.FilterSet filters = com.apptimize.FilterSet.empty();
        final JSONArray filtersJson = json.optJSONArray(STRINGS[6]);
        if (filtersJson != null) {
            filters = FilterSet.fromJsonArray(filtersJson);
        }

        final PrimaryRuleSet attributes = PrimaryRuleSet.fromJson(json, config);
        final SecondaryRuleSet conditions = SecondaryRuleSet.fromJson(json, config);

        final List<Enrollment> enrollments = new ArrayList<>();
        final JSONArray enrollmentsJson = json.optJSONArray(STRINGS[7]);
        if (enrollmentsJson != null) {
            for (int jsonCounter = 0; jsonCounter < enrollmentsJson.length(); ++jsonCounter) {
                final JSONObject enrollmentJson = enrollmentsJson.getJSONObject(jsonCounter);
                final Enrollment enrollment = Enrollment.fromJson(enrollmentJson, config);
                enrollments.add(enrollment);
            }
        }

        final List<com.apptimize.CohortConfig> experiments = new ArrayList<>();
        final JSONArray experimentsConfig = json.optJSONArray(STRINGS[4]);
        if (experimentsConfig != null) {
            for (int jsonCounter = 0; jsonCounter < experimentsConfig.length(); jsonCounter++) {
                final JSONObject experimentJson = experimentsConfig.getJSONObject(jsonCounter);
                final com.apptimize.CohortConfig experimentRecord = CohortConfig.fromJson(experimentJson, config);
                experiments.add(experimentRecord);
            }
        }

        MetadataMap metadata = null;
        final JSONObject metadataData = json.optJSONObject(STRINGS[5]);
        if (metadataData != null) {
            metadata = MetadataMap.fromJson(metadataData);
        }

        return new TestConfig(filters, attributes, conditions, enrollments, experiments, metadata);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        if (!filters.getRanges().isEmpty()) {
            final JSONArray filtersJson = filters.toJson();
            json.put(STRINGS[0], filtersJson);
        }

        attributes.writeTo(json);
        conditions.writeTo(json);

        if (!variants.isEmpty()) {
            final JSONArray featuresJson = new JSONArray();
            for (final Enrollment enrollment : variants) {
                featuresJson.put(enrollment.toJson());
            }
            json.put(STRINGS[3], featuresJson);
        }

        if (!experiments.isEmpty()) {
            final JSONArray experimentsJson = new JSONArray();
            for (final CohortConfig experiment : experiments) {
                experimentsJson.put(experiment.toJson());
            }
            json.put(STRINGS[2], experimentsJson);
        }

        if (metadata != null) {
            json.put(STRINGS[1], metadata.toJson());
        }

        return json;
    }

    
    @Override
    public List<com.apptimize.RuleCondition> getPrimaryRules() {
        return attributes.getRules();
    }

    @Override
    public List<RuleCondition> getSecondaryRules() {
        return conditions.getRules();
    }

    public com.apptimize.FilterSet getFilters() {
        return filters;
    }
    
    public List<com.apptimize.Enrollment> getVariants() {
        return variants;
    }

    public List<CohortConfig> getExperiments() {
        return experiments;
    }

    public MetadataMap getMetadata() {
        return metadata;
    }

    @Override
    public boolean accept(final Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<com.apptimize.Node> getChildren() {
        final List<com.apptimize.Node> children = new ArrayList<>();
        children.addAll(getVariants());
        children.addAll(getExperiments());
        return Collections.unmodifiableList(children);
    }
}
