/*
 * Turns phone-state broadcasts into entries in a static call list, newest first, and reacts when a
 * ringing call ends without being answered. A RINGING broadcast builds a CallItem from the
 * incoming number and the contact name. That item is put at the head of the list, saved and
 * announced to listeners. A later IDLE that follows RINGING marks that head item as missed. Unless
 * a preference disables it, it then rebroadcasts, saves, posts a missed-call notification and
 * enqueues the missed-call job. previousState is static so the RINGING-to-IDLE transition is seen
 * across receiver instances.
 */
package com.zaltara.callalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TelephonyReceiver extends BroadcastReceiver {
	/**
	 * Window in milliseconds: a voicemail item dated within 1000 ms after the voicemail item at
	 * the list head replaces it instead of being added beside it.
	 */
	public final static long minDupTime = 1000;	// to ignore duplicate events
	private static StatusBarNotification prev_sbn = null;
    private int prev_state;
    String incoming_nr;
    private Handler handler;
    private static String previousState = "";
    Context mContext;
	private static CallItem previousCallItem;
	/**
	 * Newest-first list shared by all the static methods; index 0 is the most recent item, and
	 * addCachedCall trims the list to maxCachedCallsSize entries.
	 */
	private static List<CallItem> cachedCalls = new ArrayList<CallItem>();
	private static int maxCachedCallsSize = 100;

    private static AudioManager audioManager;
	private static Integer savedRingerVolume;

    @Override
	public void onReceive(Context context, Intent intent) {
        mContext = context;
		if (intent == null || !intent.getAction().equals("android.intent.action.PHONE_STATE"))
            return;

        String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent
                .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        String callerName = "";
        // The incoming number extra can be absent, so number becomes "" and no contact lookup is
        // done; callerName then stays "".
        if(number == null) {
            number = "";
        } else {
            callerName = Utils.getContactDisplayNameByNumber(context, number);
        }
        CallItem callItem = new CallItem(number, new Date());
        callItem.setCallType(CallItem.CALL_TYPE_CALL);
        callItem.setCallerName(callerName);
        SharedPreferences prefs = context.getSharedPreferences(
				"preferences", Context.MODE_MULTI_PROCESS);

        String callStateMessage = "TelephonyReceiver - Phone state changed to " + callState;
        if(TelephonyManager.EXTRA_STATE_RINGING.equals(callState) && !number.equals("")) {
            callStateMessage += ". Incoming number is " + number;
        }

        Utils.writeLogEntry(context, callStateMessage);
        // RINGING stores the item with its state time and records the state, so a later IDLE can
        // tell this call was never answered.
        if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) { //phone ringing
            callItem.setStateTime(System.currentTimeMillis());
            addCachedCall(context, callItem);
            previousState = callState;
        } else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {    //answered (or dialed_out)
			// in both cases (answered call or dialed_out) restore the saved ringer volume
			previousState = callState;

			if(savedRingerVolume != null) {
				audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingerVolume,
						AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
				savedRingerVolume = null;
			}
        } else if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) { //idle (missed if it was ringing)
            if(savedRingerVolume != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingerVolume,
                        AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
                savedRingerVolume = null;
            }

			// OFFHOOK followed by IDLE is a finished answered or outgoing call, so only the state
			// is reset and nothing is marked missed.
			if(previousState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                previousState = callState;
            } else if (previousState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                previousState = callState;
				previousCallItem = getCachedCalls().get(0); // was added when was started to ring
				// The item is changed in place, so the list that already holds it now carries the
				// missed type; writeCallItemsToCache below saves that change.
				previousCallItem.setCallType(CallItem.CALL_TYPE_MISSED_CALL);
				previousCallItem.setStateTime(System.currentTimeMillis());

				// When phone_app_disabled is true, the item is still marked missed in memory but
				// is not saved, broadcast or notified here.
				if(!prefs.getBoolean("phone_app_disabled", false)) {
					Intent intent2 = new Intent("new_call_or_voicemail");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
					Utils.writeCallItemsToCache(context, getCachedCalls());
					Utils.createMissedCallNotification(Utils.getNotificationManager(mContext), context);

					Intent serviceIntent = new Intent(context, MissedCallJobIntentService.class);
					serviceIntent.putExtra("extra_skip_play", true);
					MissedCallJobIntentService.enqueueWork(context, serviceIntent);
				}
            }
        }

        Utils.writeLogEntry(mContext, "Call State Changed to: " + callState);
    }


	/**
	 * Returns the live shared list rather than a copy, so changes made by callers affect the cache
	 * directly.
	 */
	public static List<CallItem> getCachedCalls() {
		if(cachedCalls == null) {
			cachedCalls = new ArrayList<CallItem>();
		}

		return cachedCalls;
	}

    /**
     * Adopts the given list by reference; null becomes a fresh empty list.
     */
    public static void setCachedCalls(List<CallItem> callItems) {
        if(callItems == null) {
            cachedCalls = new ArrayList<CallItem>();
        } else {
            cachedCalls = callItems;
        }
	}

	public static void addCachedCall(Context context, CallItem callItem) {
        if(cachedCalls == null) {
            cachedCalls = new ArrayList<CallItem>();
        }

        // Example of the duplicate check: a head voicemail dated 10,000 ms and a new one at 10,800
        // ms give 11,000 >= 10,800, so the head is removed; a new item at 11,200 ms keeps both.
        if(callItem.isVoiceMailNotification() && !cachedCalls.isEmpty()) {
            CallItem prevItem = cachedCalls.get(0);
            if(prevItem.isVoiceMailNotification() && prevItem.getCallDate().getTime() + minDupTime >= callItem.getCallDate().getTime()) {
                // delete the copy
                cachedCalls.remove(0);
            }
        }
        cachedCalls.add(0, callItem);
        // keep the top so many call items
        while(cachedCalls.size() > maxCachedCallsSize) {
            cachedCalls.remove(cachedCalls.size() - 1);
        }

        Utils.writeCallItemsToCache(context, cachedCalls);

        Intent intent = new Intent("new_call_or_voicemail");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void clearCachedCalls(Context context) {
        // The in-memory list is replaced and the saved cache is overwritten with the empty list.
        cachedCalls = new ArrayList<CallItem>();
        Utils.writeCallItemsToCache(context, cachedCalls);
    }
}
