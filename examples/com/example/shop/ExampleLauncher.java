package com.example.shop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the example app under Robolectric and prints what each facade call returned. Started by the README's
 * command; the SDK's server is the one that the system property Apptimize.SERVER_URL_PROPERTY names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShopApplication.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        print("runTest(checkout) ran", activity.checkoutFlow);
        print("isFeatureFlagOn(new_banner)", Apptimize.isFeatureFlagOn("new_banner"));
        print("getInt(max_items, 3)", Apptimize.getInt("max_items", 3));
        print("getString(greeting, Hello)", Apptimize.getString("greeting", "Hello"));
        print("getValue(double discount, 0.1)", Apptimize.getValue(ApptimizeVar.createDouble("discount", 0.1)));
        Apptimize.setCustomerUserId("customer-42");
        print("getCustomerUserId()", Apptimize.getCustomerUserId());
        print("getAppKey()", Apptimize.getAppKey());
        print("getUserKey()", Apptimize.getUserKey());
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("plan", "gold");
        Apptimize.setUserAttributes(attributes);
        Apptimize.setUserAttribute("age", 30);
        print("getUserAttributes()", Apptimize.getUserAttributes());
        Apptimize.track("opened");
        Apptimize.trackValue("spent", 12.5);
        Apptimize.recordMetric("items", 2);
        Map<String, Object> properties = new HashMap<>();
        properties.put("color", "red");
        Apptimize.trackEventWithProperties("clicked", properties);
        print("getTestInfo()", Apptimize.getTestInfo());
        print("getEnrollmentHistory()", Apptimize.getEnrollmentHistory());
        print("title text", activity.title.getText());
        idle();
        controller.pause().stop().destroy();
        idle();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }
}
