package org.syvarel.hybridx.views.picker;

import android.app.Activity;
import android.content.Intent;

import org.syvarel.hybridx.views.picker.loader.ImageLoaderEngine;

/**
 * Picks images or videos from the device's media store (MediaPickerActivity). The opener's
 * onActivityResult gets, with RESULT_OK, the picked content URIs as the string list extra
 * {@link #EXTRA_RESULT}.
 */
public class MediaPicker {

    public static final String EXTRA_RESULT = "media_picker_result";

    private static final MediaPicker INSTANCE = new MediaPicker();

    boolean showImage = true;
    boolean showVideo = false;
    int maxCount = 9;
    /** Images and videos are not picked together. */
    boolean singleType = false;
    ImageLoaderEngine imageLoader;

    public static MediaPicker getInstance() {
        return INSTANCE;
    }

    public MediaPicker showImage(boolean show) {
        showImage = show;
        return this;
    }

    public MediaPicker showVideo(boolean show) {
        showVideo = show;
        return this;
    }

    public MediaPicker setMaxCount(int count) {
        maxCount = count;
        return this;
    }

    public MediaPicker setSingleType(boolean single) {
        singleType = single;
        return this;
    }

    public MediaPicker setImageLoader(ImageLoaderEngine loader) {
        imageLoader = loader;
        return this;
    }

    /** The picker does not edit: the page's editor mode comes back with the result (HybridActivity). */
    public MediaPicker setEditable(boolean edit) {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MediaPickerActivity.class), requestCode);
    }
}
