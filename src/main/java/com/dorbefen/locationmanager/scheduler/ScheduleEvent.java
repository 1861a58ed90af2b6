/*
 * Carries the state the schedule switched tracking to and the settings as JSON at that moment;
 * both fields are set once in the constructor.
 */
package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Posted on the default EventBus when the schedule turns tracking on or off.
 */
public class ScheduleEvent {
    public final boolean enabled;
    public final JSONObject config;

    public ScheduleEvent(boolean enabled, JSONObject config) {
        this.enabled = enabled;
        this.config = config;
    }
}
