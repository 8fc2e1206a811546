/*
 * Job service that turns an alarm's request code into a broadcast. The SMS code sends action
 * "alarm" to SmsWaitingReceiver, and the call code sends missed_call set to true to
 * VoiceMailWaitingReceiver. Work queued through enqueueWork reaches doWork by way of onHandleWork,
 * and on Android O and later an intent delivered to onStartCommand is also handled there directly.
 * On destroy it clears notifications through Utils.
 */
package com.zaltara.callalert;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class AlarmService extends JobIntentService 
{
    public static String TAG = "AlarmService";
    /**
     * Fixed job id that JobIntentService uses for all work queued through enqueueWork here.
     */
    final static int JOB_ID = 1003;

    private NotificationManager mNotificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = Utils.getNotificationManager(getApplicationContext());
	}
	
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AlarmService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.v(TAG, "Missed Call Service onHandleWork");
        doWork(intent);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "Alarm Service onStartCommand");
		
		// before Android O, super.onStartCommand queues the intent for onHandleWork
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			doWork(intent);

		return super.onStartCommand(intent, flags, startId);
	}

	private void doWork(Intent intent) {
    	// Stays -1 for a null intent, while a missing extra gives 0. A code that matches neither
    	// request-code constant is only logged.
    	int pendingIntentRequestCode = -1;
		if (intent != null)
			pendingIntentRequestCode = intent.getIntExtra(Constants.EXTRA_REQUEST_CODE, 0);
		Utils.writeLogEntry(getApplicationContext(), "AlarmService called: " + String.valueOf(pendingIntentRequestCode));
		
		if (pendingIntentRequestCode == Constants.requestCodeSms) {
        	Intent smsIntent = new Intent(getBaseContext(), SmsWaitingReceiver.class);
        	smsIntent.setAction("alarm");
        	sendBroadcast(smsIntent);            	
		}
		if (pendingIntentRequestCode == Constants.requestCodeCall) {
        	Intent callIntent = new Intent(getBaseContext(), VoiceMailWaitingReceiver.class);
        	callIntent.putExtra("missed_call", true);
        	sendBroadcast(callIntent);
		}		
	}
	
	@Override
	public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// Passing false leaves any foreground notification posted, and the notifications are
        	// then cleared through Utils on the next line.
        	stopForeground(false);        	
        }
        Utils.clearAllNotifications(getApplicationContext(), mNotificationManager);
    	super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

}
