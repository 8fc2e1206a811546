/*
 * Robolectric tests drive NLService the way the system does and check where each kind of
 * notification ends up. Voicemail posts become rows in TelephonyReceiver's call cache and queue
 * MissedCallJobIntentService. Messaging posts are rebroadcast to SmsWaitingReceiver. The app's own
 * test and reboot posts set the configured flag or rescan the active notifications. A stop action
 * ends the service. setUp stores the voicemail and messaging package names before creating the
 * service, and tearDown destroys it, so each test starts with a new instance.
 */
package com.zaltara.callalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so tearDown can destroy the same instance that the tests post to.
     */
    private ServiceController<NLService> controller;
    private NLService listener;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.reset(app);
        prefs = app.getSharedPreferences("preferences", 0);
        // Both package names are committed before the service is created, so they are already
        // stored when it handles its first post.
        prefs.edit().putString("voicemail_app", "com.example.voicemail")
                .putString("messaging_app", "com.example.sms").commit();
        controller = Robolectric.buildService(NLService.class).create();
        listener = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Posts a notification as the system shows it to the listener. */
    private StatusBarNotification post(String packageName, int id, CharSequence title, CharSequence text) {
        Notification notification = new Notification.Builder(app, "channel")
                .setContentTitle(title).setContentText(text).build();
        // The shadow only returns a key, so the loop looks up the StatusBarNotification that the
        // service itself reports as active and delivers that object to onNotificationPosted. If
        // the key is not found, the test fails with the key as the message.
        String key = shadowOf(listener).addActiveNotification(packageName, id, notification);
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                listener.onNotificationPosted(sbn);
                return sbn;
            }
        }
        throw new AssertionError(key);
    }

    /** Text in bold, as messaging apps often show a sender. */
    private static CharSequence styled(String text) {
        SpannableString styled = new SpannableString(text);
        // The span covers the whole text. The tests compare against plain Strings, so they show
        // that the service reads the text without its styling.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
        return styled;
    }

    private boolean missedCallServiceEnqueued() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A job pending under the service's JOB_ID counts as proof that the service was enqueued.
        return jobs.getPendingJob(MissedCallJobIntentService.JOB_ID) != null;
    }

    @Test
    public void voicemailNotificationBecomesAVoicemailRowAndItsRemovalIsSeen() {
        StatusBarNotification sbn = post("com.example.voicemail", 7, "Voicemail", styled("From 555-1234"));

        // The voicemail row is expected to be the first entry in the static cache that
        // Fixtures.reset leaves behind.
        CallItem row = TelephonyReceiver.getCachedCalls().get(0);
        assertTrue(row.isVoiceMailNotification());
        assertEquals("From 555-1234", row.getMessageText());
        assertTrue(missedCallServiceEnqueued());

        // The time is taken before the removal, so the seen date written on removal must be equal
        // to or later than it.
        long now = System.currentTimeMillis();
        listener.onNotificationRemoved(sbn);
        assertTrue(prefs.getLong("voicemails_seen_date", 0) >= now);
    }

    @Test
    public void messagingNotificationGoesToTheSmsReceiver() {
        post("com.example.sms", 8, styled("Bob"), styled("See you at six"));

        // Index 0 relies on no other broadcast having been sent since setUp.
        Intent sms = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(SmsWaitingReceiver.class.getName(), sms.getComponent().getClassName());
        assertEquals("new_sms", sms.getAction());
        assertEquals("Bob", sms.getStringExtra("sms_title"));
        assertEquals("See you at six", sms.getStringExtra("sms_text"));
    }

    @Test
    public void ownTestAndRebootNotificationsConfigureAndPickUpVoicemail() {
        // The post comes from the app's own package with its test id and empty text.
        post("com.zaltara.callalert", Constants.NOTIFICATION_ID_TEST, "test", "");
        assertTrue(prefs.getBoolean("voicemail_configured", false));

        // This notification is only made active and is never posted, so it can reach the call
        // cache only through the service's scan when the reboot notification arrives.
        shadowOf(listener).addActiveNotification("com.example.voicemail", 9,
                new Notification.Builder(app, "channel").setContentTitle("Voicemail").setContentText("Pending").build());
        post("com.zaltara.callalert", Constants.NOTIFICATION_ID_REBOOT, "reboot", "");
        assertEquals("Pending", TelephonyReceiver.getCachedCalls().get(0).getMessageText());
        assertTrue(missedCallServiceEnqueued());
    }

    @Test
    public void stopServiceStopsTheListener() {
        // A start carrying the call request code marks the service as started.
        controller.withIntent(new Intent(app, NLService.class).putExtra(Constants.EXTRA_REQUEST_CODE, Constants.requestCodeCall))
                .startCommand(0, 1);
        assertTrue(NLService.isStarted());
        controller.withIntent(new Intent(app, NLService.class).setAction("stop_service")).startCommand(0, 2);
        // The main looper is drained first, so any work the stop posts to the main thread has run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NLService.isStarted());
        assertTrue(shadowOf(listener).isStoppedBySelf());
    }
}
