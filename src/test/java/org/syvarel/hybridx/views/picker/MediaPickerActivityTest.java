/*
 * Checks MediaPickerActivity against a content provider registered under the authority "media",
 * which answers every query with fixed rows. The picker shows images and videos together, newest
 * first by date_added. It takes at most two items and refuses a second type once one is chosen.
 * Settings go through the MediaPicker singleton before the activity is built, and the chosen URIs
 * come back in the result intent.
 */
package org.syvarel.hybridx.views.picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The picker: newest first, at most its count, one type at a time. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    /** The device's media store: three images and one video. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection and sort order are ignored. Any ordering seen in the grid
            // therefore comes from the picker: image 2 (300), video 9 (250), image 3 (200), image
            // 1 (100).
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "date_added"});
            // Only the URI path decides the rows: paths with "images" get three rows, and any
            // other path gets the one video.
            if (uri.getPath().contains("images")) {
                c.addRow(new Object[]{1, 100});
                c.addRow(new Object[]{2, 300});
                c.addRow(new Object[]{3, 200});
            } else {
                c.addRow(new Object[]{9, 250});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void picksAtMostTheCountOfOneType() {
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The picker reads its settings from this singleton, so they must be set before the
        // activity is built.
        MediaPicker.getInstance().showImage(true).showVideo(true).setMaxCount(2).setSingleType(true).setImageLoader(null);
        Activity picker = Robolectric.buildActivity(MediaPickerActivity.class).setup().get();
        // The grid is the content view's first child.
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, grid.getCount());
        String images = "content://media/external/images/media/";
        assertEquals(images + "2", grid.getItemAtPosition(0).toString());
        assertEquals("content://media/external/video/media/9", grid.getItemAtPosition(1).toString());

        // Position 0 is image 2. Position 1, video 9, is then refused because an image is already
        // chosen.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("Images or videos, not both", ShadowToast.getTextOfLatestToast());
        // Image 3 is taken as the second item. Image 1 at position 3 is refused at the count of 2.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 3, 3);
        assertEquals("At most 2", ShadowToast.getTextOfLatestToast());

        // Menu item 1 finishes the picker with RESULT_OK and the chosen URIs in the order they
        // were picked.
        shadowOf(picker).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(images + "2", images + "3"),
                shadowOf(picker).getResultIntent().getStringArrayListExtra(MediaPicker.EXTRA_RESULT));
    }
}
