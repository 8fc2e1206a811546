/*
 * Lists the apps that currently have status bar notifications, so the user can pick the one that
 * drives the messaging alert or turn that alert off. onResume registers a receiver for the
 * messaging listener action. While the screen is resumed, a Runnable that reschedules itself asks
 * NLService once a second to refresh the list. The receiver then reads the shared
 * CallAlertData.notificationList and shows one row per package; tapping a row opens
 * SelectMessagingApp for that package. onResume shows the saved choice and the disable state from
 * the shared preferences, and onStop cancels the pending request.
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

public class SetupMessagingAlert extends Activity {
	
	public static String MESSAGING_ALERT_LIST_UPDATED = "list_updated";
	/**
	 * Holds the package names shown by the current adapter; each new list is compared with it so
	 * the ListView is rebuilt only when the names change.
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
		setContentView(R.layout.activity_setup_messaging_alert);

        SharedPreferences sp = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        boolean disabledValue = sp.getBoolean("messaging_app_disabled", false);
		CheckBox disabledMessagingCheckbox = (CheckBox)findViewById(R.id.disable_messaging);
		// The stored value is set before the listener is attached, so restoring it does not save
		// again and close the screen.
		disabledMessagingCheckbox.setChecked(disabledValue);
		disabledMessagingCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Save the new value
		        SharedPreferences sp = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		        sp.edit().putBoolean("messaging_app_disabled", isChecked).commit();
				
		        // Close the activity
				setResult(RESULT_OK);
				// Any change to the box saves it and closes the screen at once with RESULT_OK, so
				// the checkbox also acts as the confirm action.
				finish();
			}
		});

		// Toggle the expansion of the instructions
        TextView more = (TextView)findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView alert_instructions = (TextView)findViewById(R.id.instructions1);
				// The caller reads true as expanded and switches the link text to "less".
				boolean expanded = cycleTextViewExpansion(alert_instructions);
				if (expanded)
					((TextView)v).setText(R.string.less);
				else
					((TextView)v).setText(R.string.more);
			}
		});
	}
	
	private void updateTheNotificationList() {
		// Each run broadcasts one refresh request and then calls this method again, which builds a
		// new Runnable and Handler and posts it. Requests therefore repeat every second until
		// onStop removes the latest one. Because the field is replaced on every run,
		// removeCallbacks always targets the Runnable that was posted most recently.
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
		filter.addAction("com.zaltara.callalert.MY_MESSAGING_NOTIFICATION_LISTENER");
		registerReceiver(nReceiver, filter);
		// Restore preferences
        SharedPreferences sp = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);

		// Set the current value string in the instructions if we already have one
        String currentMessagingApp = sp.getString("messaging_app", "");
        TextView alert_value = (TextView)findViewById(R.id.currentValue);
        // The empty-string default means no app has been chosen, so the line is hidden instead of
        // showing an empty setting.
        if (currentMessagingApp == null || currentMessagingApp.equals("")) {
        	alert_value.setVisibility(View.GONE);
        }
        else {
    		alert_value.setText(getString(R.string.messaging_setup_current_setting, currentMessagingApp));
    		alert_value.setTypeface(null, Typeface.BOLD);
    		alert_value.setVisibility(View.VISIBLE);
        }

		// Set the value of the disable checkbox
        boolean disabledValue = sp.getBoolean("messaging_app_disabled", false);
		CheckBox disabledMessagingCheckbox = (CheckBox)findViewById(R.id.disable_messaging);
		disabledMessagingCheckbox.setChecked(disabledValue);

		// A resume after a pause without a stop finds the last request still pending: drop it,
		// so that one chain runs and onStop ends it.
		if (getNotificationListHandler != null)
			getNotificationListHandler.removeCallbacks(getUpdatedList);

		// Polling starts on every resume, so the list refreshes only while the activity is in the
		// foreground.
		updateTheNotificationList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (nReceiver != null) {
			// Clearing the field makes a repeated onPause skip unregisterReceiver, which throws
			// for a receiver that is no longer registered.
			unregisterReceiver(nReceiver);
			nReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Clean up the pending handler if any
		if (getNotificationListHandler != null) {
			// Only the Runnable last stored in getUpdatedList is removed; setting the handler to
			// null makes a second onStop do nothing.
			getNotificationListHandler.removeCallbacks(getUpdatedList);
			getNotificationListHandler = null;
		}
	}

	private void expandTextView(TextView tv) {
	    // ObjectAnimator calls setMaxLines over 200 ms up to the text's full line count, so all of
	    // the instructions become visible.
	    ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", tv.getLineCount());
	    animation.setDuration(200).start();
	}

	private void collapseTextView(TextView tv, int numLines) {
	    ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", numLines);
	    animation.setDuration(200).start();
	}
	
    private boolean cycleTextViewExpansion(TextView tv) {
        int collapsedMaxLines = 3;          // line count when collapsed

        // A maxLines of exactly 3 counts as collapsed; any other value, including the full count
        // after expanding, leads to collapsing.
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
			// Broadcasts on this action are ignored unless the list_updated extra is explicitly
			// true.
			if (intent.getBooleanExtra(SetupMessagingAlert.MESSAGING_ALERT_LIST_UPDATED, false) == false)
				return;
			
			if (CallAlertData.notificationList == null)
				return;
			
			List<String>packageNames = new ArrayList<String>();
			List<StatusBarNotification>notificationInfo = new ArrayList<StatusBarNotification>();
			// Keeps the first notification seen for each package and skips the system "android"
			// package and this app's own package. For example, three notifications from one app
			// produce a single row, backed by the first of them.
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
    		// set of packages seen in this process; that set is passed to every adapter built
    		// afterwards.
    		if (initialPackageNamesList == null) {
    			initialPackageNamesList = new ArrayList<String>();
    			initialPackageNamesList.addAll(packageNames);
    			
    			CallAlertData.initialPackageNameList = packageNames;
    		}
    		
			// On the first broadcast latestPackageNames is null, so equals returns false and the
			// adapter is built. Later, a list with the same names in the same order leaves the
			// current adapter in place, while a reordering such as [a, b] to [b, a] rebuilds it.
			if (packageNames.equals(latestPackageNames) == false) {
				
				notificationAdapter = new NotificationItemAdapter(context, packageNames, initialPackageNamesList, notificationInfo);
				ListView lv = (ListView)findViewById(R.id.notificationList);
				lv.setAdapter(notificationAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Find the packageName for this row
						String packageName = (String)notificationAdapter.getItem(position);

						Intent intent = new Intent(mContext, SelectMessagingApp.class);
						intent.putExtra(SelectMessagingApp.EXTRA_PACKAGE_NAME, packageName);
				        startActivity(intent);
					}
				});
			}
			
			// Keep a copy of the values
			latestPackageNames = new ArrayList<String>(packageNames);
       }
	}
	
}
