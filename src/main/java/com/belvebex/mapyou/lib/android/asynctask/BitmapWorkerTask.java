/*
 * Scales a photo to the phone's screen size off the UI thread, then shows it in an ImageView in
 * place of a loading view and passes the scaled bitmap to a handler. The views and the source
 * bitmap are held only weakly, so the task does not keep them alive. If the source is gone, no
 * scaling happens; if either view is gone, nothing is shown or sent.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
  Handler handler;
  private Context context;
  private final WeakReference<ImageView> imageViewReference;
  private final WeakReference<Bitmap> photoBitmapReference;
  private final WeakReference<View> loadingGifReference;

  public BitmapWorkerTask(Context context, Bitmap photoBitmapIntent, ImageView imageView,
      View loadingGifView, Handler handler) {
    imageViewReference = new WeakReference<ImageView>(imageView);
    loadingGifReference = new WeakReference<View>(loadingGifView);
    this.context = context;
    photoBitmapReference = new WeakReference<Bitmap>(photoBitmapIntent);
    this.handler = handler;
  }

  @Override
  protected Bitmap doInBackground(Void... params) {
    // Index 0 and index 1 of the size array are passed as the resize targets in that order. A
    // source bitmap that has already been collected yields null.
    int[] screensize = MapyouAndroidCommonUtils.GetPhoneScreenSize(context);
    return photoBitmapReference.get() != null ? MapyouAndroidCommonUtils
        .ResizeImageForImageView(photoBitmapReference.get(), screensize[0], screensize[1])
        : null;
  }

  protected void onPostExecute(Bitmap bitmap) {
    if (imageViewReference != null && bitmap != null) {
      ImageView imageView = imageViewReference.get();
      View loadingGifView = loadingGifReference.get();

      // The handler gets the bitmap under the key HANDLER_KEY_BITMAP_PHOTO_PREVIEW, and only after
      // both views have been updated.
      if (imageView != null && loadingGifView != null) {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        loadingGifView.setVisibility(View.GONE);

        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();

        b.putParcelable("HANDLER_KEY_BITMAP_PHOTO_PREVIEW", bitmap);
        msg.setData(b);
        handler.sendMessage(msg);
      }
    }
  }
}
