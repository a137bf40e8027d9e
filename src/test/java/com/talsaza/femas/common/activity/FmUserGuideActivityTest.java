/*
 * Opens FmUserGuideActivity with three guide images and checks how its ViewPager, skip button,
 * back key and finishing tap work together. On the last page the skip button is hidden. Back moves
 * one page back, shows the button again and doesn't finish. Exactly one page view has a click
 * listener, and tapping it finishes the guide with RESULT_OK.
 */
package com.talsaza.femas.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talsaza.femas.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user guide's pages, its skip button, back, and the last page's tap. */
@RunWith(RobolectricTestRunner.class)
public class FmUserGuideActivityTest {

    @Test
    public void pagesBackAndLastPageTapReturnOk() {
        int[] images = {R.drawable.app_guide_1, R.drawable.app_guide_2, R.drawable.app_guide_3};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FmUserGuideActivity.class)
                .putExtra(FmUserGuideActivity.PARAMS_KEY_IMAGE_RES, images);
        FmUserGuideActivity guide = Robolectric.buildActivity(FmUserGuideActivity.class, intent).setup().get();
        // Idling lets the pager build its page views before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = guide.findViewById(R.id.viewPager);
        View skip = guide.findViewById(R.id.userguide_btn_skip);
        // The pager holds a child for each of the three images.
        assertEquals(3, pager.getChildCount());

        // false turns off the scroll animation, so the page changes at once.
        pager.setCurrentItem(2, false);
        assertEquals(View.GONE, skip.getVisibility());
        guide.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertFalse(guide.isFinishing());

        View last = null;
        // The assert inside the loop fails if a second child also has a click listener, so exactly
        // one page can be tapped to finish.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                assertEquals(null, last);
                last = pager.getChildAt(i);
            }
        }
        last.performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }
}
