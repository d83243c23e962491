/*
 * Loads an application tile icon off the main thread and sets it on an ImageView when done. Three
 * fixed app ids use bundled drawables sized from 150 pixels; any other id decodes the base64 logo
 * from the application config, scales it to fit one grid column and caps it at the view height.
 * The ImageView is held weakly, so a view that is gone by completion is not updated, and a null
 * result leaves the view unchanged.
 */
package com.elrilix.mobile.mobileauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class BitmapWorkerTask extends AsyncTask<Integer, Void, Drawable> {
    private final WeakReference<ImageView> imageButtonReference;
    private String appId = "";
    private String userId = "";
    private Context ctx;
    private int currentW = 0;
    private int currentH = 0;
    private int displayW = 0;
    private int columnsMargin = 0;
    private int colNum = 0;
    private int padding = 0;

    public BitmapWorkerTask(ImageView imageButton, String appId, String userId, Context ctx) {

        imageButtonReference = new WeakReference<ImageView>(imageButton);
        this.appId = appId;
        this.userId = userId;
        this.ctx = ctx;
    }

    @Override
    protected Drawable doInBackground(Integer... params) {

        // execute needs six integers in this order: current width, current height, display width,
        // column margin, column count, padding.
        currentW = params[0];
        currentH = params[1];
        displayW = params[2];
        columnsMargin = params[3];
        colNum = params[4];
        padding = params[5];

        // Decode bitmap with inSampleSize set
        return (appId.equals("QrcodeFlash") ? getBitmapIcon(R.drawable.camera, 150) : (appId.equals("EnrolledComputers") ? getBitmapIcon(R.drawable.ic_menu_computer, 150) : (appId.equals("NotesList") ? getBitmapIcon(R.drawable.ic_note_logo, 150) : decodeSampledBitmapFromStorage())));
    }

    /**
     * Decodes a bundled drawable at a power-of-two sample size, then scales it to a height of size
     * minus twice the padding, keeping the aspect ratio.
     */
    private Drawable getBitmapIcon(int drawableId, int size) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), drawableId, opts); // Check if bitmap should be resized

        int sizeRecalculated = size - padding * 2;
        int scale = 1;
        // The scale doubles while the decoded image would still reach the target on both sides;
        // e.g. padding 10 gives a target of 130, and a 600x600 resource gets scale 2, then 4 (150
        // >= 130), and stops before 8 (75 < 130).
        if (opts.outWidth / scale >= sizeRecalculated && opts.outHeight / scale >= sizeRecalculated) { // W.H > S
            scale *= 2; // W.H > S/2
        }
        while (opts.outWidth / scale / 2 >= sizeRecalculated && opts.outHeight / scale / 2 >= sizeRecalculated) { // S/2 > W.H >S/4
            scale *= 2; // S/4 > W.H
        }

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        // With inSampleSize 4, that 600x600 resource decodes to about 150x150, which the next step
        // scales to 130x130.
        final Bitmap aux = BitmapFactory.decodeResource(ctx.getResources(), drawableId, opts); // Use 'best' resize

        // Set size
        return new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(aux, (aux.getWidth() * sizeRecalculated / aux.getHeight()), sizeRecalculated, false));
    }

    private Drawable decodeSampledBitmapFromStorage() {

        BitmapDrawable drawable = null;

        int w;
        String logoDataBase64 = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getApplicationConfig(appId).getLogoData();
        byte[] logoData;
        w = 400;
        // The column width less margin and padding; e.g. display 1080, margin 20, 3 columns and
        // padding 10 give 1060/3 = 353, minus 20 and 20, so 313. colNum must be non-zero.
        int sizeRecalculated = ((displayW - columnsMargin) / colNum) - columnsMargin - (padding * 2);

        // An empty logo yields null, leaving the view as it was.
        if (logoDataBase64.length() > 0) {
            // Resize bitmap to final size
            try {
                logoData = CommonTools.base64decode(logoDataBase64);
            } catch (StringIndexOutOfBoundsException e) {
                // A malformed base64 string also yields null, and the log records only its length.
                CommonTools.Log(Log.ERROR, "StringIndexOutOfBoundsException in logo base 64 decode: len=" + ((logoDataBase64 == null) ? "null" : "" + logoDataBase64.length()));

                return drawable;
            }
            final Bitmap bMap = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);

            // decodeByteArray returns null for bytes that are not an image, which again yields
            // null.
            if (bMap != null) {

                // Up/down size
                Bitmap scaledBMap = Bitmap.createScaledBitmap(bMap, w, ((bMap.getHeight() * w) / bMap.getWidth()), false);      // Original size resized to width w, keeping the ratio

                // Resize for logo size
                Bitmap auxBMap = Bitmap.createScaledBitmap(scaledBMap, sizeRecalculated, ((scaledBMap.getHeight() * sizeRecalculated) / w), false);

                // New check
                if (auxBMap.getHeight() > currentH) {
                    // Through the width-400 step, a 200x100 logo becomes 400x200 and then 313x156
                    // for the column; if currentH is 120, this branch reduces it to 240x120,
                    // keeping the ratio.
                    drawable = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(auxBMap, ((auxBMap.getWidth() * currentH) / auxBMap.getHeight()), currentH, false));
                } else {
                    drawable = new BitmapDrawable(ctx.getResources(), auxBMap);
                }
            }
        }

        return drawable;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {

        // Runs on the main thread; the weak reference may have been cleared if the view was
        // discarded in the meantime.
        if (imageButtonReference != null && drawable != null) {
            final ImageView imageButton = imageButtonReference.get();
            if (imageButton != null) {
                imageButton.setImageDrawable(drawable);
            }
        }
    }
}
