/*
 * An immutable snapshot of one enrollment, built inside the package and handed to listeners. Only
 * the test name, the variant name and the participation flag have getters here.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the app is told about one code-block test or experiment that the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long testId;
    private final long versionId;
    private final String enrolledVariantName;
    /**
     * Boxed, so it can hold null; the same holds for overrideApplied.
     */
    private final Long experimentId;
    private final Date testEnrolledDate;
    private final Date variantUpdatedDate;
    private final boolean userHasParticipated;
    private final long variantId;
    private final int cohortId;
    private final Integer overrideApplied;
    private final String customerUserId;
    private final String anonymousUserId;

    ApptimizeTestInfo(String testName, long testId, long versionId, String enrolledVariantName, Long experimentId,
            Date testEnrolledDate, Date variantUpdatedDate, boolean userHasParticipated, long variantId,
            int cohortId, Integer overrideApplied, String customerUserId, String anonymousUserId) {
        this.testName = testName;
        this.testId = testId;
        this.versionId = versionId;
        this.enrolledVariantName = enrolledVariantName;
        this.experimentId = experimentId;
        this.testEnrolledDate = testEnrolledDate;
        this.variantUpdatedDate = variantUpdatedDate;
        this.userHasParticipated = userHasParticipated;
        this.variantId = variantId;
        this.cohortId = cohortId;
        this.overrideApplied = overrideApplied;
        this.customerUserId = customerUserId;
        this.anonymousUserId = anonymousUserId;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public boolean userHasParticipated() {
        return userHasParticipated;
    }
}
