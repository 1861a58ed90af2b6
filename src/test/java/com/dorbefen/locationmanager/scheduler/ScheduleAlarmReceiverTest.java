/*
 * Drives ScheduleAlarmReceiver through Robolectric's alarm manager and broadcast delivery, with
 * the test itself subscribed to the default EventBus to capture ScheduleEvent posts. Each test
 * first writes scheduler settings. It then triggers the receiver, either by firing an alarm set by
 * TSScheduleManager.scheduleNext or by a direct broadcast. It idles the main looper so the
 * receiver runs before the assertions inspect alarms, PendingIntents and events.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmReceiverTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final List<ScheduleEvent> events = new ArrayList<>();

    @Subscribe
    public void onScheduleEvent(ScheduleEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Registration must happen before any broadcast is delivered, and tearDown unregisters so
        // this instance is not left on the shared default bus for later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Both tests store the same 00:00-23:59 window, so only the scheduler flag differs between
     * them.
     */
    private void settings(boolean schedulerEnabled) {
        context.getSharedPreferences(TSConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(TSConfig.KEY_SCHEDULER_ENABLED, schedulerEnabled)
                .putString(TSConfig.KEY_SCHEDULE, "00:00-23:59")
                .commit();
    }

    @Test
    public void schedulerOffCancelsTheScheduleAlarm() throws Exception {
        settings(false);
        TSScheduleManager.getInstance(context).scheduleNext(Calendar.getInstance(), false);
        // peek leaves the alarm registered, so a later getNextScheduledAlarm still returns it
        // unless the receiver cancels it.
        PendingIntent alarm = alarms().peekNextScheduledAlarm().operation;

        alarm.send();
        // Sending only queues the broadcast; idling the main looper delivers it to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // Null here means the receiver removed the pending schedule alarm, and the empty list
        // means it posted no ScheduleEvent.
        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(events.isEmpty());
    }

    @Test
    public void schedulerOnStoresTheStateSchedulesTheNextAlarmAndStartsTracking() {
        settings(true);
        Intent intent = new Intent(context, ScheduleAlarmReceiver.class).putExtra(ScheduleAlarmReceiver.ENABLED_EXTRA, true);

        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TSConfig.getInstance(context).getEnabled());
        ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());
        // Defaulting to true makes a missing extra fail as well, so the follow-up alarm must carry
        // an explicit false.
        assertFalse(shadowOf(next.operation).getSavedIntent().getBooleanExtra(ScheduleAlarmReceiver.ENABLED_EXTRA, true));
        // FLAG_NO_CREATE returns null unless a matching service PendingIntent already exists, so a
        // non-null result shows one was registered for ActivityRecognitionService with request
        // code 0.
        assertNotNull(PendingIntent.getService(context, 0, new Intent(context, ActivityRecognitionService.class), PendingIntent.FLAG_NO_CREATE));
        assertEquals(1, events.size());
        assertTrue(events.get(0).enabled);
        assertTrue(events.get(0).config.optBoolean(TSConfig.KEY_SCHEDULER_ENABLED));
    }
}
