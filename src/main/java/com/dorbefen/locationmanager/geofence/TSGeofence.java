/*
 * Describes a circular region to monitor. It is made only through Builder, so build() can check
 * the identifier, radius and coordinates and parse the extras text before a TSGeofence exists.
 * Once built, every field is final and read through plain getters. The notify flags and loitering
 * delay are taken as given, with false and 0 where unset. Failures surface as the nested
 * TSGeofence.Exception.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence; Builder.build() refuses one that can't be monitored.
 */
public class TSGeofence {
    private final String identifier;
    private final float radius;
    private final double latitude;
    private final double longitude;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Extras arrive here already parsed, because parsing can fail and build() does it first. The
     * boxed latitude and longitude unbox safely, since build() has already refused null.
     */
    private TSGeofence(Builder builder, JSONObject extras) {
        identifier = builder.identifier;
        radius = builder.radius;
        latitude = builder.latitude;
        longitude = builder.longitude;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public float getRadius() {
        return radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean getNotifyOnDwell() {
        return notifyOnDwell;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    /**
     * @return the extras, or null where none were set.
     */
    public JSONObject getExtras() {
        return extras;
    }

    public static class Builder {
        private String identifier;
        private float radius;
        /**
         * Boxed so that an unset coordinate stays null and build() can refuse it; a double would
         * default to 0 and pass as a point on the equator or the prime meridian.
         */
        private Double latitude;
        private Double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        /**
         * Kept as text and parsed only in build(), so bad JSON fails there with the geofence's
         * identifier in the message.
         */
        private String extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        /**
         * @param extras a JSON object as text, or null for none.
         */
        public Builder setExtras(String extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Checks run in the order identifier, radius, latitude, longitude, extras, and only the
         * first failure is reported. For example, radius 0 with latitude 95 reports the radius.
         */
        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // Written as !(radius > 0) so that NaN, for which every comparison is false, is
            // refused along with 0 and negatives.
            if (!(radius > 0)) {
                throw new Exception("Geofence " + identifier + ": radius must be above 0, not " + radius);
            }
            if (latitude == null || latitude < -90 || latitude > 90) {
                throw new Exception("Geofence " + identifier + ": latitude must be from -90 to 90, not " + latitude);
            }
            if (longitude == null || longitude < -180 || longitude > 180) {
                throw new Exception("Geofence " + identifier + ": longitude must be from -180 to 180, not " + longitude);
            }
            try {
                // Null extras stay null rather than becoming an empty object, and getExtras then
                // returns null.
                return new TSGeofence(this, (extras != null) ? new JSONObject(extras) : null);
            } catch (JSONException e) {
                throw new Exception("Geofence " + identifier + ": extras are no JSON object: " + e.getMessage());
            }
        }
    }

    /**
     * Because this class is named Exception, every unqualified Exception inside TSGeofence,
     * including build()'s throws clause, means this checked type.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
