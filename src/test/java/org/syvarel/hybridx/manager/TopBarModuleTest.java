/*
 * Checks that top bar calls from a page change the activity's action bar, status bar and options
 * menu. It also checks that user actions on the bar come back to the page as events read with
 * lastEvent, in the form "kind|index-or-id". Title tabs and title options both replace the bar's
 * custom view, so each assertion reads getCustomView afresh after the call that built it.
 */
package org.syvarel.hybridx.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvarel.hybridx.Pages.*;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.iconfont.IconDrawable;

/** The top bar as pages set it; taps and choices reach the page. */
@RunWith(RobolectricTestRunner.class)
public class TopBarModuleTest {

    @Test
    public void titlesVisibilityColoursAndMenuItems() {
        HybridActivity a = open("a.html", null, null);
        ActionBar bar = a.getSupportActionBar();
        async(a, "topbar", "setTitles", "{\"title\":\"T\",\"subTitle\":\"S\"}");
        // setTitle replaces only the title, so the subtitle "S" from setTitles stays.
        async(a, "topbar", "setTitle", "{\"title\":\"U\"}");
        assertEquals("U", bar.getTitle().toString());
        assertEquals("S", bar.getSubtitle().toString());
        async(a, "topbar", "hide", "{}");
        assertFalse(bar.isShowing());
        async(a, "topbar", "show", "{}");
        assertTrue(bar.isShowing());
        async(a, "topbar", "setBackgroundColor", "{\"color\":\"#3366CC\"}");
        // The status bar is coloured a darker shade of the bar colour: #3366CC gives 0x29, 0x52
        // and 0xA4 for red, green and blue.
        assertEquals(0xFF2952A4, a.getWindow().getStatusBarColor());
        async(a, "topbar", "setForegroundStyle", "{\"style\":\"dark\"}");
        // The "dark" foreground style sets the light-status-bar flag, which gives dark status
        // icons.
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // the overflow button takes the foreground colour, both ways
        Toolbar toolbar = a.findViewById(R.id.action_bar);
        // The overflow tint follows the style: 0xFF212121 for dark, white for light, each with
        // SRC_IN.
        assertEquals(new PorterDuffColorFilter(0xFF212121, PorterDuff.Mode.SRC_IN), toolbar.getOverflowIcon().getColorFilter());
        async(a, "topbar", "setForegroundStyle", "{\"style\":\"light\"}");
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), toolbar.getOverflowIcon().getColorFilter());

        // Menu ids come from the page. An item with an "icon" code gets an IconDrawable, and one
        // without shows its content as the title.
        async(a, "topbar", "setMenuItems", "{\"items\":[{\"id\":3,\"content\":\"Share\"},{\"id\":4,\"content\":\"Star\",\"icon\":\"2605\"}]}");
        Menu menu = shadowOf(a).getOptionsMenu();
        assertEquals("Share", menu.findItem(3).getTitle().toString());
        assertTrue(menu.findItem(4).getIcon() instanceof IconDrawable);
        shadowOf(a).clickMenuItem(4);
        // Clicking item id 4 reports the page's own id, not a position.
        assertEquals("menuItem|4", lastEvent(a));
    }

    @Test
    public void titleTabsAndOptionsReachThePage() {
        HybridActivity a = open("a.html", null, null);
        // Each tab becomes a TextView child of the custom view in array order. Tapping child 1
        // reports "titleTab|1".
        async(a, "topbar", "setTitleTabs", "{\"tabs\":[\"A\",\"B\"],\"index\":0}");
        ViewGroup tabs = (ViewGroup) a.getSupportActionBar().getCustomView();
        assertEquals("B", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals("titleTab|1", lastEvent(a));

        async(a, "topbar", "setTitleOptions", "{\"options\":[\"X\",\"Y\"],\"index\":1}");
        TextView option = (TextView) a.getSupportActionBar().getCustomView();
        assertEquals("Y \u25BE", option.getText().toString());
        option.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly, because the shadow exposes it and no popup
        // window is laid out. Choosing item 0 both reports "titleOption|0" and relabels the title.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals("titleOption|0", lastEvent(a));
        assertEquals("X \u25BE", ((TextView) a.getSupportActionBar().getCustomView()).getText().toString());
    }
}
