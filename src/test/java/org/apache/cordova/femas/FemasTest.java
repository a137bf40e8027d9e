/*
 * Checks the Femas Cordova plugin. The quote and trade actions each start FmHybridActivity on
 * index_femas.html with a hidden top bar. That page then reports its route and light theme, and
 * the SDK is set up from the app's settings. An unknown action gets a failure through the Cordova
 * bridge and starts nothing.
 */
package org.apache.cordova.femas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.api.FemasBaseApi;

import org.apache.cordova.CordovaPage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.syvarel.hybridx.Pages;

@RunWith(RobolectricTestRunner.class)
public class FemasTest {

    @Test
    public void quoteAndTradeOpenFemasPageWithSdkSetUp() throws Exception {
        // Clears the static flag so this run goes through the SDK setup path even if an earlier
        // run set it.
        ReflectionHelpers.setStaticField(Femas.class, "isInit", false);
        // not set up yet (the Application alone does not set the SDK up)
        ReflectionHelpers.setField(FemasBaseApi.getInstance(), "businessHost", null);
        CordovaPage page = new CordovaPage();
        for (String route : new String[]{"quote", "trade"}) {
            // No bridge is set up here, so success is judged only by the intent the plugin starts.
            page.pluginManager.exec("Femas", "handle_" + route, "Femas" + route, "[]");
            // Taking the next started intent removes it, so the trade pass sees only its own
            // intent.
            Intent intent = shadowOf(page.activity).getNextStartedActivity();
            assertEquals(FmHybridActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("index_femas.html", intent.getStringExtra("uri"));
            JSONObject options = new JSONObject(intent.getStringExtra("options"));
            assertEquals("hidden", options.getString("topBarVisibility"));
            assertFalse(options.getBoolean("isMainPage"));

            // Pages.open builds the page from this exact intent and idles the main looper, so its
            // start-up work has run before it is queried.
            FmHybridActivity femas = Pages.open(FmHybridActivity.class, intent);
            assertEquals("file:///android_asset/www/index_femas.html", shadowOf(Pages.webView(femas)).getLastLoadedUrl());
            JSONObject params = new JSONObject(Pages.sync(femas, "page", "getParams", ""));
            assertEquals("/" + route, params.getString("pageName"));
            assertEquals("light", params.getString("themeColor"));
            // set up with this application: its settings read
            assertEquals("http://127.0.0.1:8765/", FemasBaseApi.getInstance().getBusinessHost());
        }
    }

    @Test
    public void unknownActionIsRefused() {
        CordovaPage page = new CordovaPage().initBridge();
        page.pluginManager.exec("Femas", "handle_news", "Femas3", "[]");
        // The arguments are the callback id, false for failure, status 7, the message and false
        // for not keeping the callback; the script is only captured because initBridge chose the
        // evaluateJavascript mode.
        assertEquals("cordova.callbackFromNative('Femas3',false,7,[\"Invalid action\"],false);", page.lastCallback());
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
