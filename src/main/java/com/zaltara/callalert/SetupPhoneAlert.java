/*
 * Shows which apps currently have status bar notifications, so the user can choose the one that
 * triggers the phone alert or switch that alert off. A receiver registered in onResume listens for
 * the phone listener action. onResume starts a once-a-second request to NLService to refresh its
 * list, and the receiver then rebuilds the rows from CallAlertData.notificationList. Selecting a
 * row launches SelectPhoneApp with that package name. The disable checkbox and the current choice
 * come from the shared preferences file, and onStop cancels the pending refresh request.
 */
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

public class SetupPhoneAlert extends Activity {
	
	public static String PHONE_ALERT_LIST_UPDATED = "list_updated";
	/**
	 * Holds the names behind the adapter currently on screen, so an unchanged list does not
	 * replace the adapter.
	 */
	private List<String> latestPackageNames;
	private NotificationItemAdapter notificationAdapter;
	private Context mContext;

	private NotificationReceiver nReceiver;
	private Handler getNotificationListHandler;
	private Runnable getUpdatedList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_setup_phone_alert);

        SharedPreferences sp = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        boolean disabledValue = sp.getBoolean("phone_app_disabled", false);
		CheckBox disabledPhoneCheckbox = (CheckBox)findViewById(R.id.disable_phone);
		// The saved state is applied before the listener exists, so opening the screen never
		// triggers the save-and-close path.
		disabledPhoneCheckbox.setChecked(disabledValue);
		disabledPhoneCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Save the new value
		        SharedPreferences sp = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		        sp.edit().putBoolean("phone_app_disabled", isChecked).commit();
				
		        // Close the activity
				setResult(RESULT_OK);
				// commit finishes writing phone_app_disabled before the screen closes, so the
				// caller sees the new value as soon as it gets RESULT_OK.
				finish();
			}
		});

		// Toggle the expansion of the instructions
        TextView more = (TextView)findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView alert_instructions = (TextView)findViewById(R.id.instructions1);
				// A true return is treated as expanded and turns the link into "less"; false
				// restores "more".
				boolean expanded = cycleTextViewExpansion(alert_instructions);
				if (expanded)
					((TextView)v).setText(R.string.less);
				else
					((TextView)v).setText(R.string.more);
			}
		});
	}
	
	private void updateTheNotificationList() {
		// The Runnable sends one update request and then calls this method again, which replaces
		// getUpdatedList and the Handler and posts the new Runnable a second later. This cycle
		// keeps going while the activity runs, until onStop removes the Runnable that is pending.
		getUpdatedList = new Runnable() {
			
			@Override
			public void run() {
		        Intent i = new Intent("com.zaltara.callalert.MY_NOTIFICATION_LISTENER_SERVICE");
		        i.putExtra(NLService.NL_COMMAND, NLService.NL_COMMAND_UPDATE_LIST);
		        sendBroadcast(i);
		        
		        updateTheNotificationList();
			}
		};

		getNotificationListHandler = new Handler();
		// Request the list again after a second
		getNotificationListHandler.postDelayed(getUpdatedList, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		nReceiver = new NotificationReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltara.callalert.MY_PHONE_NOTIFICATION_LISTENER");
		registerReceiver(nReceiver, filter);
		// Restore preferences
        SharedPreferences sp = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);

		// Set the current value string in the instructions if we already have one
        String currentPhoneApp = sp.getString("phone_app", "");
        TextView alert_value = (TextView)findViewById(R.id.currentValue);
        // An empty string, the default when nothing is stored, hides the current-setting line
        // altogether.
        if (currentPhoneApp == null || currentPhoneApp.equals("")) {
        	alert_value.setVisibility(View.GONE);
        }
        else {
    		// The stored app name fills the format argument of phone_setup_current_setting.
    		alert_value.setText(getString(R.string.phone_setup_current_setting, currentPhoneApp));
    		alert_value.setTypeface(null, Typeface.BOLD);
    		alert_value.setVisibility(View.VISIBLE);
        }

		// Set the value of the disable checkbox
        boolean disabledValue = sp.getBoolean("phone_app_disabled", false);
		CheckBox disabledPhoneCheckbox = (CheckBox)findViewById(R.id.disable_phone);
		disabledPhoneCheckbox.setChecked(disabledValue);

		// A resume after a pause without a stop finds the last request still pending: drop it,
		// so that one chain runs and onStop ends it.
		if (getNotificationListHandler != null)
			getNotificationListHandler.removeCallbacks(getUpdatedList);

		// Called on each resume, so the list is refreshed only while the screen is in the
		// foreground.
		updateTheNotificationList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (nReceiver != null) {
			// Setting the field to null lets a later onPause skip the unregister call, which would
			// throw for a receiver that is not registered.
			unregisterReceiver(nReceiver);
			nReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Clean up the pending handler if any
		if (getNotificationListHandler != null) {
			// Removes the Runnable that is pending, and clears the handler so a repeated onStop
			// has nothing left to do.
			getNotificationListHandler.removeCallbacks(getUpdatedList);
			getNotificationListHandler = null;
		}
	}

	private void expandTextView(TextView tv) {
	    // Animates maxLines over 200 ms to getLineCount(), the full number of lines the text
	    // currently wraps to.
	    ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", tv.getLineCount());
	    animation.setDuration(200).start();
	}

	private void collapseTextView(TextView tv, int numLines) {
	    ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", numLines);
	    animation.setDuration(200).start();
	}
	
    private boolean cycleTextViewExpansion(TextView tv) {
        int collapsedMaxLines = 3;          // line count when collapsed

        // Exactly 3 counts as collapsed, so the view expands; any other maxLines value makes it
        // shrink back to 3.
        if (tv.getMaxLines() == collapsedMaxLines) {
        	expandTextView(tv);
        }
        else {
        	collapseTextView(tv, collapsedMaxLines);
        }
        
        return tv.getMaxLines() == collapsedMaxLines;
    }	
    
	class NotificationReceiver extends BroadcastReceiver {
			@Override
       public void onReceive(Context context, Intent intent) {
			// Broadcasts without list_updated set to true carry no new list and are dropped.
			if (intent.getBooleanExtra(SetupPhoneAlert.PHONE_ALERT_LIST_UPDATED, false) == false)
				return;
			
			if (CallAlertData.notificationList == null)
				return;
			
			List<String>packageNames = new ArrayList<String>();
			List<StatusBarNotification>notificationInfo = new ArrayList<StatusBarNotification>();
			// Builds one row per package, in the order the notifications appear, skipping
			// "android" and this app's own package. For example, notifications from packages x, y,
			// x give rows [x, y], with row x backed by the first x notification.
			for (StatusBarNotification sbn : CallAlertData.notificationList) {
				String packageName = sbn.getPackageName();
				if (packageName != null &&
						!packageName.equals("android") &&
						!packageName.equals("com.zaltara.callalert") &&
						packageNames.contains(packageName) == false) {
					packageNames.add(packageName);
					notificationInfo.add(sbn);
				}
			}
			
			// Remember the very first list
    		List<String>initialPackageNamesList = CallAlertData.initialPackageNameList;
    		// The list is filled only when none exists yet, so the static field keeps the first
    		// set of packages seen in this process, and later adapters all receive that set.
    		if (initialPackageNamesList == null) {
    			initialPackageNamesList = new ArrayList<String>();
    			initialPackageNamesList.addAll(packageNames);
    			
    			CallAlertData.initialPackageNameList = packageNames;
    		}
    		
			// On the first broadcast latestPackageNames is null, so the list always counts as
			// changed. After that, only a different set of names or a different order, such as [x,
			// y] becoming [y, x], replaces the adapter and its click listener.
			if (packageNames.equals(latestPackageNames) == false) {
				
				notificationAdapter = new NotificationItemAdapter(context, packageNames, initialPackageNamesList, notificationInfo);
				ListView lv = (ListView)findViewById(R.id.notificationList);
				lv.setAdapter(notificationAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Find the packageName for this row
						String packageName = (String)notificationAdapter.getItem(position);

						Intent intent = new Intent(mContext, SelectPhoneApp.class);
						intent.putExtra(SelectPhoneApp.EXTRA_PACKAGE_NAME, packageName);
				        startActivity(intent);
					}
				});
			}
			
			// Keep a copy of the values
			latestPackageNames = new ArrayList<String>(packageNames);
       }
	}
	
}
