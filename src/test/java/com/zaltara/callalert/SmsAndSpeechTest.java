/*
 * Tests follow an SMS from the "new_sms" broadcast to SmsWaitingReceiver, which posts a
 * notification, arms a reminder alarm and requests speech. They also cover the "alarm" action that
 * rings the bell, and TextToSpeechService, which speaks only after its engine reports init and
 * later restores the music volume. setUp puts the ring stream at its maximum and keeps that
 * maximum, because expected volumes are computed relative to it. newSms advances the looper three
 * seconds so delayed work has run before any assertion.
 */
package com.zaltara.callalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmsAndSpeechTest {

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    private int maxRing;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("preferences", 0);
        Fixtures.reset(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        maxRing = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        // The ring stream at its maximum is the known starting point for the ring-relative volume
        // checks.
        audio.setStreamVolume(AudioManager.STREAM_RING, maxRing, 0);
    }

    private void newSms(String sender, String text) {
        app.sendBroadcast(new Intent(app, SmsWaitingReceiver.class).setAction("new_sms")
                .putExtra("sms_title", sender).putExtra("sms_text", text));
        // Three seconds of looper time let work the receiver schedules with a delay finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void newSmsNotifiesArmsTheAlarmAndAnnouncesTheSender() {
        prefs.edit().putBoolean("announce_sender", true).putBoolean("announce_message", true).commit();
        long before = System.currentTimeMillis();

        newSms("Bob", "See you at six");

        Notification notification = shadowOf(Utils.getNotificationManager(app)).getNotification(Constants.NOTIFICATION_ID_SMS);
        assertEquals("Missed message from Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The reminder alarm's PendingIntent carries the SMS request code.
        assertEquals(Constants.requestCodeSms, shadowOf(alarm.operation).getRequestCode());
        Intent request = Fixtures.nextStartedService(app, TextToSpeechService.class);
        assertNotNull(request);
        // The spoken date is stamped at or after the time taken before the broadcast.
        assertTrue(prefs.getLong("missed_sms_spoken_date", 0) >= before);

        ServiceController<TextToSpeechService> speech =
                Robolectric.buildService(TextToSpeechService.class, request).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing is spoken until the engine reports success. Then the sender line and the message
        // text are spoken in that order.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("[Message from Bob, See you at six]", tts.getSpokenTextList().toString());

        prefs.edit().putBoolean("announce_message", false).commit();
        newSms("Carol", "Running late");
        // The same service gets a second start command, and its spoken list is appended to. With
        // announce_message now off, only the sender line is added.
        speech.startCommand(0, 2);
        assertEquals("[Message from Bob, See you at six, Message from Carol]", tts.getSpokenTextList().toString());
        speech.destroy();
    }

    @Test
    public void anotherSmsKeepsThePendingReminderWhichRingsLoudAndRearms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        newSms("Bob", "See you at six");
        long reminder = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        newSms("Carol", "Running late");
        // A second SMS leaves the already scheduled reminder time unchanged.
        assertEquals(reminder, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        prefs.edit().putBoolean("enable_sms", true).putInt("volume", CallAlertData.ALERT_VOLUME.LOUD.value).commit();
        // The ring stream is lowered to 1, yet with LOUD stored the alarm still puts the music
        // stream at its maximum.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        Fixtures.smsReminderDue();
        app.sendBroadcast(new Intent(app, SmsWaitingReceiver.class).setAction("alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        // Handling the alarm arms a new reminder later than the first one.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > reminder);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void anUnreadableBellFallsBackFreesThePlayerAndRestoresTheVolume() {
        prefs.edit().putBoolean("enable_sms", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // The bell source built by name fails with IOException. The assertion then expects the
        // player to hold the bell built from the raw resource.
        ShadowMediaPlayer.addException(Fixtures.tone(app, "bell"), new IOException("unreadable"));
        app.sendBroadcast(new Intent(app, SmsWaitingReceiver.class).setAction("alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Fixtures.tone(app, R.raw.bell), shadowOf(CallAlertData.mPlayer).getDataSource());

        // One second later the player has been released and its static reference is null, and the
        // music volume is back at the 2 set before the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(CallAlertData.mPlayer);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A later missed-call broadcast to VoiceMailWaitingReceiver creates a new player, so
        // clearing the static player does not block later alerts.
        app.sendBroadcast(new Intent(app, VoiceMailWaitingReceiver.class).putExtra("missed_call", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(CallAlertData.mPlayer);
    }

    @Test
    public void announceOnlyInTheCarIsQuietOutOfIt() {
        prefs.edit().putBoolean("announce_sender", true).putBoolean("announce_only_in_car", true).commit();
        newSms("Bob", "See you at six");
        // With announcing limited to the car, the SMS under the fixtures starts no speech service.
        assertNull(Fixtures.nextStartedService(app, TextToSpeechService.class));
    }

    @Test
    public void speechWaitsForTheEngineAndRestoresTheMusicVolume() {
        int maxMusic = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        prefs.edit().putInt("volume", CallAlertData.ALERT_VOLUME.MEDIUM.value).commit();

        TextToSpeechService.queueMessage(app, "Hello there", 500);
        Intent request = Fixtures.nextStartedService(app, TextToSpeechService.class);
        ServiceController<TextToSpeechService> speech =
                Robolectric.buildService(TextToSpeechService.class, request).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The message is queued with a 500 delay, but nothing is spoken while the engine has not
        // reported init.
        assertNull(tts.getLastSpokenText());

        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello there", tts.getLastSpokenText());
        // MEDIUM takes half the ring maximum, rounded up by integer division, and scales it to the
        // music range. For example, a ring maximum of 7 and a music maximum of 15 give (8/2)/7 ×
        // 15 = 8.57, which truncates to 8.
        assertEquals((int) ((maxRing + 1) / 2 / (float) maxRing * maxMusic), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // After a minute of looper time, the music stream is back at its earlier level of 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        speech.destroy();
    }

    @Test
    public void anEngineErrorAsksForVoiceDataAndSpeaksNothing() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        TextToSpeechService.queueMessage(app, "Hello there", 500);
        ServiceController<TextToSpeechService> speech = Robolectric.buildService(TextToSpeechService.class,
                Fixtures.nextStartedService(app, TextToSpeechService.class)).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
        // The install intent carries FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity
        // is started from a service context.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(tts.getLastSpokenText());
        // On an engine error nothing is spoken and the music volume is never changed.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        speech.destroy();
    }
}
