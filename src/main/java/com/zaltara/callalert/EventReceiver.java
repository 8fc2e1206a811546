/*
 * Handles only the boot-completed broadcast and ignores other actions. It reloads cached call
 * items into TelephonyReceiver and hands the reboot on to SmsWaitingReceiver. It pulls the stored
 * missed-call and voicemail seen dates back to boot time when they lie after it. Finally it asks
 * NLService to re-check for a pending voicemail notification.
 */
package com.zaltara.callalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Date;

public class EventReceiver extends BroadcastReceiver {

    /**
     * Holds the context of the last broadcast received; the reboot branch uses it for the SMS
     * broadcast and the voicemail check.
     */
    private static Context myContext = null;

    public void onReceive(Context context, Intent intent) {
        myContext = context;

        if (intent != null) {
            if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {

                SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

                TelephonyReceiver.setCachedCalls(Utils.readCallItemsFromCache(context));

                // let the SMS receiver handle the reboot

                Intent smsAlarmCheckIntent = new Intent(myContext, SmsWaitingReceiver.class);
                smsAlarmCheckIntent.setAction(Constants.ACTION_REBOOT);
                myContext.sendBroadcast(smsAlarmCheckIntent);

                // if the seen date is > than boot time, update to boot time
                Long missedCallsSeenDate = sp.getLong("missed_calls_seen_date", 0);

                Long voicemailSeenDate = sp.getLong("voicemails_seen_date", 0);

                // get boot time
                long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();

                // Boot time is wall-clock now minus time since boot, e.g. now 1,000,000 ms with
                // 300,000 ms elapsed gives 700,000. A stored seen date of 900,000 is later and is
                // reset to 700,000, with the matching CallAlertData high-water mark set to that
                // instant. The stored default of 0 never triggers the reset.
                if(missedCallsSeenDate > bootTime )
                {
                    // reset to bootTime
                    sp.edit().putLong("missed_calls_seen_date", bootTime).commit();

                    Date missedCallSeenDate = new Date();
                    missedCallSeenDate.setTime(bootTime);
                    CallAlertData.missedCallHighWaterMark = missedCallSeenDate;
                }

                if(voicemailSeenDate > bootTime )
                {
                    // reset to bootTime
                    sp.edit().putLong("voicemails_seen_date", bootTime).commit();

                    Date voicemailSeenDateAsDate = new Date();
                    voicemailSeenDateAsDate.setTime(bootTime);
                    CallAlertData.voicemailHighWaterMark = voicemailSeenDateAsDate;
                }

                // check for a pending voicemail notification
                NLService.checkForPendingVoicemailNotification(myContext);

                Utils.writeLogEntry(context, "EventReceiver reboot received");
            }
        }
    }
}
