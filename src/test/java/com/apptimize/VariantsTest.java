/*
 * Runs code-block tests and dynamic variables through the facade against a local MetadataServer,
 * with enrollment coming only from forced variants. startEnrolledIn starts the server and SDK,
 * forces the given ids, refreshes the loader and waits until there is one test info per id. Tests
 * then read results through runTest, the typed getters and ApptimizeVar values. runTestMethod is
 * also called directly, to show how it falls back to baseline and returns rather than throws a
 * RuntimeException. The @After method stops the HTTP server and resets MetadataServer's shared
 * state.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Code-block tests and dynamic variables through the facade.
@RunWith(RobolectricTestRunner.class)
public class VariantsTest {
    /**
     * Kept so reset can stop its HTTP listener; it stays null in a test that never starts one.
     */
    MetadataServer server;

    /**
     * Each method records its name in ran. checked declares a checked exception and broken throws,
     * so they cover how runTestMethod treats such methods.
     */
    public static class Checkout extends ApptimizeTest {
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void variation1() {
            ran = "variation1";
        }

        public void checked() throws Exception {
            ran = "checked";
        }

        public void broken() {
            throw new IllegalStateException("broken");
        }
    }

    @After
    public void reset() {
        if (server != null) {
            server.http.stop(0);
        }
        // Runs even when no server was started, so shared server state never passes into the next
        // test.
        MetadataServer.reset();
    }

    // Forced variants win over targeting: the cohorts' blank digest name lets no user in otherwise.
    private void startEnrolledIn(Long... variantIds) throws Exception {
        server = new MetadataServer();
        ExperimentLoader loader = MetadataServer.startSdk(RuntimeEnvironment.getApplication());
        for (Long id : variantIds) {
            Apptimize.forceVariant(id);
        }
        // Refreshing after forcing processes the fetched metadata with the forced ids in place.
        // The wait counts test infos, so the ids given must each belong to a different test.
        loader.refresh();
        MetadataServer.await(() -> Apptimize.getTestInfo().size() == variantIds.length);
    }

    @Test
    public void aCodeBlockTestRunsTheVariantsMethodAndTellsTheListenersFirstRunThenNot() throws Exception {
        startEnrolledIn(102L);
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        Apptimize.setOnExperimentRunListener((test, variant, first) -> calls.add(test + "/" + variant + " " + first));
        Apptimize.setOnTestRunListener((info, first) -> calls.add(info.getEnrolledVariantName() + " " + first));
        Checkout checkout = new Checkout();
        Apptimize.runTest("checkout", checkout);
        assertEquals("variation1", checkout.ran);
        Apptimize.runTest("checkout", checkout);
        // The first result is checked at once, but listener callbacks arrive later, so the test
        // waits for all four before comparing.
        MetadataServer.await(() -> calls.size() == 4);
        assertEquals(Arrays.asList("checkout/variation1 true", "variation1 YES", "checkout/variation1 false",
                "variation1 NO"), calls);
        assertTrue(Apptimize.getTestInfo().get("checkout").userHasParticipated());
    }

    @Test
    public void variablesGiveTheVariantsValuesInTheirDeclaredTypesOrTheDefault() throws Exception {
        startEnrolledIn(201L);
        // Variant 201 gives max_items 10, which replaces the default 3 in both getInt and an
        // integer variable.
        assertEquals(10, Apptimize.getInt("max_items", 3));
        assertEquals(Integer.valueOf(10), Apptimize.getValue(ApptimizeVar.createInteger("max_items", 3)));
        assertEquals("Welcome back", Apptimize.getString("greeting", "Hello"));
        assertTrue(Apptimize.isFeatureFlagOn("new_banner"));
        assertEquals(Double.valueOf(1.0), Apptimize.getValue(ApptimizeVar.createDouble("discount", 0.5)));
        assertEquals(Arrays.asList(1, 2), Apptimize.getValue(ApptimizeVar.createListOfIntegers("sizes", null)));
        assertEquals("mine", Apptimize.getValue(ApptimizeVar.createString("footer", "mine"))); // useDefault
        assertEquals("Hi?", Apptimize.getValue(ApptimizeVar.createString("headline", "Hi?"))); // not enrolled
    }

    @Test
    public void runTestMethodFallsBackToBaselineAndHandsBackARuntimeException() {
        Checkout checkout = new Checkout();
        // no variant: the default method name is blank, no such method, so baseline runs
        assertNull(ApptimizeCore.runTestMethod(checkout, null, "checkout", null));
        assertEquals("baseline", checkout.ran);
        for (String method : new String[] {"variation2", "checked"}) { // missing; declares a checked exception
            checkout.ran = null;
            // Neither method is called: baseline runs instead and no exception comes back.
            assertNull(ApptimizeCore.runTestMethod(checkout, spec(method), "checkout", null));
            assertEquals(method, "baseline", checkout.ran);
        }
        // A RuntimeException thrown inside the variant's method is returned to the caller rather
        // than thrown.
        RuntimeException thrown = ApptimizeCore.runTestMethod(checkout, spec("broken"), "checkout", null);
        assertEquals("broken", thrown.getMessage());
    }

    @Test
    public void aVariableOfAnotherTypeGivesItsDefaultAndRecordsTheMismatch() throws Exception {
        startEnrolledIn(102L, 201L);
        // The private runtime and its dispatcher's pending events are read by reflection, to see
        // whether a mismatch event was queued.
        ScopedTaskRunner runtime = (ScopedTaskRunner) read(ApptimizeCore.class, "runtime", Apptimize.manager.getCore());
        Map<?, ?> recorded = (Map<?, ?>) read(EventRecorder.class, "pendingEvents", runtime.getDispatcher());
        assertFalse(recorded.containsKey(EventType.VARIABLE_TYPE_MISMATCH));
        // greeting holds a string in variant 201, so asking for an int gives the default 7 and
        // queues VARIABLE_TYPE_MISMATCH.
        assertEquals(7, Apptimize.getInt("greeting", 7));
        assertTrue(recorded.containsKey(EventType.VARIABLE_TYPE_MISMATCH));
        List<String> strings = Arrays.asList("a");
        // sizes holds integers, so as a list of strings the very default instance comes back.
        assertSame(strings, Apptimize.getValue(ApptimizeVar.createListOfStrings("sizes", strings)));
        assertEquals("d", Apptimize.getValue(ApptimizeVar.createString("checkout", "d"))); // a code block's name
    }

    /**
     * getDeclaredField finds only fields declared on the given class itself, so type must be the
     * class that declares the field.
     */
    private static Object read(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static TestMethodSpec spec(String method) {
        return new TestMethodSpec("checkout", method, false, null, null);
    }
}
