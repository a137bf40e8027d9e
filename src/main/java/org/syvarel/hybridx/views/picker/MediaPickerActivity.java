/*
 * Loads the content URIs of the device's images and/or videos into a grid of three columns, sorted
 * newest first by date added. It takes its settings from the shared MediaPicker instance, so the
 * settings must be made before start. Media permissions are checked in onCreate, and loading
 * happens at once or after they are granted. A tap toggles a URI in the selection, under the count
 * and single-type rules. The Done menu item shows the count and returns the selected URIs as
 * strings.
 */
package org.syvarel.hybridx.views.picker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.syvarel.hybridx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker's screen: the device's images and/or videos, newest first, in a grid; a tap
 * selects or unselects one (at most MediaPicker's count), "Done" returns the selection.
 */
public class MediaPickerActivity extends AppCompatActivity {

    private final MediaPicker picker = MediaPicker.getInstance();
    /**
     * items and dates are parallel lists: dates.get(i) is the date added of items.get(i), and both
     * stay sorted newest first.
     */
    private final List<Uri> items = new ArrayList<>();
    private final List<Long> dates = new ArrayList<>();
    /**
     * Kept in tap order; the result lists the URIs in this order.
     */
    private final ArrayList<Uri> selected = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = convertView != null ? (ImageView) convertView : new ImageView(MediaPickerActivity.this);
            // Square cells of a third of the grid's width; before layout the width is 0, so the
            // height falls back to 240 px.
            int size = parent.getWidth() / 3;
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size > 0 ? size : 240));
            Uri uri = items.get(position);
            boolean on = selected.contains(uri);
            // A selected cell is padded with the primary colour behind it, which shows as a
            // coloured frame.
            int pad = on ? 12 : 0;
            view.setPadding(pad, pad, pad, pad);
            view.setBackgroundColor(on ? ContextCompat.getColor(MediaPickerActivity.this, R.color.hybridx_primary) : 0);
            // Without an image loader the cells stay blank but can still be selected.
            if (picker.imageLoader != null) {
                picker.imageLoader.loadThumbnail(view, uri);
            }
            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(items.get(position)));
        setContentView(grid);
        setTitle(R.string.hybridx_picker_title);

        String[] permissions = permissions();
        boolean granted = true;
        // Loading starts only if every needed permission is already granted.
        for (String p : permissions) {
            granted &= ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            load();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    private String[] permissions() {
        // Below Android 13 one storage permission covers both images and videos; from 13 on each
        // shown media kind needs its own permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        List<String> list = new ArrayList<>();
        if (picker.showImage) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        if (picker.showVideo) {
            list.add(Manifest.permission.READ_MEDIA_VIDEO);
        }
        return list.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any refusal closes the picker without a result.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        load();
    }

    /**
     * Images and videos come from separate tables, so each is queried and merged into one list in
     * date order.
     */
    private void load() {
        if (picker.showImage) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (picker.showVideo) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        adapter.notifyDataSetChanged();
    }

    /** Adds the table's entries, keeping the list newest first. */
    private void query(Uri table) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor c = getContentResolver().query(table, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // Each table is sorted descending, but the two must be interleaved, so each row is
            // inserted after every entry with the same or a newer date. With dates [50, 30], a row
            // dated 30 goes in at index 2.
            while (c != null && c.moveToNext()) {
                long date = c.getLong(1);
                int at = 0;
                while (at < dates.size() && dates.get(at) >= date) {
                    at++;
                }
                // The URI is the table's URI plus the row id, so it keeps the table (images or
                // video) it came from.
                items.add(at, Uri.withAppendedPath(table, String.valueOf(c.getLong(0))));
                dates.add(at, date);
            }
        }
    }

    private void toggle(Uri uri) {
        // remove returning true means the URI was selected and is now cleared, so no limits apply
        // to unselecting.
        if (!selected.remove(uri)) {
            if (selected.size() >= picker.maxCount) {
                Toast.makeText(this, getString(R.string.hybridx_picker_max, picker.maxCount), Toast.LENGTH_SHORT).show();
                return;
            }
            // With singleType set, a new pick must come from the same table as the first selected
            // one.
            if (picker.singleType && !selected.isEmpty() && !sameTable(selected.get(0), uri)) {
                Toast.makeText(this, R.string.hybridx_picker_single_type, Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(uri);
        }
        adapter.notifyDataSetChanged();
        // Rebuilds the menu, so the Done item's count follows the selection.
        invalidateOptionsMenu();
    }

    private static boolean sameTable(Uri a, Uri b) {
        return a.getPathSegments().get(1).equals(b.getPathSegments().get(1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title is filled with the selected count and the maximum, for example 3 of 9.
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.hybridx_picker_done, selected.size(), picker.maxCount))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // The URIs are returned as strings in the MediaPicker.EXTRA_RESULT list; with nothing
            // selected an empty list still comes back with RESULT_OK.
            ArrayList<String> result = new ArrayList<>();
            for (Uri uri : selected) {
                result.add(uri.toString());
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(MediaPicker.EXTRA_RESULT, result));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
