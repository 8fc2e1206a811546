/*
 * Watches the status bar for the phone, voicemail and messaging apps whose package names are
 * stored in the "preferences" shared preferences, and for this app's own notifications, which it
 * tells apart by notification id. When a voicemail notification is posted it becomes a cached
 * CallItem through TelephonyReceiver.addCachedCall, and then MissedCallJobIntentService work is
 * enqueued. Messaging posts are forwarded as broadcasts to SmsWaitingReceiver. Removals move the
 * "seen" dates in preferences and the CallAlertData high-water marks forward. Static fields
 * (started, listenerConnected and the statusBarNotifications snapshot) let the static helpers
 * answer other classes without a service instance. The inner receiver answers "update_list"
 * commands by publishing the active notifications.
 */
package com.zaltara.callalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.Objects;

public class NLService extends NotificationListenerService {

    private String TAG = this.getClass().getSimpleName();
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only lives while the service
     * does.
     */
    private NLServiceReceiver nlservicereceiver;

    private NotificationManager mNotificationManager;

    /**
     * Extra key read by NLServiceReceiver; the only value it acts on is NL_COMMAND_UPDATE_LIST.
     */
    public static String NL_COMMAND = "notification_listener_command";
    public static String NL_COMMAND_UPDATE_LIST = "update_list";
    /**
     * Set true when onStartCommand gets a non-null intent, and false on "stop_service" or when the
     * request code is 0; read through isStarted.
     */
    private static boolean started;
    /**
     * Starts true and is cleared at the end of the first onCreate, so the boot-time reset of seen
     * dates runs once per process.
     */
    private static boolean reStarted = true;

    /**
     * True between onListenerConnected and onListenerDisconnected; the static helpers give up or
     * return false while it is unset.
     */
    private static boolean listenerConnected;

    /**
     * Starts as an empty array rather than null, so the helpers' loops work before any connection;
     * refreshed only on API 24 and above.
     */
    private static StatusBarNotification[] statusBarNotifications = new StatusBarNotification[]{};

    public static boolean isStarted() {
        return started;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = Utils.getNotificationManager(this);

        Utils.writeLogEntry(getApplicationContext(), "NL Service created");

        // Pulls any seen date that lies after this boot back to the boot time, in both preferences
        // and CallAlertData. Example: with now at 1,000,000 ms and elapsedRealtime at 200,000 ms,
        // boot is 800,000, so a stored 900,000 becomes 800,000. A missing key reads as 0 and is
        // never changed.
        if (reStarted) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
            Long missedCallDate = prefs.getLong("missed_calls_seen_date", 0L);
            Long voicemailCallDate = prefs.getLong("voicemails_seen_date", 0L);
            long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            Date bootTimeDate;
            if (missedCallDate > bootTime) {
                // commit writes synchronously, so the new date is on disk before the service
                // carries on.
                prefs.edit().putLong("missed_calls_seen_date", bootTime).commit();
                bootTimeDate = new Date();
                bootTimeDate.setTime(bootTime);
                CallAlertData.missedCallHighWaterMark = bootTimeDate;
            }
            if (voicemailCallDate > bootTime) {
                prefs.edit().putLong("voicemails_seen_date", bootTime).commit();
                bootTimeDate = new Date();
                bootTimeDate.setTime(bootTime);
                CallAlertData.voicemailHighWaterMark = bootTimeDate;
            }
        }

        reStarted = false;

        // Commands reach the running instance through this action, carried in the NL_COMMAND
        // extra.
        nlservicereceiver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltara.callalert.MY_NOTIFICATION_LISTENER_SERVICE");
        registerReceiver(nlservicereceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        // Defaults used for a null intent: then only the log line runs and START_REDELIVER_INTENT
        // is returned, with no state changed.
        String action = "Service Restart";
        int requestCode = -1;
        int notificationId = Constants.NOTIFICATION_ID_UNKNOWN;

        if (intent != null) {
            action = intent.getAction();
        }
        Utils.writeLogEntry(getApplicationContext(), "NL Service onStartCommand: action = " + action);
        if (intent != null) {
            // A missing extra reads as 0, which the branch near the end treats as "no request
            // code" and stops the service.
            requestCode = intent.getIntExtra(Constants.EXTRA_REQUEST_CODE, 0);
            started = true;
            String title = getApplicationContext().getString(R.string.call_alert);
            String text = getApplicationContext().getString(R.string.unknown_activity);
            int icon = R.drawable.missed_u_notify;
            // The request code chooses the text, icon and notification id; any other code keeps
            // the "unknown activity" text and NOTIFICATION_ID_UNKNOWN.
            if (requestCode == Constants.requestCodeSms) {
                text = getApplicationContext().getString(R.string.notify_missed_sms_none);
                icon = R.drawable.missed_sms;
                notificationId = Constants.NOTIFICATION_ID_SMS;
            } else if (requestCode == Constants.requestCodeCall) {
                text = getApplicationContext().getString(R.string.notify_toggle_on);
                notificationId = Constants.NOTIFICATION_ID_MISSED_CALL;
            } else if (requestCode == Constants.requestCodeTest) {
                title = getApplicationContext().getString(R.string.test_for_listener1);
                text = getApplicationContext().getString(R.string.test_for_listener2);
                notificationId = Constants.NOTIFICATION_ID_TEST;
            }
            if (action != null && action.equals("stop_service")) {
                Utils.writeLogEntry(getApplicationContext(), "   Started for: " + action);
            } else {
                Utils.writeLogEntry(getApplicationContext(), "   Started for: " + text);
            }
            Notification notification = Utils.getNotification(this, requestCode, title, text, icon);
            // On API 26 and above the notification makes the service foreground; below that it is
            // only posted under the same id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(notificationId, notification);
            } else {
                mNotificationManager.notify(notificationId, notification);
            }
        }

        // The notification above has already been posted even for "stop_service"; this branch
        // removes it, cancels alarms, clears every app notification and stops the service.
        if (intent != null &&
                "stop_service".equals(intent.getAction())) {
            started = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            NotificationManager notificationManager = Utils.getNotificationManager(getApplicationContext());
            Utils.cancelAlarms(getApplicationContext(), false);
            Utils.clearAllNotifications(getApplicationContext(), notificationManager);
            Utils.writeLogEntry(getApplicationContext(), "NL Service stopped");
            stopSelf();
        } else if (intent != null) {
            if (requestCode == 0) {
                // No request code given: drop the notification and stop again
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Flag 0 leaves the notification posted; the cancel call below then removes it
                    // by id.
                    stopForeground(0);
                }
                Utils.getNotificationManager(this).cancel(Constants.NOTIFICATION_ID_UNKNOWN);
                stopSelf();
                started = false;
            }
        }
        // If the process is killed, the last intent is delivered again, so its request code is
        // handled again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(nlservicereceiver);
    }

    /**
     * Gives callers in the same process a handle to this service instance.
     */
    public class ServiceBinder extends Binder {
        NLService getService() {
            return NLService.this;
        }
    }

    /**
     * The snapshot is taken and listenerConnected set before the pending-voicemail check, because
     * that check reads both and does nothing while disconnected.
     */
    @Override
    public void onListenerConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            statusBarNotifications = getActiveNotifications();
        }
        Log.d(TAG, "Listener connected");
        Utils.writeLogEntry(getApplicationContext(), "NLService onListenerConnected");
        listenerConnected = true;
        NLService.checkForPendingVoicemailNotification(getApplicationContext());
    }

    @Override
    public void onListenerDisconnected() {
        // Emptying the snapshot makes isNotificationActive and getLatestSBN report nothing until
        // the listener reconnects; on API 24 and above a rebind is requested.
        listenerConnected = false;
        statusBarNotifications = new StatusBarNotification[]{};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ComponentName componentName = new ComponentName(this, NLService.class);
            requestRebind(componentName);
        }
        Utils.writeLogEntry(getApplicationContext(), "NLService onListenerDisconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Context context = getApplicationContext();
        Log.i(TAG, "**********  onNotificationPosted");
        Log.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            statusBarNotifications = getActiveNotifications();
        }

        // In the TEST branch this means getActiveNotifications succeeded; in the REBOOT branch it
        // means a voicemail notification was found.
        boolean result = false;
        SharedPreferences prefs = context.getSharedPreferences("preferences", MODE_PRIVATE);
        String phoneApp = prefs.getString("phone_app", "");
        boolean phoneDisabled = prefs.getBoolean("phone_app_disabled", false);
        String vmApp = prefs.getString("voicemail_app", "");
        boolean vmDisabled = prefs.getBoolean("voicemail_app_disabled", false);
        String messagingApp = prefs.getString("messaging_app", "");
        boolean messagingDisabled = prefs.getBoolean("messaging_app_disabled", false);

        // Branches are checked in order and the first match wins, so a package set as both phone
        // and voicemail app is treated only as phone. A disabled flag skips its branch.
        if (!phoneDisabled && sbn.getPackageName().equals(phoneApp)) {
            Utils.writeLogEntry(context, "onNotificationPosted: " + sbn.getPackageName() + " New Phone Call");
            // No-op and let phone app handle it
        } else if (!vmDisabled && sbn.getPackageName().equals(vmApp)) {
            Utils.writeLogEntry(context, "onNotificationPosted: " + sbn.getPackageName() + " New Voicemail arrived");
            Notification notification = sbn.getNotification();
            Bundle extras = notification.extras; // API Level 19
            // Objects.toString with a null default gives null when the extra is absent, so the
            // caller name and message text can be null.
            String title = Objects.toString(extras.get(Notification.EXTRA_TITLE), null);
            String text = Objects.toString(extras.get(Notification.EXTRA_TEXT), null);
            // The call is dated with the notification's post time and has no phone number.
            CallItem callItem = new CallItem("", new Date(sbn.getPostTime()));
            callItem.setCallType(CallItem.CALL_TYPE_VOICE_MAIL);
            callItem.setMessageText(text);
            callItem.setCallerName(title);
            callItem.setHasPhoneNumber(false);
            // The item is cached first so the enqueued job can find it.
            TelephonyReceiver.addCachedCall(context, callItem);
            Intent intent = new Intent(context, MissedCallJobIntentService.class);
            MissedCallJobIntentService.enqueueWork(context, intent);
        } else if (!messagingDisabled && sbn.getPackageName().equals(messagingApp)) {
            Utils.writeLogEntry(context, "onNotificationPosted: " + sbn.getPackageName() + " New Message arrived");
            Notification notification = sbn.getNotification();
            Bundle extras = notification.extras; // API Level 19
            String title = Objects.toString(extras.get(Notification.EXTRA_TITLE), null);
            String text = Objects.toString(extras.get(Notification.EXTRA_TEXT), null);
            // An explicit broadcast to SmsWaitingReceiver with action "new_sms"; the title and
            // text travel as sms_title and sms_text.
            Intent i = new Intent(getApplicationContext(), SmsWaitingReceiver.class);
            i.putExtra("sms_title", title);
            i.putExtra("sms_text", text);
            i.setAction("new_sms");
            getApplicationContext().sendBroadcast(i);
        } else if (sbn.getPackageName().equals("com.zaltara.callalert")) {
            if (sbn.getId() == Constants.NOTIFICATION_ID_TEST) {
                Utils.writeLogEntry(context, "onNotificationPosted: " + sbn.getPackageName() + " Id: TEST");
                // If listing active notifications throws, result stays false and
                // voicemail_configured is not written. Alarms and notifications are still cleared,
                // and the refresh broadcast is still sent.
                try {
                    getActiveNotifications();
                    result = true;
                } catch (Exception e) {
                }
                if (result) {
                    prefs.edit().putBoolean("voicemail_configured", true).commit();
                }
                Utils.cancelAlarms(getApplicationContext(), true);
                Utils.clearAllNotifications(getApplicationContext(), mNotificationManager);
                Intent intent = new Intent("new_call_or_voicemail");
                // A local broadcast, so only receivers in this process registered for
                // "new_call_or_voicemail" get it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } else if (sbn.getId() == Constants.NOTIFICATION_ID_REBOOT) {
                Utils.writeLogEntry(context, "onNotificationPosted: " + sbn.getPackageName() + " Id: REBOOT");
                // Stays null if listing throws, and then nothing is scanned or logged.
                StatusBarNotification[] currentNotifications = null;
                try {
                    currentNotifications = getActiveNotifications();
                } catch (Exception e) {
                }
                // See if there is already a vm message that we missed.
                if (currentNotifications != null) {
                    String status = "No voice mail found.";
                    // Only the first voicemail-app notification is cached (break). Null title or
                    // text becomes "" here, unlike the posted-voicemail branch.
                    for (int j = 0; j < currentNotifications.length; j++) {
                        StatusBarNotification lastSBN = currentNotifications[j];
                        if (!vmDisabled && lastSBN.getPackageName().equals(vmApp)) {
                            Notification notification = lastSBN.getNotification();
                            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
                            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                            CallItem callItem = new CallItem("", new Date(lastSBN.getPostTime()));
                            callItem.setCallType(CallItem.CALL_TYPE_VOICE_MAIL);
                            callItem.setMessageText(text != null ? text.toString() : "");
                            callItem.setCallerName(title != null ? title.toString() : "");
                            callItem.setHasPhoneNumber(false);
                            TelephonyReceiver.addCachedCall(context, callItem);
                            status = "Found voice mail pending";
                            result = true;
                            break;
                        }
                    }
                    // The job is enqueued only when a voicemail was found, but the status is
                    // logged either way.
                    if (result) {
                        Intent i = new Intent(context, MissedCallJobIntentService.class);
                        MissedCallJobIntentService.enqueueWork(context, i);
                        Log.i(TAG, status);
                    }
                    Utils.writeLogEntry(context, "Reboot Status: " + status);
                }
            } else if (sbn.getId() == Constants.NOTIFICATION_ID_MISSED_CALL) {
                Utils.writeLogEntry(context, "onNotificationPosted: " + sbn.getPackageName() + " MISSED CALL notification received");
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(TAG, "********** onNOtificationRemoved");
        Log.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            statusBarNotifications = getActiveNotifications();
        }

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("preferences", MODE_PRIVATE);
        String phoneApp = prefs.getString("phone_app", "");
        String vmApp = prefs.getString("voicemail_app", "");
        String messagingApp = prefs.getString("messaging_app", "");

        // Removal branches ignore the disabled flags and match on package name alone.
        if (sbn.getPackageName().equals(phoneApp)) {
            Utils.writeLogEntry(context, "onNotificationPosted: " + sbn.getPackageName() + " New Phone Call");
            // Removing the phone app's notification marks missed calls as seen now. apply writes
            // in the background, while the in-memory mark changes at once.
            Date date = new Date();
            prefs.edit().putLong("missed_calls_seen_date", date.getTime()).apply();
            CallAlertData.missedCallHighWaterMark = date;
            Intent intent = new Intent(context, MissedCallJobIntentService.class);
            MissedCallJobIntentService.enqueueWork(context, intent);
        } else if (sbn.getPackageName().equals(vmApp)) {
            Utils.writeLogEntry(context, "onNotificationRemoved: " + sbn.getPackageName() + " Voicemail notification removed");
            Date date = new Date();
            // commit, unlike the apply calls elsewhere in this method, writes before the job is
            // enqueued.
            prefs.edit().putLong("voicemails_seen_date", date.getTime()).commit();
            CallAlertData.voicemailHighWaterMark = date;
            Intent intent = new Intent(context, MissedCallJobIntentService.class);
            MissedCallJobIntentService.enqueueWork(context, intent);

        } else if (sbn.getPackageName().equals(messagingApp)) {
            Utils.writeLogEntry(context, "onNotificationRemoved: " + sbn.getPackageName() + " Message notification removed");
            // The Handler posts to the calling thread's Looper; the "delete" broadcast goes out
            // 100 ms after the removal.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent i = new Intent(getApplicationContext(), SmsWaitingReceiver.class);
                    i.setAction("delete");
                    getApplicationContext().sendBroadcast(i);
                }
            }, 100);
        } else if (sbn.getPackageName().equals("com.zaltara.callalert")) {
            if (sbn.getId() == Constants.NOTIFICATION_ID_TEST) {
                Utils.writeLogEntry(context, "onNotificationRemoved: " + sbn.getPackageName() + " TEST notification removed");
            } else if (sbn.getId() == Constants.NOTIFICATION_ID_REBOOT) {
                Utils.writeLogEntry(context, "onNotificationRemoved: " + sbn.getPackageName() + " REBOOT notification removed");
                Intent i = new Intent(context, MissedCallJobIntentService.class);
                MissedCallJobIntentService.enqueueWork(context, i);
            } else if (sbn.getId() == Constants.NOTIFICATION_ID_MISSED_CALL) {
                Utils.writeLogEntry(context, "onNotificationRemoved: " + sbn.getPackageName() + " MISSED CALL notification removed");
                // Both the missed-call and voicemail seen dates get the same timestamp, so
                // dismissing the app's missed-call notification marks both as seen.
                Date date = new Date();
                prefs.edit().putLong("missed_calls_seen_date", date.getTime()).apply();
                prefs.edit().putLong("voicemails_seen_date", date.getTime()).apply();
                CallAlertData.missedCallHighWaterMark = date;
                CallAlertData.voicemailHighWaterMark = date;
                Intent i = new Intent(context, MissedCallJobIntentService.class);
                MissedCallJobIntentService.enqueueWork(context, i);
            } else if (sbn.getId() == Constants.NOTIFICATION_ID_SMS) {
                Utils.writeLogEntry(context, "onNotificationRemoved: " + sbn.getPackageName() + " SMS notification removed");
                // Both the seen and spoken SMS dates are moved to now before SmsWaitingReceiver is
                // told to delete.
                Date date = new Date();
                prefs.edit().putLong("missed_sms_seen_date", date.getTime()).apply();
                prefs.edit().putLong("missed_sms_spoken_date", date.getTime()).apply();
                Intent intent = new Intent(context, SmsWaitingReceiver.class);
                intent.setAction("delete");
                sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(context, SmsWaitingReceiver.class);
            context.startService(intent);
        }
    }

    /**
     * Scans the snapshot, not the live list, so it only sees what the last refresh captured. It
     * caches the first voicemail-app notification, dated now rather than at its post time, and
     * enqueues the job. Nothing happens while disconnected.
     */
    public static void checkForPendingVoicemailNotification(Context context) {
        if (listenerConnected) {
            SharedPreferences prefs = context.getSharedPreferences("preferences", MODE_PRIVATE);
            String vmApp = prefs.getString("voicemail_app", "");
            boolean vmDisabled = prefs.getBoolean("voicemail_app_disabled", false);
            for (int i = 0; i < NLService.statusBarNotifications.length; i++) {
                StatusBarNotification sbn = NLService.statusBarNotifications[i];
                if (!vmDisabled && sbn.getPackageName().equals(vmApp)) {
                    Utils.writeLogEntry(context, "onNotificationPosted: " + sbn.getPackageName() + " Voicemail notification already posted");
                    Notification notification = sbn.getNotification();
                    String title = "";
                    String text = "";
                    // The nested try blocks mean a failure reading the text still keeps a title
                    // that was already read. A missing extra sets the field to null, replacing the
                    // "" default.
                    if (notification != null && notification.extras != null) {
                        try {
                            title = Objects.toString(notification.extras.get(Notification.EXTRA_TITLE), null);
                            try {
                                text = Objects.toString(notification.extras.get(Notification.EXTRA_TEXT), null);
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }
                    CallItem callItem = new CallItem("", new Date(System.currentTimeMillis()));
                    callItem.setMessageText(text);
                    callItem.setCallerName(title);
                    callItem.setCallType(CallItem.CALL_TYPE_VOICE_MAIL);
                    callItem.setHasPhoneNumber(false);
                    TelephonyReceiver.addCachedCall(context, callItem);
                    Intent intent = new Intent(context, MissedCallJobIntentService.class);
                    MissedCallJobIntentService.enqueueWork(context, intent);
                    break;
                }
            }
        }
    }

    /**
     * Returns entry 0 of the snapshot, in the order getActiveNotifications gave it, or null when
     * the snapshot is empty.
     */
    public static StatusBarNotification getLatestSBN() {
        StatusBarNotification result = null;
        if (statusBarNotifications != null && statusBarNotifications.length > 0) {
            result = statusBarNotifications[0];
        }
        return result;
    }

    /**
     * True when any snapshot entry comes from the package. The loop does not stop at the first
     * match, but the result is the same.
     */
    public static boolean isNotificationActive(String packageName) {
        if (!listenerConnected) {
            return false;
        }
        boolean result = false;
        for (int i = 0; i < statusBarNotifications.length; i++) {
            if (statusBarNotifications[i].getPackageName().equals(packageName)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Logs each command. For update_list it copies the active notifications into
     * CallAlertData.notificationList, then broadcasts three intents whose extra tells receivers
     * whether that copy succeeded.
     */
    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = "No command";
            if (intent != null) {
                if (intent.getStringExtra(NL_COMMAND) != null) {
                    command = intent.getStringExtra(NL_COMMAND);
                }
            }
            Utils.writeLogEntry(getApplicationContext(), "NLServiceReceiver: " + command);
            if (intent != null) {
                if (intent.getStringExtra(NL_COMMAND) != null) {
                    if (intent.getStringExtra(NL_COMMAND).equals(NL_COMMAND_UPDATE_LIST)) {
                        boolean listUpdated = false;
                        try {
                            // If this throws, notificationList keeps its earlier value and
                            // listUpdated stays false.
                            CallAlertData.notificationList =  NLService.this.getActiveNotifications();
                            listUpdated = true;
                        } catch (Exception e) {
                            Utils.writeLogEntry(getApplicationContext(), "NLServiceReceiver: getActiveNotifications failed: " + e.getMessage());
                        }
                        // Tell the voicemail listener that the latest list of notifications can be fetched
                        Intent i = new Intent("com.zaltara.callalert.MY_NOTIFICATION_LISTENER");
                        i.putExtra(SetupVoiceMailAlert.VOICE_MAIL_ALERT_LIST_UPDATED, listUpdated);
                        sendBroadcast(i);
                        // Same for the messaging listener
                        i = new Intent("com.zaltara.callalert.MY_MESSAGING_NOTIFICATION_LISTENER");
                        i.putExtra(SetupMessagingAlert.MESSAGING_ALERT_LIST_UPDATED, listUpdated);
                        sendBroadcast(i);
                        // Same for the phone listener
                        i = new Intent("com.zaltara.callalert.MY_PHONE_NOTIFICATION_LISTENER");
                        i.putExtra(SetupMessagingAlert.MESSAGING_ALERT_LIST_UPDATED, listUpdated);
                        sendBroadcast(i);
                    }
                }
            }
        }
    }
}
