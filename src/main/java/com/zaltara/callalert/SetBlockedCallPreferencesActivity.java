/*
 * Lets the user choose the volume for blocked-call alerts from four radio buttons and stores it as
 * an int under blocked_call_volume in the "preferences" file. onCreate maps the stored value to a
 * radio id so the saved choice starts checked. saveResults maps the checked id back to an
 * ALERT_VOLUME value when OK is pressed, and Close exits with RESULT_CANCELED without saving.
 */
package com.zaltara.callalert;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SetBlockedCallPreferencesActivity extends Activity {

    /**
     * Group whose checked id saveResults reads; assigned in onCreate before any button can be
     * pressed.
     */
    private RadioGroup radioVolumeGroup;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_set_blocked_call_preferences);

        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        int last_blocked_call_volume = prefs.getInt("blocked_call_volume", CallAlertData.ALERT_VOLUME.SOFT.value);
        // The ternaries run in order, and each later match overrides the result so far. A stored
        // value matching none of the four, or an absent key, ends on radioSoft. For example, a
        // stored MEDIUM value picks radioMedium here, and none of the later tests change it.
        int checked_blocked_call_volume_id = last_blocked_call_volume == CallAlertData.ALERT_VOLUME.MEDIUM.value ? R.id.radioMedium : R.id.radioSoft;
        checked_blocked_call_volume_id = last_blocked_call_volume == CallAlertData.ALERT_VOLUME.SOFT.value ? R.id.radioSoft : checked_blocked_call_volume_id;
        checked_blocked_call_volume_id = last_blocked_call_volume == CallAlertData.ALERT_VOLUME.SILENT.value ? R.id.radioNone : checked_blocked_call_volume_id;
        checked_blocked_call_volume_id = last_blocked_call_volume == CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value ? R.id.radioNormal : checked_blocked_call_volume_id;
        RadioButton radioButton = (RadioButton) findViewById(checked_blocked_call_volume_id);
        radioButton.setChecked(true);
        radioVolumeGroup = (RadioGroup)findViewById(R.id.radioSetVolume);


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
        // Gives -1 when no radio is checked, which matches none of the ids below.
        int checkedRadioButtonId = radioVolumeGroup.getCheckedRadioButtonId();

        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // Starting from the stored value means an unmatched id, such as -1, keeps the saved volume
        // unchanged.
        int volume = prefs.getInt("blocked_call_volume", CallAlertData.ALERT_VOLUME.SOFT.value);
        volume = checkedRadioButtonId == R.id.radioNormal ? CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value : volume;
        volume = checkedRadioButtonId == R.id.radioMedium ? CallAlertData.ALERT_VOLUME.MEDIUM.value : volume;
        volume = checkedRadioButtonId == R.id.radioSoft ? CallAlertData.ALERT_VOLUME.SOFT.value : volume;
        volume = checkedRadioButtonId == R.id.radioNone ? CallAlertData.ALERT_VOLUME.SILENT.value : volume;
        // commit writes synchronously, so the value is stored before OK calls finish.
        prefs.edit().putInt("blocked_call_volume", volume).commit();
    }

}
