/*
 * Checks ActivityRecognitionService under Robolectric. startUpdates must create a service
 * PendingIntent aimed at the service, and stopUpdates must cancel that same one. onHandleIntent
 * must keep and post on the default EventBus every result except TILTING. With no subscriber, the
 * service must stop itself and be off the bus after destroy. The test class subscribes itself and
 * collects posted results in a list.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final List<ActivityRecognitionResult> posted = new ArrayList<>();

    @Subscribe
    public void onResult(ActivityRecognitionResult result) {
        posted.add(result);
    }

    private PendingIntent updatesIntent() {
        // FLAG_NO_CREATE returns the existing PendingIntent or null without making one, so a
        // non-null result proves startUpdates made it with request code 0.
        return PendingIntent.getService(context, 0, new Intent(context, ActivityRecognitionService.class), PendingIntent.FLAG_NO_CREATE);
    }

    private static Intent resultIntent(ActivityRecognitionResult result) {
        // Puts the result as a Parcelable extra under the name the service is expected to read.
        return new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
    }

    private static ActivityRecognitionResult result(int type) {
        // One activity at confidence 90, with time and elapsed-realtime both 1000 ms.
        return new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, 90)), 1000, 1000);
    }

    @Test
    public void startUpdatesRequestsUpdatesToTheService() {
        ActivityRecognitionService.startUpdates(context);

        PendingIntent pending = updatesIntent();
        assertNotNull(pending);
        assertEquals(ActivityRecognitionService.class.getName(), shadowOf(pending).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stopUpdatesRemovesTheRequestedUpdates() {
        ActivityRecognitionService.startUpdates(context);
        // Fetched before stopping, because after cancellation FLAG_NO_CREATE returns null, which
        // could not tell cancelled from never made.
        PendingIntent requested = updatesIntent();

        ActivityRecognitionService.stopUpdates(context);

        assertTrue(shadowOf(requested).isCanceled());
    }

    @Test
    public void keepsAndPostsCountedActivitiesAndIgnoresTilting() {
        ServiceController<ActivityRecognitionService> controller = Robolectric.buildService(ActivityRecognitionService.class).create();
        // Subscribed before the intents are handled, and unregistered in finally, so the shared
        // default bus does not keep this test object.
        EventBus.getDefault().register(this);
        try {
            ActivityRecognitionResult still = result(DetectedActivity.STILL);
            controller.get().onHandleIntent(resultIntent(still));
            controller.get().onHandleIntent(resultIntent(result(DetectedActivity.TILTING)));

            // The TILTING result must leave the last result and last activity at STILL, and only
            // STILL reaches the list.
            assertSame(still, ActivityRecognitionService.getLastResult());
            assertEquals(DetectedActivity.STILL, ActivityRecognitionService.getLastActivity().getType());
            assertEquals(Collections.singletonList(still), posted);
        } finally {
            EventBus.getDefault().unregister(this);
            controller.destroy();
        }
    }

    @Test
    public void stopsItselfWhenNobodySubscribes() {
        ServiceController<ActivityRecognitionService> controller = Robolectric.buildService(ActivityRecognitionService.class).create();
        // Not stopped right after create, so the stop asserted below comes from handling the
        // result.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        controller.get().onHandleIntent(resultIntent(result(DetectedActivity.WALKING)));

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // destroy must remove the service from the default bus, so later posts don't reach a
        // destroyed instance.
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
    }
}
