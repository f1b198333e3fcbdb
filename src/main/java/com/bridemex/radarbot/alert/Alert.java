/*
 * Models one point the app warns about: a fixed radar, built by the first constructor, or a
 * reported alert, built by the second, which sets radarType to 11. buildSpeech, describe and
 * getDescription branch on that marker to build spoken SoundBuilder sequences and display text.
 * The names come from string arrays and resource IDs reached through the application instance, and
 * from RadarDatabase. distanceTo keeps the last queried location and its distance so that repeated
 * queries from the same coordinates skip recomputation.
 */
package com.bridemex.radarbot.alert;

import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;

import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.sound.SoundBuilder;

import utils.common.text.StringUtils;

/**
 * Alerta de radares
 */
public class Alert {
    /**
     * Only the reported-alert constructor creates an AlertTime, so time stays null for radars.
     */
    public AlertTime time;
    public int alertType;
    public String message;
    public int okCount;
    public int koCount;
    public double targetLatitude;
    public double targetLongitude;

    /**
     * id is set only by the reported-alert constructor; alertId is set only by the radar
     * constructor.
     */
    public int id;
    public int alertId;
    public double latitude;
    public double longitude;
    public int radarType;
    public int speed;

    public String address;

    public int repeatCount;
	public boolean announced;
    public boolean muted;
	public boolean enabled;

    public int priority;
    public int rangeMeters;
    public int heading;
    public int category;
    public Location location;

    /**
     * lastLocation and lastDistance form a one-entry cache for distanceTo; null and -1 mean
     * nothing has been computed yet.
     */
    Location lastLocation;
    double lastDistance;


    public Alert(
                 int alertId,
                 double latitude,
                 double longitude,
                 int type,
                 int speed,
                 String address,
                 int priority,
                 int rangeMeters,
                 int heading,
                 int category)
    {
        this.alertId = alertId;
	    this.radarType = type;
		this.latitude = latitude;
		this.longitude = longitude;
        this.address = address;
		this.speed = speed;

		enabled = true;
		announced = false;
		repeatCount = 0;
        muted = false;

        this.rangeMeters = rangeMeters;
        this.heading = heading;
        this.category = category;
        this.priority = priority;

        // A Location with an empty provider name holds the coordinates so distanceTo can rely on
        // Location.distanceTo.
        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        lastLocation = null;
        lastDistance = -1;
	}

    /**
     * Reported-alert constructor. speed, rangeMeters and heading stay 0.
     */
    public Alert(int id, int type, String time, String message, double latitude, double longitude)
    {
        // buildSpeech and describe branch on this value to tell alerts from radars.
        this.radarType = 11; // Tipo que identifica a las alertas

        this.id = id;
        this.alertType = type;
        this.message = message;

        // time must hold three colon-separated integers: "14:05:30" gives hour 14, minute 5 and
        // second 30. Fewer parts throw ArrayIndexOutOfBoundsException and non-numeric parts throw
        // NumberFormatException.
        String[] data = time.split(":");
        this.time = new AlertTime();
        this.time.hour = Integer.valueOf(data[0]);
        this.time.minute = Integer.valueOf(data[1]);
        this.time.second = Integer.valueOf(data[2]);

        this.category = 3;

        this.address = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.enabled = true;

        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        lastLocation = null;
        lastDistance = -1;

        // Determinar prioridad de alerta por hora de reporte en el dia
        int minutes = this.time.hour * 60 + this.time.minute;
        this.priority = 4;
        // priority starts at 4 and loses one for each ALERT_TIMES entry, walking down from the
        // last, that minutes exceeds; the walk stops at the first entry not exceeded. For 14:05,
        // minutes is 845, and if 845 exceeds only the last two entries, priority ends at 2.
        for (int i = RadarDatabase.ALERT_TIMES.length-1; minutes > RadarDatabase.ALERT_TIMES[i]; --i)
            priority--;
    }

    public String getAlertName()
    {
        Resources res = RadarApp.getInstance().getResources();
        // alertType indexes the alert_name array directly, so it must lie within that array's
        // bounds.
        return res.getStringArray(R.array.alert_name)[alertType];
    }

    public String getMessage()
    {
        // A null or empty message falls back to the default_message_alert entry for alertType.
        if (TextUtils.isEmpty(message))
        {
            Resources res = RadarApp.getAppContext().getResources();
            return res.getStringArray(R.array.default_message_alert)[alertType];
        }
        else
        {
            return message;
        }
    }

    public double distanceTo(Location location)
    {
        // Distance is recomputed only on the first call or when latitude or longitude differ
        // exactly; another Location object with equal coordinates reuses the cached value.
        if (lastLocation == null ||
            location.getLatitude() != lastLocation.getLatitude() || location.getLongitude() != lastLocation.getLongitude())
        {
            // Location.distanceTo returns meters as a float, stored here widened to double.
            lastDistance = this.location.distanceTo(location);
            lastLocation = location;
        }
        return lastDistance;
    }

    public int getAlertDistance()
    {
        return RadarDatabase.getInstance().getAlertDistance(this);
    }

    public SoundBuilder buildSpeech(boolean shouldSpeakAlertDetails)
    {
        RadarApp app = RadarApp.getInstance();
        SoundBuilder builder = AppUtils.createSoundBuilder();

        // loc_warning
        // period
        // loc_radar_name_TYPE
        // period
        // loc_limit_SPEED

        // Para alertas se lee su propia descripcion y, si se pide, su mensaje
        if (this.radarType == 11)
        {
            // loc_default_message_alert_TYPE
            int alertKey = app.getResourceId("loc_default_message_alert_" + this.alertType, "string");

            // Alert speech is the warning, a period and the localized default message for
            // alertType; the free-text message follows only when details are requested and it is
            // non-empty.
            builder.appendResource(R.string.loc_warning);
            builder.appendPeriod();
            builder.appendResource(alertKey);

            if (shouldSpeakAlertDetails)
            {
                if (TextUtils.isEmpty(this.message) == false)
                {
                    builder.appendPeriod();
                    builder.appendText(this.message);
                }
            }
        }
        else // radares
        {
            // radarKey 0 means no string found yet. With radarType 5 and speed 80, the first
            // lookup is skipped, loc_radar_name_5 is used, and loc_limit_80 follows after a
            // period.
            int radarKey = 0;

            // Sin limite de velocidad se busca primero "loc_radar_name_TYPE_0"
            if (speed == 0)
            {
                String regName = "loc_radar_name_" + this.radarType + "_" + this.speed;
                radarKey = app.getResourceId(regName, "string");
            }

            // Si no encuentra localizacion para velocidad 0, o la velocidad no es 0, buscamos solo por radar
            if (radarKey == 0)
            {
                String regName = "loc_radar_name_" + this.radarType;
                radarKey = app.getResourceId(regName, "string");
            }

            // loc_warning
            // period
            // loc_radar_name_TYPE
            // period
            // loc_limit_SPEED
            builder.appendResource(R.string.loc_warning);
            builder.appendPeriod();
            builder.appendResource(radarKey);

            if (speed != 0)
            {
                // The key is built from the raw speed, so each speed to be spoken needs its own
                // loc_limit_ string.
                int limitKey = app.getResourceId("loc_limit_" + speed, "string");
                builder.appendPeriod();
                builder.appendResource(limitKey);
            }
        }

        return builder;
    }

    public String getDescription() { return describe(true); }

    public String describe(boolean includeSpeedLimit)
    {
        if (radarType != 11)
        {
            // A nonzero speed gives the entry's name for that speed, followed by the speed and the
            // database unit when requested. Speed 0 always uses getName(0) and never appends a
            // number.
            if (speed != 0)
            {
                if (includeSpeedLimit)
                    return StringUtils.format("%s %d %s", getRadarType().getName(speed), speed, RadarDatabase.getInstance().getSpeedUnit());
                else
                    return getRadarType().getName(speed);
            }
            else
            {
                return getRadarType().getName(0);
            }
        }
        else
        {
            return getAlertName();
        }
    }

    public RadarEntry getRadarType()
    {
        // The entry is looked up in RadarDatabase on every call rather than stored.
        return RadarDatabase.getInstance().getRadarByType(radarType);
    }

    /**
     * AlertTime is a non-static inner class, so each instance keeps a reference to the Alert that
     * created it.
     */
    public class AlertTime
    {
        public int hour, minute, second;
    }
}
