/*
 * Shows the about screen from the about_call_alert layout. Its done button closes the activity
 * with RESULT_CANCELED, and a test button, shown only when CallAlertData.devMode is set, queues a
 * fixed sentence on TextToSpeechService so speech output can be heard.
 */
package com.zaltara.callalert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

public class AboutCallAlert extends Activity {

	/**
	 * mContext holds this activity so that the anonymous click listener below can hand it to
	 * TextToSpeechService, because inside the listener "this" is the listener.
	 */
	private Context mContext;
	private Activity mActivity;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_call_alert);
		mContext = this;
		mActivity = this;
		
		Button btnAboutOk = (Button)findViewById(R.id.doneButton);
		
		btnAboutOk.setHapticFeedbackEnabled(true);
		btnAboutOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
		        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		        // Closing always reports RESULT_CANCELED, so a caller that started this screen for
		        // a result gets no data back.
		        setResult(RESULT_CANCELED);
				finish();
			}	        
        });

		Button btnTestTTS = (Button)findViewById(R.id.testButton);
		
		btnTestTTS.setHapticFeedbackEnabled(true);
		btnTestTTS.setText(R.string.title_test_tts);

		btnTestTTS.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
		        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		        TextToSpeechService.queueMessage(mContext,
		        		"The quick brown fox jumps over the lazy dog's back.", 1L);
			}	        
        });

		// GONE rather than INVISIBLE, so outside dev mode the test button also takes no layout
		// space.
		if (CallAlertData.devMode)
			btnTestTTS.setVisibility(View.VISIBLE);
		else
			btnTestTTS.setVisibility(View.GONE);
	}

	@Override
	protected void onResume(){
	    super.onResume();
	}
	@Override
	protected void onStop(){
	    super.onStop();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	@Override 
	protected void onUserLeaveHint(){
	    super.onUserLeaveHint();
	}

}
