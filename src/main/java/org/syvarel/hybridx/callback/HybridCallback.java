package org.syvarel.hybridx.callback;

import android.net.Uri;

import org.json.JSONArray;

/**
 * What the modules ask of the page's container (HybridActivity).
 */
public interface HybridCallback {

    /** The "params" the page was opened with. */
    String getParams();

    void onStartRefresh();

    void onStopRefresh();

    void onStartLoadMore();

    void onStopLoadMore();

    void onPageSetFullScreen(boolean fullScreen);

    /** The page's request code, handed back with the captured or picked media. */
    void setRequestCode(int requestCode);

    void setEditorMode(int editorMode);

    /** Where the camera writes the capture. */
    void setCaptureUri(Uri uri);

    /** Delivers an event to the page. */
    void onPageEvent(String name, String data);

    void onShowLoading();

    void onHideLoading();

    void onTopBarHide(boolean animated);

    void onTopBarShow(boolean animated);

    void onTopBarSetForegroundStyle(String style);

    /** The menu items changed: rebuild the menu. */
    void onTopBarSetMenuItems();

    void onTopBarSetTitle(String title, String subTitle);

    void onTopBarSetBackgroundColor(String color);

    void onTopBarSetTitleTabs(JSONArray tabs, int index);

    void onTopBarSetTitleOptions(JSONArray options, int index);
}
