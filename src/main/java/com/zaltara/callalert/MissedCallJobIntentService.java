/*
 * Refreshes missed-call state on request, either as queued JobIntentService work or through a
 * direct start. Both routes run doWork, which records the widget ID from the intent and schedules
 * a MissedCallTask one second later. The task takes the first cached call, may look up its contact
 * name, and asks whether any missed calls exist. Afterwards it redraws the app widget from the
 * cached count and either posts the missed-call notification and tells VoiceMailWaitingReceiver,
 * or cancels the call alarm and clears call notifications. mAppWidgetId is shared state: doWork
 * writes it and createWidgetWithState reads it when a task finishes.
 */
package com.zaltara.callalert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MissedCallJobIntentService  extends JobIntentService {


    private static final String TAG = MissedCallJobIntentService.class.getSimpleName();
    /**
     * Delay in milliseconds between a request and the task run.
     */
    private final int missedCallPostingDelay = 1000;
    /**
     * Created with the service on the main thread, so toast can be called from any thread.
     */
    final Handler mHandler = new Handler(); // handler for toast

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1001;
    /**
     * Set per request from EXTRA_APPWIDGET_ID, defaulting to INVALID_APPWIDGET_ID; tasks read it
     * only when they finish, so they use the latest request's value.
     */
    private int mAppWidgetId;


    /**
     * Pairs each widget look with its drawable: OFF for no missed calls, ON when the count is
     * positive.
     */
    private enum WidgetState {

        // Values to choose between, with associated drawables
        OFF(R.drawable.missed_u_off),
        ON(R.drawable.missed_u);

        private int mDrawRes = 0x0;

        WidgetState(int drawRes) {
            mDrawRes = drawRes;
        }

        public int getDrawable() {
            return mDrawRes;
        }

    }


    /**
     * Counter that gives each task a serial number, starting at 1; the number is logged and passed
     * to stopSelf when the task ends.
     */
    private static int mNextServiceId = 1;
    private static String previousState = "";
    private static Date previousStateChangeDate;

    public MissedCallJobIntentService() {
        super();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate: service created");
        Utils.writeLogEntry(getApplicationContext(), "Missed Call Service onCreate");
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MissedCallJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // We have received work to do.  The system or framework is already
        // holding a wake lock for us at this point, so we can just go.

        Log.v(TAG, "Missed Call Service onHandleWork");

        // Both this and onStartCommand only schedule the task and return without waiting for it.
        doWork(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Missed Call Service onStartCommand");

        // Before Android O, super.onStartCommand queues the intent for onHandleWork instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            doWork(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    private void doWork(final Intent intent)
    {

        Utils.writeLogEntry(getApplicationContext(), "Missed Call Job Intent Service - doWork called");
        if (intent != null)
        {
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            boolean skipPlay = intent.getBooleanExtra(Constants.EXTRA_SKIP_PLAY, false);

            final MissedCallTask mMissedCallTask = new MissedCallTask();
            // Post-increment: the first task gets 1, the next 2, and so on for the life of the
            // process.
            mMissedCallTask.setServiceId(mNextServiceId++);
            mMissedCallTask.setSkipPlay(skipPlay);

            // A new Timer per request; each waits missedCallPostingDelay ms, then ends its thread
            // and calls execute on the task.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                public void run() {
                    timer.cancel();
                    mMissedCallTask.execute();
                }
            }, missedCallPostingDelay);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy: service destroyed");
        Utils.writeLogEntry(getApplicationContext(), "Missed Call Service destroyed");
    }

    // Helper for showing toasts
    void toast(final CharSequence text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MissedCallJobIntentService.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the widget from a count, e.g. 3 gives the ON drawable with "3" shown, while 0 or a
     * negative value gives OFF with the count hidden.
     */
    private RemoteViews createWidgetWithState(int count) {
        Context myContext = getApplicationContext();

        WidgetState state = WidgetState.OFF;   // widget initializes to off

        // Check if there are missed calls
        if (count > 0) {
            state = WidgetState.ON;
        }

        // Prepare RemoteViews object for widget and set appropriate drawable and text
        RemoteViews views = new RemoteViews(myContext.getPackageName(), R.layout.main);
        views.setImageViewResource(R.id.missed_u_btn, state.getDrawable());

        if(count <= 0)
        {
            views.setViewVisibility(R.id.txtCount, View.GONE);
        }
        else {
            views.setTextViewText(R.id.txtCount, String.valueOf(count));
            views.setViewVisibility(R.id.txtCount, View.VISIBLE);
        }

        // In either state, a click on the widget opens the missed calls screen
        switch (state) {
            case OFF:
            case ON:

                Log.v(TAG, "Renewing pending intent for widget");

                // Create and set a PendingIntent for the widget layout
                // to take the user to the missed calls screen if they click it
                Intent missedCallsIntent = new Intent(myContext, MissedCallsActivity.class);
                missedCallsIntent.setAction(CallAlertData.ACTION_WIDGET_REFRESH);
                missedCallsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

                // Uses the widget ID as request code, so each widget gets its own pending intent
                // instead of sharing one.
                PendingIntent intent = PendingIntent.getActivity(myContext, mAppWidgetId, missedCallsIntent, 0);
                views.setOnClickPendingIntent(R.id.widget_layout, intent);
                break;

            default:
                break;
        }

        // Fill in RemoteViews object for widget and return it
        return views;
    }

    // AsyncTask to query the number of missed calls
    // in the background and update the widget
    private class MissedCallTask extends AsyncTask<Void, Void, Boolean> {
        private AppWidgetManager mAppWidgetManager;

        private CallItem mCallItem;

        private ComponentName mThisWidget;
        private int serviceId = 0;
        /**
         * Copied from EXTRA_SKIP_PLAY and only forwarded to VoiceMailWaitingReceiver.
         */
        private boolean skipPlay = false;

        public void setServiceId(int id)
        {
            serviceId = id;
        }

        public void setSkipPlay(boolean skipPlay)
        {
            this.skipPlay = skipPlay;
        }

        @Override
        protected void onPreExecute() {
            Log.v(TAG, "onPreExecute");

            // Set up instances of AppWidgetManager and ComponentName. They will be
            // needed after the AsyncTask finishes running.
            mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            // When no manager is returned, mThisWidget stays null.
            if(mAppWidgetManager == null)
            {
                Log.v(TAG, "mAppWidgetManager is null");
            }
            else {
                mThisWidget = new ComponentName(getApplicationContext(),
                        CallAlertData.class);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Log.v(TAG, "doInBackground");
            List<CallItem> cachedCalls = TelephonyReceiver.getCachedCalls();

            mCallItem = null;
            // Only the first cached call is used; an empty cache leaves mCallItem null for the
            // notification step.
            if(!cachedCalls.isEmpty())
                mCallItem = cachedCalls.get(0);

            // The contact lookup runs only when the item has a phone number and a non-empty caller
            // name, and it replaces that name.
            if(mCallItem != null && mCallItem.isHasPhoneNumber() && !mCallItem.getCallerName().equals("")) {
                String callerName = Utils.getContactDisplayNameByNumber(getApplicationContext(), mCallItem.getPhoneNumber());
                mCallItem.setCallerName(callerName);
            }

            // query the missed call count
            return Utils.getMissedCallsCount(getApplicationContext()) > 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.v(TAG, "onPostExecute: " + result.toString());

            // The widget number comes from the cached count, while the branch below follows the
            // result queried in doInBackground.
            int count = Utils.getCachedMissedCallsCount();
            // Create an instance of RemoteViews for the App Widget views
            RemoteViews views = createWidgetWithState(count);

            // Initiate the widget update request
            mAppWidgetManager.updateAppWidget(mThisWidget, views);

            NotificationManager missedCallNotificationManager = Utils.getNotificationManager(getApplicationContext());

            if(result)  // missed calls still exist
            {
                Utils.createToggleNotification(missedCallNotificationManager, getApplicationContext(), mCallItem);

                // notify VoiceMailWaitingReceiver of the missed call

                Intent refreshIntent = new Intent(getApplicationContext(), VoiceMailWaitingReceiver.class);
                // Marks this broadcast as a missed call and forwards the request's skip-play flag.
                refreshIntent.putExtra("missed_call", true);
                refreshIntent.putExtra(Constants.EXTRA_SKIP_PLAY, skipPlay);
                getApplicationContext().sendBroadcast(refreshIntent);
            }
            else // no calls -  clear all notifications
            {
                // With none left, the pending call alarm is cancelled as well as the call
                // notifications.
                Utils.cancelCallAlarm(getApplicationContext());
                Utils.clearCallNotifications(getApplicationContext(), missedCallNotificationManager);
            }

            Utils.writeLogEntry(getApplicationContext(), "MissedCallTask finished: id " + serviceId);

            // Stops the service, passing the task's serial number from mNextServiceId as the ID.
            MissedCallJobIntentService.this.stopSelf(serviceId);
        }
    }
}
