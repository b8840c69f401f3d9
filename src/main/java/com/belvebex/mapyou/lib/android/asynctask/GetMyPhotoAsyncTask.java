/*
 * Loads the user's own photo in the background from a fixed file name in the app's external file
 * path. Only when a bitmap was produced does onPostExecute post it to the Handler under a single
 * key. A missing file, a failed decode or an exception sends no message at all, so the receiver
 * must not wait for a reply.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;

import java.io.File;

public class GetMyPhotoAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Handler handler;
    /**
     * Set only in doInBackground and read in onPostExecute; a null value suppresses the message.
     */
    Bitmap myPhotoBitmap;

    public GetMyPhotoAsyncTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            File myPhotoFile = new File(MapyouAndroidCommonUtils.GetExternalFilePath(context, "cooldian_my_own_image.jpg"));
            if(myPhotoFile.exists())
            {
                myPhotoBitmap = MapyouAndroidCommonUtils.GetBitmapFromImageFile(myPhotoFile);
            }
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID","Error in class GetMyPhotoAsyncTask, method doInBackground: ",e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        if(myPhotoBitmap != null)
        {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putParcelable("HANDLER_KEY_SYSTEM_CONFIG_PHOTO_BITMAP", myPhotoBitmap);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

}
