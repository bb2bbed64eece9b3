/*
 * Runs HelperView in a Robolectric activity and checks its banner and error views. It checks that
 * showing the error hides the banner and that tapping the error view hides it again.
 */
package com.baidu.pano.platform.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelperViewTest {

    @Test
    public void errorHidesTheBannerAndATapClosesIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        HelperView helper = new HelperView(activity);
        // Puts the helper's views in the activity's window before their visibility is checked.
        activity.setContentView(helper.getRootView());
        helper.setBannerVisible(true);
        // Runs all work posted to the main looper, so the visibility change has taken effect
        // before the assert; the same step follows each later action.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, helper.bannerView.getVisibility());

        helper.setErrorVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, helper.errorView.getVisibility());
        // Showing the error hides a banner that was visible.
        assertEquals(View.GONE, helper.bannerView.getVisibility());

        // A tap alone closes the error, without a call to setErrorVisible(false).
        helper.errorView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, helper.errorView.getVisibility());
    }
}
