/*
 * Wraps one overlay view and turns touches on it into window moves, close requests and callbacks.
 * OverlayService creates each item, attaches dragListener to the drag handle and clickListener to
 * the close button, then adds the view as a window. After that the item reaches back through
 * OverlayService.getInstance to move or remove itself. Drags and double taps are reported to the
 * optional OverlayListener.
 */
package com.renroren.ui.overlay;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class OverlayItem {

    private GestureDetector gestureDetector = null;
    protected final View view;

    OverlayItem(View view)
    {
        this.view = view;

        // The detector sees every touch on the drag handle first, and returning true from
        // onDoubleTap makes its onTouchEvent return true for that event.
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.onDoubleTap(OverlayItem.this);
                return true;
            }
        });
    }

    public View getView() {
        return view;
    }

    View.OnTouchListener dragListener =  new View.OnTouchListener() {

        private int startX;
        private int startY;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // An event the detector has consumed, such as the tap that completes a double tap,
            // skips the drag logic below.
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }

            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();

            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the finger's offset from the window origin. For example, window x 100
                    // and raw x 130 give startX 30, and moving the finger to raw 180 then places
                    // the window at 150.
                    startX = x - layoutParams.x;
                    startY = y - layoutParams.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // newX and newY hold the new window position, which moveTo passes on as absolute x
                    // and y.
                    int newX = x - startX;
                    int newY = y - startY;
                    // onMoved gets newX and newY as computed here, before updateOverlayPosition
                    // clamps them. It runs only when the window actually moved.
                    if (moveTo(newX, newY) && listener != null) listener.onMoved(OverlayItem.this, newX, newY);
                    break;
            }
            return true;
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            close();
        }
    };

    /**
     * Returns false when the service is not running or the clamped position equals the current
     * one.
     */
    public boolean moveTo(int x, int y)
    {
        OverlayService service = OverlayService.getInstance();
        if (service != null) {
            return service.updateOverlayPosition(this, x, y);
        }

        return false;
    }

    public void close()
    {
        OverlayService service = OverlayService.getInstance();
        if (service != null) {
            service.removeOverlay(this);
        }
    }

    /**
     * onMoved does nothing by default, while onDoubleTap executes throw null, which raises a
     * NullPointerException unless a subclass replaces it.
     */
    public static class OverlayListener
    {
        // Subclasses are expected to override this.
        public void onDoubleTap(OverlayItem item)
        {
            throw null;
        }

        public void onMoved(OverlayItem item, int x, int y)
        {

        }
    }

    private OverlayListener listener;

    public void setListener(OverlayListener listener) { this.listener = listener; }
}
