/*
 * Checks how TSScheduleManager.scheduleNext picks the next alarm from a comma-separated list of
 * HH:MM-HH:MM windows. Each test stores the schedule string and calls scheduleNext with a fixed
 * clock time and the current enabled state. It then reads the alarm Robolectric recorded and
 * compares its trigger time and the ENABLED_EXTRA it will deliver.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TSScheduleManagerTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    private static Calendar at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so trigger times can be compared for exact
        // equality.
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, day, hour, minute);
        return calendar;
    }

    private ShadowAlarmManager.ScheduledAlarm scheduleNext(String schedule, Calendar now, boolean enabled) {
        context.getSharedPreferences(TSConfig.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(TSConfig.KEY_SCHEDULE, schedule).commit();
        TSScheduleManager.getInstance(context).scheduleNext(now, enabled);
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private static boolean enabledExtra(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Defaults to false, so only an explicit true on the saved intent reads as true.
        return shadowOf(alarm.operation).getSavedIntent().getBooleanExtra(ScheduleAlarmReceiver.ENABLED_EXTRA, false);
    }

    @Test
    public void enabledFlipsOffAtTheNearestWindowEnd() {
        // The windows are listed out of order, with a space after the comma. At 10:30, inside
        // 08:00-12:00, the nearest end is 12:00 the same day, not 18:00.
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleNext("14:00-18:00, 08:00-12:00", at(10, 10, 30), true);

        assertEquals(at(10, 12, 0).getTimeInMillis(), alarm.getTriggerAtMs());
        assertFalse(enabledExtra(alarm));
    }

    @Test
    public void disabledAfterTheLastStartFlipsOnTomorrow() {
        // At exactly 14:00 the 14:00 start is not chosen, and no later start remains that day, so
        // the alarm lands on 08:00 on day 11 carrying true.
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleNext("08:00-12:00,14:00-18:00", at(10, 14, 0), false);

        assertEquals(at(11, 8, 0).getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(enabledExtra(alarm));
    }

    @Test
    public void anEmptyScheduleSetsNoAlarm() {
        // With no windows there is nothing to switch at, so no alarm is recorded.
        assertNull(scheduleNext("", at(10, 10, 0), false));
    }
}
