/*
 * Receives broadcasts that test the alert volume, announce a missed call, or report that the user
 * dismissed the call notification. Test and missed-call intents lead to doPlaySound, which checks
 * ringer mode, Do Not Disturb and stored preferences, then either vibrates or plays a tone through
 * the music stream, with the music volume set for the tone and restored afterwards. Playback state
 * is held in static fields of CallAlertData (the player and a running flag), so outside tests a
 * new sound is not started while one is in progress. The delete action cancels the alarm, clears
 * notifications and records the current time as the seen mark for missed calls and voicemails.
 */
package com.zaltara.callalert;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import java.util.Date;

public class VoiceMailWaitingReceiver extends BroadcastReceiver {
	private static final String TAG = VoiceMailWaitingReceiver.class.getSimpleName();

	/**
	 * Gain passed to setVolume for both channels; 1.0 is full gain, so loudness comes from the
	 * music stream volume set before playback.
	 */
	private Float mPlayerVol = 1.0f;
	
	private AudioManager mAudioManager;
	/**
	 * Music volume read just before playback and restored by the completion listener; stays null
	 * until this instance reaches playback.
	 */
	private Integer mInitialMusicVolume;
	private Integer mInitialPhoneVolume;
	
	public static final int INTENT_PLAY = 1;
	public static final int INTENT_STOP = 2;
	
	public static final String MISSED_CALL = "missed_call";
	public static final String TEST_VOLUME = "test_volume";
	public static final String DELETE_NOTIFICATION = "delete_notification";

	@Override
	public void onReceive(final Context context, Intent intent) {

		if (intent != null) {
			// When true, a missed call still sets the alarm but plays no sound.
			boolean skipPlay = intent.getBooleanExtra("extra_skip_play", false);
			boolean missedCall = intent.getBooleanExtra(MISSED_CALL, false);
			boolean testVolume = intent.getBooleanExtra(TEST_VOLUME, false);
			
			Log.v(TAG, "missedCall: " + String.valueOf(missedCall));
			
			// A test request takes precedence over the other extras and bypasses the
			// already-playing check in doPlaySound.
			if (testVolume) {
				doPlaySound(context, true);
			} else if (missedCall) {
				Utils.setAlarm(context, false);
	            if (skipPlay == false) {
	            	doPlaySound(context, false);
	            }
			} else if ("delete".equals(intent.getAction())) {
				// Handles the case where the user clears the notification
				// without that being handled inside the app.
				NotificationManager notificationManager = Utils.getNotificationManager(context);
				Utils.cancelCallAlarm(context);
				Utils.clearCallNotifications(context, notificationManager);
						
				SharedPreferences s = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
				Date now = new Date();
				s.edit().putLong("missed_calls_seen_date", now.getTime()).apply();
				s.edit().putLong("voicemails_seen_date", now.getTime()).apply();
				// The in-memory marks are set to the same instant that was just stored.
				CallAlertData.missedCallHighWaterMark = now;
				CallAlertData.voicemailHighWaterMark = now;
			}
		}
		
	}
	
	private void doPlaySound(final Context context, boolean testVolume) {
		
		if (!testVolume) {
			// Outside tests, return while a tone is in progress, since the shared mPlayer would
			// otherwise be replaced.
			if (CallAlertData.voiceMailWaitingServiceRunning || CallAlertData.mPlayer != null) return;
		}
				
		// Get stored preference data
		SharedPreferences s = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		int volume = s.getInt("volume", CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value);
		int tone = s.getInt("tone", CallAlertData.ALERT_TONE.JETSONS.value);
		String userSelectedTone = s.getString("user_selected_tone", "");
		boolean vibrate = s.getBoolean("vibrate", false);
		
		// Get audio manager, which lets us know if we're in silent mode or not
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = mAudioManager.getRingerMode();
		
		// Silent ringer mode suppresses all sound and vibration, including test playback.
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
			// nothing to do, phone is silent
			return;
		}
		
		int mode = 0;
		// Any zen_mode above zero stops the alert; if the setting cannot be read, mode stays 0 and
		// the alert continues.
		try { mode = Settings.Global.getInt(context.getContentResolver(), "zen_mode"); } catch (Exception e) { Log.d("playSound", "Could not get Do Not Disturb value."); } 
		if (mode > 0) {
			// nothing to do, do not disturb is enabled
			return;
		}
		
		boolean enabled = s.getBoolean("enable_missed_calls", true);
		boolean disableWhenDriving = s.getBoolean("alerts_disabled_while_driving", false);

		// Alerts run for tests, or when enabled and either Utils reports alerts enabled or the
		// driving option is off; with the driving option on and alerts reported disabled, nothing
		// happens.
		if (testVolume || (enabled && (Utils.areAlertsEnabled(context) || !disableWhenDriving))) {
			
			// Vibrate-only mode vibrates even when the vibrate preference is off, and plays no
			// sound.
			if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				// phone is on vibrate only
				doVibrate(context);
				return;
			}
			
			// A SILENT alert volume skips the player but still reaches the vibrate preference
			// check.
			if (volume != CallAlertData.ALERT_VOLUME.SILENT.value) {
				// Set before playback so overlapping broadcasts return early; cleared by the
				// completion listener or the failure path.
				CallAlertData.voiceMailWaitingServiceRunning = true;
				// Releases the finished player, the chosen tone or the fallback, and restores the music volume
				MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						CallAlertData.mPlayer = null;
						if (mInitialMusicVolume != null) {
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mInitialMusicVolume.intValue(), 0);
						}
						CallAlertData.voiceMailWaitingServiceRunning = false;
					}
				};
				
				try {
					// Play through the music stream, with the music stream volume
					// scaled to match the call stream volume (limited by the
					// selected alert volume). The original music volume is
					// restored when playback completes.
					mInitialPhoneVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
					int maxPhoneVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

					mInitialMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int maxMusicVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

					// JETSONS is the default; each matching constant overrides it, and
					// USER_SELECTED applies only with a non-empty stored tone, so an empty one
					// falls back to JETSONS.
					String soundName = CallAlertData.ALERT_TONE.JETSONS.toString();
	
					if (tone == CallAlertData.ALERT_TONE.BADUM.value) {
						soundName = CallAlertData.ALERT_TONE.BADUM.toString();
					}
					
					if (tone == CallAlertData.ALERT_TONE.DEDEDUM.value) {
						soundName = CallAlertData.ALERT_TONE.DEDEDUM.toString();
					}
	
					if (tone == CallAlertData.ALERT_TONE.DOORBELL.value) {
						soundName = CallAlertData.ALERT_TONE.DOORBELL.toString();
					}
	
					if (tone == CallAlertData.ALERT_TONE.JETSONS.value) {
						soundName = CallAlertData.ALERT_TONE.JETSONS.toString();
					}
	
					if (tone == CallAlertData.ALERT_TONE.SPROING.value) {
						soundName = CallAlertData.ALERT_TONE.SPROING.toString();
					}
	
					if (tone == CallAlertData.ALERT_TONE.TOOTTOOT.value) {
						soundName = CallAlertData.ALERT_TONE.TOOTTOOT.toString();
					}
	
					if (tone == CallAlertData.ALERT_TONE.WATERDROP.value) {
						soundName = CallAlertData.ALERT_TONE.WATERDROP.toString();
					}
					
					if (tone == CallAlertData.ALERT_TONE.USER_SELECTED.value && !userSelectedTone.equals("")) {
						soundName = CallAlertData.ALERT_TONE.USER_SELECTED.toString();
					}
										
					Utils.writeLogEntry(context, "Play sound: " + soundName.toLowerCase());
					Uri soundUri = Uri.parse("android.resource://com.zaltara.callalert/raw/" + soundName.toLowerCase());
					
					// With max ring volume 7 and current ring 6: LOUD gives 7, MEDIUM caps at
					// (7+1)/2 = 4, SOFT caps at (7+3)/4 = 2; a current volume below the cap is
					// kept, and SAME_AS_RINGER keeps 6.
					int newVolume = mInitialPhoneVolume;
					if (volume == CallAlertData.ALERT_VOLUME.LOUD.value) {
						newVolume = maxPhoneVolume;
					}
					if (volume == CallAlertData.ALERT_VOLUME.MEDIUM.value && (mInitialPhoneVolume >= (maxPhoneVolume + 1) / 2)) {
						newVolume = (maxPhoneVolume + 1) / 2;
					}
					if (volume == CallAlertData.ALERT_VOLUME.SOFT.value && (mInitialPhoneVolume >= (maxPhoneVolume + 3) / 4)) {
						newVolume = (maxPhoneVolume + 3) / 4;
					}
					// now scale the media player with the new phone volume level
					float ratio = (float)newVolume / maxPhoneVolume;
					// Maps the ring level onto the music range, e.g. 4/7 of a 15-step music
					// maximum rounds to 9.
					newVolume = Math.round(maxMusicVolume * ratio);
						
					if (tone == CallAlertData.ALERT_TONE.USER_SELECTED.value && !userSelectedTone.equals("")) {
						// A user-selected tone replaces the raw resource URI with the file path
						// found through the media store.
						String urlText = getRingtonePathFromContentUri(context, Uri.parse(userSelectedTone));
						soundUri = Uri.parse(urlText);
					}

					// Changed before the player is built; only the completion listener restores
					// it.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
					
					CallAlertData.mPlayer = new MediaPlayer();
					CallAlertData.mPlayer.setDataSource(context, soundUri);
					CallAlertData.mPlayer.setVolume(mPlayerVol, mPlayerVol);
					CallAlertData.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					CallAlertData.mPlayer.setLooping(false);
					CallAlertData.mPlayer.prepare();
					CallAlertData.mPlayer.setOnCompletionListener(onCompletion);
					CallAlertData.mPlayer.start();
				} catch (Exception e) {
					// On any failure, the partly set up player is released and the bundled jetsons
					// tone is played via MediaPlayer.create, which returns it prepared; if create
					// returns null nothing plays.
					if (CallAlertData.mPlayer != null) {
						CallAlertData.mPlayer.release();
					}
					CallAlertData.mPlayer = MediaPlayer.create(context, R.raw.jetsons);
					if (CallAlertData.mPlayer != null) {
						CallAlertData.mPlayer.setVolume(mPlayerVol, mPlayerVol);
						CallAlertData.mPlayer.setOnCompletionListener(onCompletion);
						CallAlertData.mPlayer.start();
					}
					// The running flag is cleared here, so later calls are held back only while
					// mPlayer is non-null, and the return skips the vibrate preference.
					CallAlertData.voiceMailWaitingServiceRunning = false;
					return;
				}
				
			}
			
			// Runs after playback has started, and also when the alert volume is SILENT.
			if (vibrate) {
				doVibrate(context);
			}
			}
			
	}
	
	public static String getRingtonePathFromContentUri(Context context,Uri contentUri) {
        String[] proj = { MediaStore.Audio.Media.DATA };
        // Reads the DATA column of the first row for the given content URI.
        Cursor cursor =  context.getContentResolver().query(contentUri,  proj, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        } finally {
            // The cursor is closed even when the column lookup throws.
            cursor.close();
        }
    }	
	
	public void doVibrate(Context context) {
		// The vibrator is fetched once and kept in a static CallAlertData field.
		if (CallAlertData.mVibrator == null) {
			CallAlertData.mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE); 
		}
		// Starts at once, then three 300 ms buzzes separated by 120 ms pauses; a repeat index of
		// -1 plays the pattern once.
		long[] pattern = {0, 300, 120, 300, 120, 300 };
		CallAlertData.mVibrator.vibrate(pattern, -1);
	}
	
}
