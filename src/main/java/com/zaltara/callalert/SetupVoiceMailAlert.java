package com.zaltara.callalert;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SetupVoiceMailAlert extends Activity {
	private Context mContext;
	private NotificationReceiver nReceiver;
	private NotificationItemAdapter notificationAdapter;
	public static String VOICE_MAIL_ALERT_LIST_UPDATED = "list_updated";
	private List<String> latestPackageNames;
	private Handler getNotificationListHandler;
	private Runnable getUpdatedList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_setup_voicemail_alert);

		SharedPreferences preferences = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		boolean voiceMailDisabled = preferences.getBoolean("voicemail_app_disabled", false);
		
		CheckBox checkbox = (CheckBox)findViewById(R.id.disable_voicemail);
		checkbox.setChecked(voiceMailDisabled);
		
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences preferences = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
				preferences.edit().putBoolean("voicemail_app_disabled", isChecked).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		
		TextView instructions = (TextView)findViewById(R.id.more);
        instructions.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	TextView instructions = (TextView)findViewById(R.id.instructions1);
		    	boolean expanded = cycleTextViewExpansion(instructions);
		    	
		    	// Set link text to show Less if currently expanded or More if currently hidden.
				if (expanded) {
					((TextView)v).setText(R.string.less);
				}
				else {
					((TextView)v).setText(R.string.more);
				}
			}
        });

        // Register notification receiver to handle list of notifications received from NLService
        nReceiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltara.callalert.MY_NOTIFICATION_LISTENER");
        registerReceiver(nReceiver, filter);
	}

	/**
	 * Asks the notification listener service to send the current notification list
	 * as a broadcast, then schedules the next request after a wait period.
	 */
	private void updateTheNotificationList() {
		// Wait time in milliseconds before the next request.
		int waitTime = 1000;
        getUpdatedList = new Runnable() {
        	@Override
			public void run() {
                // Force update of notification list from NLService
        		Intent updateIntent = new Intent("com.zaltara.callalert.MY_NOTIFICATION_LISTENER_SERVICE");
        		updateIntent.putExtra(NLService.NL_COMMAND, NLService.NL_COMMAND_UPDATE_LIST);
        		sendBroadcast(updateIntent);
			    
        		// Schedule update
	    		updateTheNotificationList();
	    		return;
        	}
        };
        getNotificationListHandler = new Handler();
        getNotificationListHandler.postDelayed(getUpdatedList, waitTime);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		String voiceMailApp = preferences.getString("voicemail_app", "");
		
		TextView currentSetting = (TextView)findViewById(R.id.currentValue);

		// Display voicemail app text view only if setting exists.
		if (voiceMailApp != null && !voiceMailApp.equals("")) {
		    String defaultText = getString(R.string.voicemail_setup_current_setting, voiceMailApp);
		    currentSetting.setText(defaultText);
		    currentSetting.setTypeface(null, Typeface.BOLD);
		    currentSetting.setVisibility(View.VISIBLE);		
		}
		else {
			currentSetting.setVisibility(View.GONE);
		}
		
		boolean voiceMailDisabled = preferences.getBoolean("voicemail_app_disabled", false);
		
		CheckBox checkbox = (CheckBox)findViewById(R.id.disable_voicemail);
		checkbox.setChecked(voiceMailDisabled);

		// Receiver is unregistered in onPause, so register it again when coming back.
		if (nReceiver == null) {
			nReceiver = new NotificationReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zaltara.callalert.MY_NOTIFICATION_LISTENER");
			registerReceiver(nReceiver, filter);
		}
		
		// A resume after a pause without a stop finds the last request still pending: drop it,
		// so that one chain runs and onStop ends it.
		if (getNotificationListHandler != null)
			getNotificationListHandler.removeCallbacks(getUpdatedList);
		updateTheNotificationList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (nReceiver != null) {
			unregisterReceiver(nReceiver);
			nReceiver = null;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stop calls to get notification list
		if (getNotificationListHandler != null) {
			getNotificationListHandler.removeCallbacks(getUpdatedList);
			getNotificationListHandler = null;
		}
			
	}

	private void expandTextView(TextView tv) {
		ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", tv.getLineCount());
		animation.setDuration(200).start();
	}

	private void collapseTextView(TextView tv, int numLines) {
		ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", numLines);
		animation.setDuration(200).start();
	}
	
	private boolean cycleTextViewExpansion(TextView tv) {
		ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", tv.getMaxLines() == 3 ?
			tv.getLineCount() : 3);
		animation.setDuration(200).start();
		return tv.getMaxLines() == 3;
	}
	
    /**
     * Receive filtered list of notifications from notification service.
     */
	class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra(VOICE_MAIL_ALERT_LIST_UPDATED, false)) {
				// Process intent containing notification list update
				if (CallAlertData.notificationList == null) {
					return;
				}

				// Extract list from notificationList
				List<String> notificationSenderListShallow = new ArrayList<String>();
				List<StatusBarNotification> notificationSenderListDetailed = new ArrayList<StatusBarNotification>();
				for (StatusBarNotification sbn : CallAlertData.notificationList) {
					String packageName = sbn.getPackageName();
				    // Leave out system and this app.
				    if (packageName != null && !packageName.equals("android") &&
				    		!packageName.equals("com.zaltara.callalert") &&
				    		!notificationSenderListShallow.contains(packageName)) {
				    	notificationSenderListShallow.add(packageName);
				    	notificationSenderListDetailed.add(sbn);
				    }
				}
				
				// Static initial package name list for comparison is made before
				// any changes to the list are made.
				List<String> initialPackageNames = CallAlertData.initialPackageNameList;
				if (initialPackageNames == null) {
					initialPackageNames = new ArrayList<String>();
					initialPackageNames.addAll(notificationSenderListShallow);
					CallAlertData.initialPackageNameList = notificationSenderListShallow;
				}

				// only update if no previous list or list has changed.
				if (!notificationSenderListShallow.equals(latestPackageNames)) {
					notificationAdapter = new NotificationItemAdapter(context,
					notificationSenderListShallow, initialPackageNames, notificationSenderListDetailed);
					ListView list = (ListView)findViewById(R.id.notificationList);
					list.setAdapter(notificationAdapter);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							// Get the sender info from the adapter.
							String sender = (String)notificationAdapter.getItem(position);
							// Launch dialog to choose voicemail app.
							Intent selectIntent = new Intent(mContext, SelectVoiceMailApp.class);
							selectIntent.putExtra(SelectVoiceMailApp.EXTRA_PACKAGE_NAME, sender);
							startActivity(selectIntent);
						}
					});
				}
				latestPackageNames = new ArrayList<String>(notificationSenderListShallow);
			}
		}
	}
}
