/*
 * Checks MissedCallsActivity against calls written to the on-disk cache. The tests cover which
 * rows the list shows and in what order, and which warning and permission rows appear for given
 * preferences and permissions. They also cover what a row click, a menu item or the clear-cache
 * dialog starts, and how permission answers are stored. CallItemAdapter is tested directly for row
 * reuse. Each activity is built with setupActivity, so assertions see the screen after a full
 * start.
 */
package com.zaltara.callalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MissedCallsActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("preferences", 0);
        Fixtures.reset(app);
    }

    /**
     * Writes the calls, in the order given, to the cache that the activity reads when it starts.
     */
    private void cacheCalls(CallItem... items) {
        List<CallItem> calls = new ArrayList<CallItem>();
        for (CallItem item : items) {
            calls.add(item);
        }
        Utils.writeCallItemsToCache(app, calls);
    }

    /**
     * Builds a fresh row for the position, with no view to reuse, and returns the text of its
     * number field.
     */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.number)).getText().toString();
    }

    @Test
    public void showsCachedCallsNewestFirstWithWarningsAndMarksThemSeen() {
        // Notification access is enabled so that the listener warning stays hidden and no access
        // screen is opened.
        Fixtures.enableListenerAccess(app);
        prefs.edit().putBoolean("voicemail_configured", true).putString("messaging_app", "com.example.sms").commit();
        // The three calls are a missed call from 30 minutes ago, a voicemail from 5 minutes ago
        // and a missed call from 11520 minutes (8 days) ago. Only two rows appear, newest first,
        // so the eight-day-old call is left out.
        cacheCalls(Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "5551234567", "Alice", "", 30),
                Fixtures.call(CallItem.CALL_TYPE_VOICE_MAIL, "", "Voicemail", "Call me back", 5),
                Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "5557654321", "Old", "", 8 * 24 * 60));
        long before = System.currentTimeMillis();

        MissedCallsActivity activity = Robolectric.setupActivity(MissedCallsActivity.class);

        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Voicemail: Call me back", rowText(list, 0));
        assertTrue(rowText(list, 1).startsWith("Alice - "));
        assertEquals(View.GONE, activity.findViewById(R.id.noMissedCalls).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_NLService_warning).getVisibility());
        // No phone permission is granted, so both the phone warning and the phone permission row
        // show. Because messaging_app is set, the messaging warning is hidden, and the voicemail
        // warning still shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_phone_warning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_voicemail_warning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_messaging_warning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_phone_permission).getVisibility());
        // The pending-SMS area is visible and reports that none are pending.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pendingSms).getVisibility());
        assertEquals(app.getString(R.string.no_pending_smss),
                ((TextView) activity.findViewById(R.id.pendingSmsText)).getText().toString());
        // Opening the screen marks the missed calls as seen, and with access enabled it starts no
        // other activity.
        assertTrue(prefs.getLong("missed_calls_seen_date", 0) >= before);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNotificationAccessStartsListenerTestAndAsksForAccess() {
        // Both permissions are granted, so their rows stay hidden and only the access problem
        // remains.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);

        MissedCallsActivity activity = Robolectric.setupActivity(MissedCallsActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.noMissedCalls).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_NLService_warning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_phone_warning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_phone_permission).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_contacts_permission).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pendingSms).getVisibility());
        // Without access, the activity starts NLService with the test request code and posts the
        // test notification. It then opens EnableNotificationListenerActivity.
        Intent service = Fixtures.nextStartedService(app, NLService.class);
        assertEquals(Constants.requestCodeTest, service.getIntExtra(Constants.EXTRA_REQUEST_CODE, -1));
        assertNotNull(shadowOf(Utils.getNotificationManager(app)).getNotification(Constants.NOTIFICATION_ID_TEST));
        assertEquals(EnableNotificationListenerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecycledRowShowsItsOwnCallAndStyle() {
        // The seen date is set 10 minutes ago, so the call from 5 minutes ago is bold as new and
        // the one from 30 minutes ago is not.
        prefs.edit().putLong("missed_calls_seen_date", System.currentTimeMillis() - 10 * 60000).commit();
        List<CallItem> calls = new ArrayList<CallItem>();
        calls.add(Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "5551234567", "", "", 5));
        calls.add(Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, null, "", "", 30));
        CallItemAdapter adapter = new CallItemAdapter(app, calls);
        ListView list = new ListView(app);

        View row = adapter.getView(0, null, list);
        TextView number = row.findViewById(R.id.number);
        assertEquals("5551234567", number.getText().toString());
        assertTrue(Fixtures.isBold(number));
        // Passing the row back as the view to reuse must return that same view, fully rewritten: a
        // null number shows the missed-call text, and the bold style from the previous call is
        // cleared.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals(app.getString(R.string.missed_call), number.getText().toString());
        assertFalse(Fixtures.isBold(number));
    }

    @Test
    public void rowClicksDialTheNumberOrOpenTheChosenApp() {
        Fixtures.enableListenerAccess(app);
        // The list shows newest first, so position 0 is the missed call without a number, position
        // 1 the voicemail and position 2 the missed call with a number.
        cacheCalls(Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "5551234567", "", "", 3),
                Fixtures.call(CallItem.CALL_TYPE_VOICE_MAIL, "", "", "", 2),
                Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "", "", "", 1));
        MissedCallsActivity activity = Robolectric.setupActivity(MissedCallsActivity.class);
        ListView list = activity.findViewById(R.id.list);

        // A call with a number opens the dialer on tel: plus that number.
        list.performItemClick(null, 2, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());

        // With no voicemail_app or phone_app chosen, clicks on the voicemail row and on the
        // numberless call row only show a toast naming the missing app.
        list.performItemClick(null, 1, 0);
        assertEquals(app.getString(R.string.no_voicemail_app), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.no_phone_app), ShadowToast.getTextOfLatestToast());

        // A chosen package that is not installed gives the cannot-be-launched toast for both rows.
        prefs.edit().putString("phone_app", "com.example.gone").putString("voicemail_app", "com.example.gone").commit();
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.app_cannot_be_launched), ShadowToast.getTextOfLatestToast());
        // Toasts are reset so that the second check cannot pass on the toast left by the first
        // click.
        ShadowToast.reset();
        list.performItemClick(null, 1, 0);
        assertEquals(app.getString(R.string.app_cannot_be_launched), ShadowToast.getTextOfLatestToast());

        // Once the package has a launcher activity, the voicemail row starts that package.
        Fixtures.installLauncherApp(app, "com.example.voicemail");
        prefs.edit().putString("voicemail_app", "com.example.voicemail").commit();
        list.performItemClick(null, 1, 0);
        assertEquals("com.example.voicemail", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void menuItemsOpenTheirScreensAndClearEmptiesTheList() {
        Fixtures.enableListenerAccess(app);
        cacheCalls(Fixtures.call(CallItem.CALL_TYPE_MISSED_CALL, "5551234567", "", "", 1));
        MissedCallsActivity activity = Robolectric.setupActivity(MissedCallsActivity.class);
        // Menu ids and the screens they must open are paired by index, so the two arrays must keep
        // the same order and length.
        int[] items = {R.id.action_about, R.id.action_configure_alerts, R.id.action_select_messaging_notification,
                R.id.action_select_voicemail_notification, R.id.action_select_phone_notification,
                R.id.action_set_volume, R.id.action_set_tone, R.id.action_set_frequency};
        Class<?>[] screens = {AboutCallAlert.class, ConfigureAlertsActivity.class, SetupMessagingAlert.class,
                SetupVoiceMailAlert.class, SetupPhoneAlert.class, SetVolumeActivity.class,
                SetToneActivity.class, SetFrequencyActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem must report the item as handled before the started activity is
            // checked.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(activity).clickMenuItem(R.id.action_clear_cache);
        // The negative button must keep the cache; idling lets any queued work finish before the
        // check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Utils.readCallItemsFromCache(app).size());

        shadowOf(activity).clickMenuItem(R.id.action_clear_cache);
        // The positive button must empty both the on-disk cache and the in-memory list. It then
        // restarts MissedCallsActivity with FLAG_ACTIVITY_CLEAR_TASK set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Utils.readCallItemsFromCache(app).size());
        assertEquals(0, TelephonyReceiver.getCachedCalls().size());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MissedCallsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void permissionResultsAreStoredAndHideTheRows() {
        Fixtures.enableListenerAccess(app);
        MissedCallsActivity activity = Robolectric.setupActivity(MissedCallsActivity.class);

        // The phone permission row requests READ_PHONE_STATE, and its result comes back under
        // request code 1; contacts use code 2.
        activity.findViewById(R.id.configurePhonePermission).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial is stored as call_log_permission_denied set to true.
        assertTrue(prefs.getBoolean("call_log_permission_denied", false));

        activity.findViewById(R.id.configureContactsPermission).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After a grant only the presence of the contacts key is checked, not its value.
        assertTrue(prefs.contains("contacts_permission_denied"));

        // A freshly started activity must hide both permission rows: the phone one because the
        // denial is stored, the contacts one because the permission is now granted.
        MissedCallsActivity recreated = Robolectric.setupActivity(MissedCallsActivity.class);
        assertEquals(View.GONE, recreated.findViewById(R.id.no_phone_permission).getVisibility());
        assertEquals(View.GONE, recreated.findViewById(R.id.no_contacts_permission).getVisibility());
    }
}
