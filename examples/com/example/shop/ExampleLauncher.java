/*
 * Drives the example app end to end as one JUnit test. The class rule may start StandIns and point
 * the SDK at it before Robolectric builds ShopApplication. run() then creates MainActivity, calls
 * the Apptimize facade step by step and prints each answer through print. The SDK works off the
 * calling thread and posts to the main looper, so every step is followed by idle() or by a polling
 * wait (waitForMetadata, waitFor, the second-poll loop) that pumps the looper until a condition
 * holds or a deadline passes. At the end readBack fetches what the server recorded, and the test
 * prints it.
 */
package com.example.shop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeCore;
import com.apptimize.ApptimizeException;
import com.apptimize.ApptimizeVar;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import stub.StandIns;

/**
 * Runs the example app under Robolectric and prints what each facade call returned, then what the stand-in
 * servers received. Started by the README's command; the SDK's server is the one that the system property
 * Apptimize.SERVER_URL_PROPERTY names, or, when it is unset, the stand-ins (stubs/) started here on a free port
 * with the files in examples/data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShopApplication.class)
public class ExampleLauncher {
    // Waits for the first metadata poll, and then for the next one: the SDK polls every 60 s when the app's
    // properties set no interval.
    private static final long FIRST_POLL_WAIT_MS = 10000L;
    /**
     * 75 s is the 60 s default interval plus 15 s of slack, counted from when the second-poll loop
     * begins.
     */
    private static final long SECOND_POLL_WAIT_MS = 75000L;

    // A class rule runs before Robolectric creates the Application, whose onCreate calls Apptimize.setup.
    private static StandIns standIns;

    @ClassRule
    public static final ExternalResource STAND_INS = new ExternalResource() {

        @Override
        protected void before() throws IOException {
            // Only an unset property starts StandIns. A server given on the command line is used
            // as is, and standIns then stays null, which keeps after() from touching the property.
            if (System.getProperty(Apptimize.SERVER_URL_PROPERTY) == null) {
                standIns = StandIns.start(new File("examples/data"), 0);
                System.setProperty(Apptimize.SERVER_URL_PROPERTY, standIns.url());
                System.out.println("[example] stand-ins started at " + standIns.url() + " with examples/data");
            }
        }

        @Override
        protected void after() {
            if (standIns != null) {
                standIns.stop();
                // Clearing the property lets a later run in the same JVM start its own StandIns
                // instead of reusing a stopped one's address.
                System.clearProperty(Apptimize.SERVER_URL_PROPERTY);
            }
        }
    };

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so onCreate has already run
        // the checkout test once, before any metadata was downloaded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        // A property key that the SDK doesn't know is refused (setup then reports it and starts nothing).
        Properties unknown = new Properties();
        unknown.setProperty("pollIntervalMs", "5000");
        try {
            ApptimizeCore.validateProperties(unknown);
            print("validateProperties(pollIntervalMs)", "accepted");
        } catch (ApptimizeException e) {
            print("validateProperties(pollIntervalMs)", e);
        }
        waitForMetadata();
        // checkoutFlow still holds what the runTest in onCreate set; it is null if no variant
        // method ran.
        print("runTest(checkout), user in no variant, ran", activity.checkoutFlow);
        print("isFeatureFlagOn(new_banner)", Apptimize.isFeatureFlagOn("new_banner"));
        print("getInt(max_items, 3)", Apptimize.getInt("max_items", 3));
        print("getTestInfo()", Apptimize.getTestInfo());

        // The metadata's cohorts name a blank digest, so no bucket is computed: variants are reached by forcing.
        Apptimize.forceVariant(102L);
        Apptimize.forceVariant(201L);
        Apptimize.forceVariant(501L);
        // Forcing takes effect asynchronously. waitFor pumps the looper until checkout reports
        // variation1, and it returns silently after 10 s if that never happens, so the prints
        // below may then show the old state.
        waitFor("checkout", "variation1");
        Apptimize.runTest("checkout", new MainActivity.CheckoutTest(activity));
        print("runTest(checkout), variant 102 forced, ran", activity.checkoutFlow);
        print("isFeatureFlagOn(new_banner)", Apptimize.isFeatureFlagOn("new_banner"));
        print("getInt(max_items, 3)", Apptimize.getInt("max_items", 3));
        print("getString(greeting, Hello)", Apptimize.getString("greeting", "Hello"));
        print("getValue(double discount, 0.1)", Apptimize.getValue(ApptimizeVar.createDouble("discount", 0.1)));
        print("getValue(list of int sizes)", Apptimize.getValue(ApptimizeVar.createListOfIntegers("sizes", null)));
        print("getInt(greeting, 7), the wrong type", Apptimize.getInt("greeting", 7));
        print("title text, textSize", activity.title.getText() + ", " + activity.title.getTextSize());
        print("box paddingBottom", activity.box.getPaddingBottom());
        // 102 is released before 103 is forced, so the two checkout variants are never forced at
        // the same time.
        Apptimize.unforceVariant(102L);
        Apptimize.forceVariant(103L);
        waitFor("checkout", "variation2");
        // CheckoutTest has no variation2 method, so this line shows what runTest does when the
        // enrolled variant names no method.
        Apptimize.runTest("checkout", new MainActivity.CheckoutTest(activity));
        print("runTest(checkout), variant 103 (no such method) forced, ran", activity.checkoutFlow);
        print("getTestInfo()", Apptimize.getTestInfo());

        Apptimize.setCustomerUserId("customer-42");
        print("getCustomerUserId()", Apptimize.getCustomerUserId());
        print("getAppKey()", Apptimize.getAppKey());
        print("getUserKey()", Apptimize.getUserKey());
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("plan", "gold");
        // A whole map is set first and one more key after it; getUserAttributes then prints what
        // the two calls left together.
        Apptimize.setUserAttributes(attributes);
        Apptimize.setUserAttribute("age", 30);
        print("getUserAttributes()", Apptimize.getUserAttributes());
        Apptimize.track("opened");
        Apptimize.trackValue("spent", 12.5);
        Apptimize.recordMetric("items", 2);
        Map<String, Object> properties = new HashMap<>();
        properties.put("color", "red");
        Apptimize.trackEventWithProperties("clicked", properties);
        print("getEnrollmentHistory()", Apptimize.getEnrollmentHistory());
        Apptimize.clearAllForcedVariants();
        idle();
        print("after clearAllForcedVariants: title text", activity.title.getText());
        // The app blocks its main thread for longer than two rounds of the ANR watchdog (5 s each).
        Thread.sleep(11000);
        // 11 s is 1 s more than two 5 s watchdog rounds (10 s).
        print("main thread blocked for", "11 s");
        idle();
        if (standIns != null) {
            // In the background the dashboard link goes offline 600 ms later; in the foreground it comes back.
            print("dashboard links opened", standIns.dashboard.connections().size());
            controller.pause().stop();
            // 900 ms passes the 600 ms background delay by 300 ms, so the link is closed before
            // the app returns to the foreground.
            Thread.sleep(900);
            idle();
            controller.start().resume();
            idle();
            // Gives the reopened link 500 ms before the count is read again.
            Thread.sleep(500);
            print("dashboard links opened after the app went to the background and came back",
                    standIns.dashboard.connections().size());
        }
        idle();
        String server = System.getProperty(Apptimize.SERVER_URL_PROPERTY);
        List<String> metadata = metadataRequests(server);
        // Re-reads the request log until a second metadata GET appears or 75 s pass. The loop
        // waits only while exactly one poll has been seen: with zero polls it ends at once, and
        // with two or more it never starts.
        for (long end = System.currentTimeMillis() + SECOND_POLL_WAIT_MS; metadata.size() == 1
                && System.currentTimeMillis() < end; metadata = metadataRequests(server)) {
            idle();
        }
        // Destroying the activity and idling lets the lifecycle callbacks, and the work they post,
        // finish before the logs are read back.
        controller.pause().stop().destroy();
        idle();

        System.out.println("[example] requests the server at " + server + " answered since it started:");
        for (String request : readBack(server, "requests")) {
            System.out.println("[example]   " + request);
        }
        print("metadata polls", metadata.size());
        // A request line containing " 304" marks the second poll as answered not-modified. With
        // fewer than two polls the line says no second poll.
        print("second metadata poll got 304", metadata.size() < 2 ? "no second poll"
                : String.valueOf(metadata.get(1).contains(" 304")));
        List<String> uploads = readBack(server, "uploads");
        System.out.println("[example] uploads received: " + uploads.size());
        for (String upload : uploads) {
            // the events and the results that the SDK sent; the rest of each upload repeats its state
            JSONObject body = new JSONObject(upload);
            System.out.println("[example]   enrolled " + body.opt("enrolled") + ", results " + body.opt("results")
                    + ", events " + body.opt("events"));
        }
        List<String> messages = readBack(server, "dashboard");
        System.out.println("[example] dashboard messages received: " + messages.size());
        for (String message : messages) {
            System.out.println("[example]   " + message);
        }
    }

    // Waits until the first metadata download is processed (setup polls at once).
    private static void waitForMetadata() throws Exception {
        // Keeps pumping while getTestInfo() is an empty map and less than 10 s have passed. A null
        // map ends the wait at once, as does any test appearing in the map.
        for (long end = System.currentTimeMillis() + FIRST_POLL_WAIT_MS; Apptimize.getTestInfo() != null
                && Apptimize.getTestInfo().isEmpty() && System.currentTimeMillis() < end; ) {
            idle();
        }
    }

    // Waits until the test runs the given variant (forcing decides the experiments again).
    private static void waitFor(String test, String variant) throws Exception {
        // Polls once per idle() round for up to 10 s and simply returns on timeout, with no error,
        // so the caller cannot tell success from giving up.
        for (long end = System.currentTimeMillis() + FIRST_POLL_WAIT_MS; System.currentTimeMillis() < end; ) {
            idle();
            if (Apptimize.getTestInfo().containsKey(test)
                    && variant.equals(Apptimize.getTestInfo().get(test).getEnrolledVariantName())) {
                return;
            }
        }
    }

    private static List<String> metadataRequests(String server) throws IOException {
        List<String> metadata = new ArrayList<>();
        for (String request : readBack(server, "requests")) {
            // Keeps lines of the form "GET …/metadata ". The trailing space requires the path to
            // end at metadata, and each such GET counts as one poll.
            if (request.startsWith("GET ") && request.contains("/metadata ")) {
                metadata.add(request);
            }
        }
        return metadata;
    }

    // What the stand-ins kept, one entry a line (SdkServer's read-back paths).
    private static List<String> readBack(String server, String what) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(server), "/_stand-in/" + what)
                .openConnection();
        List<String> lines = new ArrayList<>();
        // An error status (400 or above) makes getInputStream throw IOException, which fails the
        // test. The finally block disconnects either way.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // Dropping empty lines means a trailing newline or an empty body adds no entries;
            // a\nb\n gives [a, b].
            for (String line : out.toString("UTF-8").split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } finally {
            connection.disconnect();
        }
        return lines;
    }

    private static void idle() throws InterruptedException {
        // Five rounds of running the main looper, with 100 ms sleeps between them, take about 500
        // ms. Work that background threads post after one round is run by the next.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }
}
