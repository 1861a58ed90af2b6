/*
 * Exercises the LicenseChecker singleton against real shared preferences under Robolectric.
 * Registering LICENSE_PLUGIN_ID must leave that ID as the only value in the TSConfig.PREFS_NAME
 * file and make checkLicense return false. Plugin ID 2 must write nothing.
 */
package com.dorbefen.locationmanager.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Reads the whole preferences file, so assertions see every key that was written, not only an
     * expected one.
     */
    private Map<String, ?> settings() {
        return context.getSharedPreferences(TSConfig.PREFS_NAME, Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void registeringTheLicensePluginRecordsItAndTheCheckRefuses() {
        LicenseChecker.getInstance().registerPlugin(context, LicenseChecker.LICENSE_PLUGIN_ID);

        // Comparing against a one-element list fails on any extra stored entry as well as on a
        // wrong value.
        assertEquals(Collections.singletonList(LicenseChecker.LICENSE_PLUGIN_ID), settings().values().stream().toList());
        assertFalse(LicenseChecker.getInstance().checkLicense(context));
    }

    @Test
    public void anUnknownPluginIsNotRecorded() {
        LicenseChecker.getInstance().registerPlugin(context, 2);

        assertTrue(settings().isEmpty());
    }
}
