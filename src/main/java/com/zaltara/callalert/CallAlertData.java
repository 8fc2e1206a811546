/*
 * Holds app-wide constants and static state: the SharedPreferences file name and keys, the enums
 * for alert tone, volume and frequency, and mutable static fields shared by components in the
 * process. It also acts as the home-screen widget provider, handing each widget id to
 * MissedCallJobIntentService to draw.
 */
package com.zaltara.callalert;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallAlertData extends AppWidgetProvider {
	private static final String TAG = "CallAlertData";
	
	/**
	 * Each value equals the constant's ordinal, so a tone can be stored as an int and mapped back
	 * by position.
	 */
	public enum ALERT_TONE {BADUM(0), DEDEDUM(1), DOORBELL(2), JETSONS(3), SPROING(4), TOOTTOOT(5), WATERDROP(6), USER_SELECTED(7);
	    private ALERT_TONE(int value) {
	        this.value = value;
	    }
	    public int value;
	}
	/**
	 * As with the tones, each value equals the constant's ordinal, from SILENT at 0 to
	 * SAME_AS_RINGER at 4.
	 */
	public enum ALERT_VOLUME {SILENT(0), SOFT(1), MEDIUM(2), LOUD(3), SAME_AS_RINGER(4);
	    private ALERT_VOLUME(int value) {
	        this.value = value;
	    }
	    public int value;
	}
	/**
	 * Unlike the other enums, value is not the ordinal but the number in each name, 1 to 15 with
	 * gaps. So MIN5 has value 5 but ordinal 3, and the two must not be mixed.
	 */
	public enum ALERT_FREQUENCY {MIN1(1), MIN2(2), MIN3(3), MIN5(5), MIN10(10), MIN15(15);
	    private ALERT_FREQUENCY(int value) {
	        this.value = value;
	    }
	    public int value;
	}
	
	/**
	 * Name of the private preferences file that the receivers and the list adapter open with
	 * MODE_PRIVATE.
	 */
	public static final String PREFS = "preferences";
	public static final String PREFS_MESSAGING_APP_NAME = "messaging_app";
	public static final String PREFS_MESSAGING_APP_DISABLED = "messaging_app_disabled";
	public static final String PREFS_PHONE_APP_NAME = "phone_app";
	public static final String PREFS_PHONE_APP_DISABLED = "phone_app_disabled";
	public static final String PREFS_VOICEMAIL_APP_NAME = "voicemail_app";
	public static final String PREFS_VOICEMAIL_APP_DISABLED = "voicemail_app_disabled";
	public static final String PREFS_NL_SERVICE_CONFIGURED = "voicemail_configured";
	public static final String PREFS_ENABLE_MISSED_CALLS = "enable_missed_calls";
	public static final String PREFS_ENABLE_SMS = "enable_sms";
	public static final String PREFS_DISABLE_ALERTS_WHILE_DRIVING = "alerts_disabled_while_driving";
	public static final String PREFS_TONE = "tone";
	public static final String PREFS_USER_SELECTED_TONE = "user_selected_tone";
	public static final String PREFS_VOLUME = "volume";
	public static final String PREFS_BLOCKED_CALL_VOLUME = "blocked_call_volume";
	public static final String PREFS_FREQUENCY = "frequency";
	public static final String PREFS_SMS_FREQUENCY = "sms_frequency";
	public static final String PREFS_VIBRATE = "vibrate";
	public static final String PREFS_ANNOUNCE_MESSAGE = "announce_message";
	public static final String PREFS_ANNOUNCE_SENDER = "announce_sender";
	public static final String PREFS_ANNOUNCE_IN_CAR_ONLY = "announce_only_in_car";
	public static final String PREFS_PHONE_PERMISSION_DENIED = "call_log_permission_denied";
	public static final String PREFS_CONTACTS_PERMISSION_DENIED = "contacts_permission_denied";
	public static final String PREFS_READ_EXTERNAL_STORAGE_PERMISSION_DENIED = "read_external_storage_permission_denied";
	public static final String PREFS_APK_BUILD_DATE = "apk_build_date";
	/**
	 * A prefix, not a full key: BluetoothReceiver appends "." and a device address, giving one
	 * vehicle flag per device.
	 */
	public static final String PREFS_DEVICE = "Device";
	/**
	 * The seen dates are stored as epoch milliseconds. CallItemAdapter reads the missed-call and
	 * voicemail ones, defaulting to 0, to decide which rows are bold.
	 */
	public static final String PREFS_MISSED_CALLS_SEEN_DATE = "missed_calls_seen_date";
	public static final String PREFS_MISSED_SMS_SEEN_DATE = "missed_sms_seen_date";
	public static final String PREFS_MISSED_SMS_SPOKEN_DATE = "missed_sms_spoken_date";
	public static final String PREFS_VOICEMAILS_SEEN_DATE = "voicemails_seen_date";
	public static final String PREFS_MISSED_CALLS_RESET_DATE = "missed_calls_reset_date";

	/**
	 * These static fields last only while the process does. A restarted process sees their initial
	 * values again.
	 */
	public static Vibrator mVibrator;
	public static MediaPlayer mPlayer;
	public static boolean alertsEnabled = true;

	public static List<String> initialPackageNameList;
	public static List<CallItem> previousMissedCalls = new ArrayList<CallItem>();
	/**
	 * Both marks start as the time the class is loaded, not as any stored value.
	 */
	public static Date missedCallHighWaterMark = new Date();
	public static Date voicemailHighWaterMark = new Date();
	public static Date missedCallResetDate;

	public static Boolean voiceMailWaitingServiceRunning = false;
	public static Boolean smsWaitingServiceRunning = false;
	public static Boolean enableListenerCancelled = false;
	
	public static String appDirName = "callalert";
	/**
	 * Defaults to false. AboutCallAlert shows its speech test button only when this is true.
	 */
	public static boolean devMode;
	public static String ACTION_WIDGET_REFRESH = "ActionReceiverRefresh";
	public static StatusBarNotification[] notificationList;	

	/** Draws each newly placed home-screen widget through MissedCallJobIntentService. */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Enqueues one job per id, each carrying that id in EXTRA_APPWIDGET_ID. An empty array
		// enqueues nothing.
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, MissedCallJobIntentService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			MissedCallJobIntentService.enqueueWork(context, intent);
		}
	}
}
