/*
 * Runs as a started Android service that places floating views in their own windows over other
 * apps and keeps a list of the items it added. The instance becomes reachable through getInstance
 * only after onStartCommand runs. The first start and every destroy send
 * OverlayServiceStatusChangeMessage as a local broadcast so listeners can check isRunning.
 * OverlayItem calls back into updateOverlayPosition and removeOverlay, and onDestroy removes every
 * window still listed.
 */
package com.renroren.ui.overlay;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class OverlayService extends Service {

    private WindowManager windowManager;
    /**
     * Set in onStartCommand rather than onCreate and cleared in onDestroy, so it is null between
     * creation and the first start command.
     */
    private static OverlayService sInstance = null;

    private static int sDefaultDragViewId = 0;
    private static int sDefaultCloseButtonId = 0;

    private ArrayList<OverlayItem> overlays;

    /**
     * Copies width and height from the view's own layout params, so the view must already carry
     * them. Gravity defaults to top-left and x, y default to 0 when absent from args.
     * FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach windows behind it, and
     * FLAG_NOT_FOCUSABLE keeps key input away from it.
     */
    private WindowManager.LayoutParams createLayoutParams(View view, Bundle args)
    {
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();

        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            getOverlayType(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            PixelFormat.TRANSLUCENT);

        wmParams.gravity = args.getInt("OVERLAY_GRAVITY", Gravity.TOP | Gravity.LEFT);
        wmParams.x = args.getInt("OVERLAY_X");
        wmParams.y = args.getInt("OVERLAY_Y");
        wmParams.width = viewParams.width;
        wmParams.height = viewParams.height;
        return wmParams;
    }

    /**
     * Apps on API 26 and later cannot use TYPE_SYSTEM_ALERT for overlays, hence the version
     * switch.
     */
    public static int getOverlayType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    public static OverlayService getInstance() {
        return sInstance;
    }

    public static boolean isRunning() { return sInstance != null; }

    public static void setDefaultDragViewId(int dragViewId)
    {
        sDefaultDragViewId = dragViewId;
    }


    public OverlayItem addOverlay(int layoutId, Bundle args)
    {
        // Inflating against a throwaway FrameLayout without attaching gives the root view layout
        // params from its XML attributes, which createLayoutParams needs for width and height.
        View layout = LayoutInflater.from(this).inflate(layoutId, new FrameLayout(this), false);
        return addOverlay(layout, args);
    }

    public OverlayItem addOverlay(View view, android.os.Bundle args)
    {
        if (args == null) args = new Bundle();

        OverlayItem item = new OverlayItem(view);

        // Ids missing from args fall back to the static defaults. When findViewById finds nothing,
        // that listener is simply not attached.
        View dragView = view.findViewById(args.getInt("OVERLAY_DRAG_VIEW_ID", sDefaultDragViewId));
        if (dragView != null) {
            dragView.setOnTouchListener(item.dragListener);
        }

        View closeBtn = view.findViewById(args.getInt("OVERLAY_CLOSE_BUTTON_ID", sDefaultCloseButtonId));
        if (closeBtn != null) {
            closeBtn.setOnClickListener(item.clickListener);
        }

        this.overlays.add(item);

        windowManager.addView(item.view, createLayoutParams(view, args));

        return item;
    }

    /**
     * Scratch point reused by every updateOverlayPosition call rather than allocated per move.
     */
    Point screenSize = new Point();

    public boolean updateOverlayPosition(OverlayItem item, int x, int y) {
        if (item == null) return false;

        windowManager.getDefaultDisplay().getSize(screenSize);

        // Only the right and bottom edges are clamped. With a screen 1080 wide and a view 200
        // wide, x 950 becomes 880, while negative values pass through unchanged.
        int maxY = screenSize.y - item.view.getHeight();
        int maxX = screenSize.x - item.view.getWidth();

        if (x > maxX) x = maxX;
        if (y > maxY) y = maxY;

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) item.view.getLayoutParams();
        // Returning false for an unchanged position skips the layout update and suppresses onMoved
        // in the drag listener.
        if (x == params.x && y == params.y) return false;

        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(item.view, params);
        return true;
    }

    public void removeOverlay(OverlayItem item)
    {
        this.overlays.remove(item);
        windowManager.removeView(item.view);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        overlays = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        for (OverlayItem item: overlays) {
            windowManager.removeView(item.view);
        }

        sInstance = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OverlayServiceStatusChangeMessage"));

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the change from stopped to running is broadcast; repeated start commands just
        // refresh sInstance.
        boolean sendMessage = sInstance == null;

        sInstance = this;

        if (sendMessage) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OverlayServiceStatusChangeMessage"));
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
