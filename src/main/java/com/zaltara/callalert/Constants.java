/*
 * Holds the shared string keys, intent actions, notification IDs and request codes that the app's
 * components pass to one another, so sender and receiver always use identical values.
 */
package com.zaltara.callalert;

// Intent actions and extras
public final class Constants {
    public static final String APP_TAG = "com.zaltara.callalert";
    public static final String PACKAGE_NAME = "com.zaltara.callalert";

    /**
     * Action strings set on internal intents, e.g. ACTION_REBOOT, which the boot receiver sets on
     * its broadcast to SmsWaitingReceiver.
     */
    public static final String ACTION_NEW_SMS = "new_sms";
    public static final String ACTION_NEW_MMS = "new_mms";
    public static final String ACTION_ALARM = "alarm";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_REBOOT = "reboot";
    public static final String ACTION_DB_CHANGE = "db_change";
    public static final String ACTION_CHECK = "check";
    public static final String ACTION_STOP_SERVICE = "stop_service";

    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String STRING_EXTRA = "com.zaltara.callalert.STRING_EXTRA";
    public static final String STRING_ACTIVITY_EVENT = "com.zaltara.callalert.STRING_ACTIVITY_EVENT";
    public static final String STRING_ACTIVITY_LOCATION = "com.zaltara.callalert.STRING_ACTIVITY_LOCATION";

    /**
     * Key for the request-code extra, which the notification listener setup screen sets to
     * requestCodeTest when starting NLService.
     */
    public static String EXTRA_REQUEST_CODE = "extra_request_code";

    /**
     * Each notification kind has its own ID, because posting again with the same ID replaces the
     * earlier notification.
     */
    public static final int NOTIFICATION_ID_MISSED_CALL = 1;
    public static final int NOTIFICATION_ID_TEST = 2;
    public static final int NOTIFICATION_ID_REBOOT = 3;
    public static final int NOTIFICATION_ID_SMS = 4;
    public static final int NOTIFICATION_ID_UNKNOWN = 5;

    /**
     * Request codes passed under EXTRA_REQUEST_CODE; they are not final, so their values can be
     * reassigned at runtime.
     */
    public static int requestCodeCall = 1;
    public static int requestCodeSms = 2;
    public static int requestCodeTest = 3;
    public static final String EXTRA_SKIP_PLAY = "extra_skip_play";

    public static final String EXTRA_SMS_TITLE = "sms_title";
    public static final String EXTRA_SMS_TEXT = "sms_text";
    public static final String CALL_ALERT_NOTIFICATION_CHANNEL_ID = "call_alert_channel_01";
    public static final String CALL_ALERT_TEST_NOTIFICATION_CHANNEL_ID = "call_alert_channel_02";
    public static final String GROUP_KEY_CALL_ALERT = "com.zaltara.callalert.ALERTS";
}
