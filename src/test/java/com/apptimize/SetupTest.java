/*
 * Checks startup through the static facade. A plain setup builds the manager, core and experiment
 * manager and makes the getters answer. A property with an unknown key refuses setup and leaves
 * the error in lastSetupError. The core's property rules trim values, turn 100 into 3000 and
 * reject text. The @After method clears the three static fields, so each test begins with no SDK
 * running, whatever the previous one left.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @After
    public void reset() {
        Apptimize.manager = null;
        Apptimize.guard = null;
        Apptimize.lastSetupError = null;
    }

    @Test
    public void setupStartsTheSdkAndTheFacadeReachesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Before setup the getters still answer without a manager: there is no app key, and the
        // caller's default, here 7, comes back unchanged.
        assertNull(Apptimize.getAppKey());
        assertEquals(7, Apptimize.getInt("count", 7));

        Apptimize.setup(app, "app-key");

        assertNotNull(Apptimize.manager);
        ApptimizeCore core = Apptimize.manager.getCore();
        assertNotNull(core);
        assertNotNull(Apptimize.manager.getExperimentManager());
        assertTrue(core.isEnabled());
        assertEquals("app-key", Apptimize.getAppKey());
        assertEquals("app-key", core.getAppKey());
        Apptimize.setCustomerUserId("user-1");
        assertEquals("user-1", Apptimize.getCustomerUserId());
        assertFalse(Apptimize.isFeatureFlagOn("unknown"));
    }

    @Test
    public void anUnknownPropertyKeyStopsSetup() {
        Properties properties = new Properties();
        properties.setProperty("unknownKey", "1");

        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", null, properties);

        // The whole setup is refused, not just the bad key: no manager is kept, and the recorded
        // error names the offending key.
        assertNull(Apptimize.manager);
        assertNotNull(Apptimize.lastSetupError);
        assertTrue(Apptimize.lastSetupError.getMessage().contains("unknownKey"));
    }

    @Test
    public void propertyRules() throws ApptimizeException {
        // Every allowed key is the blank string, so one property "" is read by every getter.
        Properties properties = new Properties();
        properties.setProperty("", " 100 ");
        // validateProperties rewrites values in place, so " 100 " is stored afterwards as "100".
        ApptimizeCore.validateProperties(properties);
        assertEquals("100", properties.getProperty(""));
        // A value of 100 comes back as 3000 from both interval getters, while 5000 below is
        // returned as given.
        assertEquals(Long.valueOf(3000L), ApptimizeCore.getPollIntervalMs(properties));
        assertEquals(Long.valueOf(3000L), ApptimizeCore.getUploadIntervalMs(properties));

        properties.setProperty("", "5000");
        assertEquals(Long.valueOf(5000L), ApptimizeCore.getPollIntervalMs(properties));

        properties.setProperty("", "http://127.0.0.1:1");
        try {
            ApptimizeCore.getPollIntervalMs(properties);
            fail("a poll interval that is not a number is refused");
        } catch (ApptimizeException expected) {
        }

        // With the property absent the getter returns null instead of 3000.
        assertNull(ApptimizeCore.getPollIntervalMs(new Properties()));
    }
}
