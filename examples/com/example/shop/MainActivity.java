/*
 * Builds its screen in code, then runs the checkout code-block test as the last step of onCreate.
 * The chosen variant's method writes a label into checkoutFlow. The fields are package-private so
 * that ExampleLauncher, in the same package, can read them directly.
 */
package com.example.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;

/** The example app's screen: a title, a rating, a progress bar and a padded box, and a code-block test. */
public class MainActivity extends Activity {
    TextView title;
    RatingBar rating;
    ProgressBar progress;
    View box;
    String checkoutFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setText("Welcome");
        rating = new RatingBar(this);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        box = new View(this);
        // 4 px on every side. The launcher prints paddingBottom after forcing variants, so a 4
        // there means the value set here was kept.
        box.setPadding(4, 4, 4, 4);
        layout.addView(title);
        layout.addView(rating);
        layout.addView(progress);
        layout.addView(box);
        setContentView(layout);

        Apptimize.runTest("checkout", new CheckoutTest(this));
    }

    /** The code-block test: each public no-argument method is a variant. */
    public static class CheckoutTest extends ApptimizeTest {
        /**
         * The class is static, so the screen whose field it writes has to be passed in.
         */
        private final MainActivity activity;

        CheckoutTest(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void baseline() {
            activity.checkoutFlow = "baseline";
        }

        /**
         * There is no variation2 method, so a variant of that name finds nothing to run here.
         */
        public void variation1() {
            activity.checkoutFlow = "one page";
        }
    }
}
