/*
 * Edits two alert intervals, one for calls under the key frequency and one for SMS under
 * sms_frequency, each chosen from its own group of six radio buttons. Both are stored as
 * ALERT_FREQUENCY values in the shared "preferences" file. onCreate turns each stored int into the
 * radio id to pre-check. saveResults does the reverse for both groups when OK is pressed, and
 * Close returns RESULT_CANCELED without writing.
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

public class SetFrequencyActivity extends Activity {

    /**
     * Call-interval group, read by saveResults.
     */
    private RadioGroup radioFrequencyGroup;
    /**
     * SMS-interval group, kept separate so each interval is checked and saved on its own.
     */
    private RadioGroup radioSmsFrequencyGroup;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_frequency);

        context = this;

        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // An absent key reads as MIN2.
        int last_frequency = prefs.getInt("frequency", CallAlertData.ALERT_FREQUENCY.MIN2.value);
        // Chained ternaries in which later matches override earlier ones. Any stored value that is
        // not one of the six falls back to radio2min, the same as the default. Example: a stored
        // MIN10 stays radio2min through the first four tests, becomes radio10min on the MIN10
        // test, and the MIN15 test keeps it.
        int checked_frequency_id = last_frequency == CallAlertData.ALERT_FREQUENCY.MIN1.value ? R.id.radio1min : R.id.radio2min;
        checked_frequency_id = last_frequency == CallAlertData.ALERT_FREQUENCY.MIN2.value ? R.id.radio2min : checked_frequency_id;
        checked_frequency_id = last_frequency == CallAlertData.ALERT_FREQUENCY.MIN3.value ? R.id.radio3min : checked_frequency_id;
        checked_frequency_id = last_frequency == CallAlertData.ALERT_FREQUENCY.MIN5.value ? R.id.radio5min : checked_frequency_id;
        checked_frequency_id = last_frequency == CallAlertData.ALERT_FREQUENCY.MIN10.value ? R.id.radio10min : checked_frequency_id;
        checked_frequency_id = last_frequency == CallAlertData.ALERT_FREQUENCY.MIN15.value ? R.id.radio15min : checked_frequency_id;
        RadioButton radioButton = (RadioButton) findViewById(checked_frequency_id);
        radioButton.setChecked(true);
        radioFrequencyGroup = (RadioGroup)findViewById(R.id.radioSetFrequency);


        // Configure the SMS frequency
        int last_sms_frequency = prefs.getInt("sms_frequency", CallAlertData.ALERT_FREQUENCY.MIN2.value);
        // Same mapping for the SMS group with its own radio ids, also defaulting to the two-minute
        // button.
        int checked_sms_frequency_id = last_sms_frequency == CallAlertData.ALERT_FREQUENCY.MIN1.value ? R.id.radioSms1min : R.id.radioSms2min;
        checked_sms_frequency_id = last_sms_frequency == CallAlertData.ALERT_FREQUENCY.MIN2.value ? R.id.radioSms2min : checked_sms_frequency_id;
        checked_sms_frequency_id = last_sms_frequency == CallAlertData.ALERT_FREQUENCY.MIN3.value ? R.id.radioSms3min : checked_sms_frequency_id;
        checked_sms_frequency_id = last_sms_frequency == CallAlertData.ALERT_FREQUENCY.MIN5.value ? R.id.radioSms5min : checked_sms_frequency_id;
        checked_sms_frequency_id = last_sms_frequency == CallAlertData.ALERT_FREQUENCY.MIN10.value ? R.id.radioSms10min : checked_sms_frequency_id;
        checked_sms_frequency_id = last_sms_frequency == CallAlertData.ALERT_FREQUENCY.MIN15.value ? R.id.radioSms15min : checked_sms_frequency_id;
        radioButton = (RadioButton) findViewById(checked_sms_frequency_id);
        radioButton.setChecked(true);
        radioSmsFrequencyGroup = (RadioGroup)findViewById(R.id.radioSetSmsFrequency);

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
        // Both checked ids are read before any write; each is -1 if its group has nothing checked.
        int checked_frequency_id = radioFrequencyGroup.getCheckedRadioButtonId();
        int checked_sms_frequency_id = radioSmsFrequencyGroup.getCheckedRadioButtonId();

        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // Starting from the stored value keeps it whenever the checked id matches none of the six
        // buttons.
        int frequency = prefs.getInt("frequency", CallAlertData.ALERT_FREQUENCY.MIN2.value);
        frequency = checked_frequency_id == R.id.radio1min ? CallAlertData.ALERT_FREQUENCY.MIN1.value : frequency;
        frequency = checked_frequency_id == R.id.radio2min ? CallAlertData.ALERT_FREQUENCY.MIN2.value : frequency;
        frequency = checked_frequency_id == R.id.radio3min ? CallAlertData.ALERT_FREQUENCY.MIN3.value : frequency;
        frequency = checked_frequency_id == R.id.radio5min ? CallAlertData.ALERT_FREQUENCY.MIN5.value : frequency;
        frequency = checked_frequency_id == R.id.radio10min ? CallAlertData.ALERT_FREQUENCY.MIN10.value : frequency;
        frequency = checked_frequency_id == R.id.radio15min ? CallAlertData.ALERT_FREQUENCY.MIN15.value : frequency;
        // The call interval is written with apply, in the background; the SMS interval below uses
        // commit.
        prefs.edit().putInt("frequency", frequency).apply();

        // Handle the SMS frequency
        int sms_frequency = prefs.getInt("sms_frequency", CallAlertData.ALERT_FREQUENCY.MIN2.value);
        sms_frequency = checked_sms_frequency_id == R.id.radioSms1min ? CallAlertData.ALERT_FREQUENCY.MIN1.value : sms_frequency;
        sms_frequency = checked_sms_frequency_id == R.id.radioSms2min ? CallAlertData.ALERT_FREQUENCY.MIN2.value : sms_frequency;
        sms_frequency = checked_sms_frequency_id == R.id.radioSms3min ? CallAlertData.ALERT_FREQUENCY.MIN3.value : sms_frequency;
        sms_frequency = checked_sms_frequency_id == R.id.radioSms5min ? CallAlertData.ALERT_FREQUENCY.MIN5.value : sms_frequency;
        sms_frequency = checked_sms_frequency_id == R.id.radioSms10min ? CallAlertData.ALERT_FREQUENCY.MIN10.value : sms_frequency;
        sms_frequency = checked_sms_frequency_id == R.id.radioSms15min ? CallAlertData.ALERT_FREQUENCY.MIN15.value : sms_frequency;
        // commit blocks until written, so the SMS interval is stored before OK calls finish.
        prefs.edit().putInt("sms_frequency", sms_frequency).commit();

    }

}
