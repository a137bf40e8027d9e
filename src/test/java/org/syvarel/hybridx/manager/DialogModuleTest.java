/*
 * Calls the page's "dialog" module through the bridge and checks the native answer for each kind:
 * a toast, and alert, confirm, prompt and choose dialogs whose button or item calls the named page
 * callback. It also covers the loading overlay and the modal ProgressDialog. Every action goes
 * through Pages.async and every click is followed by an idle, because the callback script only
 * runs once the main looper does.
 */
package org.syvarel.hybridx.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvarel.hybridx.Pages.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.R;

/** The dialog module answers the page's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class DialogModuleTest {

    private static AlertDialog dialog() {
        // Always the most recently shown AlertDialog, so each step has to open its own dialog
        // before clicking.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        // performClick alone does not run the page callback; the idle after it lets the posted
        // script run.
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void dialogsAnswerThePageCallbacks() {
        HybridActivity a = open("a.html", null, null);
        async(a, "dialog", "toast", "{\"message\":\"hi\"}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        async(a, "dialog", "alert", "{\"message\":\"m\",\"callback\":\"onAlert\"}");
        // The alert's only button is the negative one, and its callback gets no arguments.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(lastJs(a).contains("onAlert();"));

        async(a, "dialog", "confirm", "{\"message\":\"sure?\",\"callback\":\"onConfirm\"}");
        assertEquals("sure?", shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastJs(a).contains("onConfirm(true);"));

        // type 3 shows a password field; "bob" comes back as the second argument and the typed
        // password as the third.
        async(a, "dialog", "prompt", "{\"type\":3,\"text\":\"bob\",\"callback\":\"onPrompt\"}");
        EditText password = dialog().findViewById(R.id.alert_view_password);
        password.setText("it's");
        click(DialogInterface.BUTTON_POSITIVE);
        // The quote in the typed text comes back escaped with a backslash so it cannot end the
        // JavaScript string early.
        assertTrue(lastJs(a), lastJs(a).contains("onPrompt(true,'bob','it\\'s');"));

        async(a, "dialog", "choose", "{\"title\":\"Pick\",\"items\":[\"a\",\"b\"],\"callback\":\"onChoose\"}");
        // Item 1 is the second entry, "b"; the callback gets its index, not its text.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertTrue(lastJs(a).contains("onChoose(true,1);"));
    }

    @Test
    public void loadingAndModalLoading() {
        HybridActivity a = open("a.html", null, null);
        async(a, "dialog", "showLoading", null);
        // Overlay 0 is the loading view; it is only shown and hidden, with no callback.
        assertEquals(View.VISIBLE, overlay(a, 0).getVisibility());
        async(a, "dialog", "hideLoading", null);
        assertEquals(View.GONE, overlay(a, 0).getVisibility());

        async(a, "dialog", "showModalLoading", "{\"message\":\"wait\",\"cancelable\":true,\"callback\":\"onStop\"}");
        Dialog modal = ShadowDialog.getLatestDialog();
        assertTrue(modal instanceof ProgressDialog && modal.isShowing());
        ((ProgressDialog) modal).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(lastJs(a).contains("onStop();"));

        async(a, "dialog", "showModalLoading", "{\"message\":\"wait\"}");
        modal = ShadowDialog.getLatestDialog();
        // Without "cancelable" the dialog cannot be cancelled by the user.
        assertFalse(shadowOf(modal).isCancelable());
        async(a, "dialog", "hideModalLoading", null);
        // hideModalLoading dismisses the same dialog instance that was shown.
        assertFalse(modal.isShowing());
    }
}
