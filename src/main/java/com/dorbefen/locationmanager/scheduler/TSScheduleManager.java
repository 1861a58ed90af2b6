/*
 * Works out from TSConfig's daily windows when tracking should next flip, and arms one exact,
 * device-waking alarm carrying the new state to ScheduleAlarmReceiver. Every alarm uses the same
 * PendingIntent identity: request code 0 with the receiver component. So arming a new alarm
 * replaces the last one, and stop() cancels whichever is pending.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;

/**
 * Sets the alarm that wakes ScheduleAlarmReceiver when TSConfig's schedule next turns tracking on or off.
 */
public class TSScheduleManager {
    private static final int REQUEST_CODE = 0;

    private final Context context;

    private TSScheduleManager(Context context) {
        this.context = context;
    }

    public static TSScheduleManager getInstance(Context context) {
        return new TSScheduleManager(context.getApplicationContext());
    }

    /**
     * Sets the alarm for the next end of a window when enabled, else for the next start of one;
     * the alarm's ENABLED_EXTRA is the state it turns to. An empty schedule sets none.
     */
    public void scheduleNext(Calendar now, boolean enabled) {
        Calendar next = null;
        for (String window : TSConfig.getInstance(context).getSchedule()) {
            // Index 1 is a window's end and index 0 its start. A window with no "-" throws
            // ArrayIndexOutOfBoundsException when enabled, and a part that is not a number throws
            // NumberFormatException; neither is caught here.
            String[] times = window.split("-");
            String[] hourMinute = times[enabled ? 1 : 0].trim().split(":");
            // The clone keeps now's date and time zone, and only the clock fields change. With now
            // at 14:30, start "08:00" is not after now and moves to tomorrow, while "18:00" stays
            // today, so 18:00 today wins.
            Calendar flip = (Calendar) now.clone();
            flip.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
            flip.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
            flip.set(Calendar.SECOND, 0);
            flip.set(Calendar.MILLISECOND, 0);
            // A time equal to now also moves to tomorrow, so an alarm handled exactly at a window
            // edge does not re-arm for that same instant.
            if (!flip.after(now)) {
                flip.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (next == null || flip.before(next)) {
                next = flip;
            }
        }
        if (next == null) {
            TSLog.logger.warn(TSLog.warn("No schedule"));
            return;
        }
        TSLog.logger.info(TSLog.info("Next schedule alarm at " + next.getTime() + ", enabled: " + !enabled));
        // The extra is !enabled, the state the alarm switches to. RTC_WAKEUP fires at wall-clock
        // time even while the device sleeps.
        alarmManager().setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), createPendingIntent(!enabled));
    }

    public void stop() {
        TSLog.logger.info(TSLog.off("Schedule alarm cancelled"));
        // The extra's value does not matter here, because PendingIntent matching ignores extras;
        // the request code and receiver alone find the armed alarm.
        alarmManager().cancel(createPendingIntent(false));
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent createPendingIntent(boolean enabled) {
        Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
        intent.putExtra(ScheduleAlarmReceiver.ENABLED_EXTRA, enabled);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // receiver sees the latest state.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
