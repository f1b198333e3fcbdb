/*
 * Shows a road camera's road and name, its latest image, and a share button. onViewCreated shows
 * the cached bitmap, or a loading drawable if there is none, then asks the camera to reload with
 * imageLoadListener. When the camera reports it has loaded, the listener swaps in the new bitmap,
 * but only if the reported camera is this panel's. imageView must be assigned before the reload
 * starts, because the listener writes to it.
 */
package com.bridemex.radarbot.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.InflatedPanel;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.cameras.RoadCamera;
import com.bridemex.radarbot.map.MapItem;

import utils.common.text.StringUtils;

public class CameraInfoPanel extends InflatedPanel {

    private final RoadCamera camera;

    private ImageView imageView;

    private final RoadCamera.OnLoadedListener imageLoadListener = new RoadCamera.OnLoadedListener() {
        @Override
        public void onLoaded(RoadCamera cam) {
            // Compared by reference, so a callback for some other RoadCamera object does not
            // change this panel's image.
            if (cam == camera) {
                imageView.setImageBitmap(camera.bitmap);
            }
        }
    };

    public CameraInfoPanel(MapItem item) {
        super(item);
        camera = (RoadCamera) item.getItem();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.camera_info, viewGroup, false);
    }

    @Override
    protected void onViewCreated(View view) {
        ((TextView) view.findViewById(R.id.text)).setText(
                StringUtils.format("%s - %s", camera.road, camera.name));

        // Assigned before camera.reload is called, so the listener never runs while this field is
        // still null.
        imageView = view.findViewById(R.id.image);

        if (camera.bitmap != null) {
            imageView.setImageBitmap(camera.bitmap);
        } else {
            imageView.setImageResource(R.drawable.camera_loading_white);
        }
        // A reload is requested even when a cached bitmap exists, so the panel first shows the old
        // frame and then refreshes.
        camera.reload(imageLoadListener);

        ((Button) view.findViewById(R.id.button_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCamera();
            }
        });
    }

    protected void shareCamera() {
        AppUtils.shareCamera(getContext(), camera);
    }
}
