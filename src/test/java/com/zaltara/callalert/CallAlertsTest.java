/*
 * Exercises the alert flow end to end under Robolectric. Phone-state broadcasts build the cached
 * call list, and a missed call posts a notification and queues MissedCallJobIntentService. That
 * service redraws the widget and signals VoiceMailWaitingReceiver, whose reminder arms an
 * AlarmManager alarm and plays a tone. Helpers send a broadcast and then idle the main looper,
 * because receivers and posted work run only there. Two shadows help: one records the work the app
 * queues for its job services, and one makes a widget update by provider reach every widget.
 * Static state in CallAlertData, TelephonyReceiver and Utils is shared across tests, so setUp
 * clears it through Fixtures.reset.
 */
package com.zaltara.callalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowJobScheduler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAlertsTest {

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("preferences", 0);
        notifications = Utils.getNotificationManager(app);
        Fixtures.reset(app);
    }

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the broadcast the system uses for a call-state change, with the state and the incoming
     * number as extras; a null number leaves that extra null.
     */
    private void phoneState(String state, String number) {
        deliver(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * Walks every broadcast the app sent and keeps the last explicit one addressed to the receiver
     * class, or returns null; implicit intents have no component and are skipped.
     */
    private Intent lastBroadcastTo(Class<?> receiver) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                found = intent;
            }
        }
        return found;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A contacts provider that knows one name for every number. */
    private static void contactNamed(final String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The provider is registered for the whole contacts authority, so every lookup the app
        // makes during the test reaches it.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The uri, selection and arguments are ignored, so each query returns the same
                // single row, with id 1 and the given name, whatever number is looked up.
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", ContactsContract.PhoneLookup.DISPLAY_NAME});
                cursor.addRow(new Object[]{1, name});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** Robolectric's job scheduler, keeping the work that the app queues for its job services. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so entries outlive a test; the test that reads it clears it first.
         */
        static final List<Intent> work = new ArrayList<Intent>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the work item's intent and then hands the job to Robolectric's own
            // scheduler, so scheduling still behaves as it does without this shadow.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    @Test
    @Config(shadows = JobQueue.class)
    public void ringingThenIdleIsAMissedCall() {
        // Clears earlier tests' entries so that index 0 is the work queued for this call.
        JobQueue.work.clear();
        contactNamed("Alice");
        // Ringing followed straight by idle, with no off-hook between, is the sequence that must
        // produce a missed call.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        CallItem call = TelephonyReceiver.getCachedCalls().get(0);
        assertEquals(CallItem.CALL_TYPE_MISSED_CALL, call.getCallType());
        assertEquals("5551234567", call.getPhoneNumber());
        assertEquals("Alice", call.getCallerName());
        // The call must also reach the on-disk cache, with the resolved contact name and not just
        // the number.
        CallItem cached = Utils.readCallItemsFromCache(app).get(0);
        assertEquals(CallItem.CALL_TYPE_MISSED_CALL, cached.getCallType());
        assertEquals("Alice", cached.getCallerName());
        assertNotNull(shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID_MISSED_CALL));
        // The first queued work item targets MissedCallJobIntentService and carries
        // EXTRA_SKIP_PLAY set to true.
        Intent service = JobQueue.work.get(0);
        assertEquals(MissedCallJobIntentService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(Constants.EXTRA_SKIP_PLAY, false));
    }

    @Test
    public void answeredOrSilencedCallsAreNotMissedCalls() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
        // Going off-hook between ringing and idle makes the call a plain CALL_TYPE_CALL, and no
        // missed-call notification is posted.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(CallItem.CALL_TYPE_CALL, TelephonyReceiver.getCachedCalls().get(0).getCallType());
        assertNull(shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID_MISSED_CALL));

        // With phone_app_disabled set, an unanswered call still posts no notification and leaves
        // no MissedCallJobIntentService job pending.
        prefs.edit().putBoolean("phone_app_disabled", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5557654321");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID_MISSED_CALL));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNull(jobs.getPendingJob(MissedCallJobIntentService.JOB_ID));
    }

    @Test
    public void jobServicesHandTheSchedulerTheirJobEngine() {
        // Both job services must hand back a non-null binder from onBind; the speech service's
        // controller is kept so that it can be destroyed afterwards.
        assertNotNull(Robolectric.buildService(AlarmService.class).create().get().onBind(new Intent()));
        ServiceController<TextToSpeechService> speech = Robolectric.buildService(TextToSpeechService.class).create();
        assertNotNull(speech.get().onBind(new Intent()));
        speech.destroy();
    }

    /** Runs the service as Android does and waits for its task, which starts a second later. */
    private void runMissedCallService(Intent request) throws InterruptedException {
        MissedCallJobIntentService service =
                Robolectric.buildService(MissedCallJobIntentService.class, request).create().startCommand(0, 1).get();
        // Polls at most 100 times, 50 ms apart, so about 5 seconds, idling the looper on each pass
        // until the service reports a positive stopSelf id. If that never happens the loop simply
        // ends, and the asserts that follow see whatever state exists.
        for (int i = 0; i < 100 && shadowOf(service).getStopSelfId() <= 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Robolectric's widget host, doing Android's part of an update by provider: all its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Routes the provider form to the id-array form for every widget id the provider owns,
            // so widgets the test created receive the views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void serviceNotifiesRedrawsTheWidgetAndArmsTheReminder() throws Exception {
        contactNamed("Alice");
        // Missed calls were last seen an hour ago, so a call from one minute ago counts as new;
        // voicemails are marked seen now.
        prefs.edit().putLong("missed_calls_seen_date", System.currentTimeMillis() - 3600000)
                .putLong("voicemails_seen_date", System.currentTimeMillis()).commit();
        TelephonyReceiver.setCachedCalls(new ArrayList<CallItem>(Arrays.asList(
                Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "5551234567", "Alice", "", 1))));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Registers one widget for the CallAlertData provider with the main layout; its id is
        // passed to the service.
        int widget = shadowOf(widgets).createWidget(CallAlertData.class, R.layout.main);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A MissedCallJobIntentService job is already pending before the service is run by hand.
        assertNotNull(jobs.getPendingJob(MissedCallJobIntentService.JOB_ID));

        runMissedCallService(new Intent(app, MissedCallJobIntentService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));

        Notification notification = shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID_MISSED_CALL);
        // The notification text names the caller, resolved through the contacts provider, and is
        // followed by " at ".
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("Alice at "));
        TextView count = shadowOf(widgets).getViewFor(widget).findViewById(R.id.txtCount);
        assertEquals("1", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        // The service must have sent VoiceMailWaitingReceiver an explicit broadcast with
        // missed_call true, which is what arms the reminder.
        assertTrue(lastBroadcastTo(VoiceMailWaitingReceiver.class).getBooleanExtra("missed_call", false));

        // Clicking the widget's root view must open MissedCallsActivity with the widget refresh
        // action.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MissedCallsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CallAlertData.ACTION_WIDGET_REFRESH, opened.getAction());

        // A call with an empty number and an empty name is shown as "Unknown number".
        TelephonyReceiver.setCachedCalls(new ArrayList<CallItem>(Arrays.asList(
                Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "", "", "", 1))));
        runMissedCallService(new Intent(app, MissedCallJobIntentService.class));
        notification = shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID_MISSED_CALL);
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("Unknown number at "));

        // Once the seen date is now, the only cached call is older than that, so the service
        // removes the notification.
        prefs.edit().putLong("missed_calls_seen_date", System.currentTimeMillis()).commit();
        runMissedCallService(new Intent(app, MissedCallJobIntentService.class));
        assertNull(shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID_MISSED_CALL));
    }

    @Test
    public void reminderAlarmRearmsAndPlaysTheChosenTone() {
        // With a frequency of 3, the alarm must fall between now plus 180000 ms and now plus
        // 240000 ms.
        prefs.edit().putInt("frequency", 3).putInt("tone", CallAlertData.ALERT_TONE.SPROING.value)
                .putBoolean("vibrate", true).commit();
        long now = System.currentTimeMillis();
        deliver(new Intent(app, VoiceMailWaitingReceiver.class).putExtra("missed_call", true));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= now + 3 * 60000 && alarm.getTriggerAtMs() < now + 4 * 60000);
        // The chosen tone is opened by its resource name, and playback is combined with vibration
        // because vibrate is set.
        assertEquals(Fixtures.tone(app, "sproing"), shadowOf(CallAlertData.mPlayer).getDataSource());
        assertTrue(CallAlertData.mPlayer.isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Fixtures.reset gave every sound a length of 300 ms, so after one second playback has
        // ended and the player field is null again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(CallAlertData.mPlayer);

        // Firing the alarm only records a service start, so the test takes that intent and runs
        // AlarmService with it.
        alarms().fireAlarm(alarm);
        Intent fired = Fixtures.nextStartedService(app, AlarmService.class);
        Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CallAlertData.mPlayer.isPlaying());

        // With SMS alerts enabled, a request carrying the SMS request code must play the "bell"
        // tone, not the chosen sproing tone.
        prefs.edit().putBoolean("enable_sms", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class)
                .putExtra(Constants.EXTRA_REQUEST_CODE, Constants.requestCodeSms)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Fixtures.tone(app, "bell"), shadowOf(CallAlertData.mPlayer).getDataSource());
    }

    /**
     * Waits one second so that any earlier player has finished and been cleared, then sends the
     * reminder and reports whether a player now exists.
     */
    private boolean reminderPlays() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliver(new Intent(app, VoiceMailWaitingReceiver.class).putExtra("missed_call", true));
        return CallAlertData.mPlayer != null;
    }

    @Test
    public void anUnreadableChosenToneFallsBackAndFreesThePlayer() {
        // This content uri was never given media info, so the player cannot open it, and
        // R.raw.jetsons must be played instead.
        prefs.edit().putInt("tone", CallAlertData.ALERT_TONE.USER_SELECTED.value)
                .putString("user_selected_tone", "content://media/internal/audio/media/99").commit();
        assertTrue(reminderPlays());
        assertEquals(Fixtures.tone(app, R.raw.jetsons), shadowOf(CallAlertData.mPlayer).getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The player used for the substitute tone must still be released once it finishes.
        assertNull(CallAlertData.mPlayer);
    }

    /**
     * Each of four conditions must keep the reminder silent on its own: a silent ringer, zen_mode
     * 1, missed-call alerts turned off, and driving mode with alerts disabled. Each condition is
     * undone before the next is tried, and the final check proves the reminder plays again.
     */
    @Test
    public void reminderStaysQuietWhenSilencedOrTurnedOff() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(reminderPlays());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        assertFalse(reminderPlays());
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 0);
        prefs.edit().putBoolean("enable_missed_calls", false).commit();
        assertFalse(reminderPlays());
        prefs.edit().putBoolean("enable_missed_calls", true).putBoolean("alerts_disabled_while_driving", true).commit();
        // alertsEnabled is static, so the finally block restores it even if the assert fails,
        // keeping it from leaking into later tests.
        CallAlertData.alertsEnabled = false;
        try {
            assertFalse(reminderPlays());
        } finally {
            CallAlertData.alertsEnabled = true;
        }
        assertTrue(reminderPlays());
    }

    @Test
    public void cancelFromTheNotificationClearsItsAlarmAndNotification() {
        // Posts a missed-call notification and arms the call alarm, passing false for the call
        // alarm rather than the SMS one, and keeps the alarm's PendingIntent for the cancel check.
        Utils.createMissedCallNotification(notifications, app);
        Utils.setAlarm(app, false);
        ShadowAlarmManager.ScheduledAlarm callAlarm = alarms().peekNextScheduledAlarm();
        long now = System.currentTimeMillis();
        // The "delete" action, as sent when the notification is dismissed, must remove the
        // notification, cancel the alarm's PendingIntent and stamp both seen dates no earlier than
        // now.
        deliver(new Intent(app, VoiceMailWaitingReceiver.class).setAction("delete"));
        assertNull(shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID_MISSED_CALL));
        assertTrue(shadowOf(callAlarm.operation).isCanceled());
        assertTrue(prefs.getLong("missed_calls_seen_date", 0) >= now);
        assertTrue(prefs.getLong("voicemails_seen_date", 0) >= now);

        Utils.createSmsNotification(notifications, app, "Bob");
        // Passing true arms the SMS alarm, which the SMS receiver's "delete" must cancel together
        // with its notification.
        Utils.setAlarm(app, true);
        ShadowAlarmManager.ScheduledAlarm smsAlarm = alarms().peekNextScheduledAlarm();
        deliver(new Intent(app, SmsWaitingReceiver.class).setAction("delete"));
        assertNull(shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID_SMS));
        assertTrue(shadowOf(smsAlarm.operation).isCanceled());
    }

    @Test
    public void bootReloadsTheCacheAndPullsSeenDatesBackToBootTime() {
        List<CallItem> calls = new ArrayList<CallItem>();
        calls.add(Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "5551234567", "", "", 1));
        Utils.writeCallItemsToCache(app, calls);
        long now = System.currentTimeMillis();
        // Boot time is now minus the uptime, so beforeBoot lies one minute before the boot.
        long beforeBoot = now - SystemClock.elapsedRealtime() - 60000;
        // The missed-call seen date is set a minute in the future and the voicemail seen date
        // before boot, so that only the first needs pulling back.
        prefs.edit().putLong("missed_calls_seen_date", now + 60000).putLong("voicemails_seen_date", beforeBoot).commit();

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, TelephonyReceiver.getCachedCalls().size());
        // Boot must also pass ACTION_REBOOT on to SmsWaitingReceiver.
        assertEquals(Constants.ACTION_REBOOT, lastBroadcastTo(SmsWaitingReceiver.class).getAction());
        long seen = prefs.getLong("missed_calls_seen_date", 0);
        // The future date is pulled back to a time between boot, with one second of slack, and
        // now. The in-memory high-water mark must match it, while the date that was already before
        // boot stays as it was.
        assertTrue(seen <= now && seen >= now - SystemClock.elapsedRealtime() - 1000);
        assertEquals(seen, CallAlertData.missedCallHighWaterMark.getTime());
        assertEquals(beforeBoot, prefs.getLong("voicemails_seen_date", 0));
    }
}
