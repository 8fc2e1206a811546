/*
 * Lets the user pick how loud the alert plays and whether it vibrates, and keeps both choices
 * under "volume" and "vibrate" in the shared "preferences" file. onCreate loads the saved values
 * into a radio group and a checkbox, then wires up three buttons. OK and Test both copy the
 * screen's state back through saveResults: OK then returns RESULT_OK and closes, and Test
 * broadcasts to VoiceMailWaitingReceiver with test_volume set to true. Close returns
 * RESULT_CANCELED without saving.
 */
package com.zaltara.callalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SetVolumeActivity extends Activity {
	private Context context;
	private RadioGroup radioVolumeGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.activity_set_volume);
		
		// getPreferences() uses the activity's class name as the file name
		// getSharedPreferences() lets me define the file name
	      // Restore preferences
        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        int volumeValue = sp.getInt("volume", CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value);
        int defaultCheckBox = CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value;
        // The chain starts from radioNormal, so any stored value other than LOUD, MEDIUM, SOFT or
        // SILENT checks Normal, including the SAME_AS_RINGER default. For example, a stored SOFT
        // gets radioNormal here, keeps it on the MEDIUM test, becomes radioSoft on the SOFT test
        // and keeps that on the SILENT test.
        int checkId = (volumeValue == CallAlertData.ALERT_VOLUME.LOUD.value) ? R.id.radioLoud : R.id.radioNormal;
        checkId = (volumeValue == CallAlertData.ALERT_VOLUME.MEDIUM.value) ? R.id.radioMedium : checkId;
        checkId = (volumeValue == CallAlertData.ALERT_VOLUME.SOFT.value) ? R.id.radioSoft : checkId;
        checkId = (volumeValue == CallAlertData.ALERT_VOLUME.SILENT.value) ? R.id.radioNone: checkId;
        
        RadioButton rb = (RadioButton)findViewById(checkId);
        rb.setChecked(true);

        boolean vibrateValue = sp.getBoolean("vibrate", false);
        CheckBox vibrateCheckbox = (CheckBox)findViewById(R.id.vibrateCheckbox);
        // The saved state is restored before the listener is attached, so loading it produces no
        // haptic tick.
        vibrateCheckbox.setChecked(vibrateValue);
		vibrateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);						
			}
		});
        
        radioVolumeGroup = (RadioGroup)findViewById(R.id.radioSetVolume);
        
        Button okButton = (Button)findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				saveResults();
				// saveResults commits synchronously, so by the time the caller sees RESULT_OK the
				// new values are already on disk.
				setResult(RESULT_OK);
				finish();
			}
		});
        
        Button testButton = (Button)findViewById(R.id.testButton);
        testButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Saving before the broadcast means the stored volume and vibrate values match the
				// screen when the receiver runs.
				saveResults();
				
				// Send a Broadcast Intent to the receiver to test the volume
				Intent intent = new Intent(context, VoiceMailWaitingReceiver.class);
				intent.putExtra("test_volume", true);
				context.sendBroadcast(intent);
			}
		});
        
        Button closeButton = (Button)findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Nothing is written here, so the stored values keep whatever was last saved,
				// which includes anything saved by an earlier Test press.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private void saveResults() {
        int volumeId = radioVolumeGroup.getCheckedRadioButtonId();

        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // Starting from the stored value means that a group with no checked button (id -1) matches
        // none of the tests below and leaves the volume unchanged.
        int volumeValue = sp.getInt("volume", CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value);

        volumeValue = (volumeId == R.id.radioNormal) ? CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value : volumeValue;
        volumeValue = (volumeId == R.id.radioLoud) ? CallAlertData.ALERT_VOLUME.LOUD.value : volumeValue;
        volumeValue = (volumeId == R.id.radioMedium) ? CallAlertData.ALERT_VOLUME.MEDIUM.value : volumeValue;
        volumeValue = (volumeId == R.id.radioSoft) ? CallAlertData.ALERT_VOLUME.SOFT.value : volumeValue;
        volumeValue = (volumeId == R.id.radioNone) ? CallAlertData.ALERT_VOLUME.SILENT.value : volumeValue;		
		sp.edit().putInt("volume", volumeValue).commit();

        CheckBox vibrateCheckbox = (CheckBox)findViewById(R.id.vibrateCheckbox);
		boolean vibrateValue = vibrateCheckbox.isChecked();
		// The two settings are committed separately, each write finishing before the next line
		// runs.
		sp.edit().putBoolean("vibrate",  vibrateValue).commit();
	}
}
