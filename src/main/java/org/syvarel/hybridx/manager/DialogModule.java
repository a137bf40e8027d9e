/*
 * Turns asynchronous bridge actions from web content into native toasts, alerts, confirms,
 * prompts, choosers and loading indicators. asyncHandle reads each action's JSON parameters and
 * hands them to a private show or hide method. Each of those methods posts its work onto the
 * WebView's thread and does nothing when the WebView is null or the activity is gone or finishing.
 * Dialog results go back to the page as a script that calls the named global JavaScript function
 * and then sets it to undefined. The only state kept between calls is loadingDialog, which links
 * showModalLoading and hideModalLoading.
 */
package org.syvarel.hybridx.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.callback.HybridCallback;
import org.syvarel.hybridx.plugin.PluginContext;

public class DialogModule extends BaseHandler {

  /**
   * Modal progress dialog currently held, or null; it is read and written only inside runnables
   * posted to the WebView, so replacing and dismissing it happen on one thread.
   */
  private ProgressDialog loadingDialog = null;

  public DialogModule(Activity activity, WebView webView, HybridCallback callback) {
    super(activity, webView, callback);
  }

  /**
   * A duration of 1 selects Toast.LENGTH_LONG; any other value, including the default 0, gives
   * LENGTH_SHORT. The toast is centred on screen.
   */
  private void showToast(String text, int duration) {
    if (null == this.webView) {
      return;
    }
    // The activity check runs when the posted runnable executes, not when it is posted, because
    // the activity may start finishing in between.
    this.webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      Toast toast = Toast.makeText(this.activity, text, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    });
  }

  /**
   * Not cancelable, so the dialog closes only through a button: confirm passes true to the
   * callback and cancel passes false.
   */
  private void showConfirm(String text, final String callback) {
    if (null == this.webView) {
      return;
    }
    this.webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      builder.setTitle(activity.getString(R.string.widget_confirm));
      builder.setMessage(text);
      builder.setCancelable(false);
      builder.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          // The callback name goes into script text unquoted, so it is used only when
          // PluginContext.isCallbackName accepts it; optString gives an empty string, not null,
          // when the key is absent.
          if (null != callback && PluginContext.isCallbackName(callback)) {
            // For callback onOk this becomes javascript:(function(){if(typeof onOk
            // ==='function'){onOk(true);onOk=undefined;}})(); the typeof guard skips the call if
            // the function no longer exists, and the assignment clears it after use.
            String f =
                "javascript:(function(){if(typeof %s ==='function'){%s(true);%s=undefined;}})();";
            String format = String.format(f, callback, callback, callback);
            webView.evaluateJavascript(format, null);
          }
        }
      });
      builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          if (null != callback && PluginContext.isCallbackName(callback)) {
            String f =
                "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();";
            String format = String.format(f, callback, callback, callback);
            webView.evaluateJavascript(format, null);
          }
        }
      });
      builder.show();
    });
  }

  /**
   * Actual display is left to HybridCallback.onShowLoading; this method only moves the call onto
   * the WebView's thread behind the activity check.
   */
  private void showLoading() {
    if (null == webView) {
      return;
    }
    webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      callback.onShowLoading();
    });
  }

  /**
   * No dialog action produces a synchronous result; all work goes through asyncHandle.
   */
  @Override
  public String syncHandle(String action, JSONObject param) {
    return null;
  }

  @Override
  public void asyncHandle(String action, JSONObject param) {
    // Unknown actions match no branch and are ignored; actions that read parameters return early
    // on a null param, while showLoading, hideLoading and hideModalLoading need none.
    if ("toast".equals(action)) {
      if (param == null) {
        return;
      }
      String text = param.optString("message");
      // Defaults to 0, which showToast maps to a short toast.
      int duration = param.optInt("duration", 0);
      showToast(text, duration);
    }
    else if ("alert".equals(action)) {
      if (param == null) {
        return;
      }
      String text = param.optString("message");
      String callback = param.optString("callback");
      showAlert(text, callback);
    }
    else if ("confirm".equals(action)) {
      if (param == null) {
        return;
      }
      String text = param.optString("message");
      String callback = param.optString("callback");
      showConfirm(text, callback);
    }
    else if ("prompt".equals(action)) {
      if (param == null) {
        return;
      }
      // Defaults to 1, a single prefilled text field.
      int type = param.optInt("type", 1);
      String text = param.optString("text");
      String callback = param.optString("callback");
      showPrompt(type, text, callback);
    }
    else if ("choose".equals(action)) {
      if (param == null) {
        return;
      }
      String title = param.optString("title");
      JSONArray items = param.optJSONArray("items");
      String callback = param.optString("callback");
      showChooser(title, items, callback);
    }
    else if ("showLoading".equals(action)) {
      showLoading();
    }
    else if ("hideLoading".equals(action)) {
      hideLoading();
    }
    else if ("showModalLoading".equals(action)) {
      if (param == null) {
        return;
      }
      String message = param.optString("message");
      // optBoolean defaults to false, so there is no cancel button unless "cancelable" is true.
      boolean cancelable = param.optBoolean("cancelable");
      String callback = param.optString("callback");
      showModalLoading(message, cancelable, callback);
    }
    else if ("hideModalLoading".equals(action)) {
      hideModalLoading();
    }
  }

  // Escapes a value for use inside a single-quoted JavaScript string literal
  private static String escapeJsString(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are replaced first so the backslashes added for quotes and line breaks are not
    // doubled again; for example a\b'c becomes a\\b\'c.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Type 1 shows a text field prefilled with text, 2 a password field only, 3 both with the text
   * field prefilled; any other type shows a titled dialog with no input view.
   */
  private void showPrompt(int type, String text, final String callback) {
    if (null == this.webView) {
      return;
    }
    this.webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      View layout = null;

      final EditText textInput;
      final EditText passwordInput;
      if (type == 1) {
        layout = LayoutInflater.from(this.activity).inflate(R.layout.alert_view_text_input, null);
        textInput = layout.findViewById(R.id.alert_view_text_only);
        textInput.setText(text);
        passwordInput = null;
      }
      else if (type == 2) {
        layout = LayoutInflater.from(this.activity).inflate(R.layout.alert_view_password_input, null);
        textInput = null;
        passwordInput = layout.findViewById(R.id.alert_view_password_only);
      }
      else if (type == 3) {
        layout = LayoutInflater.from(this.activity).inflate(R.layout.alert_view_text_password_input, null);
        textInput = layout.findViewById(R.id.alert_view_text);
        textInput.setText(text);
        passwordInput = layout.findViewById(R.id.alert_view_password);
      }
      else {
        textInput = null;
        passwordInput = null;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(activity.getString(R.string.widget_prompt));
      // Buttons exist only for an accepted callback name; otherwise the dialog has no buttons and
      // stays cancelable by the builder's default.
      if (null != callback && PluginContext.isCallbackName(callback)) {
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Values are escaped because they go inside single quotes; an absent field stays null,
            // which %s writes as the text null.
            String textValue = textInput != null ? escapeJsString(textInput.getText().toString()) : null;
            String passwordValue = passwordInput != null ? escapeJsString(passwordInput.getText().toString()) : null;
            String f =
                "javascript:(function(){if(typeof %s ==='function'){%s(true,'%s','%s');%s=undefined;}})();";
            // For callback cb, text ab and password xy the page runs cb(true,'ab','xy').
            String format = String.format(f, callback, callback, textValue, passwordValue, callback);
            webView.evaluateJavascript(format, null);
          }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            String f =
                "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();";
            String format = String.format(f, callback, callback, callback);
            webView.evaluateJavascript(format, null);
          }
        });
      }
      AlertDialog dialog = builder.create();
      if (layout != null) {
        // The input layout is attached to the created dialog before show, so it appears beneath
        // the title.
        dialog.setView(layout);
      }
      dialog.show();
    });
  }

  /**
   * Any dialog still showing is dismissed and replaced, so loadingDialog holds at most one.
   * setCancelable(false) blocks back-key dismissal, so without a cancel button only
   * hideModalLoading closes it. With one, Cancel closes it and calls the callback with no
   * arguments.
   */
  private void showModalLoading(String text, boolean cancelable, final String callback) {
    if (null == this.webView) {
      return;
    }
    this.webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      // A held dialog that is no longer showing is simply overwritten below.
      if (null != loadingDialog && loadingDialog.isShowing()) {
        loadingDialog.dismiss();
        loadingDialog = null;
      }
      loadingDialog = new ProgressDialog(this.activity);
      loadingDialog.setTitle(activity.getString(R.string.widget_alert));
      loadingDialog.setMessage(text);
      loadingDialog.setCancelable(false);
      if (cancelable) {
        loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (null != callback && PluginContext.isCallbackName(callback)) {
              String f =
                  "javascript:(function(){if(typeof %s ==='function'){%s();%s=undefined;}})();";
              String format = String.format(f, callback, callback, callback);
              webView.evaluateJavascript(format, null);
            }
          }
        });
      }
      loadingDialog.show();
    });
  }

  /**
   * The only button cancels rather than dismisses, so the OnCancelListener runs for it as well as
   * for the back key, and both paths call the callback with no arguments.
   */
  private void showAlert(String text, final String callback) {
    if (null == this.webView) {
      return;
    }
    this.webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      builder.setTitle(activity.getString(R.string.widget_alert));
      builder.setMessage(text);
      builder.setNegativeButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          dialog.dismiss();
          if (null != callback && PluginContext.isCallbackName(callback)) {
            String f =
                "javascript:(function(){if(typeof %s ==='function'){%s();%s=undefined;}})();";
            String format = String.format(f, callback, callback, callback);
            webView.evaluateJavascript(format, null);
          }
        }
      });
      builder.show();
    });
  }

  /**
   * Does nothing when no modal loading dialog is showing; otherwise it dismisses it and drops the
   * reference so a later show starts fresh.
   */
  private void hideModalLoading() {
    if (null == this.webView) {
      return;
    }
    this.webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      if (null != loadingDialog && loadingDialog.isShowing()) {
        loadingDialog.dismiss();
        loadingDialog = null;
      }
    });
  }

  /**
   * Items are converted to text with optString; a null or empty list shows nothing and never calls
   * back. Tapping an item calls callback(true, index) with a zero-based index, while the Cancel
   * button or back key cancels and calls callback(false).
   */
  private void showChooser(String title, JSONArray items, final String callback) {
    if (null == this.webView) {
      return;
    }
    this.webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      if (items == null || items.length() == 0) {
        return;
      }
      int length = items.length();
      String[] titles = new String[length];
      for (int i = 0; i < length; ++i) {
        titles[i] = items.optString(i);
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      builder.setTitle(title);
      builder.setItems(titles, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int index) {
          dialog.dismiss();
          if (null != callback && PluginContext.isCallbackName(callback)) {
            String f =
                "javascript:(function(){if(typeof %s ==='function'){%s(true,%d);%s=undefined;}})();";
            // Locale.US keeps %d as plain ASCII digits whatever the device locale, so index 2
            // gives cb(true,2).
            String format =
                String.format(Locale.US, f, callback, callback, index, callback);
            webView.evaluateJavascript(format, null);
          }
        }
      });
      builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          dialog.dismiss();
          if (null != callback && PluginContext.isCallbackName(callback)) {
            String f =
                "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();";
            String format = String.format(Locale.US, f, callback, callback, callback);
            webView.evaluateJavascript(format, null);
          }
        }
      });
      builder.show();
    });
  }

  /**
   * Mirrors showLoading: HybridCallback.onHideLoading decides how the indicator is removed.
   */
  private void hideLoading() {
    if (null == webView) {
      return;
    }
    webView.post(() -> {
      if (null == this.activity || this.activity.isFinishing()) {
        return;
      }
      callback.onHideLoading();
    });
  }
}
