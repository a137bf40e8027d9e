/*
 * Applies top bar changes requested by web content: showing or hiding it, titles, title tabs and
 * options, background colour, foreground style and menu items. asyncHandle parses the parameters,
 * and each private setter posts a matching HybridCallback call onto the WebView's thread, skipping
 * it when the WebView or callback is null. Menu items take two steps: setMenuItems stores the raw
 * JSON text and notifies onTopBarSetMenuItems, and initTopMenu later parses that stored text into
 * the Menu it is given. Until setMenuItems has run, initTopMenu adds nothing.
 */
package org.syvarel.hybridx.manager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.callback.HybridCallback;
import org.syvarel.hybridx.iconfont.IconDrawable;
import org.syvarel.hybridx.iconfont.IconFontManager;

public class TopBarModule extends BaseHandler {

  /**
   * Raw JSON array text from the last setMenuItems call, kept for initTopMenu to parse.
   */
  private String menuItems = null;

  public TopBarModule(Activity activity, WebView webView, HybridCallback callback) {
    super(activity, webView, callback);
  }

  private void hideTopBar(boolean animated) {
    if (null != webView) {
      webView.post(() -> {
        if (callback != null) {
          callback.onTopBarHide(animated);
        }
      });
    }
  }
  
  private void showTopBar(boolean animated) {
    if (null != webView) {
      webView.post(() -> {
        if (callback != null) {
          callback.onTopBarShow(animated);
        }
      });
    }
  }

  private void setForegroundStyle(String foregroundStyle) {
    if (null != webView) {
      webView.post(() -> {
        if (callback != null) {
          callback.onTopBarSetForegroundStyle(foregroundStyle);
        }
      });
    }
  }

  private void setMenuItems(String menuItems) {
    if (null != webView) {
      // Stored at once on the calling thread rather than inside the posted runnable, so the text
      // is already in place when the callback runs.
      this.menuItems = menuItems;
      webView.post(() -> {
        if (callback != null) {
          callback.onTopBarSetMenuItems();
        }
      });
    }
  }

  private void setTitle(String title) {
    if (null != webView) {

      webView.post(() -> {
        if (callback != null) {
          // A null subtitle separates the single-title case from setTitles, which passes both
          // values to the same callback.
          callback.onTopBarSetTitle(title, null);
        }
      });
    }
  }

  private void setBackgroundColor(String color) {
    if (null != webView) {
      webView.post(() -> {
        if (callback != null) {
          callback.onTopBarSetBackgroundColor(color);
        }
      });
    }
  }

  /**
   * No top bar action returns a synchronous value.
   */
  @Override
  public String syncHandle(String action, JSONObject param) {
    return null;
  }

  @Override
  public void asyncHandle(String action, JSONObject param) {
    // A null param drops every action, including show and hide; optBoolean makes animated false
    // when it is absent.
    if (param == null) {
      return;
    }

    if ("show".equals(action)) {
      boolean animated = param.optBoolean("animated");
      showTopBar(animated);
    }
    else if ("hide".equals(action)) {
      boolean animated = param.optBoolean("animated");
      hideTopBar(animated);
    }
    else if ("setTitle".equals(action)) {
      String title = param.optString("title");
      setTitle(title);
    }
    else if ("setTitles".equals(action)) {
      String title = param.optString("title");
      String subTitle = param.optString("subTitle");
      setTitles(title, subTitle);
    }
    else if ("setTitleTabs".equals(action)) {
      JSONArray array = param.optJSONArray("tabs");
      // Index defaults to 0; a missing tabs array arrives as null from optJSONArray and is passed
      // on unchanged.
      int index = param.optInt("index", 0);
      setTitleTabs(array, index);
    }
    else if ("setTitleOptions".equals(action)) {
      JSONArray array = param.optJSONArray("options");
      int index = param.optInt("index", 0);
      setTitleOptions(array, index);
    }
    else if ("setMenuItems".equals(action)) {
      String items = param.optString("items");
      setMenuItems(items);
    }
    else if ("setBackgroundColor".equals(action)) {
      String color = param.optString("color");
      setBackgroundColor(color);
    }
    else if ("setForegroundStyle".equals(action)) {
      String style = param.optString("style");
      setForegroundStyle(style);
    }
  }

  /**
   * Each array element is an object with id (default 0), mode, content for the title, icon as a
   * hex code point, color, and name for the icon font family. A JSONException stops the loop, so
   * items added before it stay in the menu.
   */
  public void initTopMenu(Menu menu) {
    if (null == activity || null == menu) {
      return;
    }

    if (menuItems != null && !menuItems.isEmpty()) {
      try {
        JSONArray array = new JSONArray(menuItems);
        for (int i = 0, len = array.length(); i < len; ++i) {
          JSONObject item = array.getJSONObject(i);
          if (item == null) {
            continue;
          }

          int id = item.optInt("id");
          int mode = item.optInt("mode", 1);
          String content = item.optString("content");
          String icon = item.optString("icon");
          String colorText = item.optString("color");
          String fontFamily = item.optString("name");

          MenuItem menuItem = menu.add(Menu.NONE, id, Menu.NONE, content);
          int color;
          // An empty colour uses the theme's ActionBarCustomViewForegroundColor; an unparsable one
          // is logged and becomes 0, which as an ARGB value is fully transparent.
          if (colorText.isEmpty()) {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, typedValue, true);
            color = activity.getResources().getColor(typedValue.resourceId);
          }
          else {
            try {
              color = Color.parseColor(colorText);
            }
            catch (Exception e) {
              Log.w("TopBarManager", "Invalid Color Value: " + colorText);
              color = 0;
            }
          }

          // Mode 1, the default, keeps the item on the bar and, when it has no icon, colours the
          // whole title with a span; any other mode places it in the overflow menu.
          if (mode == 1) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (icon.isEmpty()) {
              SpannableStringBuilder builder = new SpannableStringBuilder(content);
              builder.setSpan(new ForegroundColorSpan(color), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              menuItem.setTitle(builder);
            }
          }
          else {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
          }

          if (! icon.isEmpty()) {
            // Without a font name the "iconfont" family is used; if IconFontManager has no
            // typeface for it, no icon is set and the item keeps its text title.
            if (fontFamily.isEmpty()) {
              fontFamily = "iconfont";
            }

            Typeface typeface = IconFontManager.getInstance().getTypeface(fontFamily);
            if (typeface != null) {
              // the icon is given as the hex code point of a glyph in the icon font
              int codePoint;
              try {
                // Parsed as base 16, so "e601" gives 0xE601; non-hex text such as "home" throws
                // and becomes -1, which isValidCodePoint rejects, as it does values above
                // 0x10FFFF.
                codePoint = Integer.parseInt(icon, 16);
              }
              catch (NumberFormatException e) {
                codePoint = -1;
              }

              if (Character.isValidCodePoint(codePoint)) {
                // Character.toChars yields a surrogate pair for code points above 0xFFFF, so the
                // string may hold two chars.
                String text = new String(Character.toChars(codePoint));

                IconDrawable drawable = new IconDrawable(activity);
                // The glyph is drawn at 22dp, centred, in the same colour chosen for the item's
                // text.
                drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0F);
                drawable.setTextColor(color);
                drawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                drawable.setTypeface(typeface);
                drawable.setText(text);

                menuItem.setIcon(drawable);
              }
              else {
                Log.w("TopBarManager", "Invalid Icon Value: " + icon);
              }
            }
          }
        }
      }
      catch (JSONException e) {
        Log.e("TopBarManager", Log.getStackTraceString(e));
      }
    }
  }

  private void setTitles(String title, String subTitle) {
    if (null != webView) {
      webView.post(() -> {
        if (callback != null) {
          callback.onTopBarSetTitle(title, subTitle);
        }
      });
    }
  }

  private void setTitleTabs(JSONArray titleTabs, int index) {
    if (null != webView) {
      webView.post(() -> {
        if (callback != null) {
          callback.onTopBarSetTitleTabs(titleTabs, index);
        }
      });
    }
  }

  private void setTitleOptions(JSONArray titleOptions, int index) {
    if (null != webView) {
      webView.post(() -> {
        if (callback != null) {
          callback.onTopBarSetTitleOptions(titleOptions, index);
        }
      });
    }
  }
}
