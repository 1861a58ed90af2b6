/*
 * Holds one stored location row: its id, uuid, timestamp and JSON text, and a destroyed flag. The
 * constructor accepts a DAO but does not keep it.
 */
package com.dorbefen.locationmanager.data;

/**
 * A location record as a LocationDAO reads it.
 */
public class LocationModel {
    public Integer id;
    public boolean destroyed = false;
    public final String timestamp;
    public final String json;

    private final String uuid;

    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String json) {
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.json = json;
    }

    public String getUUID() {
        return uuid;
    }
}
