/*
 * Wraps an android Location with a random uuid and a UTC timestamp, both fixed at construction.
 * renderJson puts them, with the coordinates, into a JSON object. Because both values are computed
 * once, repeated renderJson calls on one instance give the same uuid and timestamp.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded android Location, with the uuid and the timestamp it is stored under.
 */
public class TSLocation {
    private final Location location;
    private final String uuid = UUID.randomUUID().toString();
    private final String timestamp;

    public TSLocation(Location location) {
        this.location = location;
        // Locale.US keeps the digits ASCII on any device locale. The literal 'Z' is correct only
        // because the zone is set to UTC next; getTime() 1000 gives "1970-01-01T00:00:01.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        timestamp = format.format(new Date(location.getTime()));
    }

    public String getUUID() {
        return uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Location reports 0 for a speed, bearing or altitude it lacks, so those come out as 0 here
     * rather than being left out.
     */
    public JSONObject renderJson(TSConfig config) throws JSONException {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("speed", location.getSpeed());
        coords.put("heading", location.getBearing());
        coords.put("altitude", location.getAltitude());
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", timestamp);
        json.put("coords", coords);
        return json;
    }
}
