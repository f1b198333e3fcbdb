/*
 * Holds one speed sample and stores it as a fixed 28-byte entry: an 8-byte time in milliseconds, a
 * 4-byte speed and two 8-byte coordinates, read back in the same order by the stream constructor.
 */
package com.bridemex.radarbot.recorder;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class RecordPoint
{
    float speed;
    Date time;
    Location location;

    public RecordPoint(float speed, Date time, Location location) {
        this.speed = speed;
        this.time = time;
        this.location = location;
    }

    public void write(DataOutputStream output) throws IOException {
        output.writeLong(time.getTime());
        output.writeFloat(speed);
        output.writeDouble(location.getLatitude());
        output.writeDouble(location.getLongitude());
    }

    public RecordPoint(DataInputStream input) throws IOException {
        time = new Date(input.readLong());
        speed = input.readFloat();
        // Only latitude and longitude come back; the rebuilt Location has an empty provider name
        // and no other fields set.
        location = new Location("");
        location.setLatitude(input.readDouble());
        location.setLongitude(input.readDouble());
    }
}
