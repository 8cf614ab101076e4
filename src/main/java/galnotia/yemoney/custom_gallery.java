/*
 * Shows the device's external images in a grid with checkboxes and returns the chosen file paths
 * to the caller. onCreate copies each image's id and path from MediaStore into parallel arrays
 * indexed by cursor position. GalleryAdapter draws one cell per index and loads its thumbnail
 * asynchronously. Clicking a checkbox or thumbnail toggles checkedStates at that index. The select
 * button joins the checked paths, each followed by "|", into the "data" extra with RESULT_OK;
 * pressing back returns RESULT_CANCELED.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class custom_gallery extends AppCompatActivity {

    /**
     * imageIds, checkedStates and imagePaths all have length imageCount, and index i refers to the
     * same image in each.
     */
    private int[] imageIds;
    private boolean[] checkedStates;
    private String[] imagePaths;
    private int imageCount;
    public Button selectButton;
    public GridView gridView;
    public GalleryAdapter adapter;

    /**
     * Scales the bitmap so that its longer side equals newWidth while keeping the aspect ratio.
     * For example, 96x64 with newWidth 300 gives a ratio of min(3.125, 4.6875) = 3.125, so the
     * result is 300x200. Smaller images are enlarged.
     */
    private Bitmap scaleBitmap(Bitmap loadedImage, float newWidth, boolean filter) {

        float resizeRatio = Math.min(newWidth / loadedImage.getWidth(), newWidth / loadedImage.getHeight());
        int targetWidth = Math.round(resizeRatio * loadedImage.getWidth());
        int targetHeight = Math.round(resizeRatio * loadedImage.getHeight());
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(loadedImage, targetWidth, targetHeight, filter);

        return scaledBitmap;

    }

    /**
     * The thumbnail is fetched on a background thread and set on the UI thread in onPostExecute.
     */
    private void loadThumbnail(final ImageView ivImage, final int imageId) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                return MediaStore.Images.Thumbnails.getThumbnail(
                        getApplicationContext().getContentResolver(), imageId,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // When no micro thumbnail exists, the image view is left unchanged.
                if (result == null) return;   // no thumbnail for this image

                result = scaleBitmap(result,300,true);

                ivImage.setImageBitmap(result);
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        setTitle("الصور");

        // Mapping UI view objects with its ID

        this.gridView = (GridView) findViewById(R.id.grdImages);

        this.selectButton = (Button) findViewById(R.id.btnSelect);

        // Only the path and id columns are read, and the rows are sorted by id, so grid order
        // follows id order.
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.Media._ID,
        };

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media._ID);
        int imageIdCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        imageCount = cursor.getCount();

        imagePaths = new String[imageCount];
        imageIds = new int[imageCount];
        checkedStates = new boolean[imageCount];

        for (int i = 0; i < imageCount; i++) {
            // Cursor row i fills index i of both arrays.
            cursor.moveToPosition(i);
            imageIds[i] = cursor.getInt(imageIdCol);
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            imagePaths[i] = cursor.getString(dataColumnIndex);
        }

        adapter = new GalleryAdapter();
        gridView.setAdapter(adapter);

        // Closed after copying, because the adapter reads only the arrays.
        cursor.close();

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a string in which every path is followed by "|". For example, if indexes
                // 0 and 2 are checked with paths "a" and "c", the result is "a|c|". When nothing
                // is checked, a toast is shown and the screen stays open.
                int len = checkedStates.length;
                int cnt = 0;
                String selectImages = "";

                for (int i = 0; i < len; i++) {
                    if (checkedStates[i] == true) {
                        cnt++;
                        selectImages = selectImages + imagePaths[i] + "|";
                    }
                }
                if (cnt == 0) {
                    Toast.makeText(getApplicationContext(),
                            "Please select at least one image",
                            Toast.LENGTH_LONG).show();
                } else {
                    Log.d("SelectedImages", selectImages);
                    Intent i = new Intent();
                    i.putExtra("data", selectImages);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });
    }

    /**
     * Holder stored in the cell's tag, so a recycled cell reuses its view lookups.
     */
    class ThumbHolder {
        ImageView thumb;
        CheckBox checkBox;
        int position;
    }

    public class GalleryAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GalleryAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Count fixed at the number of rows the cursor returned in onCreate.
            return imageCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View v, ViewGroup parent) {
            final ThumbHolder vh;
            if (v == null) {
                if (v == null) {
                    v = getLayoutInflater().inflate(
                            R.layout.custom_gallery_item, parent, false);
                }
                vh = new ThumbHolder();

                vh.thumb = (ImageView) v.findViewById(R.id.imgThumb);
                vh.checkBox = (CheckBox) v.findViewById(R.id.chkImage);

                v.setTag(vh);
            } else {
                vh = (ThumbHolder) v.getTag();
            }

            // Both views take the cell's current index as their id, and the click listeners read
            // it back to find which image to toggle. A recycled cell is re-bound to its new index.
            vh.checkBox.setId(index);
            vh.thumb.setId(index);

            // Listeners are attached on every bind so that they follow the cell's current index.
            vh.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    // The stored state decides the new value and is then written to both the array
                    // and the checkbox, so checkedStates is what the select button reads.
                    if (checkedStates[id]) {
                        cb.setChecked(false);
                        checkedStates[id] = false;
                    } else {
                        cb.setChecked(true);
                        checkedStates[id] = true;
                    }
                }

            });

            vh.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = vh.checkBox.getId();
                    if (checkedStates[id]) {
                        vh.checkBox.setChecked(false);
                        checkedStates[id] = false;
                    } else {
                        vh.checkBox.setChecked(true);
                        checkedStates[id] = true;
                    }
                }
            });

            // Each bind starts a fresh thumbnail load. Anything thrown while starting it is
            // ignored, so the cell is still returned.
            try {
                loadThumbnail(vh.thumb, imageIds[index]);
            } catch (Throwable e) {
            }

            // Restores the tick from the array so that a recycled cell does not keep the previous
            // image's state.
            vh.checkBox.setChecked(checkedStates[index]);
            vh.position = index;


            return v;
        }
    }
}
