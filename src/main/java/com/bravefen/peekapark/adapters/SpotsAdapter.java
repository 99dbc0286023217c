/*
 * Binds rows of the spots cursor to list items, each showing a name, a thumbnail and a navigate
 * button. newView inflates the row and stores its child views in a ViewHolder tag, and bindView
 * reuses that holder to fill the row from the cursor's spot_name, pic_uri and _id columns.
 * Thumbnails go through getBitmap, which decodes each URI once at reduced size with decodeUri and
 * caches the result by URI string for the adapter's lifetime. The navigate button passes the row's
 * _id to PeekApp.openNavigateToSpot.
 */
package com.bravefen.peekapark.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravefen.peekapark.PeekApp;
import com.bravefen.peekapark.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class SpotsAdapter extends CursorAdapter {

    private Context mContext;
    private PeekApp mApp;

    /**
     * Keyed by the image URI string; entries are never evicted while the adapter lives.
     */
    private HashMap<String, Bitmap> mSavedBitmaps = new HashMap<String, Bitmap>();

    public SpotsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;

        mApp = (PeekApp) mContext.getApplicationContext();

        Bitmap defaultThumbBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_default_thumbnail);

        mSavedBitmaps.put("", defaultThumbBitmap);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_my_spots, parent, false);

        cursor.getInt(cursor.getColumnIndex("_id"));

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.spotThumbnail = (ImageView) rowView.findViewById(R.id.row_spot_thumbnail);
        viewHolder.spotName = (TextView) rowView.findViewById(R.id.spots_list_spot_name);
        viewHolder.spotButtonNav = (ImageView) rowView.findViewById(R.id.row_spot_btn_navigate);
        
        // The holder saves bindView from repeating findViewById on every recycled row.
        rowView.setTag(viewHolder);

        return rowView;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The id is final so the click listener created below captures this row's value and not
        // the cursor's current position.
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        final String spotName = cursor.getString(cursor
                .getColumnIndex("spot_name"));
        final String imgUriString = cursor.getString(cursor
                .getColumnIndex("pic_uri"));

        ViewHolder holder = (ViewHolder) view.getTag();

        // Populate fields with extracted properties
        holder.spotName.setText(spotName);

        if (!TextUtils.isEmpty(imgUriString)) {
            holder.spotThumbnail.setImageBitmap(getBitmap(imgUriString));
        } else
            holder.spotThumbnail.setImageBitmap(getBitmap("android.resource://com.bravefen.peekapark/drawable/ic_default_thumbnail"));

        // A fresh listener is set on every bind, replacing the one left by the row's previous use.
        holder.spotButtonNav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PeekApp.sendTrackingEvent(mContext, 
                        "ui_action", "button_press", 
                        "spot_vav", 0);
                mApp.openNavigateToSpot(mContext, id);
            }
        });

    }

    static class ViewHolder {

        public ImageView spotThumbnail;
        public TextView spotName;
        public ImageView spotButtonNav;

    }

    private Bitmap getBitmap(String imageUriString) {
        Bitmap bitmap = null;

        if (TextUtils.isEmpty(imageUriString)) {

        } else {

            Bitmap b = mSavedBitmaps.get(imageUriString);
            // A failed decode stores null, so a later request for that URI misses the cache and
            // tries to decode again.
            if (b == null) {
                Uri imageUri = Uri.parse(imageUriString);
                try {
                    b = decodeUri(mContext, imageUri, 40);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mSavedBitmaps.put(imageUriString, b);
            }

            bitmap = mSavedBitmaps.get(imageUriString);
        }
        return bitmap;
    }

    /**
     * Decodes image and scales it to reduce memory consumption
     */
    public static Bitmap decodeUri(Context c, Uri uri, final int requiredSize)
            throws IOException {

        // Decode image size only
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The bounds pass fills only outWidth and outHeight without allocating pixels; the stream
        // is then consumed, so a second stream is opened for the real decode.
        o.inJustDecodeBounds = true;
        InputStream in = c.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, o);
        in.close();

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves until one more halving would drop either side below requiredSize; e.g. 400x300
        // with 40 gives 200x150, then 100x75, then stops since 75/2 = 37, so scale = 4.
        while ((width_tmp / 2 >= requiredSize)
                && (height_tmp / 2 >= requiredSize)) {
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize 4 decodes roughly every fourth pixel in each direction, about 1/16 of the
        // full image's memory.
        o2.inSampleSize = scale;
        in = c.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
        in.close();
        return bitmap;

    }

}
