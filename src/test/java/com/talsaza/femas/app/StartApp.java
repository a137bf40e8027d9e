/*
 * Runs one app activity under Robolectric with native graphics and shows what it puts on screen.
 * start() finds the activity class, builds it, and can play the page's side of the Cordova bridge
 * by calling the WebChromeClient's onJsPrompt by hand. It then runs the main looper so delayed and
 * background work can land. draw() lays a view out into the shared canvas, and describe() prints
 * the visible text and web views. The latest showing dialog is drawn over the screen, and any
 * toast and the newest started intent are reported.
 */
package com.talsaza.femas.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): builds the app's launcher activity, or the activity named by
 * -Dstart.activity, under Robolectric, writes a PNG of its screen to target/start/ and prints what
 * the screen holds. With -Dstart.exec=Service.action (the Cordova host) its start page calls
 * cordova.exec(..., Service, action, []) first. Not part of the test run (its name matches no test
 * pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Log output goes to stdout so the app's log lines appear next to the printed screen
        // description.
        ShadowLog.stream = System.out;
        String name = System.getProperty("start.activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // With no -Dstart.activity, a MAIN/LAUNCHER intent limited to this package is resolved
        // through the package manager; a package with no launcher makes resolveActivity return
        // null and the next line throw NullPointerException.
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = launcher.activityInfo.name;
        }
        // The component is set in both branches, so the activity gets an explicit intent whether
        // it was named or resolved.
        intent.setComponent(new ComponentName(pkg, name));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // window exists before anything is drawn.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        String exec = System.getProperty("start.exec", "");
        if (!exec.isEmpty()) {
            // the page's call as cordova.js makes it: a prompt "gap_init:" (the bridge's secret), then "gap:"
            CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
            WebView web = (WebView) appView.getView();
            // The chrome client installed on the WebView is fetched from its shadow, and calling
            // its onJsPrompt stands in for the page's script.
            WebChromeClient chrome = shadowOf(web).getWebChromeClient();
            String[] answer = new String[1];
            // The receiver copies the confirmed string into answer[0]; the one-element array lets
            // the lambda write it. Both prompts share it, so after the second one it holds the
            // exec reply and no longer the secret.
            JsResult.ResultReceiver receiver = r -> answer[0] = ((JsPromptResult) r).getStringResult();
            chrome.onJsPrompt(web, appView.getUrl(), "", "gap_init:3", new JsPromptResult(receiver));
            // The limit of 2 splits at the first dot only: "Device.getInfo" gives ["Device",
            // "getInfo"] and "A.b.c" gives ["A", "b.c"]; a value with no dot leaves one element,
            // and call[1] throws ArrayIndexOutOfBoundsException.
            String[] call = exec.split("\\.", 2);
            // The message is [secret, service, action, callbackId], with the callback id being the
            // service name plus "1", for example [secret, "Device", "getInfo", "Device1"];
            // parseInt throws if the first prompt answered no number. The prompt default "[]" is
            // the empty argument list.
            JSONArray gap = new JSONArray().put(Integer.parseInt(answer[0])).put(call[0]).put(call[1]).put(call[0] + "1");
            chrome.onJsPrompt(web, appView.getUrl(), "[]", "gap:" + gap, new JsPromptResult(receiver));
            System.out.println("cordova.exec " + exec + " answered: " + answer[0]);
        }
        // Each round moves the virtual clock 400 ms and sleeps 200 ms of real time, which gives
        // timers 2 s of clock and other threads 1 s to post their results back.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            Thread.sleep(200);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();

        int width = 1080, height = 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The decor view is laid out to exactly the bitmap's 1080 by 1920 pixels, so the PNG holds
        // the whole window.
        draw(activity.getWindow().getDecorView(), canvas, width, height, View.MeasureSpec.EXACTLY);
        System.out.println("== screen of " + name + " ==");
        describe(activity.getWindow().getDecorView(), "");
        // Only the newest dialog is drawn and described; an older dialog still showing behind it
        // is left out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            // Half-transparent black dims the screen. The dialog then gets 9/10 of the width
            // (972), is centred (offset 54) a quarter of the way down, and AT_MOST lets it be at
            // most half the height (960).
            canvas.drawARGB(0x80, 0, 0, 0);
            int w = width * 9 / 10;
            canvas.save();
            canvas.translate((width - w) / 2f, height / 4f);
            draw(dv, canvas, w, height / 2, View.MeasureSpec.AT_MOST);
            canvas.restore();
            System.out.println("== dialog ==");
            describe(dv, "");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes and returns the most recently started intent, so only the
        // newest one is reported.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("started: " + next + " extras=" + next.getExtras());
        }
        File dir = new File("target/start");
        // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream throws
        // FileNotFoundException.
        dir.mkdirs();
        // The file is named after the simple class name, so "a.b.MainActivity" becomes
        // "MainActivity.png", and later runs for the same activity overwrite it.
        File png = new File(dir, name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    /**
     * Measures at an exact width and with the given height mode, then lays out at the measured
     * height, never below 1 pixel. With EXACTLY the view fills the given height; with AT_MOST it
     * takes its own height up to that limit.
     */
    private static void draw(View view, Canvas canvas, int width, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        view.layout(0, 0, width, Math.max(view.getMeasuredHeight(), 1));
        view.draw(canvas);
    }

    /**
     * Walks the tree depth first and indents two spaces per level. A view that isn't VISIBLE is
     * skipped together with its whole subtree, and empty TextViews (Buttons included, as
     * subclasses) print nothing but are still walked.
     */
    private static void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
