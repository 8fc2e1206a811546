/*
 * Lets the user pick the alert tone from seven built-in radio choices or from a ringtone chosen
 * through the system picker, storing the choice as an ALERT_TONE value under tone. The picker path
 * saves the ringtone URI under user_selected_tone and switches tone to USER_SELECTED at once. OK
 * and Test both run saveResults, and Test then broadcasts to VoiceMailWaitingReceiver with
 * test_volume set. A banner asks for storage-read permission while that permission is neither
 * granted nor previously refused. The permission result records the answer and recreates the
 * activity so the banner is checked again.
 */
package com.zaltara.callalert;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SetToneActivity extends Activity {

    /**
     * Request code for the ringtone picker; onActivityResult acts only on this code.
     */
    final int RINGTONEPICKER = 1;
    private RadioGroup radioToneGroup;

    private Context context;
    /**
     * The Activity reference used by the permission button's listener, where this would mean the
     * listener itself.
     */
    private Activity mActivity;

    /**
     * Request code that onRequestPermissionsResult matches.
     */
    final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mActivity = this;
        setContentView(R.layout.activity_set_tone);

        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        int last_tone = prefs.getInt("tone", CallAlertData.ALERT_TONE.JETSONS.value);
        // Later matches override earlier ones; an absent key defaults to JETSONS, and an unknown
        // value falls back to radioJetsons. Example: a stored USER_SELECTED stays radioJetsons
        // through every earlier test and becomes radioUserSelected on the last one.
        int checked_tone_id = last_tone == CallAlertData.ALERT_TONE.BADUM.value ? R.id.radioBadum : R.id.radioJetsons;
        checked_tone_id = last_tone == CallAlertData.ALERT_TONE.DEDEDUM.value ? R.id.radioDededum : checked_tone_id;
        checked_tone_id = last_tone == CallAlertData.ALERT_TONE.DOORBELL.value ? R.id.radioDoorbell : checked_tone_id;
        checked_tone_id = last_tone == CallAlertData.ALERT_TONE.JETSONS.value ? R.id.radioJetsons : checked_tone_id;
        checked_tone_id = last_tone == CallAlertData.ALERT_TONE.SPROING.value ? R.id.radioSproing : checked_tone_id;
        checked_tone_id = last_tone == CallAlertData.ALERT_TONE.TOOTTOOT.value ? R.id.radioTootToot : checked_tone_id;
        checked_tone_id = last_tone == CallAlertData.ALERT_TONE.WATERDROP.value ? R.id.radioWaterDrop : checked_tone_id;
        checked_tone_id = last_tone == CallAlertData.ALERT_TONE.USER_SELECTED.value ? R.id.radioUserSelected : checked_tone_id;
        RadioButton radioButton = (RadioButton) findViewById(checked_tone_id);
        radioButton.setChecked(true);
        radioToneGroup = (RadioGroup)findViewById(R.id.radioSetTone);

        LinearLayout storagePermissionLayout = (LinearLayout) findViewById(R.id.storage_permission);
        boolean read_external_storage_permission_denied = prefs.getBoolean("read_external_storage_permission_denied", false);
        // The banner appears only while the permission is missing and no earlier refusal was
        // recorded. Once the denied flag is set, the banner stays hidden even if the permission is
        // still missing.
        if (!read_external_storage_permission_denied && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storagePermissionLayout.setVisibility(View.VISIBLE);
        } else {
            storagePermissionLayout.setVisibility(View.GONE);
        }

        Button configureStoragePermissionButton = (Button) findViewById(R.id.configureStoragePermission);
        configureStoragePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer arrives in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                );
            }
        });

        Button ringTonePicker = (Button) findViewById(R.id.ringtoneButton);

        ringTonePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRingTonePicker();
            }
        });

        Button button = (Button) findViewById(R.id.okButton);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                saveResults();
                setResult(RESULT_OK);
                finish();

            }
        });

        button = (Button) findViewById(R.id.testButton);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Saving before the broadcast stores the ticked tone, so Test changes the saved
                // tone even if the user then presses Close.
                saveResults();
                Intent testIntent = new Intent(context, VoiceMailWaitingReceiver.class);
                testIntent.putExtra("test_volume", true);
                context.sendBroadcast(testIntent);
            }
        });

        button = (Button) findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void saveResults() {
        // -1 when nothing is checked; starting from the stored tone below leaves it unchanged in
        // that case.
        int checkedRadioButtonId = radioToneGroup.getCheckedRadioButtonId();

        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        int tone = prefs.getInt("tone", CallAlertData.ALERT_TONE.JETSONS.value);
        tone = checkedRadioButtonId == R.id.radioBadum ? CallAlertData.ALERT_TONE.BADUM.value : tone;
        tone = checkedRadioButtonId == R.id.radioDededum ? CallAlertData.ALERT_TONE.DEDEDUM.value : tone;
        tone = checkedRadioButtonId == R.id.radioDoorbell ? CallAlertData.ALERT_TONE.DOORBELL.value : tone;
        tone = checkedRadioButtonId == R.id.radioJetsons ? CallAlertData.ALERT_TONE.JETSONS.value : tone;
        tone = checkedRadioButtonId == R.id.radioSproing ? CallAlertData.ALERT_TONE.SPROING.value : tone;
        tone = checkedRadioButtonId == R.id.radioTootToot ? CallAlertData.ALERT_TONE.TOOTTOOT.value : tone;
        tone = checkedRadioButtonId == R.id.radioWaterDrop ? CallAlertData.ALERT_TONE.WATERDROP.value : tone;
        tone = checkedRadioButtonId == R.id.radioUserSelected ? CallAlertData.ALERT_TONE.USER_SELECTED.value : tone;
        prefs.edit().putInt("tone", tone).commit();
    }

    /**
     * Opens the system ringtone picker with no extras; its result comes back in onActivityResult
     * under RINGTONEPICKER.
     */
    private void startRingTonePicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        startActivityForResult(intent, RINGTONEPICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if (requestCode == RINGTONEPICKER && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            // The URI is stored only if it is non-null and RingtoneManager can build a Ringtone
            // from it. The URI string is applied in the background, while the tone is committed.
            if (uri != null && ringtone != null) {
                SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
                prefs.edit().putString("user_selected_tone", uri.toString()).apply();

                // Pre-fill the setting for selecting the user ringtone, and tick its radio so
                // that OK keeps it
                prefs.edit().putInt("tone", CallAlertData.ALERT_TONE.USER_SELECTED.value).commit();
                ((RadioButton) findViewById(R.id.radioUserSelected)).setChecked(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                // An empty result is handled like a refusal and sets the denied flag, so the
                // banner stays hidden from then on. A grant clears the flag, and the banner is
                // hidden anyway because the permission is now held. Both branches recreate the
                // activity so onCreate runs the banner check again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prefs.edit().putBoolean("read_external_storage_permission_denied", false).commit();

                    // Re-create the activity so the permission section reflects the new state
                    recreate();
                } else {
                    prefs.edit().putBoolean("read_external_storage_permission_denied", true).commit();
                    recreate();
                }
                return;
            }
        }
    }
}
