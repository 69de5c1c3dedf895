/*
 * Checks visual variants end to end and in parts. The first test applies metadata whose triggers
 * point at views of the example's MainActivity, forces variant 7 and builds the Activity. It then
 * checks the changed properties, the logged unknown property and the recorded participation and
 * goal. It also checks that originals return when a view leaves the tree or new metadata drops the
 * triggers. The configured ShopApplication leaves a running manager, since that test never calls
 * setup. The other tests drive MatchList filtering and each property binding without the SDK.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.example.shop.MainActivity;
import com.example.shop.ShopApplication;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Visual variants: applied to the matching views of the example's Activity, most specific rule first, and undone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShopApplication.class)
public class VisualVariantTest {
    // root Activity, DecorView, ActionBarOverlayLayout, content FrameLayout, the app's LinearLayout, then the child
    private static String path(String child) {
        // Six steps from the Activity down, with child as the last. path("{\"index\":3}") selects
        // the layout's child at index 3, the view the box variable reads below.
        return "[{\"class\":\"" + MainActivity.class.getName() + "\"},{},{},{\"index\":0},{\"index\":0}," + child + "]";
    }

    /**
     * One test with variant 7 and two triggers. The first, on the layout's first TextView, sets
     * text and textSize, includes the unknown property nosuch, a goal seen and a participation for
     * 7. The second sets paddingBottom 9 on the child at index 3.
     */
    private static final String METADATA = "{\"revision\":1,"
        + "\"tests\":[{\"\":[{\"variantId\":7,\"experimentId\":3,\"experimentName\":\"look\",\"variantName\":\"bold\"}]}],"
        + "\"triggers\":[{\"value\":{\"path\":" + path("{\"class\":\"android.widget.TextView\",\"index\":0}")
        + ",\"rules\":[{\"property\":\"text\",\"value\":\"Hi\"},{\"property\":\"nosuch\",\"value\":1},"
        + "{\"property\":\"textSize\",\"value\":30},{\"goal\":\"seen\"},{\"participation\":\"\",\"id\":7}]}},"
        + "{\"value\":{\"path\":" + path("{\"index\":3}") + ",\"rules\":[{\"property\":\"paddingBottom\",\"value\":9}]}}]}";

    @After
    public void reset() {
        Apptimize.manager = null;
        Apptimize.guard = null;
    }

    @Test
    public void variantChangesMatchingViewsUntilItStopsApplying() throws Exception {
        // setup runs as a non-main process (blank process name), which fetches no metadata: hand it over as the loader does
        ExperimentManager experiments = Apptimize.manager.getCore().getExperimentManager();
        experiments.applyMetadata(Metadata.fromJson(new JSONObject(METADATA), null), "k", "1", false);
        idle();
        // Forced before the Activity is built, so the variant's triggers already apply when its
        // views appear.
        Apptimize.forceVariant(7L);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView title = (TextView) layout.getChildAt(0);
        RatingBar rating = (RatingBar) layout.getChildAt(1);
        View box = layout.getChildAt(3);
        // A fresh TextView gives the default text size, compared against once the variant stops
        // applying.
        float size = new TextView(activity).getTextSize();
        idle();

        assertEquals("Hi", title.getText().toString());
        assertEquals(30f, title.getTextSize(), 0.01f);
        assertEquals(9, box.getPaddingBottom());
        // Only paddingBottom has a rule, so paddingTop keeps its layout value 4.
        assertEquals(4, box.getPaddingTop());
        // No rule targets the RatingBar, so its rating equals a new RatingBar's default.
        assertEquals(new RatingBar(activity).getRating(), rating.getRating(), 0f);
        boolean logged = false;
        // The unknown property is logged under ViewTracker.TAG with its name and a space first,
        // while the other rules in the same trigger still apply.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ViewTracker.TAG)) {
            logged |= item.msg.startsWith("nosuch ");
        }
        assertTrue(logged);
        JSONObject results = results(experiments).toJson();
        // The participation rule records variant 7; the seen goal may count more than once, hence
        // at least 1.
        assertEquals(7L, results.getJSONArray("participations").getLong(0));
        assertTrue(results.getJSONObject("totals").getDouble("seen") >= 1);

        // a view that leaves the tree gets its originals back
        layout.removeView(box);
        // Checked without idling: the original padding is back as soon as the view is removed.
        assertEquals(4, box.getPaddingBottom());

        // new metadata without the variant's changes: the originals are back
        experiments.applyMetadata(Metadata.fromJson(new JSONObject("{\"revision\":2}"), null), "k", "2", false);
        idle();
        // Welcome is the title text from before the variant, and the size returns to the default
        // measured above.
        assertEquals("Welcome", title.getText().toString());
        assertEquals(size, title.getTextSize(), 0.01f);
    }

    @Test
    public void mostSpecificMatchWinsAndKeysTheDescriptorLacksAreReadFromTheView() throws Exception {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Welcome");
        PropertyRegistry registry = new PropertyRegistry();
        TextViewBindings.register(registry);
        // The originals map is empty, so any key the descriptor lacks is read from the view
        // itself.
        BindingContext context = new BindingContext(registry, view, Collections.<ViewProperty<?, ?, ?>, Object>emptyMap());
        MatchList rules = MatchList.create();
        rules.addRules(VisualChangeParser.parse(new JSONArray("["
            + "{\"path\":[{\"class\":\"android.widget.TextView\",\"index\":0}],\"rules\":[{\"property\":\"text\",\"value\":\"exact\"}]},"
            + "{\"path\":[{}],\"rules\":[{\"property\":\"text\",\"value\":\"any\"}]},"
            + "{\"path\":[{\"text\":\"Welcome\"}],\"rules\":[{\"property\":\"text\",\"value\":\"by text\"}]},"
            + "{\"path\":[{\"class\":\"android.widget.Button\"}],\"rules\":[{\"property\":\"text\",\"value\":\"button\"}]}]")));

        // Index 0 matches the class-and-index rule, the empty catch-all and the text rule, but
        // never the Button rule; values come out least specific first.
        assertEquals(Arrays.asList("any", "by text", "exact"),
            values(rules.filter(DescriptorFactory.describe("", TextView.class, null, 0), context)));
        // At index 1 the rule asking for index 0 no longer matches.
        assertEquals(Arrays.asList("any", "by text"),
            values(rules.filter(DescriptorFactory.describe("", TextView.class, null, 1), context)));
        // a key the view reads otherwise is matched against the kept original while the rule holds
        Map<ViewProperty<?, ?, ?>, Object> originals = new HashMap<>();
        // With text kept as "Other", the rule that wants "Welcome" stops matching, although the
        // view still shows Welcome.
        originals.put(registry.find(view, "text"), "Other");
        assertEquals(Arrays.asList("any"),
            values(rules.filter(DescriptorFactory.describe("", TextView.class, null, 1), new BindingContext(registry, view, originals))));
        // a new generation replaces the rules
        rules.addRules(Collections.<RuleSet>emptyList());
        assertTrue(rules.filter(DescriptorFactory.describe("", TextView.class, null, 0), context).isEmpty());
    }

    @Test
    public void eachPropertyKindReadsAndWrites() throws Exception {
        PropertyRegistry registry = new PropertyRegistry();
        TextViewBindings.register(registry);
        ViewBindings.register(registry, null, null);
        RatingBarBindings.register(registry);
        ActivityBindings.register(registry, null);
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // Colors are ARGB ints and gravities Android's Gravity constants; the last case sets the
        // background to null.
        Object[][] cases = {
            {"text", "Hello"},
            {"textColor", 0xff112233},
            {"textSize", 21.0f},
            {"horizontalGravity", Gravity.RIGHT},
            {"verticalGravity", Gravity.BOTTOM},
            {"alpha", 0.5f},
            {"visibility", View.INVISIBLE},
            {"paddingBottom", 6},
            {"background", 0xff00ff00},
            {"background", null},
        };
        for (Object[] testCase : cases) {
            ViewProperty<?, ?, ?> property = registry.find(text, (String) testCase[0]);
            property.setValue(text, testCase[1]);
            Object read = property.getValue(text);
            // Numbers are compared as doubles within 0.001, since a property may read back a
            // different numeric type, such as a float text size.
            if (testCase[1] instanceof Number) {
                assertEquals((String) testCase[0], ((Number) testCase[1]).doubleValue(), ((Number) read).doubleValue(), 0.001);
            } else {
                assertEquals((String) testCase[0], testCase[1], read);
            }
        }
        // The null background case came last, so the view ends without a background.
        assertNull(text.getBackground());
        // Horizontal and vertical gravity are set separately, and each keeps the other's bits:
        // RIGHT and BOTTOM both remain.
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, text.getGravity() & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK));
        // the RatingBar registrar's names are blank: one property "" survives, and its reflective setter "set" is missing
        RatingBar rating = new RatingBar(RuntimeEnvironment.getApplication());
        // A name no registrar gave finds null rather than a property.
        assertNull(registry.find(rating, "made-up"));
        float before = rating.getRating();
        // Setting Boolean.TRUE through it changes neither the rating nor the indicator flag.
        registry.find(rating, "").setValue(rating, Boolean.TRUE);
        assertEquals(before, rating.getRating(), 0f);
        assertNotEquals(true, rating.isIndicator());
    }

    /**
     * Values come in the order getPropertyRules returns them, which the assertions compare
     * exactly.
     */
    private static List<Object> values(MatchList list) {
        List<Object> result = new java.util.ArrayList<>();
        for (PropertyRule rule : list.getPropertyRules()) {
            result.add(rule.getValue());
        }
        return result;
    }

    /**
     * The store is found by field type, not name, and the first field of that type is returned;
     * with none, the test fails.
     */
    private static ResultsStore results(ExperimentManager experiments) throws Exception {
        for (Field field : ExperimentManager.class.getDeclaredFields()) {
            if (field.getType() == ResultsStore.class) {
                field.setAccessible(true);
                return (ResultsStore) field.get(experiments);
            }
        }
        throw new AssertionError("no results store");
    }

    /**
     * Twenty rounds of 50 ms, about a second, for view tracking queued between drains to run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
