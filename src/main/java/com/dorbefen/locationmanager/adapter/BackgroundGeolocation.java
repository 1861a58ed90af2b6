/*
 * Wraps the application context so that activity updates through ActivityRecognitionService can be
 * started and stopped from any component. Each getInstance call builds a fresh wrapper, and the
 * two methods forward to the service's static calls with that context.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.ActivityRecognitionService;

/**
 * Turns the tracking of this library, the activity updates of ActivityRecognitionService, on and off.
 */
public class BackgroundGeolocation {
    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * @param intent the intent that woke the caller; tracking needs nothing from it.
     */
    public static BackgroundGeolocation getInstance(Context context, Intent intent) {
        // Keeps the application context rather than the caller's, so a wrapper that outlives a
        // short-lived receiver does not hold on to it.
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    public void startOnSchedule() {
        ActivityRecognitionService.startUpdates(context);
    }

    public void stopOnSchedule() {
        ActivityRecognitionService.stopUpdates(context);
    }
}
