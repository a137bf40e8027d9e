package com.talsaza.femas.deep.api;

import android.app.Activity;

/**
 * Replaces {@link FemasDeepApi}'s own permission check and request once set.
 */
public interface IFmDeepPermissionListener {

    boolean hasPermissions(Activity activity, String[] permissions);

    void requestPermissions(Activity activity, String[] permissions);

    /**
     * Called after the deep listener has received the collected information.
     */
    void onCollectFinished();
}
