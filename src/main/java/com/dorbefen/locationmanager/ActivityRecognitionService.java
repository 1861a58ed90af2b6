/*
 * Receives activity-recognition results from Google Play services and republishes them on the
 * default EventBus. startUpdates and stopUpdates add and remove a PendingIntent aimed at this
 * IntentService, with the interval read from TSConfig. Each delivered Intent is handled on the
 * service's worker thread. Results whose most probable activity is a movement or still state are
 * kept in a static field and posted. The static getters read that field from any caller. The
 * service is subscribed to EventBus while it lives and stops itself when a posted event finds no
 * subscriber.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    /**
     * Each constant is computed during class initialization by two nested decrypt calls, and each
     * decoder seeds its keystream from the class and method names of a stack frame.
     */
    public static final String ACTIVITY_ACTION              = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));
    public static final String LOCATION_ACTION              = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));
    public static final String STILL_ACTION                 = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));
    public static final String ON_FOOT_ACTION               = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));
    public static final String WALKING_ACTION               = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));
    public static final String RUNNING_ACTION               = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));
    public static final String IN_VEHICLE_ACTION            = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));
    public static final String ON_BICYCLE_ACTION            = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));

    /**
     * Holds the last accepted result; it is null until onHandleIntent accepts one, is written on
     * the worker thread, and is read by the static getters from whatever thread calls them.
     */
    private static ActivityRecognitionResult sLastResult;
    private static final int REQUEST_CODE   = 0;
    private static final String LOG_TAG     = OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""));

    public ActivityRecognitionService() {
        super(OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""))); // Used to name the worker thread, important only for debugging.
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering is what lets onEventMainThread receive NoSubscriberEvent; onDestroy
        // unregisters before the parent teardown so the bus keeps no reference to a finished
        // service.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public static ActivityRecognitionResult getLastResult() {
        return sLastResult;
    }
    /**
     * Maps a DetectedActivity type to a label, with the default branch covering UNKNOWN and any
     * unlisted value; the chosen literal passes through the same two decoders as the constants.
     */
    private String activityTypeName(int activityType) {
        String name;
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                name = "";
                break;
            case DetectedActivity.ON_BICYCLE:
                name = "";
                break;
            case DetectedActivity.ON_FOOT:
                name = "";
                break;
            case DetectedActivity.RUNNING:
                name = "";
                break;
            case DetectedActivity.STILL:
                name = "";
                break;
            case DetectedActivity.TILTING:
                name = "";
                break;
            case DetectedActivity.WALKING:
                name = "";
                break;
            default:
                name = "";
        }
        return OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(name));
    }

    public static void startUpdates(Context context) {
        PendingIntent pending   = createPendingIntent(context);
        // The interval is read from TSConfig on every call, so a changed setting applies from the
        // next startUpdates.
        long activityRecogIntv  = TSConfig.getInstance(context).getActivityRecognitionInterval();
        TSLog.logger.info(TSLog.on(OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt("")) + activityRecogIntv));
        // From here on, updates arrive as Intents delivered to onHandleIntent through the
        // PendingIntent.
        ActivityRecognition.getClient(context).requestActivityUpdates(activityRecogIntv, pending);
    }
    public static  DetectedActivity getLastActivity() {
        DetectedActivity activity = null;
        if (sLastResult != null) {
            // Before any result has been accepted this stays null, so callers must handle a null
            // activity.
            activity = sLastResult.getMostProbableActivity();
        }
        return activity;
    }
    public static void stopUpdates(Context context) {
        TSLog.logger.info(TSLog.off(OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""))));
        // A new PendingIntent with the same target and request code is built so the client can
        // match and drop the registration made by startUpdates.
        ActivityRecognition.getClient(context).removeActivityUpdates(
                createPendingIntent(context));
    }
    private static PendingIntent createPendingIntent(Context context) {
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this Intent and request code
        // before a new one is returned.
        return PendingIntent.getService(context, REQUEST_CODE,
                new Intent(context, ActivityRecognitionService.class), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * With no thread mode given, EventBus delivers on the posting thread; it posts
     * NoSubscriberEvent when an event, such as a result posted in onHandleIntent, has no
     * subscriber, and the service then logs and stops.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(OuterStringDecoder.decrypt(ObfuscatedStringDecoderA.decrypt(""))));
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            int activityType = result.getMostProbableActivity().getType();

            // UNKNOWN and TILTING results are ignored
            switch(activityType) {
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.RUNNING:
                case DetectedActivity.WALKING:
                case DetectedActivity.STILL:
                case DetectedActivity.ON_FOOT:
                    // Only these six types replace sLastResult and are posted; any other type
                    // leaves the previous result for getLastActivity.
                    sLastResult = result;
                    EventBus.getDefault().post(result);
                    break;
            }
        }
    }
}
