package com.zaltara.callalert;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsWaitingReceiver extends BroadcastReceiver {
	public static final String MISSED_CALL = "missed_call";
	public static final int INTENT_PLAY = 1;
	public static final int INTENT_STOP = 2;
	public static final String TEST_VOLUME = "test_volume";

	private static List<SmsItem> speakList = new ArrayList<SmsItem>();
	private final long timeBetweenSpokenAnnouncements = 30 * 1000;
	private static Handler waitHandler;
	private static final Runnable speakUnreadMessages = new Runnable() {
		@Override
		public void run() {
	    	SharedPreferences preferences = mContext.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
	    	long initialDate = preferences.getLong("missed_sms_spoken_date", 0);
			long smsMostRecentSpokenDate = initialDate;
			while (!speakList.isEmpty()) {
				SmsItem smsItem = speakList.remove(0);
				if (smsItem.getTime_sent() > smsMostRecentSpokenDate) {
					String senderName = smsItem.getSenderName();
					if (senderName != null && !senderName.equals("")) {
						TextToSpeechService.queueMessage(mContext, mContext.getResources().getString(R.string.message_from, smsItem.getSenderName()),
								500);
						String body = smsItem.getBody();
						if (body != null && !body.equals("")) {
							TextToSpeechService.queueMessage(mContext, body,
								500);
						}
						if (smsItem.getTime_sent() > smsMostRecentSpokenDate) {
							smsMostRecentSpokenDate = smsItem.getTime_sent();
						}
						Utils.writeLogEntry(mContext, "SMS message spoken: " + body);
					}
				}
			}
			// If any messages were spoken, store the latest spoken date so that messages that have already been spoken won't be spoken again.
			if (smsMostRecentSpokenDate > initialDate) {
				preferences.edit().putLong("missed_sms_spoken_date", smsMostRecentSpokenDate).commit();
			}
		}
	};
	
	private static long nextAlarm = -1;
	
	private AudioManager mAudioManager;
	private Integer mInitialPhoneVolume;
	private Integer mInitialMusicVolume;
	private int mAppWidgetId;
	private static Context mContext;
	private static final String TAG = "SmsWaitingReceiver";
	private TextToSpeech tts;
	private Float mPlayerVol = 1.0f;
	private String lastNumberReceived = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if (intent != null) {
			String intentAction = intent.getAction();
			String title = intent.getStringExtra("sms_title");
			String message = intent.getStringExtra("sms_text");
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	NotificationManager notificationManager =  Utils.getNotificationManager(context);
	    	boolean isNotificationActive = Utils.isSmsNotificationActive(context);
	    	SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
	    	boolean announceSender = preferences.getBoolean("announce_sender", false);
	    	boolean announceText = preferences.getBoolean("announce_message", false);
	    	boolean announceOnlyInCar = preferences.getBoolean("announce_only_in_car", false);
	    	boolean alertsDisabledWhileDriving = preferences.getBoolean("alerts_disabled_while_driving", false);
	    	if (intentAction != null && intentAction.equals("delete")) {
	    		// User dismissed message. Cancel saved alarms and turn off dismissed notifications.
	    		Utils.cancelSmsAlarm(context);
				Utils.clearSmsNotifications(context, notificationManager);
				// Save dates as prep for spoken announcements of sender and text later.
				Date today = new Date();
				preferences.edit().putLong("missed_sms_seen_date", today.getTime()).apply();
				preferences.edit().putLong("missed_sms_spoken_date", today.getTime()).apply();
				// Notify local listeners that the message state changed.
				Intent refreshIntent = new Intent("new_call_or_voicemail");
		        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
	    	}
	    	else if (intentAction == null || intentAction.equals("new_sms") || intentAction.equals("new_mms")) {
	    		// New sms or mms message has come in. Create sms and mms notification.
	    		Utils.setAlarm(context, true);
	    		Utils.createSmsNotification(notificationManager, context, title);
				// Notify local listeners that a new message is waiting.
				Intent refreshIntent = new Intent("new_call_or_voicemail");
		        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
	        	// Speak the sender, if the preference is set and, if required, only when in a vehicle or with Bluetooth active.
	        	if (announceSender && (!announceOnlyInCar || Utils.isInVehicle() || Utils.isAnyBluetoothDeviceActive(context))) {
	        		SmsItem smsItem = new SmsItem();
	        		smsItem.setSenderName(title);
	        		smsItem.setBody(announceText ? message : "");
	        		long now = System.currentTimeMillis();
	        		smsItem.setTime_sent(now);
	        		smsItem.setTime_received(now);
	        		if (title != null && !title.equals("")) {
	        			speakList.add(smsItem);
	        			if (waitHandler != null) {
	        				waitHandler.removeCallbacks(speakUnreadMessages);
	        			}
	        			waitHandler = new Handler();
	        			waitHandler.postDelayed(speakUnreadMessages, timeBetweenSpokenAnnouncements / 15);
	        		}
	        	}
	    	}
	    	// On alarm, schedule the next alarm and play the alert sound.
	    	else if (intentAction != null && intentAction.equals("alarm")) {
	    		Utils.setAlarm(context, true);
	    		boolean alertsAreEnabled = Utils.areAlertsEnabled(context);
	    		if (alertsAreEnabled || !alertsDisabledWhileDriving) {
					doPlaySound(context);
	    		}
	    	}
	    	// Do not cancel notification if database change is detected, a check or boot time check
	    	// is called, or a notification is still active.
	    	else if (intentAction != null && (intentAction.equals("db_change") || intentAction.equals("check") ||
	    			intentAction.equals("reboot")) || isNotificationActive) {
	    		// Do nothing.
	    	}
	    	// Code has fallen through to final else. Something changed that requires cancellation of notification.
	    	else {
	    		Utils.cancelSmsAlarm(context);
				Utils.clearSmsNotifications(context, notificationManager);
				// Notify local listeners that the message state changed.
				Intent refreshIntent = new Intent("new_call_or_voicemail");
		        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
	    	}
		}
	}
	
	private void doPlaySound(Context context) {
    	if (CallAlertData.smsWaitingServiceRunning || CallAlertData.mPlayer != null) {
    		return;
    	}
    	
	    SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
	    int volumeLevel = preferences.getInt("volume", CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value);
	    boolean vibrateIndependently = preferences.getBoolean("vibrate", false);

    	mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = mAudioManager.getRingerMode();

	    int dndValue = 0;
		try {
			dndValue = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
		}
		catch (Exception e) {
			Log.d("playSound", "Could not get Do Not Disturb value.");
		}

	    // Do nothing if Ringer is silent, if Do Not Disturb is in effect, or if SMS alerts are off or alerts are disabled.
	    if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
	    		(dndValue > 0) || !preferences.getBoolean("enable_sms", false) || !Utils.areAlertsEnabled(context)) {
	    	return;
	    }
	    // If ringer is vibrate only, vibrate instead of playing sound.
	    if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
	        doVibrate(context);
	    }
	    else {
		    // Silent alert volume: only vibrate, if set.
		    if (volumeLevel == CallAlertData.ALERT_VOLUME.SILENT.value) {
		    	if (vibrateIndependently) {
		    		doVibrate(context);
		    	}
		    	return;
		    }
	    	
	    	CallAlertData.smsWaitingServiceRunning = true;
			// Releases the finished player, the bell or the fallback, and restores the music volume
			MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					CallAlertData.mPlayer = null;
		            // Restore original volume
		        	if (mInitialMusicVolume != null) {
		        		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mInitialMusicVolume, 0);
		        	}
					CallAlertData.smsWaitingServiceRunning = false;
				}
			};
	    	try {
				mInitialPhoneVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
				int phoneMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				mInitialMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int musicMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        	Utils.writeLogEntry(context, "Playing sound: bell");
                Uri uri = Uri.parse("android.resource://com.zaltara.callalert/raw/bell");
	        			        
		        // Loud uses the ringer's maximum, medium caps the ringer volume at half of its maximum,
		        // soft at a quarter; otherwise the current ringer volume is used.
		        int newVolume = mInitialPhoneVolume;
		        
		        if (volumeLevel == CallAlertData.ALERT_VOLUME.LOUD.value) {
		            newVolume = phoneMaxVolume;
		        }
		        if (volumeLevel == CallAlertData.ALERT_VOLUME.MEDIUM.value) {
		        	if (mInitialPhoneVolume >= (phoneMaxVolume + 1) / 2) {
		        		newVolume = (phoneMaxVolume + 1) / 2;
		        	}
		        }
		        if (volumeLevel == CallAlertData.ALERT_VOLUME.SOFT.value) {
		        	if (mInitialPhoneVolume >= (phoneMaxVolume + 3) / 4) {
		        		newVolume = (phoneMaxVolume + 3) / 4;
		        	}
		        }
		        
		        // Set music stream to match the new volume as closely as possible.
	        	int newMusicVolume = Math.round(musicMaxVolume *  ((float)newVolume / (float)phoneMaxVolume));
	        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newMusicVolume, 0);

    			CallAlertData.mPlayer = new MediaPlayer();
	            CallAlertData.mPlayer.setDataSource(context, uri);
	            CallAlertData.mPlayer.setVolume(mPlayerVol, mPlayerVol);
	        	CallAlertData.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        	// No loop. This is handled by the scheduler periodically creating an intent.
	            CallAlertData.mPlayer.setLooping(false);
				CallAlertData.mPlayer.prepare();
				// Use onCompletionListener to restore original volume and release player.
				CallAlertData.mPlayer.setOnCompletionListener(onCompletion);
				CallAlertData.mPlayer.start();
	        }
	        catch (Exception e){
	        	if (CallAlertData.mPlayer != null) {
	        		CallAlertData.mPlayer.release();
	        	}
	        	CallAlertData.mPlayer = MediaPlayer.create(context, R.raw.bell);
	        	if (CallAlertData.mPlayer != null) {
	        		CallAlertData.mPlayer.setVolume(mPlayerVol, mPlayerVol);
	        		CallAlertData.mPlayer.setOnCompletionListener(onCompletion);
	        		CallAlertData.mPlayer.start();
	        	}
	        	CallAlertData.smsWaitingServiceRunning = false;
	        	return;
	        }
	    	
	    	if (vibrateIndependently) {
	    		doVibrate(context);
	    	}
	    }
	}
	
	public void doVibrate(Context context) {
	    long[] pattern;
	    if (CallAlertData.mVibrator == null) {
	        CallAlertData.mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	    }

	    pattern = new long[] {0, 300, 120, 300, 120, 300};

	    // Only perform this pattern one time (-1 means "do not repeat")
	    CallAlertData.mVibrator.vibrate(pattern, -1);
	}
}
