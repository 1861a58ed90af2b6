/*
 * Declares the store for recorded locations as LocationModel rows. persist adds a row from a
 * TSLocation or from raw JSON. The locking readers hand records out and unlock releases them, and
 * destroy, destroyAll, clear and prune remove rows.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * A store of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();
    /** Locks and returns up to limit records (all of them for 0). */
    List<LocationModel> allWithLocking(Integer limit);
    boolean clear();
    void close();
    int count();
    boolean destroy(LocationModel location);
    void destroyAll(List<LocationModel> records);
    /** Locks and returns the first unlocked record, or null. */
    LocationModel first();
    /** @return the record's uuid, or null where it was not stored. */
    String persist(JSONObject jsonObject);
    boolean persist(TSLocation location);
    void prune(int max);
    boolean unlock();
    boolean unlock(LocationModel location);
    boolean unlock(List<LocationModel> records);
}
