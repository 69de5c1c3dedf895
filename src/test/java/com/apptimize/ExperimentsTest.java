/*
 * Drives the SDK's experiment pipeline end to end against a local HTTP server, and checks rule
 * evaluation on its own. Each integration test builds a MetadataServer, which points the SDK at
 * itself through the server URL property. It then starts the SDK and triggers fetches through the
 * returned loader. MetadataServer.await pumps the main looper until the snapshot or the test info
 * shows the result. The SDK's static manager and guard outlive a test, so the @After method stops
 * the server and clears them before the next test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The metadata is fetched, run through the enrollment pipeline, stored, and restored at restart.
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    final Application app = RuntimeEnvironment.getApplication();
    MetadataServer server;

    @After
    public void reset() {
        // The rule-evaluation test never builds a server, so the field is null there.
        if (server != null) {
            // A delay of 0 closes the listener at once instead of waiting for open exchanges.
            server.http.stop(0);
        }
        // Clears the static SDK singletons and the URL property, so the next test's setup builds a
        // fresh SDK that talks to its own server.
        MetadataServer.reset();
    }

    @Test
    public void metadataIsFetchedProcessedStoredAndRestoredAfterARestart() throws Exception {
        server = new MetadataServer();
        ExperimentLoader loader = MetadataServer.startSdk(app);
        // Counts listener calls, so the wait below also requires processing to have finished, not
        // just test info to have appeared.
        final AtomicInteger processed = new AtomicInteger();
        Apptimize.addOnExperimentsProcessedListener(processed::incrementAndGet);
        // The cohorts' digest name is blank, so no bucket is computed: only a forced variant enrolls.
        Apptimize.forceVariant(102L);
        loader.refresh();
        MetadataServer.await(() -> !Apptimize.getTestInfo().isEmpty() && processed.get() > 0);
        assertEquals("variation1", Apptimize.getTestInfo().get("checkout").getEnrolledVariantName());
        assertEquals(Collections.singleton("checkout"), Apptimize.getTestInfo().keySet());
        // This request carries the ETag of the first response, and server.etag is unchanged, so
        // the handler answers 304.
        loader.refresh();
        // setup's own poll and the first refresh send no ETag yet; the next poll sends it and gets a 304
        assertEquals(null, server.ifNoneMatch.get(0));
        assertEquals("\"1\"", server.ifNoneMatch.get(server.ifNoneMatch.size() - 1));

        // A restart: with the server stopped no fetch can succeed, and with manager and guard
        // nulled setup builds a new SDK that can only restore what was stored.
        server.http.stop(0);
        Apptimize.manager = null;
        Apptimize.guard = null;
        Apptimize.setup(app, "key");
        MetadataServer.await(() -> MetadataServer.state() != null);
        assertEquals("variation1", Apptimize.getTestInfo().get("checkout").getEnrolledVariantName());
        assertEquals(Collections.singleton(102L), MetadataServer.state().getEnrolledIds());
        // The restored entry keeps the ETag, so the next poll after a restart would still send
        // If-None-Match.
        assertEquals("\"1\"", Apptimize.manager.getCore().getExperimentManager().getCurrentEntry().getEtag());
    }

    @Test
    public void targetingDeniesATestWhoseRuleFailsAndAForcedVariantStillEnrolls() throws Exception {
        server = new MetadataServer();
        ExperimentLoader loader = MetadataServer.startSdk(app);
        loader.refresh();
        MetadataServer.await(() -> MetadataServer.state() != null);
        // "gated" has a rule without operator (unknown: undetermined) and fails; the others have no rules.
        assertEquals(new HashSet<>(Arrays.asList("checkout", "store", "copy")), MetadataServer.state().getTargetedTestNames());
        assertTrue(MetadataServer.state().getEnrolledIds().isEmpty());
        // default values of the targeted tests; "gated_flag" is one too, but its test is denied
        assertEquals(new HashSet<>(Arrays.asList("footer", "headline")), MetadataServer.state().getDefaults().keySet());

        // The variant is forced after the state exists, so the wait below shows that enrollment
        // re-runs without a new fetch.
        Apptimize.forceVariant(401L);
        MetadataServer.await(() -> MetadataServer.state().getEnrolledIds().contains(401L));
        assertEquals(Collections.singleton(401L), MetadataServer.state().getEnrolledIds());
        assertEquals(Collections.singleton("gated_flag"), MetadataServer.state().getEnrolled().keySet());
        assertTrue(MetadataServer.state().getDefaults().isEmpty()); // defaults are collected only with no forced ids
    }

    @Test
    public void aRefusedMetadataBodyLeavesTheStateBefore() throws Exception {
        server = new MetadataServer();
        ExperimentLoader loader = MetadataServer.startSdk(app);
        Apptimize.forceVariant(201L);
        // tryLoad reports whether the body was accepted; the server's default body must be.
        assertTrue(loader.tryLoad());
        MetadataServer.await(() -> !Apptimize.getTestInfo().isEmpty());
        // With a new server ETag the stored one no longer matches, so every poll below gets a full
        // body instead of a 304 and each bad body reaches the parser.
        server.etag = "\"2\"";
        String good = server.body;
        // Three refused bodies: text that is not JSON, the empty rule object rewritten to carry an
        // operator value, and the metadata with its revision field removed.
        for (String body : new String[] {"not json", good.replace("\"rules\": [{}]", "\"rules\": [{\"\": \"and\"}]"),
                good.replace("\"revision\": 1,", "")}) {
            server.body = body;
            // The body is the failure message, so a failing run names the body that was accepted.
            assertFalse(body, loader.tryLoad());
        }
        server.body = good;
        // The ETag still differs, so the handler sends the good body but with status 500.
        server.status = 500;
        loader.refresh(); // both tries fail, and the stored metadata is applied again
        // Nothing observable marks the end of the retries, so await serves as a one-second pump of
        // the main looper.
        long until = System.currentTimeMillis() + 1000;
        MetadataServer.await(() -> System.currentTimeMillis() > until);
        assertEquals("\"1\"", Apptimize.manager.getCore().getExperimentManager().getCurrentEntry().getEtag());
        assertEquals(Collections.singleton(201L), MetadataServer.state().getEnrolledIds());
        assertEquals(Collections.singleton("store"), Apptimize.getTestInfo().keySet());
    }

    @Test
    public void ruleOperatorsEvaluateToTrueFalseOrUndetermined() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("plan", "Gold");
        attributes.put("age", 30L);
        attributes.put("beta", true);
        // Only the attribute map is given; the rules below read nothing else from the context.
        EvalContext context = new EvalContext(null, attributes, null, null, null, null, EvalKind.DEFAULT, 1);
        RuleCondition.ValueType number = RuleCondition.ValueType.stringOrNumber;
        // String equality ignores case: "Gold" equals "gOLD".
        assertEquals(true, rule(number, new StringCriterion("plan"), Operator.equal, "gOLD").evaluate(context));
        assertEquals(false, rule(number, new StringCriterion("plan"), Operator.notEqual, "gold").evaluate(context));
        // "g.L.*" matches "Gold" only if case is ignored, so the regex operator ignores case as
        // well.
        assertEquals(true, rule(number, new StringCriterion("plan"), Operator.regex, "g.L.*").evaluate(context));
        // 30 and 30.000000001 differ by 1e-9 yet compare equal, so numbers are compared with a
        // tolerance.
        assertEquals(true, rule(number, new NumberCriterion("age"), Operator.equal, 30.000000001).evaluate(context));
        // The string "29.5" is read as a number, and 30 > 29.5.
        assertEquals(true, rule(number, new NumberCriterion("age"), Operator.greaterThan, "29.5").evaluate(context));
        // Strict comparison: 30 < 30 is false.
        assertEquals(false, rule(number, new NumberCriterion("age"), Operator.lessThan, 30).evaluate(context));
        // a boolean is compared with the blank true-word only: any other word leaves it undetermined
        assertEquals(true, rule(number, new BooleanCriterion("beta"), Operator.equal, "").evaluate(context));
        assertNull(rule(number, new BooleanCriterion("beta"), Operator.equal, "false").evaluate(context));
        // A missing attribute gives null (undetermined), not false.
        assertNull(rule(number, new StringCriterion("missing"), Operator.equal, "x").evaluate(context));

        RuleCondition.ValueType list = RuleCondition.ValueType.listType;
        // The list mixes a string and a Long; the Long 30 matches age 30.
        assertEquals(true, rule(list, new NumberCriterion("age"), Operator.inList, Arrays.asList("1", 30L)).evaluate(context));
        // "Gold" is not in ["silver"], so notInList is true.
        assertEquals(true, rule(list, new StringCriterion("plan"), Operator.notInList, Arrays.asList("silver")).evaluate(context));

        RuleCondition.ValueType bool = RuleCondition.ValueType.bool;
        // For the bool type the value names an attribute, and no criterion is needed.
        assertEquals(true, rule(bool, null, Operator.exists, "plan").evaluate(context));
        assertEquals(true, rule(bool, null, Operator.isNull, "missing").evaluate(context));
        assertEquals(true, rule(bool, null, Operator.knownOperator, "anyOf").evaluate(context));

        RuleCondition yes = rule(number, new StringCriterion("plan"), Operator.equal, "gold");
        RuleCondition unknown = rule(number, new StringCriterion("missing"), Operator.equal, "x");
        RuleCondition.ValueType group = RuleCondition.ValueType.group;
        // true AND undetermined is undetermined (null), not false.
        assertNull(rule(group, null, Operator.and, Arrays.asList(yes, unknown)).evaluate(context));
        // One true operand makes the OR true, even after an undetermined one.
        assertEquals(true, rule(group, null, Operator.or, Arrays.asList(unknown, yes)).evaluate(context));
        assertEquals(false, rule(group, null, Operator.not, Arrays.asList(yes)).evaluate(context));
        // The undetermined operator is true when its child evaluates to null.
        assertEquals(true, rule(group, null, Operator.undetermined, Arrays.asList(unknown)).evaluate(context));

        // From JSON every key is blank: no operator is read (unknown: undetermined), and a criterion is read
        // under three kinds at once, which the parser refuses.
        assertNull(RuleCondition.fromJson(new JSONObject(), null).evaluate(context));
        try {
            RuleCondition.fromJson(new JSONObject().put("", "equal"), null);
            // AssertionError is not a JSONException, so it escapes the catch and fails the test if
            // the parse was accepted.
            throw new AssertionError("accepted");
        } catch (JSONException expected) {
        }
    }

    /**
     * Builds a rule directly, skipping JSON parsing, so operator values can be given as Java
     * objects such as Lists of rules.
     */
    private static RuleCondition rule(RuleCondition.ValueType type, CriterionSource criterion, Operator operator,
            Object value) {
        return new RuleCondition(type, criterion, operator, value, null);
    }
}
