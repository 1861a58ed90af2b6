package com.dorbefen.locationmanager.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a scheduler alarm broadcast by reading a boolean extra. If the scheduler is off in
 * config, it stops the schedule manager and returns. Otherwise it stores the flag as the enabled
 * state and asks the schedule manager to arm the next alarm. It then starts or stops the plugin on
 * schedule to match, and posts a ScheduleEvent on the default EventBus with the flag and the
 * config as JSON.
 */
public class ScheduleAlarmReceiver extends BroadcastReceiver {
    /**
     * Key of the boolean extra, computed once through the decoder when the class is initialised.
     */
    public static String ENABLED_EXTRA = ScheduleStringDecoder.decode(ScheduleEncodedStrings.decrypt(""));

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, which leads to setEnabled(false) and stopOnSchedule
        // below.
        boolean enabled = intent.getBooleanExtra(ScheduleStringDecoder.decode(ScheduleEncodedStrings.decrypt("")), false);
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context.getApplicationContext(), intent);

        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleStringDecoder.decode(ScheduleEncodedStrings.decrypt(""))));
            // Scheduler is disabled: stop the schedule manager and ignore this alarm
            TSScheduleManager.getInstance(context).stop();
            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleStringDecoder.decode(ScheduleEncodedStrings.decrypt("")) + enabled));

        // Set enabled state and schedule the next event
        config.setEnabled(enabled);
        // The next alarm is worked out from the current time and the value just stored, so
        // setEnabled has to run before this call.
        TSScheduleManager.getInstance(context).scheduleNext(Calendar.getInstance(Locale.US), config.getEnabled());
        // Update plugin enabled state.
        if (enabled) {
            plugin.startOnSchedule();
        } else {
            plugin.stopOnSchedule();
        }
        EventBus.getDefault().post(new ScheduleEvent(enabled, config.toJson()));
    }
}
