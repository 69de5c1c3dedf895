/*
 * Exercises user identity, attributes, listeners, test infos and forced variants through the
 * facade against one served test. setUp starts the SDK, registers one Listeners object for all
 * four listener kinds, and hands metadata revision 1 straight to the experiment manager. It then
 * clears the log, so each test sees only its own events. Callbacks append strings to a log that
 * tests compare as exact ordered lists. Almost every call is followed by idle(), because
 * enrollment changes and callbacks arrive after the call returns. tearDown nulls the static
 * manager and guard, so restart() sets up anew and must reread whatever was stored.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Users through the facade: user id, attributes, listeners, test infos and history, forced variants. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    // A test "checkout" (experiment 1) with variants 11 (baseline) and 12 (runs variation1). TestConfig reads
    // a test's variants and its cohorts under the same blank key, so each variant object is also a cohort, whose
    // blank-keyed list holds the values it gives. The blank digest name buckets nobody: only forced variants enroll.
    static final String BASELINE = variant(11, "baseline", null);
    static final String VARIATION = variant(12, "variation1", "variation1");

    /**
     * Ordered record of every listener callback; assertions compare its whole contents, so steps
     * whose events don't matter are followed by clear().
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    final Listeners listeners = new Listeners();
    final Checkout test = new Checkout();

    /**
     * For example, variant(12, "variation1", "variation1") gives variant 12 of experiment 1 with a
     * blank-keyed entry naming method variation1 for checkout. With a null method, as for the
     * baseline, that entry is left out entirely.
     */
    static String variant(long id, String name, String method) {
        return "{\"variantId\":" + id + ",\"experimentId\":1,\"experimentName\":\"checkout\",\"variantName\":\"" + name
                + "\"" + (method == null ? "" : ",\"\":[{\"name\":\"checkout\",\"method\":\"" + method + "\"}]") + "}";
    }

    /**
     * With no variants the tests array is empty, which unenrollReasons serves as revision 3 to
     * stop the experiment. Otherwise all variants sit in one object under the blank key:
     * metadata(1, BASELINE, VARIATION) gives revision 1 with one test holding variants 11 and 12.
     */
    static String metadata(int revision, String... variants) {
        String tests = variants.length == 0 ? "" : "{\"\":[" + String.join(",", variants) + "]}";
        return "{\"revision\":" + revision + ",\"tests\":[" + tests + "]}";
    }

    // Hands the metadata to the SDK as ExperimentLoader does: this process is not the main one (blank process
    // name), so its own loader never fetches.
    static void serve(String json) throws Exception {
        // The parsed metadata is applied directly, then the looper is drained, so enrollment
        // callbacks for the new revision are in the log before the caller checks it.
        Apptimize.manager.getExperimentManager().applyMetadata(Metadata.fromJson(new JSONObject(json), null), "test",
                null, false);
        idle();
    }

    /**
     * Eight rounds of draining the main looper and sleeping 60 ms give about half a second, so
     * work queued after one drain still runs before the test asserts.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(60);
        }
    }

    /**
     * One object serves all four listener interfaces, so a test can register and remove them
     * together. Three callbacks write to the shared log, while onExperimentsProcessed only bumps a
     * counter.
     */
    class Listeners implements Apptimize.OnExperimentRunListener, Apptimize.OnTestRunListener,
            Apptimize.OnTestEnrollmentChangedListener, Apptimize.OnExperimentsProcessedListener {
        /**
         * Count of processing passes; tests compare it before and after a change to see how many
         * passes the change caused.
         */
        int processed;

        public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
            log.add("run " + experimentName + "/" + variantName + " " + firstRun);
        }

        public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun isFirstRun) {
            log.add("testRun " + info.getTestName() + " " + isFirstRun);
        }

        public void onEnrolledInTest(ApptimizeTestInfo info) {
            log.add("enrolled " + info.getEnrolledVariantName());
        }

        public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
            log.add("unenrolled " + info.getEnrolledVariantName() + " " + reason);
        }

        public void onExperimentsProcessed() {
            processed++;
        }
    }

    /**
     * The code block handed to runTest: the SDK calls the method its variant names, and ran
     * records which one ran. Variant 11 names no method, so baseline runs for it.
     */
    static class Checkout extends ApptimizeTest {
        String ran;

        public void baseline() {
            ran = "baseline";
        }

        public void variation1() {
            ran = "variation1";
        }
    }

    /**
     * ran is reset first, so a run that calls no method returns null rather than the previous
     * result; idle lets the run callbacks reach the log.
     */
    String run() throws Exception {
        test.ran = null;
        Apptimize.runTest("checkout", test);
        idle();
        return test.ran;
    }

    /**
     * Shared by setUp and restart, so each new SDK instance gets the same listeners registered
     * again.
     */
    void start() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key");
        Apptimize.setOnExperimentRunListener(listeners);
        Apptimize.setOnTestRunListener(listeners);
        Apptimize.setOnTestEnrollmentChangedListener(listeners);
        Apptimize.addOnExperimentsProcessedListener(listeners);
        idle();
    }

    void restart() throws Exception {
        tearDown();
        start();
    }

    @Before
    public void setUp() throws Exception {
        // System properties last for the whole JVM, so clearing this one keeps a server URL set
        // earlier from reaching this setup.
        System.clearProperty(Apptimize.SERVER_URL_PROPERTY);
        start();
        serve(metadata(1, BASELINE, VARIATION));
        // Cleared after the first serve, so each test starts from an empty log whatever setup and
        // revision 1 reported.
        log.clear();
    }

    @After
    public void tearDown() {
        Apptimize.manager = null;
        Apptimize.guard = null;
    }

    @Test
    public void newUserIdUnenrollsDecidesAgainAndIsKeptAcrossRestarts() throws Exception {
        Apptimize.forceVariant(12);
        idle();
        // The user key is an anonymous id that setup creates, not the app key.
        String anonymousId = Apptimize.getUserKey();
        assertNotEquals("app-key", anonymousId);
        log.clear();
        Apptimize.setCustomerUserId("bob");
        idle();
        // Changing the customer id unenrolls with CUSTOMER_USER_ID_CHANGED, then the forced
        // variant enrolls the new user at once, so variation1 appears twice.
        assertEquals(Arrays.asList("unenrolled variation1 CUSTOMER_USER_ID_CHANGED", "enrolled variation1"), log);
        assertEquals("bob", Apptimize.getCustomerUserId());
        // While the SDK runs, the user key stays the anonymous id even after a customer id is set.
        assertEquals(anonymousId, Apptimize.getUserKey());
        // The static manager is dropped and setup runs again, so values still present afterwards
        // were read back from storage.
        restart();
        assertEquals("bob", Apptimize.getCustomerUserId());
        // the anonymous id is read from the same blank preference key
        assertEquals("bob", Apptimize.getUserKey());
    }

    @Test
    public void attributesDecideAgainOnEachChange() throws Exception {
        int before = listeners.processed;
        Apptimize.setUserAttribute("plan", "gold");
        idle();
        // Each attribute call causes exactly one processing pass: set, set-many and remove-all
        // make three.
        assertEquals(before + 1, listeners.processed);
        assertEquals(Collections.singletonMap("plan", "gold"), Apptimize.getUserAttributes());
        Apptimize.setUserAttributes(Collections.<String, Object>singletonMap("age", 30));
        idle();
        Apptimize.removeAllUserAttributes();
        idle();
        assertEquals(before + 3, listeners.processed);
        assertTrue(Apptimize.getUserAttributes().isEmpty());
        // no rule can read an attribute (RuleCondition's criterion keys are blank), so enrollment stays
        assertTrue(log.isEmpty());
    }

    @Test
    public void listenersAreToldUntilRemoved() throws Exception {
        Apptimize.forceVariant(12);
        idle();
        assertEquals("variation1", run());
        run();
        // The first run reports true and YES, the second false and NO; enrollment is logged once,
        // before the first run.
        assertEquals(Arrays.asList("enrolled variation1", "run checkout/variation1 true", "testRun checkout YES",
                "run checkout/variation1 false", "testRun checkout NO"), log);
        int processed = listeners.processed;
        // Passing null clears each single-slot listener; the processed listener was added, so it
        // is removed by instance.
        Apptimize.setOnExperimentRunListener(null);
        Apptimize.setOnTestRunListener(null);
        Apptimize.setOnTestEnrollmentChangedListener(null);
        Apptimize.removeOnExperimentsProcessedListener(listeners);
        log.clear();
        run();
        Apptimize.unforceVariant(12);
        idle();
        // After removal, neither a run nor the unenrollment that unforcing causes reaches the log,
        // and the processed count stays put.
        assertTrue(log.isEmpty());
        assertEquals(processed, listeners.processed);
    }

    @Test
    public void testInfosAndHistoryListTheEnrollments() throws Exception {
        assertTrue(Apptimize.getTestInfo().isEmpty());
        assertTrue(Apptimize.getEnrollmentHistory().isEmpty());
        Apptimize.forceVariant(12);
        idle();
        ApptimizeTestInfo info = Apptimize.getTestInfo().get("checkout");
        assertEquals("variation1", info.getEnrolledVariantName());
        // Enrollment alone is not participation; only running the code block sets it, as the next
        // check shows.
        assertFalse(info.userHasParticipated());
        run();
        assertTrue(Apptimize.getTestInfo().get("checkout").userHasParticipated());
        // Enrollment history is keyed by experiment id, here the single experiment 1.
        assertEquals(Collections.singleton(1L), Apptimize.getEnrollmentHistory().keySet());
        Apptimize.unforceVariant(12);
        idle();
        // Unforcing drops both the test info and the history entry, since no targeting keeps the
        // user in.
        assertTrue(Apptimize.getTestInfo().isEmpty());
        assertTrue(Apptimize.getEnrollmentHistory().isEmpty());
    }

    @Test
    public void forcedVariantWinsOverTargetingUntilUnforcedOrCleared() throws Exception {
        // Unenrolled, runTest still calls baseline.
        assertEquals("baseline", run());
        // Id 99 belongs to no served test, so forcing it enrolls nothing and logs nothing.
        Apptimize.forceVariant(99);
        idle();
        assertTrue(log.isEmpty());
        Apptimize.forceVariant(12);
        idle();
        assertEquals("variation1", run());
        // The forced variant survives a restart, so forced ids are stored rather than held only in
        // memory.
        restart();
        assertEquals("variation1", run());
        Apptimize.unforceVariant(12);
        idle();
        assertEquals("baseline", run());
        Apptimize.forceVariant(12);
        idle();
        // clearAllForcedVariants has the same effect as unforcing each id: baseline runs and no
        // test info remains.
        Apptimize.clearAllForcedVariants();
        idle();
        assertEquals("baseline", run());
        assertTrue(Apptimize.getTestInfo().isEmpty());
    }

    @Test
    public void unenrollReasons() throws Exception {
        Apptimize.forceVariant(12);
        Apptimize.forceVariant(13);
        idle();
        // Variant 13 was forced before any test held it. Revision 2 swaps 12 for 13, so variation1
        // unenrolls as VARIANT_CHANGED and variation2 enrolls.
        serve(metadata(2, BASELINE, variant(13, "variation2", null)));
        // Revision 3 has no tests, so variation2 unenrolls as EXPERIMENT_STOPPED.
        serve(metadata(3));
        Apptimize.clearAllForcedVariants();
        idle();
        serve(metadata(4, BASELINE, VARIATION));
        Apptimize.forceVariant(12);
        idle();
        // With revision 4 back and 12 forced again, unforcing leaves no way in, giving
        // NOT_TARGETED.
        Apptimize.unforceVariant(12);
        idle();
        assertEquals(Arrays.asList("enrolled variation1", "unenrolled variation1 VARIANT_CHANGED",
                "enrolled variation2", "unenrolled variation2 EXPERIMENT_STOPPED", "enrolled variation1",
                "unenrolled variation1 NOT_TARGETED"), log);
    }

    @Test
    public void attributeScopeRules() throws Exception {
        ApptimizeCore core = Apptimize.manager.getCore();
        ExperimentManager manager = core.getExperimentManager();
        // The three scopes are set first so that only the later calls are counted against the
        // processed total.
        core.setAttribute(AttributeScope.DEFAULT, "plan", "gold");
        core.setAttribute(AttributeScope.PRIMARY, "team", "red");
        core.setAttribute(AttributeScope.FLAGS, "beta", true);
        idle();
        int processed = listeners.processed;
        core.setAttribute(AttributeScope.DEFAULT, "plan", "gold");
        core.setAttribute(AttributeScope.INTERNAL, "applied", 1);
        idle();
        assertEquals("an unchanged value or the SDK's own marker decides nothing", processed, listeners.processed);
        assertEquals(Collections.singletonMap("team", "red"), core.getAttributes(AttributeScope.PRIMARY));
        // Reported keys carry their scope's prefix, and INTERNAL keys are left out.
        Map<String, Object> reported = manager.getAttributesByType(AttributeStore.createFilter());
        assertEquals("the dashboard hears every key but the SDK's markers",
                new java.util.HashSet<>(Arrays.asList(AttributeScope.DEFAULT.getPrefix() + "plan",
                        AttributeScope.PRIMARY.getPrefix() + "team", AttributeScope.FLAGS.getPrefix() + "beta")),
                reported.keySet());
        // Removing one scope leaves the others: DEFAULT still holds plan afterwards.
        core.removeAttributes(AttributeScope.PRIMARY);
        assertTrue(core.getAttributes(AttributeScope.PRIMARY).isEmpty());
        assertEquals(Collections.singletonMap("plan", "gold"), core.getAttributes(AttributeScope.DEFAULT));
        // Setting null removes the key rather than storing a null value.
        core.setAttribute(AttributeScope.DEFAULT, "plan", null);
        assertTrue(core.getAttributes(AttributeScope.DEFAULT).isEmpty());
        core.setAttribute(AttributeScope.SEGMENT, "tier", 2);
        core.setUserId("carol");
        assertTrue("a new user id clears the user scopes", core.getAttributes(AttributeScope.SEGMENT).isEmpty());
        // FLAGS and INTERNAL, unlike SEGMENT, keep their values across the new user id.
        assertEquals(Collections.singletonMap("beta", true), core.getAttributes(AttributeScope.FLAGS));
        assertEquals(Collections.singletonMap("applied", 1), core.getAttributes(AttributeScope.INTERNAL));
    }
}
