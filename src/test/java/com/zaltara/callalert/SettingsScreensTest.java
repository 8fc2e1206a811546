/*
 * Robolectric tests click through each settings screen and read the "preferences"
 * SharedPreferences to check what each control writes and when. ConfigureAlertsActivity saves each
 * checkbox as soon as it is clicked. The volume, tone, frequency and blocked-call screens save on
 * OK, and volume and tone also save on Test. Close leaves all of them untouched. About shows its
 * speech test only in dev mode. The listener screen opens system settings and posts a test
 * notification when the user returns.
 */
package com.zaltara.callalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("preferences", 0);
        Fixtures.reset(app);
    }

    private static void click(Activity activity, int id) {
        // If the id is not in the layout, findViewById returns null and this throws, which fails
        // the test. performClick runs the click listener synchronously.
        activity.findViewById(id).performClick();
    }

    @Test
    public void configureAlertsSavesEachBoxAndPairedDevices() {
        // The bonded device and its name are set before the activity is built, because the screen
        // reads the bonded devices while it is being set up.
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(car));
        Activity activity = Robolectric.setupActivity(ConfigureAlertsActivity.class);

        // This click flips the stored default of true to false and shows the toast about
        // in-vehicle announcing.
        click(activity, R.id.enableMissedCallAlerts);
        assertFalse(prefs.getBoolean("enable_missed_calls", true));
        assertEquals(app.getString(R.string.noAnounceOnlyInVehicle), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.announceTexter);
        assertTrue(prefs.getBoolean("announce_sender", false));
        click(activity, R.id.announceMessage);
        assertTrue(prefs.getBoolean("announce_message", false));
        click(activity, R.id.announceInCarOnly);
        assertTrue(prefs.getBoolean("announce_only_in_car", false));
        click(activity, R.id.disableAlertsWhileDriving);
        assertFalse(prefs.getBoolean("alerts_disabled_while_driving", true));

        // While no messaging_app has been stored in this test, the click leaves SMS alerts
        // unchecked and off and shows a dialog. Its positive button opens SetupMessagingAlert.
        click(activity, R.id.enableSmsAlerts);
        assertFalse(((CheckBox) activity.findViewById(R.id.enableSmsAlerts)).isChecked());
        assertFalse(prefs.getBoolean("enable_sms", true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetupMessagingAlert.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once a messaging package is stored, the same checkbox turns SMS alerts on.
        prefs.edit().putString("messaging_app", "com.example.sms").commit();
        click(activity, R.id.enableSmsAlerts);
        assertTrue(prefs.getBoolean("enable_sms", false));

        // Each bonded device gets its own checkbox labelled with the device name. Clicking it
        // stores true under "Device." followed by the device address.
        CheckBox device = (CheckBox) ((LinearLayout) activity.findViewById(R.id.deviceCheckboxList)).getChildAt(0);
        assertEquals("Car", device.getText().toString());
        device.performClick();
        assertTrue(prefs.getBoolean("Device.00:11:22:33:44:55", false));

        // With Bluetooth unsupported, a newly created screen builds an empty device list.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.setupActivity(ConfigureAlertsActivity.class);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.deviceCheckboxList)).getChildCount());
    }

    @Test
    public void volumeSavesOnOkAndTestPlaysCloseSavesNothing() {
        Activity activity = Robolectric.setupActivity(SetVolumeActivity.class);
        click(activity, R.id.radioSoft);
        click(activity, R.id.vibrateCheckbox);
        // Close discards the radio and checkbox changes: no "volume" key is written at all.
        click(activity, R.id.closeButton);
        assertFalse(prefs.contains("volume"));
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(SetVolumeActivity.class);
        click(activity, R.id.radioLoud);
        // Test saves the chosen level and starts playback on the shared static player before the
        // user presses OK.
        click(activity, R.id.testButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallAlertData.ALERT_VOLUME.LOUD.value, prefs.getInt("volume", -1));
        assertTrue(CallAlertData.mPlayer.isPlaying());
        // OK saves the latest radio choice and the vibrate box. This instance started with vibrate
        // unchecked, since Close on the first screen saved nothing.
        click(activity, R.id.radioSoft);
        click(activity, R.id.vibrateCheckbox);
        click(activity, R.id.okButton);
        assertEquals(CallAlertData.ALERT_VOLUME.SOFT.value, prefs.getInt("volume", -1));
        assertTrue(prefs.getBoolean("vibrate", false));
    }

    @Test
    public void toneSavesTheRadioOrThePickedRingtone() {
        Activity activity = Robolectric.setupActivity(SetToneActivity.class);
        // The storage-permission view is visible when the screen first opens under the fixtures.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storage_permission).getVisibility());
        click(activity, R.id.radioDoorbell);
        click(activity, R.id.testButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallAlertData.ALERT_TONE.DOORBELL.value, prefs.getInt("tone", -1));
        // The player's data source must match the doorbell tone that the fixture builds.
        assertEquals(Fixtures.tone(app, "doorbell"), shadowOf(CallAlertData.mPlayer).getDataSource());
        assertTrue(CallAlertData.mPlayer.isPlaying());
        // A new radio choice followed by Close keeps the tone that Test stored.
        click(activity, R.id.radioWaterDrop);
        click(activity, R.id.closeButton);
        assertEquals(CallAlertData.ALERT_TONE.DOORBELL.value, prefs.getInt("tone", -1));

        activity = Robolectric.setupActivity(SetToneActivity.class);
        click(activity, R.id.ringtoneButton);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The URI is registered as a 300 ms clip with no preparation delay, so the screen can open
        // and play the picked tone.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(300, 0));
        // Delivering the picker result stores the URI and switches the tone to USER_SELECTED at
        // once, before OK is pressed. OK then keeps that choice.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("user_selected_tone", ""));
        assertEquals(CallAlertData.ALERT_TONE.USER_SELECTED.value, prefs.getInt("tone", -1));
        click(activity, R.id.okButton);
        assertEquals(CallAlertData.ALERT_TONE.USER_SELECTED.value, prefs.getInt("tone", -1));

        activity = Robolectric.setupActivity(SetToneActivity.class);
        click(activity, R.id.radioSproing);
        click(activity, R.id.okButton);
        assertEquals(CallAlertData.ALERT_TONE.SPROING.value, prefs.getInt("tone", -1));
    }

    @Test
    public void frequencyAndBlockedCallVolumeSaveOnOk() {
        Activity activity = Robolectric.setupActivity(SetFrequencyActivity.class);
        // The two radios save the minute values 10 and 15 as plain ints, one for calls and one for
        // SMS.
        click(activity, R.id.radio10min);
        click(activity, R.id.radioSms15min);
        click(activity, R.id.okButton);
        assertEquals(10, prefs.getInt("frequency", -1));
        assertEquals(15, prefs.getInt("sms_frequency", -1));

        activity = Robolectric.setupActivity(SetBlockedCallPreferencesActivity.class);
        click(activity, R.id.radioNone);
        // Close must not create the blocked_call_volume key.
        click(activity, R.id.closeButton);
        assertFalse(prefs.contains("blocked_call_volume"));
        activity = Robolectric.setupActivity(SetBlockedCallPreferencesActivity.class);
        click(activity, R.id.radioMedium);
        click(activity, R.id.okButton);
        assertEquals(CallAlertData.ALERT_VOLUME.MEDIUM.value, prefs.getInt("blocked_call_volume", -1));
    }

    @Test
    public void aboutClosesAndInDevModeSpeaksATestSentence() {
        Activity activity = Robolectric.setupActivity(AboutCallAlert.class);
        assertEquals(View.GONE, activity.findViewById(R.id.testButton).getVisibility());
        click(activity, R.id.doneButton);
        assertTrue(activity.isFinishing());

        // devMode is static, so it is reset in finally even if an assertion fails, to keep it from
        // reaching later tests.
        CallAlertData.devMode = true;
        try {
            activity = Robolectric.setupActivity(AboutCallAlert.class);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.testButton).getVisibility());
            click(activity, R.id.testButton);
            // In dev mode the test button starts TextToSpeechService.
            assertEquals(TextToSpeechService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            CallAlertData.devMode = false;
        }
    }

    @Test
    public void enableListenerOpensSettingsAndOnReturnPostsTheTest() {
        ActivityController<EnableNotificationListenerActivity> controller =
                Robolectric.buildActivity(EnableNotificationListenerActivity.class).setup();
        Activity activity = controller.get();
        click(activity, R.id.enableButton);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        // Restarting the activity stands in for returning from system settings. That return starts
        // NLService with the test request code, posts the test notification and finishes the
        // screen.
        controller.pause().stop().restart().start().resume();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NLService.class.getName(), service.getComponent().getClassName());
        assertEquals(Constants.requestCodeTest, service.getIntExtra(Constants.EXTRA_REQUEST_CODE, -1));
        assertTrue(shadowOf(Utils.getNotificationManager(app)).getNotification(Constants.NOTIFICATION_ID_TEST) != null);
        assertTrue(activity.isFinishing());

        // The static flag is cleared first, so the assertion proves that Cancel set it.
        CallAlertData.enableListenerCancelled = false;
        activity = Robolectric.setupActivity(EnableNotificationListenerActivity.class);
        click(activity, R.id.cancelButton);
        assertTrue(CallAlertData.enableListenerCancelled);
        assertTrue(activity.isFinishing());
        // Cancel finishes without opening settings or any other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
