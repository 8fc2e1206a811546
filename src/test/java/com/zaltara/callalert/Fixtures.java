package com.zaltara.callalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/** What the tests share: a fresh app, the tones, a call, another app, notification access. */
final class Fixtures {

    /**
     * Clears what an earlier test left in static fields: the app's call cache, player and speech
     * queue, and the support library's singletons, which hold the earlier test's context and
     * receivers. Then tells
     * Robolectric's media player the length of each sound file in res/raw, as a device reads it
     * from the file: it plays only the sources that it is told of.
     */
    static void reset(Context context) throws ReflectiveOperationException {
        TelephonyReceiver.setCachedCalls(null);
        staticField(Utils.class, "nextSmsAlarmTime").setLong(null, -1);
        CallAlertData.mPlayer = null;
        CallAlertData.voiceMailWaitingServiceRunning = false;
        CallAlertData.smsWaitingServiceRunning = false;
        CallAlertData.alertsEnabled = true;
        clearStatic(TextToSpeechService.class, "mTts");
        ((Collection<?>) staticField(TextToSpeechService.class, "messageQueue").get(null)).clear();
        clearStatic(LocalBroadcastManager.class, "mInstance");
        ((Map<?, ?>) staticField(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
        for (Field tone : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(tone(context, tone.getName()), new ShadowMediaPlayer.MediaInfo(300, 0));
            ShadowMediaPlayer.addMediaInfo(tone(context, tone.getInt(null)), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    /** The pending SMS reminder's time as come: the app reads the wall clock, which tests don't move. */
    static void smsReminderDue() throws ReflectiveOperationException {
        staticField(Utils.class, "nextSmsAlarmTime").setLong(null, System.currentTimeMillis() - 1);
    }

    private static Field staticField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        staticField(owner, name).set(null, null);
    }

    /** A sound as the receivers open it, by name, or as MediaPlayer.create opens it, by id. */
    static DataSource tone(Context context, Object nameOrId) {
        return DataSource.toDataSource("android.resource://" + context.getPackageName()
                + (nameOrId instanceof String ? "/raw/" : "/") + nameOrId);
    }

    static CallItem call(int type, String number, String name, String text, long minutesAgo) {
        CallItem item = new CallItem(number, new Date(System.currentTimeMillis() - minutesAgo * 60000));
        item.setCallType(type);
        item.setCallerName(name);
        item.setMessageText(text);
        return item;
    }

    /** The next start of the given service that the app asked Android for, or null. */
    static Intent nextStartedService(Context context, Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf((Application) context).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Whether a list row's text is set in bold, as the adapters mark what is new. */
    static boolean isBold(TextView view) {
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** Another app with a launcher screen. */
    static void installLauncherApp(Context context, String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(launcher);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
    }

    /** Notification access as the system reports it once the user has enabled it. */
    static void enableListenerAccess(Context context) {
        Utils.isNotificationListeningEnabled(context);
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                "com.zaltara.callalert/com.zaltara.callalert.NLService");
    }
}
