/*
 * Holds one camera's data and downloads its image on demand. load fetches the URL over HTTP once
 * and reports through OnLoadedListener, reload forces a new fetch, and release cancels a running
 * download or recycles the decoded bitmap. A failed or undecodable download falls back to a shared
 * error bitmap that is decoded once from resources. The loading flag keeps a second load call from
 * starting another request while one is running.
 */
package com.bridemex.radarbot.cameras;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renroren.util.Logger;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;

import lib.core.net.ApiError;
import lib.core.http.HttpRequest;

public class RoadCamera {


    public interface OnLoadedListener {
        void onLoaded(RoadCamera cam);
    }

    private static Bitmap errorBitmap;

    public String road;
    public String name;
    public String url;
    public Bitmap bitmap;
    public double latitude;
    public double longitude;

    private HttpRequest task;
    private boolean loading;

    public static Bitmap getErrorBitmap() {
        if (errorBitmap == null) {
            errorBitmap = BitmapFactory.decodeResource(RadarApp.getAppContext().getResources(), R.drawable.camera_error);
        }
        return errorBitmap;
    }

    public void release() {
        if (loading) {
            if (task != null) {
                task.cancel(true);
                task = null;
                loading = false;
            }
        } else {
            // errorBitmap is one object shared by every camera, so recycling it here would break
            // all the others that show it.
            if (bitmap != null && bitmap != errorBitmap) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void load(OnLoadedListener listener) {

        // A cached bitmap, including the error bitmap, is reported right away on the calling
        // thread.
        if (bitmap != null) {
            if (listener != null) {
                listener.onLoaded(this);
            }
        } else if (!loading) {
            loading = true;

            Logger.logVerbose("CAM", "url=" + url);

            HttpRequest task = new HttpRequest();
            task.setMethod("GET");

            RoadCamera self = this;
            task.setListener(new HttpRequest.Listener() {
                @Override
                public void onFinished(HttpRequest task, byte[] data, ApiError error) {
                    if (data != null) {
                        try {
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        } catch (Exception err) {
                            Logger.logError("CAM", "Error", err);
                        }
                    }

                    // Both null data and a null result from decodeByteArray end with the error
                    // bitmap, so the listener never sees a null bitmap.
                    if (bitmap == null) {
                        bitmap = getErrorBitmap();
                    }

                    if (listener != null) {
                        listener.onLoaded(self);
                    }
                    loading = false;
                }
            });

            task.start(url);
            this.task = task;
        }
    }

    public void reload(OnLoadedListener listener) {
        // A call made during loading is ignored; clearing bitmap is what makes load start a new
        // request instead of returning the cached image.
        if (loading) return;
        bitmap = null;
        load(listener);
    }

}
