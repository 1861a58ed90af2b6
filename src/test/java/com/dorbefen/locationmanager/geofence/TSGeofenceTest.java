/*
 * Tests TSGeofence.Builder. A valid geofence keeps its fields and parsed extras, and has null
 * extras when none were set. build() must refuse an empty identifier, a zero radius, a latitude
 * above 90, a missing longitude and extras text that isn't a JSON object, each with
 * TSGeofence.Exception.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    private static TSGeofence.Builder home() {
        // A base that passes every check, so each refusal case changes one value and fails for
        // that reason alone.
        return new TSGeofence.Builder().setIdentifier("home").setRadius(200).setLatitude(45.5).setLongitude(-73.6);
    }

    @Test
    public void buildsAGeofenceWithItsExtras() throws Exception {
        TSGeofence geofence = home().setNotifyOnEntry(true).setLoiteringDelay(30000).setExtras("{\"floor\":3}").build();

        assertEquals("home", geofence.getIdentifier());
        assertTrue(geofence.getNotifyOnEntry());
        assertEquals(3, geofence.getExtras().getInt("floor"));
        assertNull(home().build().getExtras());
    }

    @Test
    public void refusesAGeofenceThatCantBeMonitored() {
        assertThrows(TSGeofence.Exception.class, () -> home().setIdentifier("").build());
        assertThrows(TSGeofence.Exception.class, () -> home().setRadius(0).build());
        assertThrows(TSGeofence.Exception.class, () -> home().setLatitude(90.5).build());
        // Built from scratch because home() always sets a longitude and the builder has no way to
        // unset it.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("home").setRadius(200).setLatitude(45.5).build());
        assertThrows(TSGeofence.Exception.class, () -> home().setExtras("floor 3").build());
    }
}
