/*
 * Builds JavaScript snippets and runs them in a WebView, either to call a named global callback
 * with a success flag and a string result, or to clear that callback. callback and release both
 * refuse to run unless the stored name passes isCallbackName, and both post their script to the
 * WebView's thread. escapeJs makes sure the result cannot break out of the single-quoted string
 * literal it is inserted into.
 */
package org.syvarel.hybridx.plugin;

import android.app.Activity;
import android.webkit.WebView;

/**
 * 插件执行上下文
 */
public class PluginContext {

    private Activity activity;
    private WebView webView;
    /**
     * Dotted path to a global JavaScript function, such as app.onResult, checked by isCallbackName
     * before any script uses it.
     */
    private String callbackName; // JavaScript 回调函数名

    public PluginContext(Activity activity, WebView webView, String callbackName) {
        this.activity = activity;
        this.webView = webView;
        this.callbackName = callbackName;
    }

    /**
     * 回调结果到 JavaScript
     * @param success 是否成功
     * @param result 结果数据
     */
    public void callback(boolean success, String result) {
        if (webView == null || callbackName == null || callbackName.isEmpty()
                || !isCallbackName(callbackName)) {
            return;
        }

        // The script is posted so that evaluateJavascript runs on the WebView's thread. The typeof
        // check skips the call when the name does not resolve to a function. %b writes true or
        // false, and a null result passes through escapeJs as null, which String.format writes as
        // the text null.
        webView.post(() -> {
            String script = String.format(
                "javascript:(function(){if(typeof %s ==='function'){%s(%b,'%s');}})();",
                callbackName, callbackName, success, escapeJs(result)
            );
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * 判断回调函数名是否为以点分隔的 JavaScript 标识符
     */
    public static boolean isCallbackName(String name) {
        // The limit of -1 keeps trailing empty parts, so "a.", ".a" and "a..b" are all rejected.
        // For "app.cb" the parts are "app" and "cb", and both pass. The caller must pass a
        // non-null name.
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                // Characters that are valid Java identifier parts but ignorable, such as some
                // control characters, are also rejected here.
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 转义字符串，使其可以安全放入 JavaScript 单引号字符串中
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            // Backslash is escaped first so the later escapes are not doubled. U+2028 and U+2029
            // are escaped because JavaScript treats them as line terminators.
            switch (ch) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }

    public Activity getActivity() {
        return activity;
    }
    /**
     * 清除 JavaScript 回调引用
     */
    public void release() {
        if (webView != null && callbackName != null && !callbackName.isEmpty()
                && isCallbackName(callbackName)) {
            // Clears the callback only if it is currently truthy. For "app.cb" this runs
            // app.cb=undefined.
            webView.post(() -> {
                String script = String.format(
                    "javascript:(function(){if(%s){%s=undefined;}})();",
                    callbackName, callbackName
                );
                webView.evaluateJavascript(script, null);
            });
        }
    }
}
