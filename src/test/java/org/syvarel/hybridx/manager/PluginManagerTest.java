/*
 * Runs native plugins through the page's "plugin" module. A class named in the call is created
 * once and reused until "destroy" drops it, and its callback answer is written into the page
 * script. An unknown class is answered with a failure message. A callback name that is not a plain
 * dotted identifier gets no script at all.
 */
package org.syvarel.hybridx.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.syvarel.hybridx.Pages.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

/** Native plugins run by class name; a missing class; refused callback names. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    public static class EchoPlugin implements INativePlugin {
        /**
         * Static, so the counts add up over every instance and test;
         * executeKeepsOnePluginUntilDestroyed resets them first.
         */
        static int created;
        static int destroyed;

        public EchoPlugin() {
            created++;
        }

        @Override
        public void execute(PluginContext context, String action, String params) {
            // Answers with the action and the raw params text, so the test can see how both were
            // passed and escaped.
            context.callback(true, action + ":" + params);
        }

        @Override
        public void destroy() {
            destroyed++;
        }
    }

    private static void execute(HybridActivity a, String className, String callback) {
        // params is a JSON object with an apostrophe, and it reaches the plugin as the text
        // {"x":"it's"}.
        async(a, "plugin", "execute", "{\"className\":\"" + className + "\",\"action\":\"echo\","
                + "\"params\":{\"x\":\"it's\"},\"callback\":\"" + callback + "\"}");
    }

    @Test
    public void executeKeepsOnePluginUntilDestroyed() {
        HybridActivity a = open("a.html", null, null);
        EchoPlugin.created = EchoPlugin.destroyed = 0;
        execute(a, EchoPlugin.class.getName(), "app.onEcho");
        // The apostrophe in the answer is escaped with a backslash inside the single-quoted
        // argument.
        assertTrue(lastJs(a), lastJs(a).contains("app.onEcho(true,'echo:{\"x\":\"it\\'s\"}')"));
        execute(a, EchoPlugin.class.getName(), "app.onEcho");
        // The second execute reuses the first instance instead of creating another.
        assertEquals(1, EchoPlugin.created);
        async(a, "plugin", "destroy", "{\"className\":\"" + EchoPlugin.class.getName() + "\"}");
        assertEquals(1, EchoPlugin.destroyed);
        execute(a, EchoPlugin.class.getName(), "app.onEcho");
        // After destroy the next execute builds a fresh instance, so the count reaches 2.
        assertEquals(2, EchoPlugin.created);
    }

    @Test
    public void missingClassAndRefusedCallbackNames() {
        HybridActivity a = open("a.html", null, null);
        execute(a, "no.such.Plugin", "cb");
        String missing = lastJs(a);
        assertTrue(missing, missing.contains("cb(false,'Plugin: no.such.Plugin not found')"));
        // Each name would be an expression, empty segment, leading digit, space or statement, and
        // none of them may become a call.
        for (String name : new String[]{"alert(1)", "a.", ".b", "a..b", "1a", "a b", "a;b"}) {
            execute(a, EchoPlugin.class.getName(), name);
            // Nothing new is run, so the last script is still the missing-class message.
            assertEquals(name, missing, lastJs(a));
        }
    }
}
