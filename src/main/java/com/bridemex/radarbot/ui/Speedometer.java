/*
 * Draws a gauge from GPS data: setSpeedAnimated sets the needle angle and speed text, and
 * setSpeedLimit sets the ring clip. Both map m/s to 0..147 degrees through speedToAngle.
 * updateFromGps and updateSpeedLimit feed them on attach, on every ON_RESUME, and on local
 * broadcasts for GPS updates and saved settings. Speed text is converted to the database's display
 * unit, while angles use the raw value. In edit mode the data sources are skipped and fixed values
 * are drawn.
 */
package com.bridemex.radarbot.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renroren.util.Logger;
import com.renroren.util.ScreenUtils;
import com.renroren.util.ViewUtils;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.skin.SkinManager;
import com.bridemex.radarbot.skin.SkinTarget;
import com.bridemex.radarbot.skin.SkinTints;

/**
 * Gauge view: the needle follows GPS speed and the ring is clipped at the speed limit. Receivers
 * are registered on ON_RESUME of the owning lifecycle and unregistered on ON_PAUSE. If no owner is
 * found, the screen-state lifecycle below drives them instead.
 */
public class Speedometer extends FrameLayout implements LifecycleObserver, SkinTarget {
    private static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator();

    /**
     * Fallback LifecycleOwner used when the view finds no owner of its own. Between start() and
     * stop(), system screen broadcasts drive it to ON_RESUME while the screen is on and unlocked,
     * and to ON_PAUSE otherwise.
     */
    private class ScreenStateLifecycle implements LifecycleOwner {
        private final LifecycleRegistry lifecycleRegistry;

        /**
         * Makes start() and stop() idempotent, so the screen receiver is registered at most once
         * and never unregistered twice, which Context.unregisterReceiver would reject with
         * IllegalArgumentException.
         */
        private boolean started=false;

        public ScreenStateLifecycle() {
            lifecycleRegistry = new LifecycleRegistry(this);
        }

        public synchronized void start() {
            if (!started) {
                // ON_START first moves the registry out of its initial state before the resumed or
                // paused state is chosen.
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                getContext().registerReceiver(screenReceiver,filter);
                // Sets the starting state from the screen as it is now, since no broadcast arrives
                // until the screen next changes.
                updateLifecycleState();
                started = true;
            }
        }

        public synchronized void stop() {
            if (started) {
                // The receiver goes first, so no late screen broadcast can resume the registry
                // after ON_STOP.
                getContext().unregisterReceiver(screenReceiver);
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                started = false;
            }
        }

        private void updateLifecycleState() {
            // Pasa a ON_RESUME solo si la pantalla esta encendida y desbloqueada
            // (o en modo diseño); en otro caso a ON_PAUSE
            boolean isOnScreen = isInEditMode() || ScreenUtils.isScreenOn(getContext());
            boolean isScreenLock = !isInEditMode() && ScreenUtils.isScreenLocked(getContext());

            // Example: a screen that is on but locked gives ON_PAUSE; in edit mode the result is
            // always ON_RESUME.
            Lifecycle.Event ev = isOnScreen && !isScreenLock ?
                    Lifecycle.Event.ON_RESUME : Lifecycle.Event.ON_PAUSE;
            lifecycleRegistry.handleLifecycleEvent(ev);
        }

        private final BroadcastReceiver screenReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Lifecycle.Event
                        ev;
                // SCREEN_ON falls through to USER_PRESENT on purpose. An unlocked screen resumes
                // at once, while a locked one breaks out and waits for the unlock broadcast.
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_OFF:
                        ev = Lifecycle.Event.ON_PAUSE;
                        lifecycleRegistry.handleLifecycleEvent(ev);
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        if (ScreenUtils.isScreenLocked(getContext())) {
                            break;
                        }
                    case Intent.ACTION_USER_PRESENT:
                        ev = Lifecycle.Event.ON_RESUME;
                        lifecycleRegistry.handleLifecycleEvent(ev);
                        break;
                }
            }
        };

        @Override
        public Lifecycle getLifecycle() {
            return lifecycleRegistry;
        }
    }

    private AppCompatImageView foreground;

    private ClipImageView ring;
    private AppCompatImageView led;
    private AppCompatImageView needle;

    /**
     * NaN compares unequal to every float, so the first setSpeedAnimated call always redraws, even
     * for 0.
     */
    private float speed = Float.NaN;
    private AppCompatTextView speedText;
    private AppCompatTextView unitsText;
    /**
     * Plays the same role for setSpeedLimit: the first limit other than -1 clips the ring.
     */
    private float speedLimit = -1;

    /**
     * Resolved on each attach; detach removes the observer from this same instance.
     */
    private Lifecycle lifecycle;
    private ScreenStateLifecycle lifecycleOwner = new ScreenStateLifecycle();
    /**
     * Only shown in debug log lines.
     */
    private String lifecycleName="";

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private Lifecycle getValidLifeCycle() {
        // When no owner is returned, the private screen lifecycle is started here and stopped
        // again on detach.
        LifecycleOwner lifecycleOwner = ViewUtils.findLifecycleOwner(this);
        Lifecycle lifecycle;
        if (lifecycleOwner!=null) {
            lifecycle = lifecycleOwner.getLifecycle();
            lifecycleName = lifecycleOwner.getClass().getSimpleName();
        } else {
            lifecycle = this.lifecycleOwner.getLifecycle();
            this.lifecycleOwner.start();
            lifecycleName = "Desktop";
        }
        return lifecycle;
    }

    private void initViews(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.speedometer, this);
        AppCompatImageView background = view.findViewById(R.id.background);

        foreground = view.findViewById(R.id.foreground);

        ring = view.findViewById(R.id.ring);

        led = view.findViewById(R.id.led);

        needle = view.findViewById(R.id.needle);

        speedText = view.findViewById(R.id.text_speed);
        unitsText = view.findViewById(R.id.text_units);

        // The view joins SkinManager unless the skinnable attribute is present and false.
        boolean registerSkin = true;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Skinnable);
            if (a != null) {
                if (a.hasValue(R.styleable.Skinnable_skinnable))
                    registerSkin = a.getBoolean(R.styleable.Skinnable_skinnable, true);
                a.recycle();
            }
        }

        if (registerSkin)
            SkinManager.getInstance().register(this);
    }

    private void logEvent(String event) {
        if (BuildFlags.DEBUG_BUILD)
            Logger.logVerbose("Speedometer", String.format("[%s] %s", lifecycleName, event));
    }

    private final BroadcastReceiver gpsReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction()!= null) {
                switch (intent.getAction()) {
                    // All three GPS actions redraw with animation; any other action is ignored.
                    case "GPSLocationUpdateMessage":
                    case "GPSLocationBackgroundUpdateMessage":
                    case "GPSStatusUpdateMessage":
                        updateFromGps(true);
                        break;
                }
            }
        }
    };

    private void registerReceivers() {
        // en modo diseño no se requiere hacer esto
        if (isInEditMode())
            return;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // One receiver carries three filters; the single unregisterReceiver call in
        // unregisterReceivers drops all of them.
        broadcastManager.registerReceiver(gpsReceiver, new IntentFilter("GPSLocationUpdateMessage"));
        broadcastManager.registerReceiver(gpsReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage"));
        broadcastManager.registerReceiver(gpsReceiver, new IntentFilter("GPSStatusUpdateMessage"));

        broadcastManager.registerReceiver(settingsReceiver, new IntentFilter("SettingsSavedMessage"));
    }

    private void unregisterReceivers() {
        if (isInEditMode())
            return;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.unregisterReceiver(gpsReceiver);
        broadcastManager.unregisterReceiver(settingsReceiver);
    }

    private void updateFromGps(boolean animated) {
        if (isInEditMode()) {
            setSpeed(0);
            led.setImageResource(R.drawable.red_light);
            return;
        }

        // Without a tracker, location is null and the status defaults to 1, so the speed shows as
        // unknown and the LED as disabled.
        GPSTracker gps = GPSTracker.instance;
        Location location = gps != null ? gps.getLastLocation() : null;
        int gpsStatus = gps != null ? gps.getGpsStatus() : 1;

        // A fix without its own speed falls back to the tracker's getGpsSpeed(). No fix at all
        // gives -1, drawn as "-" with the needle at rest.
        if (location != null) {
            if (location.hasSpeed())
                setSpeedAnimated(location.getSpeed(), animated);
            else
                setSpeedAnimated(gps.getGpsSpeed(), animated);
        } else
            setSpeedAnimated(-1, animated);

        // Only status 2 shows the enabled icon; every other value shows the disabled one.
        led.setImageResource(gpsStatus == 2 ?
                R.drawable.gps_icon_enabled : R.drawable.gps_icon_disabled);
    }

    private void updateSpeedLimit() {
        if (isInEditMode()) {
            setSpeedLimit(0);
            return;
        }

        AppSettings settings = AppSettings.getInstance();
        int speedLimit = settings.getSpeedLimit();
        double speedFactor = RadarDatabase.getInstance().getUnitSpeedFactor();
        // The stored limit is divided by the database's unit speed factor before being handed to
        // setSpeedLimit, whose unit is documented as m/s.
        setSpeedLimit((float)(speedLimit / speedFactor));
    }

    public float getSpeed() {
        return speed;
    }

    public float getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedAnimated(float value, boolean animated) {
        // Repeating the current value does nothing, which also keeps a repeated GPS broadcast from
        // restarting the needle animation.
        if (value != speed) {
            speed = value;

            if (isInEditMode()) {
                // Edit mode shows the raw rounded value with the SI label and leaves the needle
                // untouched.
                speedText.setText(String.valueOf(Math.round(value)));
                unitsText.setText(R.string.unit_speed_si);
                return;
            }

            RadarDatabase db = RadarDatabase.getInstance();
            // The conversion only feeds the text; the needle below is placed from the raw m/s
            // value.
            float convertedSpeed = db.convertSpeed(speed);

            String speedTextValue = value >= 0 ? String.valueOf(Math.round(convertedSpeed)) : "-";
            speedText.setText(speedTextValue);
            unitsText.setText(db.getStdUnitSpeed());

            // Example: 10 m/s maps to 40.7 degrees, so rotation is about -106.3. Zero or any
            // negative speed gives -147, and anything from about 36.1 m/s up is clamped to 0.
            float rotation = speedToAngle(value) + INITIAL_ANGLE;
            if (animated)  {
                // The animation starts from the needle's current rotation, so consecutive GPS
                // updates glide rather than jump.
                needle.animate().rotation(rotation).start();
            } else
                needle.setRotation(rotation);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both values are drawn without animation before any observer exists, so the gauge is
        // correct on its first frame.
        updateFromGps(false);
        updateSpeedLimit();
        lifecycle = getValidLifeCycle();
        // LifecycleRegistry brings a new observer up to the current state, so an owner that is
        // already resumed calls onResume, and with it registerReceivers, straight away.
        lifecycle.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Receivers are dropped even if no ON_PAUSE arrived. Stopping the private lifecycle is a
        // no-op when it was never started.
        unregisterReceivers();
        lifecycle.removeObserver(this);
        lifecycleOwner.stop();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if (BuildFlags.DEBUG_BUILD)
            logEvent("onPause");
        unregisterReceivers();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (BuildFlags.DEBUG_BUILD)
            logEvent("onResume");
        // what the receivers missed while paused is drawn at once
        updateFromGps(false);
        updateSpeedLimit();
        registerReceivers();
    }

    /** Needle rotation default angle */
    private static final float INITIAL_ANGLE = -147;

    /** Factor applied to the speed to obtain the needle angle. */
    private static final float SCALE_FACTOR = 4.0707693f;

    @Override
    public void setSkinColor(int color) {
        // Ring and LED keep their own drawables; only the foreground and needle take the skin
        // colour.
        SkinTints.tintImage(foreground, color);
        SkinTints.tintImage(needle, color);
    }

    /**
     * Set the current speed.
     *
     * @param value speed in m/s (meters per second), use negative values for unknown.
     */
    public void setSpeed(float value) {
        setSpeedAnimated(value, false);
    }

    /**
     * Set the current speed limit in m/s
     */
    public void setSpeedLimit(float value) {
        if (value != speedLimit) {
            speedLimit = value;

            float speedLimitAngle = speedToAngle(value);
            // The clip size is the limit's share of a full circle: 25 m/s gives 101.8 degrees, so
            // 0.283. The clamp caps it at 147/360, about 0.408.
            ring.setClipSize(speedLimitAngle / 360.0f);
        }
    }

    private float speedToAngle(float speed) {
        float angle = speed * SCALE_FACTOR;
        // Negative speeds, used for unknown, clamp to 0 and so leave the needle at its initial
        // angle.
        if (angle < 0) angle = 0;
        else if (angle > 147.0f) angle = 147.0f;
        return angle;
    }

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent==null || intent.getAction() == null) return;

            switch (intent.getAction())
            {
                case "SettingsSavedMessage":
                    // Each settings save recomputes the limit from AppSettings, so a new limit
                    // reaches the ring without reattaching the view.
                    updateSpeedLimit();
                    break;
            }
        }
    };
}
