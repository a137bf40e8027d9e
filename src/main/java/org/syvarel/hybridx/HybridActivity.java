package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.callback.HybridCallback;
import org.syvarel.hybridx.iconfont.IconFontManager;
import org.syvarel.hybridx.manager.BaseHandler;
import org.syvarel.hybridx.manager.DialogModule;
import org.syvarel.hybridx.manager.PageManager;
import org.syvarel.hybridx.manager.PluginManager;
import org.syvarel.hybridx.manager.SecurityManager;
import org.syvarel.hybridx.manager.StorageManager;
import org.syvarel.hybridx.manager.TopBarModule;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.utils.ColorParser;
import org.syvarel.hybridx.views.picker.MediaPicker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The hybrid container: shows an H5 page in a WebView and lets it call the modules "page",
 * "dialog", "topbar", "storage", "security" and "plugin" through the JavaScript interface
 * {@value #JS_INTERFACE_NAME} (see the README for the contract). What comes back to the page
 * arrives as a DOM event on document (see {@link #onPageEvent}) or through the callback function
 * the page named.
 */
public class HybridActivity extends BaseActivity {

    public static final String JS_INTERFACE_NAME = "HybridX";

    protected WebView webView;
    /** The "params" extra, handed to the page by page.getParams. */
    protected String pageParams;
    /** The modules by the name a page calls them with. */
    protected final Map<String, BaseHandler> handlers = new HashMap<>();
    protected TopBarModule topBarModule;
    protected SecurityManager securityManager;
    /** The modules' HybridCallback. */
    protected final HybridCallback callback = new PageCallback();

    private ProgressBar loadingView;
    private ProgressBar refreshView;
    private ProgressBar loadMoreView;
    /** Title tabs or title options shown instead of the title, null for the plain title. */
    private JSONArray titleItems;
    private boolean titleItemsAreTabs;
    private int titleIndex;
    private int requestCode;
    private int editorMode;
    private Uri captureUri;
    private float touchDownY;
    /** The main page reloads once an H5 update has replaced www (UpdateActivity's broadcast). */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.loadUrl(resolvePageUrl(pageUri));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageParams = getIntent().getStringExtra("params");
        IconFontManager.getInstance().init(this);
        setContentView(createContentView());
        applyPageOptions();
        addJavascriptInterfaces();
        if (isMainPage) {
            // before the page loads: loadParams settles whether a recorded H5 update still holds
            startUpdateCheck();
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                    new IntentFilter("org.syvarel.hybridx.action.update"));
        }
        webView.loadUrl(resolvePageUrl(pageUri));
    }

    /** The main page checks the update server named by the update-* settings. */
    private void startUpdateCheck() {
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            UpdateManager.getInstance().init(this, meta.getString("update-server-url"),
                    meta.getString("update-app-key"), meta.getString("update-app-secret"), true);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("HybridActivity", "", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isMainPage) {
            // an update page left unanswered shows again (UpdateActivity.onPause)
            UpdateManager.getInstance().startDownloadIfNeeded(this);
        }
    }

    /**
     * The page's URL: an http(s) uri as it is, any other from www: the updated one in the files dir
     * once an H5 update is recorded, else the assets'.
     */
    protected String resolvePageUrl(String uri) {
        if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
            return uri;
        }
        if (getSharedPreferences("hbridx_update_share_data", MODE_PRIVATE).getBoolean("hbridx_update_share_data_status", false)) {
            return Uri.fromFile(new File(getFilesDir(), "hybridx/www")) + "/" + uri;
        }
        return "file:///android_asset/www/" + uri;
    }

    /** Creates the modules and adds the JavaScript interface that reaches them. */
    protected void addJavascriptInterfaces() {
        topBarModule = new TopBarModule(this, webView, callback);
        securityManager = new SecurityManager(this, webView, callback);
        handlers.put("page", new PageManager(this, webView, callback));
        handlers.put("dialog", new DialogModule(this, webView, callback));
        handlers.put("topbar", topBarModule);
        handlers.put("storage", new StorageManager(this, webView, callback));
        handlers.put("security", securityManager);
        handlers.put("plugin", new PluginManager(this, webView, callback));
        webView.addJavascriptInterface(new JavascriptBridge(), JS_INTERFACE_NAME);
    }

    /** The object a page calls as window.HybridX. */
    public class JavascriptBridge {

        /** Runs module's action; its answer comes back later through the WebView. */
        @JavascriptInterface
        public void asyncHandle(String module, String action, String params) {
            BaseHandler handler = handlers.get(module);
            if (handler != null) {
                handler.asyncHandle(action, toJson(params));
            }
        }

        /** Runs module's action and returns its answer (null for an unknown module or action). */
        @JavascriptInterface
        public String syncHandle(String module, String action, String params) {
            BaseHandler handler = handlers.get(module);
            return handler == null ? null : handler.syncHandle(action, toJson(params));
        }

        private JSONObject toJson(String params) {
            if (params == null || params.isEmpty()) {
                return null;
            }
            try {
                return new JSONObject(params);
            } catch (JSONException e) {
                Log.w("HybridActivity", "params are no JSON object: " + params);
                return null;
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createContentView() {
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setOnTouchListener(this::onWebViewTouch);
        webView.getViewTreeObserver().addOnScrollChangedListener(this::onWebViewScroll);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingView = new ProgressBar(this);
        refreshView = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadMoreView = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        refreshView.setIndeterminate(true);
        loadMoreView.setIndeterminate(true);
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT, match = ViewGroup.LayoutParams.MATCH_PARENT;
        root.addView(loadingView, new FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER));
        root.addView(refreshView, new FrameLayout.LayoutParams(match, wrap, Gravity.TOP));
        root.addView(loadMoreView, new FrameLayout.LayoutParams(match, wrap, Gravity.BOTTOM));
        loadingView.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        loadMoreView.setVisibility(View.GONE);
        return root;
    }

    /** The options BaseActivity parsed that it does not apply itself. */
    private void applyPageOptions() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (pageTitle != null && !pageTitle.isEmpty()) {
                callback.onTopBarSetTitle(pageTitle, pageSubTitle);
            }
            if (topBarBackgroundColor != 0) {
                bar.setBackgroundDrawable(new ColorDrawable(topBarBackgroundColor));
            }
            if ("hidden".equalsIgnoreCase(topBarVisibility)) {
                bar.hide();
            }
        }
        if (pageBackgroundColor != 0) {
            webView.setBackgroundColor(pageBackgroundColor);
        }
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(!pageZoomDisabled);
        settings.setBuiltInZoomControls(!pageZoomDisabled);
        settings.setDisplayZoomControls(false);
        if ("hidden".equalsIgnoreCase(pageScrollBarVisibility)) {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }
    }

    /** A pull down from the top of the page starts a refresh (when the page enabled it). */
    private boolean onWebViewTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && pageRefreshEnabled
                && refreshView.getVisibility() != View.VISIBLE && !webView.canScrollVertically(-1)
                && event.getY() - touchDownY > 80 * getResources().getDisplayMetrics().density) {
            callback.onStartRefresh();
            callback.onPageEvent("refresh", "");
        }
        return false;
    }

    /** Scrolling to the end of the page starts loading more (when the page enabled it). */
    private void onWebViewScroll() {
        if (pageLoadMoreEnabled && loadMoreView.getVisibility() != View.VISIBLE
                && webView.getScrollY() > 0 && !webView.canScrollVertically(1)) {
            callback.onStartLoadMore();
            callback.onPageEvent("loadMore", "");
        }
    }

    /**
     * What the modules ask of the page (a class of its own: an Activity's getParams() is the
     * platform's since API 31).
     */
    protected class PageCallback implements HybridCallback {

        @Override
        public String getParams() {
            return pageParams;
        }

        @Override
        public void onStartRefresh() {
            refreshView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopRefresh() {
            refreshView.setVisibility(View.GONE);
        }

        @Override
        public void onStartLoadMore() {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopLoadMore() {
            loadMoreView.setVisibility(View.GONE);
        }

        @Override
        public void onPageSetFullScreen(boolean fullScreen) {
            setFullscreen(fullScreen);
        }

        @Override
        public void setRequestCode(int requestCode) {
            HybridActivity.this.requestCode = requestCode;
        }

        @Override
        public void setEditorMode(int editorMode) {
            HybridActivity.this.editorMode = editorMode;
        }

        @Override
        public void setCaptureUri(Uri uri) {
            HybridActivity.this.captureUri = uri;
        }

        /**
         * Dispatches a CustomEvent named name on the page's document, with data as its detail
         * (a string).
         */
        @Override
        public void onPageEvent(String name, String data) {
            String script = "javascript:(function(){document.dispatchEvent(new CustomEvent('" + escapeJs(name)
                    + "',{detail:'" + escapeJs(data) + "'}));})();";
            webView.evaluateJavascript(script, null);
        }

        @Override
        public void onShowLoading() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideLoading() {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onTopBarHide(boolean animated) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setShowHideAnimationEnabled(animated);
                bar.hide();
            }
            topBarVisibility = "hidden";
            applySystemUi();
        }

        @Override
        public void onTopBarShow(boolean animated) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setShowHideAnimationEnabled(animated);
                bar.show();
            }
            topBarVisibility = "visible";
            applySystemUi();
        }

        /** "dark": dark title, icons, overflow button and status bar foreground; anything else: light ones. */
        @Override
        public void onTopBarSetForegroundStyle(String style) {
            topBarForegroundStyle = style;
            boolean dark = "dark".equalsIgnoreCase(style);
            getTheme().applyStyle(dark ? R.style.HybridxForegroundDark : R.style.HybridxForegroundLight, true);
            Toolbar toolbar = findViewById(R.id.action_bar);
            Drawable overflow = toolbar == null ? null : toolbar.getOverflowIcon();
            if (overflow != null) {
                overflow.mutate().setColorFilter(new PorterDuffColorFilter(foregroundColor(), PorterDuff.Mode.SRC_IN));
            }
            applySystemUi();
            refreshTitle();
            invalidateOptionsMenu();
        }

        @Override
        public void onTopBarSetMenuItems() {
            invalidateOptionsMenu();
        }

        /** A null title or subtitle keeps the current one. */
        @Override
        public void onTopBarSetTitle(String title, String subTitle) {
            if (title != null) {
                pageTitle = title;
            }
            if (subTitle != null) {
                pageSubTitle = subTitle;
            }
            titleItems = null;
            refreshTitle();
        }

        @Override
        public void onTopBarSetBackgroundColor(String color) {
            int c = ColorParser.parseColor(color);
            ActionBar bar = getSupportActionBar();
            if (c == 0 || bar == null) {
                return;
            }
            topBarBackgroundColor = c;
            bar.setBackgroundDrawable(new ColorDrawable(c));
            applySystemUi();
        }

        /** Tabs in place of the title; a tap selects one and sends the page "titleTab" with its index. */
        @Override
        public void onTopBarSetTitleTabs(JSONArray tabs, int index) {
            titleItems = tabs;
            titleItemsAreTabs = true;
            titleIndex = index;
            refreshTitle();
        }

        /** A choice of options in place of the title; a choice sends the page "titleOption" with its index. */
        @Override
        public void onTopBarSetTitleOptions(JSONArray options, int index) {
            titleItems = options;
            titleItemsAreTabs = false;
            titleIndex = index;
            refreshTitle();
        }
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    private int foregroundColor() {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, value, true);
        return ContextCompat.getColor(this, value.resourceId);
    }

    private CharSequence colored(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(foregroundColor()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /** Shows the title and subtitle, or the title tabs or options, in the foreground colour. */
    private void refreshTitle() {
        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        if (titleItems == null || titleItems.length() == 0) {
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            if (pageTitle != null && !pageTitle.isEmpty()) {
                bar.setTitle(colored(pageTitle));
            }
            bar.setSubtitle(colored(pageSubTitle));
            return;
        }
        View view;
        if (titleItemsAreTabs) {
            LinearLayout row = new LinearLayout(this);
            for (int i = 0; i < titleItems.length(); i++) {
                TextView tab = titleText(titleItems.optString(i), i == titleIndex);
                final int index = i;
                tab.setOnClickListener(v -> chooseTitleItem(index, "titleTab"));
                row.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            view = row;
        } else {
            TextView option = titleText(titleItems.optString(titleIndex) + " \u25BE", true);
            option.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(this, v);
                for (int i = 0; i < titleItems.length(); i++) {
                    popup.getMenu().add(Menu.NONE, i, i, titleItems.optString(i));
                }
                popup.setOnMenuItemClickListener(item -> {
                    chooseTitleItem(item.getItemId(), "titleOption");
                    return true;
                });
                popup.show();
            });
            view = option;
        }
        bar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
    }

    private TextView titleText(String text, boolean selected) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        view.setTextColor(foregroundColor());
        view.setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, 0, pad, 0);
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setAlpha(selected ? 1f : 0.6f);
        return view;
    }

    private void chooseTitleItem(int index, String event) {
        titleIndex = index;
        refreshTitle();
        callback.onPageEvent(event, String.valueOf(index));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (topBarModule != null) {
            topBarModule.initTopMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** A tap on a menu item sends the page "menuItem" with the item's id. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        callback.onPageEvent("menuItem", String.valueOf(item.getItemId()));
        return true;
    }

    /**
     * Hands results to the page as the event "result" with {requestCode, completed, result}:
     * captured (2001-2003) and picked (2007, 2008) media under the page's request code with the
     * media's URIs as result and the editor mode; 2009 answers the security module; any other
     * code is an openForResult or launchForResult page's, with its "result" extra.
     */
    @Override
    protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        boolean ok = resultCode == RESULT_OK;
        if (request == 2009) {
            if (securityManager != null) {
                securityManager.callback(ok);
            }
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("completed", ok);
            if (request >= 2001 && request <= 2003 || request == 2007 || request == 2008) {
                JSONArray files = new JSONArray();
                if (ok && request <= 2003 && captureUri != null) {
                    files.put(captureUri.toString());
                } else if (ok && data != null) {
                    List<String> picked = data.getStringArrayListExtra(MediaPicker.EXTRA_RESULT);
                    for (int i = 0; picked != null && i < picked.size(); i++) {
                        files.put(picked.get(i));
                    }
                }
                result.put("requestCode", requestCode).put("editorMode", editorMode).put("result", files);
            } else {
                result.put("requestCode", request).put("result", data == null ? null : data.getStringExtra("result"));
            }
            callback.onPageEvent("result", result.toString());
        } catch (JSONException e) {
            Log.e("HybridActivity", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2104) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        webView.destroy();
    }
}
