package org.syvarel.hybridx.views.picker.loader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads the picker's thumbnails with Glide.
 */
public class ImageLoaderEngine {

    private final Activity activity;

    public ImageLoaderEngine(Activity activity) {
        this.activity = activity;
    }

    public void loadThumbnail(ImageView view, Uri uri) {
        // the application's request manager: the opener is stopped while the picker shows
        Glide.with(activity.getApplicationContext()).load(uri).centerCrop().into(view);
    }
}
