/*
 * Tests for the setup screens that list packages with active notifications, for the adapter behind
 * those lists, and for the select screens that save a chosen app. setUp creates NLService and
 * makes five notifications from four packages active without posting them: two from the phone
 * package, plus "android", the app's own package and the SMS package. The setup screens are
 * expected to show only the phone and SMS packages, once each. checkSetupScreen runs one scenario
 * for each setup screen, and checkSelectScreen does the same for test, OK and Close on each select
 * screen.
 */
package com.zaltara.callalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupAlertsTest {

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<NLService> listener;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("preferences", 0);
        Fixtures.reset(app);
        // The static list is cleared so a value kept from an earlier test cannot reach these
        // screens.
        CallAlertData.initialPackageNameList = null;
        listener = Robolectric.buildService(NLService.class).create();
        post("com.example.phone", 1);
        post("android", 2);
        post("com.zaltara.callalert", 3);
        post("com.example.sms", 4);
        post("com.example.phone", 5);
    }

    @After
    public void tearDown() {
        listener.destroy();
    }

    private void post(String packageName, int id) {
        Notification notification = new Notification.Builder(app, "channel").setContentTitle("t").build();
        // The notification is only added to the listener's active set, which is what the screens
        // read. onNotificationPosted is never called.
        shadowOf(listener.get()).addActiveNotification(packageName, id, notification);
    }

    private static ListView listAfterASecond(Activity activity) {
        // Main-looper time is advanced by 1.1 s before the list is read, so a refresh the screen
        // schedules about a second later has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return activity.findViewById(R.id.notificationList);
    }

    private void checkSetupScreen(Class<? extends Activity> screen, int disableBox, String disabledKey,
                                  Class<? extends Activity> select) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();

        ListView list = listAfterASecond(activity);
        // Five active notifications become two rows: the duplicate phone entries are merged,
        // "android" and the app's own package are left out, and the phone package comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("com.example.phone", list.getAdapter().getItem(0));
        assertEquals("com.example.sms", list.getAdapter().getItem(1));

        // Clicking position 1 opens the matching select screen with that row's package in the
        // "package_name" extra.
        list.performItemClick(null, 1, 0);
        Intent selectIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(select.getName(), selectIntent.getComponent().getClassName());
        assertEquals("com.example.sms", selectIntent.getStringExtra("package_name"));

        // back from the Select screen, the list goes on following the active notifications
        controller.pause().stop().restart().start().resume();
        // One more package appears after the screen resumes, and the count rises to 3 after the
        // next refresh.
        post("com.example.voicemail", 6);
        assertEquals(3, listAfterASecond(activity).getAdapter().getCount());

        TextView more = activity.findViewById(R.id.more);
        more.performClick();
        assertEquals(app.getString(R.string.less), more.getText().toString());
        // 300 ms of looper time passes between the two clicks, and the label goes from "more" to
        // "less" and back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        more.performClick();
        assertEquals(app.getString(R.string.more), more.getText().toString());

        ((CheckBox) activity.findViewById(disableBox)).performClick();
        // The disable checkbox saves its key as true and closes the screen.
        assertTrue(prefs.getBoolean(disabledKey, false));
        assertTrue(activity.isFinishing());

        // paused and resumed without a stop, as under a dialog, then stopped: no request follows
        controller.pause().resume().pause().stop();
        // The broadcast count taken after the stop is the baseline, and it must be unchanged three
        // seconds later.
        int sent = shadowOf(app).getBroadcastIntents().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void phoneSetupListsOtherAppsAndSavesDisable() {
        checkSetupScreen(SetupPhoneAlert.class, R.id.disable_phone, "phone_app_disabled", SelectPhoneApp.class);
    }

    @Test
    public void voicemailSetupListsOtherAppsAndSavesDisable() {
        checkSetupScreen(SetupVoiceMailAlert.class, R.id.disable_voicemail, "voicemail_app_disabled",
                SelectVoiceMailApp.class);
    }

    @Test
    public void messagingSetupListsOtherAppsAndSavesDisable() {
        checkSetupScreen(SetupMessagingAlert.class, R.id.disable_messaging, "messaging_app_disabled",
                SelectMessagingApp.class);
    }

    @Test
    public void aRecycledRowShowsItsOwnAppStyleAndIcon() {
        Notification withIcon = new Notification.Builder(app, "channel").setSmallIcon(R.drawable.missed_u).build();
        Notification withoutIcon = new Notification.Builder(app, "channel").build();
        // "com.example.new" is absent from the second list and has no small icon.
        // "com.example.phone" is in that list and has an icon.
        NotificationItemAdapter adapter = new NotificationItemAdapter(app,
                Arrays.asList("com.example.new", "com.example.phone"), Arrays.asList("com.example.phone"),
                Arrays.asList(notification("com.example.new", withoutIcon), notification("com.example.phone", withIcon)));
        ListView list = new ListView(app);

        // A null convertView makes the adapter inflate a new row: bold name, icon hidden.
        View row = adapter.getView(0, null, list);
        TextView name = row.findViewById(R.id.package_name);
        assertTrue(Fixtures.isBold(name));
        assertEquals(View.GONE, row.findViewById(R.id.icon).getVisibility());
        // Handing the row back as convertView must return the same view. The assertions that
        // follow show that getView resets both the bold style and the icon visibility instead of
        // keeping row 0's state.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("com.example.phone", name.getText().toString());
        assertFalse(Fixtures.isBold(name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());
    }

    private static StatusBarNotification notification(String packageName, Notification notification) {
        // Package and opPkg share one name. Tag, uid, pid, override group key and post time are
        // null or zero, and the id is fixed at 1.
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0);
    }

    @Test
    public void setupShowsTheCurrentChoice() {
        prefs.edit().putString("phone_app", "com.example.phone").commit();
        Activity activity = Robolectric.setupActivity(SetupPhoneAlert.class);
        // A stored phone_app is shown through the formatted current-setting string.
        assertEquals(app.getString(R.string.phone_setup_current_setting, "com.example.phone"),
                ((TextView) activity.findViewById(R.id.currentValue)).getText().toString());
    }

    private void checkSelectScreen(Class<? extends Activity> screen, String key) {
        Intent intent = new Intent(app, screen).putExtra("package_name", "com.example.app");
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.findViewById(R.id.testButton).performClick();
        // Before any launcher activity is installed for the package, Test shows a toast instead of
        // launching.
        assertEquals(app.getString(R.string.app_cannot_be_launched), ShadowToast.getTextOfLatestToast());

        Fixtures.installLauncherApp(app, "com.example.app");
        activity.findViewById(R.id.testButton).performClick();
        // Once a launcher app is installed, Test starts an activity from that package.
        assertEquals("com.example.app", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        activity.findViewById(R.id.okButton).performClick();
        // OK stores the package under the key, writes false to key + "_disabled", and returns
        // RESULT_OK.
        assertEquals("com.example.app", prefs.getString(key, ""));
        assertFalse(prefs.getBoolean(key + "_disabled", true));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        Activity closed = Robolectric.buildActivity(screen, intent).setup().get();
        // The key is removed after setup but before Close, so its absence proves that Close wrote
        // nothing.
        prefs.edit().remove(key).commit();
        closed.findViewById(R.id.closeButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        assertFalse(prefs.contains(key));
    }

    @Test
    public void selectScreensSaveTheChosenApp() {
        checkSelectScreen(SelectPhoneApp.class, "phone_app");
        checkSelectScreen(SelectVoiceMailApp.class, "voicemail_app");
        checkSelectScreen(SelectMessagingApp.class, "messaging_app");
    }
}
