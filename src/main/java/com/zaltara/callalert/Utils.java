/*
 * Static helpers for a missed-call and SMS alert app. They build and post the missed-call, SMS and
 * test notifications, look up contact names and format numbers, schedule and cancel the alarms
 * that drive AlarmService, and start or stop NLService. They also keep a rolling log and crash
 * traces on external storage, track whether the phone is in a vehicle, and save recent call items
 * as XML in the cache directory. Shared state lives in static fields here and in CallAlertData
 * (seen high-water marks, the cached call list, the media player and the alert flag), so
 * getMissedCallsCount must run before getCachedMissedCallsCount gives current counts, and clearing
 * notifications moves the marks forward. On Android 8.0 and later, getNotificationManager creates
 * the channel that getNotification posts to, so it should be called before any notification is
 * built.
 */
package com.zaltara.callalert;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All state here is static, so it is shared by every caller in the process and is lost when the
 * process dies; only the preference values and files outlive it.
 */
public class Utils {
    /**
     * Settings.Secure key whose value is a colon-separated list of flattened component names for
     * the enabled notification listeners.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    /**
     * Evaluated once at class load; it selects the E.164 formatting path in
     * createToggleNotification and getFormattedPhoneNumber.
     */
    final static boolean isLolliPop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Time in epoch milliseconds of the pending SMS alarm, or -1 when none is recorded; setAlarm
     * reads it to avoid pushing an earlier SMS alarm back, and the cancel methods reset it.
     */
    private static long nextSmsAlarmTime = -1;
    /**
     * Size in bytes above which appendToFile renames the log to its "_old" name.
     */
    private static int maxLogFileSize = 50000;
    /**
     * Set by setUpStackTracing once the stacktraces folder exists; CustomExceptionHandler writes a
     * trace only while it is true.
     */
    private static boolean mStackTracingEnabled = false;
    /**
     * Read by isInVehicle and set by setInVehicle.
     */
    private static boolean currentlyInVehicle = false;
    private static boolean wasInVehicle = false;
    /**
     * Name of the XML file in the app cache directory used by writeCallItemsToCache and
     * readCallItemsFromCache.
     */
    private static String callItemsCacheFileName = "callitems.xml";

    /**
     * Strips every non-digit and, for a bare 10-digit number, adds a leading country code of 1.
     * For example, "(555) 123-4567" becomes "5551234567" and then "15551234567", while
     * "0123456789" is left as is because it starts with 0. A null input gives an empty string.
     */
    public static String normalizePhoneNumber(String rawNumber){
        if(rawNumber == null)
            return "";

        // The pattern matches runs of non-digits, including empty runs, so all that remains is the
        // digits in their original order.
        String number = rawNumber.replaceAll("([^0-9])*","");
        if(number.length() == 10 && !number.startsWith("1") && !number.startsWith("0")){
            number = "1"+number;
        }
        return number;

    }
    @SuppressLint("NewApi")
     public static void createToggleNotification(NotificationManager mNotifyMgr, Context context, CallItem callItem){
        CharSequence contentTitle = context.getText(R.string.notify_toggle_on);
        CharSequence contentText = "";
        CharSequence scam = null;
        if(callItem != null){
            Long ts = callItem.getCallDate().getTime();
            String phoneNumber = callItem.getPhoneNumber();
            // An empty number or "?" is shown as the unknown-number string instead of being
            // formatted.
            if(phoneNumber != null && !phoneNumber.equals("") && !phoneNumber.equals("?")) {
                if (Utils.isLolliPop){
                    // formatNumberToE164 returns null for a number it cannot parse, in which case
                    // the raw number is kept.
                    String normalizedNumber = PhoneNumberUtils.formatNumberToE164(phoneNumber, "US");
                    if(normalizedNumber != null)
                        phoneNumber = normalizedNumber;
                }
                else
                    phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }
            else
                phoneNumber = context.getString(R.string.unknown_number);
            String callerName = callItem.getCallerName();
            if (callerName == null) {
                callerName = "?";
            }
            String tsString = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ts));
            // With no known name (null becomes "?"), the formatted number takes the name's place
            // in the same message template.
            if(callerName.equals("?") || callerName.equals(""))
                contentText = context.getString(R.string.notify_toggle_on_ext2,phoneNumber, tsString);
            else
                contentText = context.getString(R.string.notify_toggle_on_ext2,callerName, tsString);

            boolean bScam = callItem.isPossibleScam();
            if( bScam){
                scam = context.getResources().getString(R.string.caution_scam);
            }

            // A possible scam is flagged by appending " - " and the caution string to the text.
            if(scam != null)
                contentText = contentText + " - " + scam;
        }

        createMissedCallNotification(mNotifyMgr, context, contentTitle.toString(), contentText.toString(), R.drawable.missed_u_notify);

    }

    /**
     * Removes the SMS notification and records the current time as both the seen and the spoken
     * time for missed SMS, so messages up to now count as handled.
     */
    public static void clearSmsNotifications(Context context, NotificationManager notificationManager){
        notificationManager.cancel(Constants.NOTIFICATION_ID_SMS);
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Date curDate = new Date();
        // Each putLong uses its own editor with asynchronous apply; the two writes are not one
        // atomic update.
        pref.edit().putLong("missed_sms_seen_date", curDate.getTime()).apply();
        pref.edit().putLong("missed_sms_spoken_date", curDate.getTime()).apply();
        Utils.writeLogEntry(context, "Cancel sms notification");
    }

    /**
     * Removes the missed-call notification and moves the call and voicemail seen times to now,
     * both in preferences and in the in-memory marks, so getCachedMissedCallsCount stops counting
     * entries up to this moment.
     */
    public static void clearCallNotifications(Context context, NotificationManager notificationManager){
                notificationManager.cancel(Constants.NOTIFICATION_ID_MISSED_CALL);
                SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                Date curDate = new Date();
                pref.edit().putLong("missed_calls_seen_date", curDate.getTime()).apply();
                pref.edit().putLong("voicemails_seen_date", curDate.getTime()).apply();

                // Updating the marks directly keeps the cached count correct without waiting for
                // getMissedCallsCount to reload them from preferences.
                CallAlertData.missedCallHighWaterMark = curDate;
                CallAlertData.voicemailHighWaterMark = curDate;

        Utils.writeLogEntry(context, "Cancel call notification");
    }

    /**
     * Cancels every notification of the app and resets all four seen timestamps to the same
     * instant, combining the effects of the SMS and call clear methods.
     */
    public static void clearAllNotifications(Context context, NotificationManager notificationManager){
        notificationManager.cancelAll();
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Date curDate = new Date();
        pref.edit().putLong("missed_calls_seen_date", curDate.getTime()).apply();
        pref.edit().putLong("missed_sms_seen_date", curDate.getTime()).apply();
        pref.edit().putLong("missed_sms_spoken_date", curDate.getTime()).apply();
        pref.edit().putLong("voicemails_seen_date", curDate.getTime()).apply();

        CallAlertData.missedCallHighWaterMark = curDate;
        CallAlertData.voicemailHighWaterMark = curDate;

        Utils.writeLogEntry(context, "Cancel all notifications");
    }

    /**
     * Posts the default missed-call notification, with the app name as title and the toggle-on
     * text, and returns it.
     */
    public static Notification createMissedCallNotification(NotificationManager mNotifyMgr, Context context){
        return createMissedCallNotification(mNotifyMgr, context, context.getString(R.string.call_alert), context.getText(R.string.notify_toggle_on).toString(), R.drawable.missed_u_notify);

    }

    /**
     * Builds the notification with the call request code and posts it under the missed-call ID, so
     * a new post replaces the previous missed-call notification rather than adding another.
     */
    public static Notification createMissedCallNotification(NotificationManager mNotifyMgr, Context context, String contentTitle, String contentText, int icon){
            Notification notice = getNotification(context, Constants.requestCodeCall, contentTitle, contentText, icon);
            mNotifyMgr.notify(Constants.NOTIFICATION_ID_MISSED_CALL, notice);


        return notice;
    }

    /**
     * Posts the SMS notification; the title names the sender when one is given and otherwise uses
     * the generic no-sender string.
     */
    public static void createSmsNotification(NotificationManager mNotifyMgr, Context context, String smsSender){
        String contentTitle = context.getString(R.string.notify_missed_sms_none);
        if(smsSender != null && !smsSender.equals(""))
            contentTitle = context.getString(R.string.notify_missed_sms1, smsSender);
        String contentText = context.getText(R.string.notify_missed_sms_active).toString();

        Notification notice = getNotification(context, Constants.requestCodeSms, contentTitle, contentText, R.drawable.missed_sms);
        mNotifyMgr.notify(Constants.NOTIFICATION_ID_SMS, notice);
    }

    /**
     * Builds a notification whose tap opens an activity and whose cancel action sends a "delete"
     * broadcast, both tagged with the request code. By default the tap opens MissedCallsActivity
     * and the broadcast goes to VoiceMailWaitingReceiver. SMS requests switch the receiver to
     * SmsWaitingReceiver, and test requests switch the tap target to
     * EnableNotificationListenerActivity.
     */
    public static Notification getNotification(Context context, int request, String contentTitle, String contentText, int icon){
        Intent activityIntent = new Intent(context, MissedCallsActivity.class);
        Intent intent = new Intent(context, VoiceMailWaitingReceiver.class);

        if(request == Constants.requestCodeSms)
        {
            activityIntent = new Intent(context, MissedCallsActivity.class);
            intent = new Intent(context, SmsWaitingReceiver.class);
            Utils.writeLogEntry(context, "Created SMS notification: " + contentText);
        }
        else if(request == Constants.requestCodeTest) {
            activityIntent = new Intent(context, EnableNotificationListenerActivity.class);
            Utils.writeLogEntry(context, "Created Test notification: " + contentTitle + " / " + contentText);
        }

        Long when = System.currentTimeMillis();

        activityIntent.putExtra(Constants.EXTRA_REQUEST_CODE, request);
        // Using the request code as the PendingIntent request code keeps the call, SMS and test
        // tap intents apart, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, request,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        intent.setAction("delete");
        intent.putExtra(Constants.EXTRA_REQUEST_CODE, request);
        // Extras do not distinguish PendingIntents and this one always uses request code 0, so
        // FLAG_CANCEL_CURRENT drops any earlier delete intent for the same receiver and installs
        // one carrying the new request code.
        PendingIntent piDelete = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = null;
        // On Android 8.0 and later the builder needs a channel ID; the channel with this ID is
        // created in getNotificationManager.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, "call_alert_channel_01")
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(icon)
                    .setOngoing(false)
                    .setWhen(when)
                    .setContentIntent(contentIntent)
                    .addAction(new Notification.Action(R.drawable.ic_delete_black_24dp,
                            context.getString(R.string.cancelAlert),
                            piDelete))
                    .build();
        }
        else
        {
            notification = new Notification.Builder(context)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(icon)
                    .setOngoing(false)
                    .setWhen(when)
                    .setContentIntent(contentIntent)
                    .addAction(new Notification.Action(R.drawable.ic_delete_black_24dp,
                            context.getString(R.string.cancelAlert),
                            piDelete))
                    .build();
        }

        return notification;
    }

    /**
     * Looks up the display name of the first contact matching the number. It returns null when the
     * contacts permission is missing, the query returns no cursor, no row matches, or the query
     * throws; failures are logged.
     */
    public static String getContactName(Context context, String number) {
        String name = null;
        if(Utils.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            try {
                Cursor cursor = cr.query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                String contactName = null;
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }

                // The cursor is closed only on the normal path; an exception thrown after the
                // query skips this step and goes to the catch block.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                name = contactName;
            } catch (Exception e) {
                Utils.writeLogEntry(context, "Utils.getContactName failed: " + e.getMessage());
            }
        }

        return name;
    }

    /**
     * Returns the contact display name for a phone number
     *
     * @param c
     * @param phoneNumber
     * @return callerName, or "?" if not found
     */
    public static String getContactDisplayNameByNumber(Context c, String phoneNumber) {
        // Check for null phone number
        if(phoneNumber==null || phoneNumber.equals(""))
            return "?";

        // Unlike getContactName, a missing permission or an unmatched number yields "?" rather
        // than null.
        ContentResolver cr = c.getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        String name = "?";
        boolean hasCPermission = Utils.checkPermission(c, Manifest.permission.READ_CONTACTS);
        if (hasCPermission) {
            // The query runs only with the contacts permission. It is outside the try, so an
            // exception from it propagates to the caller, while the finally block closes any
            // cursor it returned.
            Cursor contactLookup = cr.query(uri, new String[]{BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            try {
                if (contactLookup != null && contactLookup.getCount() > 0) {
                    // The cursor starts before the first row, so a single moveToNext positions it
                    // on the first match.
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
            } finally {
                if (contactLookup != null) {
                    contactLookup.close();
                }
            }
        }
        return name;
    }

    /**
     * Returns whether this package appears among the enabled notification listeners.
     */
    public static boolean isNotificationListeningEnabled(Context context){
        // A newer APK build date than the saved one counts as not enabled, so the user is prompted again
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // A missing value (-1) means no build time has been stored yet. That first call stores the
        // built-in time and returns false, just like the newer-build case below.
        long lastSavedAPKTime = pref.getLong("apk_build_date", -1);
        long buildTime = 1553278322331L;
        if(lastSavedAPKTime < 0) {
            pref.edit().putLong("apk_build_date", buildTime).commit();
            return false;
        }
        else if( buildTime > lastSavedAPKTime) {
            pref.edit().putLong("apk_build_date", buildTime).commit();
            return false;
        }

        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        // Each colon-separated entry is parsed as a component name; entries that fail to parse
        // come back null and are skipped, and any component from this package counts as a match.
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Posts the listener test notification under the given ID. With force it is always posted.
     * Otherwise it is posted only when isNotificationListeningEnabled is false and, on Android 4.3
     * and later, the package is also absent from NotificationManagerCompat's list of enabled
     * listener packages.
     */
    public static void postTestNotification(Context context, int notificationId, boolean force)
    {
        boolean bShow = force;
        if(!bShow){
            bShow = !isNotificationListeningEnabled(context);
        }
        if(bShow){
            int version = Build.VERSION.SDK_INT;
            if(version >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // This second check can suppress the prompt that the build-time check in
                // isNotificationListeningEnabled would trigger, when the system list already
                // contains this package.
                Set<String> listenerPackages = NotificationManagerCompat.getEnabledListenerPackages(context);
                String pkgName = context.getPackageName();
                for (String packageName : listenerPackages) {
                    if (packageName.equals(pkgName)) {
                        bShow = false;
                        break;
                    }
                }
            }
        }

        // force is tested again here because the loop above may have cleared bShow even for a
        // forced call.
        if(force || bShow) {
            String contentTitle = context.getString(R.string.test_for_listener1);
            String contentText = context.getString(R.string.test_for_listener2);
            NotificationManager mNotifyMgr = getNotificationManager(context);
            Notification note = getNotification(context, Constants.requestCodeTest, contentTitle, contentText, R.drawable.missed_u_notify);
            mNotifyMgr.notify(notificationId, note);
        }
    }


    /**
     * Counts cached calls newer than the stored seen times: missed calls unless the phone app is
     * disabled, and voicemails unless the voicemail app is disabled. It also reloads the seen
     * marks and the cached call list into CallAlertData, which getCachedMissedCallsCount relies
     * on.
     */
    public static int getMissedCallsCount(Context context)
    {
        int ret = 0;

        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        Long lmcTime = pref.getLong("missed_calls_seen_date", 0);
        boolean phoneAppDisabled = pref.getBoolean("phone_app_disabled", false);
        boolean voicemailAppDisabled = pref.getBoolean("voicemail_app_disabled", false);
        Date mcTime = new Date();
        mcTime.setTime(lmcTime);
        // A seen time of 0 means none was ever stored; it is set to now and committed, so calls
        // older than this first check are never counted.
        if(lmcTime == 0) {
            mcTime = new Date();
            pref.edit().putLong("missed_calls_seen_date", mcTime.getTime()).commit();
        }
        CallAlertData.missedCallHighWaterMark = mcTime;

        lmcTime = pref.getLong("voicemails_seen_date", 0);
        Date vmTime = new Date();
        vmTime.setTime(lmcTime);
        if(lmcTime == 0) {
            vmTime = new Date();
            pref.edit().putLong("voicemails_seen_date", vmTime.getTime()).commit();
        }
        CallAlertData.voicemailHighWaterMark = vmTime;

            List<CallItem> mc = TelephonyReceiver.getCachedCalls();
            CallAlertData.previousMissedCalls = mc;

            // Each item is counted at most once, because a missed call and a voicemail are tested
            // in separate branches. For example, with the missed-call mark at 10:00, a missed call
            // at 10:05 adds one and a voicemail at 09:50 adds nothing if the voicemail mark is
            // 10:00.
            for(CallItem mc1 : mc) {
                if (!phoneAppDisabled && mc1.getCallType() == CallItem.CALL_TYPE_MISSED_CALL  && mc1.getCallDate().after(mcTime)) {
                    ret++;
                }
                else if(!voicemailAppDisabled && mc1.getCallType() == CallItem.CALL_TYPE_VOICE_MAIL && mc1.getCallDate().after(vmTime)) {
                    ret++;
                }
            }

        return ret;
    }

    /**
     * Recounts the list last stored by getMissedCallsCount against the in-memory marks, without
     * reading preferences. It classifies items with isPhoneCallNotification and
     * isVoiceMailNotification and ignores the disabled-app flags.
     */
    public static int getCachedMissedCallsCount()
    {
        int ret = 0;
        for(CallItem mc : CallAlertData.previousMissedCalls) {
            if(mc.isPhoneCallNotification() && mc.getCallDate().after(CallAlertData.missedCallHighWaterMark)) {
                ret++;
            }
            else if(mc.isVoiceMailNotification() && mc.getCallDate().after(CallAlertData.voicemailHighWaterMark)) {
                ret++;
            }
        }

        return ret;
    }

    /**
     * Gets the notification service and, on Android 8.0 and later, registers the low-importance
     * channel used by getNotification. Creating a channel that already exists with the same ID
     * does not add a second one, so calling this repeatedly is expected.
     */
    public static NotificationManager getNotificationManager(Context context){
        NotificationManager notificationManager = null;
        int version = Build.VERSION.SDK_INT;
        if(version >= Build.VERSION_CODES.O) {
            notificationManager = context.getSystemService(NotificationManager.class);
        }
        else {
            notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ch = context.getString(R.string.call_alert);
            NotificationChannel myCH = new NotificationChannel("call_alert_channel_01", ch, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(myCH);
        }
        return notificationManager;
    }

    @SuppressLint("NewApi")
    public static void setAlarm(Context context, boolean bSMS){
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        int freq = pref.getInt("frequency", CallAlertData.ALERT_FREQUENCY.MIN2.value);
        int frequ = pref.getInt("sms_frequency", CallAlertData.ALERT_FREQUENCY.MIN2.value);

        long millis_expire = System.currentTimeMillis();
        // The frequency is in minutes; for example, a frequency of 2 gives 2*60*1000 = 120000 ms,
        // which is logged below as 120 seconds.
        long delta = freq*60*1000;
        long deltaSms = frequ*60*1000;

        long nextAlarmTime = 0;
        int requestCode = Constants.requestCodeCall;
        if(bSMS){
            requestCode = Constants.requestCodeSms;
            nextAlarmTime = millis_expire + deltaSms;
            // keep an earlier sms alarm that is still pending instead of pushing it back
            if(nextSmsAlarmTime > millis_expire && nextAlarmTime > nextSmsAlarmTime){
                nextAlarmTime = -1;
            }
            else{
                nextSmsAlarmTime = nextAlarmTime;
            }
            // delta is reused here as a value in seconds, and only for the log line.
            delta = deltaSms/1000;
        }
        else {
            nextAlarmTime = millis_expire + delta;
            delta /= 1000;
        }

        Utils.writeLogEntry(context, "Set Alarm secs: " + String.valueOf(delta) + ", " + String.valueOf(bSMS));

        Intent intentAlarm = new Intent(context, AlarmService.class);
        intentAlarm.putExtra(Constants.EXTRA_REQUEST_CODE, requestCode);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent per request code and updates its extra,
        // so a later setAlarm for the same kind replaces the earlier alarm.
        PendingIntent pendingAlarmIntent = PendingIntent.getService(context,
                requestCode, intentAlarm,
                PendingIntent.FLAG_UPDATE_CURRENT);


        AlarmManager alarm = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        if(nextAlarmTime >  0)
        {
            // Enable the alarm as an "alarm clock" type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The same PendingIntent serves as both the alarm clock's show intent and the
                // operation to fire.
                alarm.setAlarmClock(new AlarmManager.AlarmClockInfo(nextAlarmTime, pendingAlarmIntent), pendingAlarmIntent);

                // for 6 and later, "schedule" the alarm to wake up the phone from a low power
                // doze mode, so it can go off even if you haven't looked at your phone in hours
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingAlarmIntent);
                }

                // pre lollipop
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingAlarmIntent);
            }
        }

        // start NLService, as a foreground service on 8.0 and later
        if(!NLService.isStarted()) {
            Intent nlServiceIntent = new Intent(context, NLService.class);
            nlServiceIntent.putExtra(Constants.EXTRA_REQUEST_CODE,requestCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(nlServiceIntent);
            } else {
                context.startService(nlServiceIntent);
            }
        }
    }

    //  services are stopped only if no unwatched call alerts:
    public static void cancelSmsAlarm(Context context)
    {
        // The count is read before any state changes; stopping the services depends on it being
        // zero.
        int cacheCnt = getCachedMissedCallsCount();
        // Does nothing unless an SMS alarm time is recorded; the time is reset before canceling so
        // a repeated call is a no-op.
        if(nextSmsAlarmTime > 0) {
            nextSmsAlarmTime = -1;

            Intent intentAlarm = new Intent(context, AlarmService.class);
            // This intent carries no extra, but extras are ignored when matching PendingIntents,
            // so this finds the one created by setAlarm with the SMS request code.
            PendingIntent pendingAlarmIntent = PendingIntent.getService(context, Constants.requestCodeSms, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingAlarmIntent.cancel();
            if (cacheCnt <= 0) {
                context.stopService(intentAlarm);
                Intent nlServiceIntent = new Intent(context, NLService.class);
                // NLService is sent a "stop_service" action instead of being stopped directly; on
                // Android 8.0 and later this must go through startForegroundService.
                nlServiceIntent.setAction("stop_service");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(nlServiceIntent);
                } else {
                    context.startService(nlServiceIntent);
                }
            }

            Utils.writeLogEntry(context,"Cancel sms alarm. callCount =  " + cacheCnt);
        }
    }

    //  services are stopped only if no unwatched sms
    public static void cancelCallAlarm(Context context)
    {
        // The call alarm is canceled every time, unlike the SMS case, and the services are stopped
        // only when isSmsNotificationActive reports no active SMS notification.
        boolean unwatchedSMS = Utils.isSmsNotificationActive(context);

            Intent intentAlarm = new Intent(context, AlarmService.class);
            PendingIntent pendingAlarmIntent = PendingIntent.getService(context, Constants.requestCodeCall, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingAlarmIntent.cancel();
            if (!unwatchedSMS) {
                context.stopService(intentAlarm);
                Intent nlServiceIntent = new Intent(context, NLService.class);
                nlServiceIntent.setAction("stop_service");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(nlServiceIntent);
                } else {
                    context.startService(nlServiceIntent);
                }
            }

        Utils.writeLogEntry(context,"Cancel call alarm.");
    }

    /**
     * Cancels both the SMS and call alarms and stops AlarmService, but only when an SMS alarm is
     * recorded or NLService reports it has started. callNLservice decides whether NLService is
     * also asked to stop.
     */
    public static void cancelAlarms(Context context, boolean callNLservice)
    {
        if(nextSmsAlarmTime > 0 || NLService.isStarted()) {
            nextSmsAlarmTime = -1;

            Intent intentAlarm = new Intent(context, AlarmService.class);
            PendingIntent piSms = PendingIntent.getService(context, Constants.requestCodeSms, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent piCall= PendingIntent.getService(context, Constants.requestCodeCall, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            piSms.cancel();
            piCall.cancel();
            context.stopService(intentAlarm);

            if (callNLservice) {
                Intent nlServiceIntent = new Intent(context, NLService.class);
                nlServiceIntent.setAction("stop_service");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(nlServiceIntent);
                } else {
                    context.startService(nlServiceIntent);
                }
            }

            Utils.writeLogEntry(context,"Cancel all alarms. callNLservice =  " + callNLservice);
        }
    }


    /**
     * Appends a line stamped with local time to <external
     * storage>/<appDirName>/log/<appDirName>.log, where appDirName comes from CallAlertData.
     */
    public static void writeLogEntry(Context context, String logEntry){
        String appName = CallAlertData.appDirName;
        Date curDate = new Date();
        String logPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    +"/" + appName + "/log" +
                    "/" + appName + ".log";

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
        // The entry ends in "\r", and appendToFile then adds "\n", so each line ends in CR LF.
        appendToFile(context, sdf.format(curDate) + " - " + logEntry + "\r", logPath);
    }

    /**
     * Appends one line to the file. Without the external-storage write permission it does nothing,
     * and any write failure is only reported to logcat, so callers never see an error.
     */
    private static void appendToFile(Context context, String content, String fileName) {
        if(Utils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                boolean isNewFile = false;
                File sampleFile = new File(fileName);
                if (!sampleFile.exists())
                    isNewFile = true;
                try {
                    File path = sampleFile.getParentFile();
                    // A failure to create the parent folder is printed and then ignored; the
                    // FileWriter below then fails and the catch at the end handles it.
                    if(!path.exists()) {
                        if (!path.mkdirs()) {
                            throw new IOException("Path to log file could not be created.");
                        }
                    }
                } catch (Exception re) {
                    re.printStackTrace();
                }

                BufferedWriter buf = new BufferedWriter(new FileWriter(fileName, true));
                buf.append(content);
                buf.append("\n");
                buf.flush();
                buf.close();

                // roll the log over to an "_old" file when it gets too large
                File file = new File(fileName);
                if (file.exists()) {
                    if(file.length() > maxLogFileSize){
                        // The "_old" suffix goes before the last dot; for example, ".../app.log"
                        // becomes ".../app_old.log". Only one older generation is kept.
                        String oldFileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_old" + fileName.substring(fileName.lastIndexOf("."), fileName.length());
                        File oldLogFile = new File(oldFileName);
                        // An existing old log is deleted first so the rename has a free target.
                        if (oldLogFile.exists()) {
                            oldLogFile.delete();
                            oldLogFile = new File(oldFileName);
                        }
                        file.renameTo(oldLogFile);
                        if (oldLogFile.exists() && oldLogFile.isFile()) {
                            // New or rolled-over files are handed to the media scanner so they
                            // show up in the media store.
                            new SingleMediaScanner(context, oldLogFile);
                        }
                    }
                }

                file = new File(fileName);
                if(isNewFile && file.exists() && file.isFile())
                {
                    new SingleMediaScanner(context, file);
                }
            } catch (Exception e) {
                Log.d("Utils.appendToFile", "Log file write failure: " + content);
            }
        }
    }


    /**
     * Scans one file with the media scanner. Connecting is asynchronous: the scan starts only in
     * onMediaScannerConnected, and the connection is closed in onScanCompleted, so each instance
     * serves exactly one file.
     */
    public static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
        }

    }

    /**
     * Traces go into rotating slots named stack0.txt through stack4.txt.
     */
    private final static int mMaxStackTraceFiles = 5; // for stack tracing

    // for stack tracing:
    public static void setUpStackTracing(Context context, String appName)
    {
        String stackTraceFileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/" + appName + "/stacktraces" +
                "/stack0.txt";
        File stackFile = new File(stackTraceFileName);
        try {
            File path = stackFile.getParentFile();
            if(!path.exists()) {
                if (!path.mkdirs()) {
                    mStackTracingEnabled = false;
                    return;
                }
            }
        } catch (Exception re) {
            re.printStackTrace();
        }
        mStackTracingEnabled = true;
        int numberFiles = 0;
        long oldestTS = -1;
        int oldestIdx = 0;
        String oldestFileName = "";
        // use the first free slot, or the oldest file if all slots are used
        for (int i=0; i<mMaxStackTraceFiles; i++) {
            stackTraceFileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                    +"/" + appName + "/stacktraces" +
                    "/stack" + String.valueOf(i)+".txt";
            File traceFile = new File(stackTraceFileName);
            if (!traceFile.exists())
                break;
            if (!traceFile.isFile())
                break;
            if (traceFile.length() == 0)
                break;
            // The oldest modification time is tracked only over the slots scanned before the loop
            // stopped.
            if(oldestTS == -1 || traceFile.lastModified()<oldestTS){
                oldestIdx = i;
                oldestTS = traceFile.lastModified();
            }
            numberFiles++;
        }
        // When all five slots are in use, the least recently modified one is chosen, so a new
        // trace overwrites the oldest.
        if (numberFiles == mMaxStackTraceFiles) {
            numberFiles = oldestIdx;
        }
        stackTraceFileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/" + appName + "/stacktraces" +
                "/stack" + String.valueOf(numberFiles)+".txt";
        // The handler's constructor captures the current default handler before this call replaces
        // it, which is what lets it pass exceptions on afterwards.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(stackTraceFileName, ""));
        try {
            stackFile.createNewFile();
        } catch (Exception e) {
        }
        for (int i=0; i<mMaxStackTraceFiles; i++) {
            oldestFileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                    +"/" + appName + "/stacktraces" +
                    "/stack" + String.valueOf(i)+".txt";
            stackFile = new File(oldestFileName);
        }

    }

    /**
     * Writes the stack trace of an uncaught exception to a file and then passes the exception to
     * the handler that was the default when this one was built.
     */
    public static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private String localPath;
        private Thread.UncaughtExceptionHandler defaultUEH;

        // constructor
        public CustomExceptionHandler(String localPath, String url) {
            this.localPath = localPath;
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        public void uncaughtException(Thread t, Throwable e) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();


            // The trace is written only while stack tracing is enabled and a path was given;
            // delegation to the previous handler happens either way.
            if (Utils.mStackTracingEnabled && localPath != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
                String dateString = sdf.format(new Date());

                writeToFile("\n******** " + dateString + " ********\n\n" + stacktrace, localPath);
            }

            // pass on to the previous default handler
            defaultUEH.uncaughtException(t, e);
        }

        // save stack trace to storage
        private void writeToFile(String stacktrace, String filename) {
            try {
                // FileWriter is opened without append, so each crash replaces whatever the slot
                // held before.
                BufferedWriter bos = new BufferedWriter(new FileWriter(filename));
                bos.write(stacktrace);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public static String getFormattedPhoneNumber(Context context, String number) {
        String phoneNumber = "";

        if(number.equals("") || number.equals("?")) {
            phoneNumber = context.getString(R.string.unknown_number);
            return phoneNumber;
        }

        if(number.contains("@")) {
            return number;
        }

        if(Utils.isLolliPop){
            String normalizedNumber = PhoneNumberUtils.formatNumberToE164(number, "US");
            if(normalizedNumber != null)
                phoneNumber = PhoneNumberUtils.formatNumber(number, normalizedNumber, "US");
            else
                phoneNumber = number;
        }
        else
            phoneNumber = PhoneNumberUtils.formatNumber(number);

        return phoneNumber;
    }

    /**
     * Passes the "messaging_app" preference value, empty when unset, to
     * NLService.isNotificationActive, which decides the result.
     */
    public static boolean isSmsNotificationActive(Context context){
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        String enabledNotificationListeners = pref.getString("messaging_app", "");
        return NLService.isNotificationActive(enabledNotificationListeners);
    }


    public static boolean isInVehicle()
    {
        return currentlyInVehicle;
    }

    /**
     * Records the vehicle state, switches alerts off when entering and on when leaving, and plays
     * a short sound: bt on entering and bt2 on leaving.
     */
    public static void setInVehicle(Context context, boolean bIn)
    {
        currentlyInVehicle = bIn;
        if(bIn) {
            disableAlerts(context);
            wasInVehicle = true;
        }
        else {
            enableAlerts(context);
            wasInVehicle = false;
        }

        Utils.writeLogEntry(context, "*** Now In vehicle: " + bIn + " ***");

        int resId = R.raw.bt;

        try {
            if (!currentlyInVehicle) {
                resId = R.raw.bt2;
            }
            // A sound plays only if no player is active; a second change during playback is
            // silent. The completion listener releases the player and clears the shared field so
            // the next change can play.
            if (CallAlertData.mPlayer == null) {
                CallAlertData.mPlayer = MediaPlayer.create(context, resId);
                if (CallAlertData.mPlayer != null) {

                    CallAlertData.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            CallAlertData.mPlayer = null;
                        }
                    });
                    CallAlertData.mPlayer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.writeLogEntry(context, "Failed to play sound when in vehicle: " + e.getMessage());
            // On failure the shared player is released and cleared so it does not block later
            // sounds.
            if(CallAlertData.mPlayer != null) {
                CallAlertData.mPlayer.release();
                CallAlertData.mPlayer = null;
            }
        }

    }

    /**
     * Logs only on an actual change; enabling while already enabled does nothing.
     */
    public static void enableAlerts(Context context)
    {
        if(!areAlertsEnabled(context)) {
            Utils.writeLogEntry(context, "**** Alerts Enabled ****");
            CallAlertData.alertsEnabled=true;
        }
    }
    public static void disableAlerts(Context context)
    {
        if(areAlertsEnabled(context)) {
            Utils.writeLogEntry(context, "**** Alerts Disabled ****");
            CallAlertData.alertsEnabled=false;
        }
    }
    /**
     * Reads only the in-memory flag; the context is not used.
     */
    public static boolean areAlertsEnabled(Context context)
    {
        return CallAlertData.alertsEnabled;
    }

    // check whether the app has a certain permission
    public static boolean checkPermission(Context context, String permissionName) {
        // Any result other than PERMISSION_DENIED counts as granted.
        int res = context.checkCallingOrSelfPermission(permissionName);
        return (res != PackageManager.PERMISSION_DENIED);
    }


    /**
     * Returns true only if some bonded device is marked on in the "Device.<address>" preference,
     * still reports the bonded state, and is reported active by
     * MyBluetoothManager.isActiveBluetoothDevice. Without an adapter it returns false.
     */
    public static boolean isAnyBluetoothDeviceActive(Context context){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if(adapter == null) {
            // When getDefaultAdapter gives null, on Android 4.3 and later the adapter is requested
            // again from BluetoothManager.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager btMgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = btMgr.getAdapter();
            }
            if(adapter == null)
                return false;
        }

        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        if(pairedDevices != null) {
            for(BluetoothDevice myDevice : pairedDevices)
            {
                if(sp.getBoolean("Device."+myDevice.getAddress(),false) && myDevice.getBondState() == BluetoothDevice.BOND_BONDED &&  MyBluetoothManager.isActiveBluetoothDevice(myDevice)) {
                     return true;
                }
             }
        }

        return false;
    }

    /**
     * Replaces the cache file with an XML list of the given items, keeping only calls from the
     * last seven days. A failure while building or transforming the XML is logged, and the stream
     * is still closed, so the file may end up empty or partly written.
     */
    public static void writeCallItemsToCache(Context context, List<CallItem> items) {
        try {
            File f = new File(context.getCacheDir(), callItemsCacheFileName);
            OutputStream outputStream = new FileOutputStream(f.getPath());
            OutputStream out = new BufferedOutputStream(outputStream);

            try {

                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element root = document.createElement("CallItems");
                document.appendChild(root);

                for (int i = 0; i < items.size(); i++) {
                    CallItem item = items.get(i);
                    // The cutoff is one week (DateUtils.WEEK_IN_MILLIS) before the current time;
                    // older items are left out.
                    if((item.getCallDate().getTime() + DateUtils.WEEK_IN_MILLIS) > (System.currentTimeMillis())) {
                        Element callNode = document.createElement("CallItem");
                        callNode.setAttribute("phoneNumber", item.getPhoneNumber());
                        callNode.setAttribute("callTime", String.valueOf(item.getCallDate().getTime()));
                        callNode.setAttribute("callerName", item.getCallerName());
                        callNode.setAttribute("callType", String.valueOf(item.getCallType()));
                        callNode.setAttribute("hasPhoneNumber", String.valueOf(item.isHasPhoneNumber()));
                        callNode.setAttribute("messageText", item.getMessageText());
                        root.appendChild(callNode);
                    }
                }

                Transformer transformer;
                transformer = TransformerFactory.newInstance().newTransformer();

                Properties outFormat = new Properties();
                outFormat.setProperty(OutputKeys.INDENT, "yes");
                outFormat.setProperty(OutputKeys.METHOD, "xml");
                outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                outFormat.setProperty(OutputKeys.VERSION, "1.0");
                outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperties(outFormat);

                // Only the root element is transformed; the declaration is written because
                // OMIT_XML_DECLARATION is "no".
                DOMSource domSource = new DOMSource(document.getDocumentElement());
                StreamResult result = new StreamResult(out);

                transformer.transform(domSource, result);
            } catch (Exception e) {
                Utils.writeLogEntry(context, "Failed to write callItem to cache: " + e.getMessage());
                Log.d("Cache error", e.getMessage());
            }
            out.close();
        } catch (IOException e) {
            Utils.writeLogEntry(context, "Failed to write callItem to cache: " + e.getMessage());
        }
    }

    /**
     * Reads the cached call items, skips those older than a week, and returns them newest first. A
     * missing or unreadable file gives an empty list. A parse error part way through stops reading
     * but keeps the items already read.
     */
    public static List<CallItem> readCallItemsFromCache(Context context)
    {
        List<CallItem> items = new ArrayList<CallItem>();

        InputStream in = null;
        try {
            File fl = new File(context.getCacheDir(), callItemsCacheFileName);
                in = new FileInputStream(fl);
                in = new BufferedInputStream(in);
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                Document doc = db.parse(in);
                NodeList callItems = doc.getElementsByTagName("CallItem");
                for (int i = 0; i < callItems.getLength(); i++) {
                    Element celement = (Element) callItems.item(i);
                    String pn = celement.getAttribute("phoneNumber");
                    long ts = Long.valueOf(celement.getAttribute("callTime"));
                    Date callTime  = new Date(ts);
                    CallItem item = new CallItem(pn, callTime);
                    item.setCallerName(celement.getAttribute("callerName"));
                    // A missing or non-numeric callType gives -1.
                    int callType = -1;
                    try{
                        callType = Integer.valueOf(celement.getAttribute("callType"));
                    }
                    catch(NumberFormatException ne){

                    }
                    item.setCallType(callType);
                    // An item without a usable callType whose isVoiceMail attribute is "true" is
                    // treated as a voicemail.
                    if(Boolean.valueOf(celement.getAttribute("isVoiceMail")) && callType < 0) {
                        item.setCallType(CallItem.CALL_TYPE_VOICE_MAIL);
                    }
                    item.setHasPhoneNumber(Boolean.valueOf(celement.getAttribute("hasPhoneNumber")));
                    item.setMessageText(celement.getAttribute("messageText"));
                    // Items are inserted at the front, reversing file order, but the sort below
                    // sets the final order anyway.
                    if((ts + DateUtils.WEEK_IN_MILLIS) > (System.currentTimeMillis()))
                        items.add(0, item);
                }
        } catch (ParserConfigurationException e) {
            Log.d("Cache2", e.getMessage());
        }
        catch (SAXException e) {
            Log.d("Cache3", e.getMessage());
        }
        catch (IOException e1) {
            Log.d("Cache1", e1.getMessage());
        }
        catch (Exception e3) {
            Log.d("Cache4", e3.getMessage());
        }
        finally {
            if(in != null){
                try {
                    in.close();
                }
                catch(Exception e){}
            }
        }

        if(!items.isEmpty()) {
            // sort newest first
            Set<CallItem> sortSet = new TreeSet(new Comparator<CallItem>(){

                public int compare(CallItem s1, CallItem s2) {
                    int dif = (int) (s2.getCallDate().getTime() - s1.getCallDate().getTime());
                    return dif;
                }
            });
            sortSet.addAll(items);
            items = new ArrayList<CallItem>();
            for (CallItem item : sortSet) {
                items.add(item);
            }
        }
        return items;
    }

}
