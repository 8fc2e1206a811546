/*
 * Shows the missed calls and voicemails held in TelephonyReceiver's in-memory cache as a list.
 * Tapping an entry dials its number or opens the phone or voicemail app chosen in preferences. The
 * screen also shows warning rows for missing permissions and for apps that are not yet configured.
 * onCreate syncs that cache with stored data, builds the adapter and wires the buttons. onResume
 * stamps the seen dates, cancels alarms and notifications, refreshes the warnings and the list,
 * and registers two receivers that onPause unregisters. All of these methods share the private
 * "preferences" file, and getTotalList replaces the totalList field that the item click handler
 * indexes.
 */
package com.zaltara.callalert;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MissedCallsActivity extends Activity {

    private Date buildDate = BuildConfig.BUILD_TIME;

    private CallItemAdapter cia;

    private Context mContext;
    private Activity mActivity;
    private long minDupTime = 1000;
    /**
     * Listens for local "new_call_or_voicemail" broadcasts; it is registered in onResume and
     * unregistered in onPause, so it only fires while the screen is in the foreground.
     */
    private BroadcastReceiver mMessageReceiver;

    /**
     * A new instance is made on each onResume and set back to null in onPause, so each
     * registration is unregistered exactly once.
     */
    private NotificationReceiver nReceiver;

    /**
     * Holds the cached list that getTotalList last read; getTotalList reassigns it on each call.
     */
    private List<CallItem> missedCalls;
    /**
     * Backs the list view; the item click handler looks up positions here, and every getTotalList
     * call replaces it.
     */
    private List<CallItem> totalList;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult to tell which permission answered.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 2;

    /**
     * The receiver is built here, but its body reaches findViewById and the adapter only when a
     * broadcast arrives, which can happen only after onResume has run.
     */
    public MissedCallsActivity() {
        // refresh the list and rebuild the screen when a new call or voicemail arrives
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (cia != null) {
                    // Binds the existing adapter to the list view again before the items are
                    // replaced.
                    ListView lv = (ListView)findViewById(R.id.list);
                    lv.setAdapter(cia);
                }
                cia.setCallItems(getTotalList());
                cia.notifyDataSetChanged();
                // recreate destroys and rebuilds the activity, so onCreate reloads the cache from
                // storage and onResume runs again on the new instance.
                recreate();
            }
        };
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;

        // In dev mode, StrictMode logs and then kills the process whenever a SQLite cursor or a
        // Closeable is leaked.
        if (CallAlertData.devMode) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
            Utils.setUpStackTracing(mContext, CallAlertData.appDirName);
        }
        // Storage takes priority over memory. When the counts differ, the stored list is written
        // back, and then the stored list becomes the in-memory cache. For example, with 3 calls in
        // memory and 5 stored, all 5 are rewritten and the cache ends up with those 5.
        List<CallItem> previousCalls = Utils.readCallItemsFromCache(mContext);
        if (TelephonyReceiver.getCachedCalls().size() != previousCalls.size()) {
            Utils.writeCallItemsToCache(mContext, previousCalls);
        }
        TelephonyReceiver.setCachedCalls(previousCalls);

        setContentView(R.layout.activity_missed_calls);

        final SharedPreferences prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Clearing this flag allows onResume to open EnableNotificationListenerActivity again if
        // the notification listener is still off.
        CallAlertData.enableListenerCancelled = false;

        // Defaults to -1 when the launching intent has no request code, so none of the cases below
        // matches.
        int requestCode = getIntent().getIntExtra(Constants.EXTRA_REQUEST_CODE, -1);
        if (requestCode == Constants.requestCodeSms) {
            // launch the default messaging app when started for an SMS alert
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The default SMS package can only be queried on KitKat and later; on older
                // releases an SMS launch just shows this screen.
                String messagingAppPackage = Telephony.Sms.getDefaultSmsPackage(mContext);
                if (messagingAppPackage != null && !messagingAppPackage.equals("")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(messagingAppPackage);
                    // With CLEAR_TOP and SINGLE_TOP, an instance of the messaging app that is
                    // already running is brought forward rather than stacked again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 1);
                }
            }
        }

        // Each of the four setup buttons gives key-press haptic feedback and opens its own
        // configuration screen.
        Button alertButton = (Button) findViewById(R.id.configureNLServiceButton);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent intent = new Intent(mContext, EnableNotificationListenerActivity.class);
                startActivity(intent);
            }
        });

        Button configurePhoneButton = (Button) findViewById(R.id.configurePhoneButton);
        configurePhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent intent = new Intent(mContext, SetupPhoneAlert.class);
                startActivity(intent);
            }
        });

        Button configureVoicemailButton = (Button) findViewById(R.id.configureVoicemailButton);
        configureVoicemailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent intent = new Intent(mContext, SetupVoiceMailAlert.class);
                startActivity(intent);
            }
        });

        Button configureMessagingButton = (Button) findViewById(R.id.configureMessagingButton);
        configureMessagingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent intent = new Intent(mContext, SetupMessagingAlert.class);
                startActivity(intent);
            }
        });

        // The list must be built before the adapter, because the adapter is created with the same
        // list object that the click handler indexes.
        totalList = getTotalList();

        cia = new CallItemAdapter(mContext, totalList);

        ListView lv = (ListView)findViewById(R.id.list);
        lv.setAdapter(cia);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the totalList field, which each getTotalList call replaces.
                // That is the same list most recently passed to the adapter.
                CallItem item = totalList.get(i);

                if (item.isHasPhoneNumber()) {
                    String number = item.getPhoneNumber();
                    if (number != null && !number.equals("")) {
                        // Skips names made only of letters, such as "Unknown". A number like
                        // "+15551234" is dialled. ACTION_DIAL opens the dialer with the number
                        // filled in but does not place the call.
                        if (!number.matches("[a-zA-Z]*")) {
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                            dialIntent.setData(Uri.parse("tel:" + number));
                            startActivity(dialIntent);
                        }
                    }
                } else {
                    // Entries without a number open the app stored under "phone_app" for call
                    // notifications, or under "voicemail_app" for voicemail notifications. A toast
                    // is shown when that preference is empty or the package has no launch intent.
                    if (item.isPhoneCallNotification()) {
                        String missedCallsApp = "";
                        SharedPreferences prefs = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        if (prefs != null) {
                            missedCallsApp = prefs.getString("phone_app", "");
                        }
                        if (!missedCallsApp.equals("")) {
                            PackageManager pm = mContext.getPackageManager();
                            Intent intent = pm.getLaunchIntentForPackage(missedCallsApp);
                            if (intent != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(mContext, R.string.app_cannot_be_launched, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errString = mContext.getString(R.string.no_phone_app);
                            Toast.makeText(mContext, errString, Toast.LENGTH_LONG).show();
                        }
                    } else
                    if (item.isVoiceMailNotification()) {
                        String missedCallsApp = "";
                        SharedPreferences prefs = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        if (prefs != null) {
                            missedCallsApp = prefs.getString("voicemail_app", "");
                        }
                        if (!missedCallsApp.equals("")) {
                            PackageManager pm = mContext.getPackageManager();
                            Intent intent = pm.getLaunchIntentForPackage(missedCallsApp);
                            if (intent != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(mContext, R.string.app_cannot_be_launched, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errString = mContext.getString(R.string.no_voicemail_app);
                            Toast.makeText(mContext, errString, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        });

        LinearLayout phonePermissionEntry = (LinearLayout) findViewById(R.id.no_phone_permission);
        // The row is hidden when the permission is granted, and also once the user has denied it.
        // onRequestPermissionsResult stores the denial, so the row does not keep asking.
        boolean noPhonePermission = prefs.getBoolean("call_log_permission_denied", false);
        if (noPhonePermission || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            phonePermissionEntry.setVisibility(View.GONE);
        } else {
            phonePermissionEntry.setVisibility(View.VISIBLE);
        }

        // request phone state permission
        Button configurePhonePermissionButton = (Button) findViewById(R.id.configurePhonePermission);
        configurePhonePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer comes back through onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        });

        LinearLayout contactsPermissionEntry = (LinearLayout) findViewById(R.id.no_contacts_permission);
        // Follows the same rule as the phone row, but with the contacts denial flag and the
        // READ_CONTACTS permission.
        boolean noContactsPermission = prefs.getBoolean("contacts_permission_denied", false);
        if (noContactsPermission || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsPermissionEntry.setVisibility(View.GONE);
        } else {
            contactsPermissionEntry.setVisibility(View.VISIBLE);
        }
        // request contacts permission
        Button configureContactsPermissionButton = (Button) findViewById(R.id.configureContactsPermission);
        configureContactsPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer comes back through onRequestPermissionsResult with request code 2.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        });

        // Starts MissedCallJobIntentService as an ordinary service each time the activity is
        // created, including after every recreate.
        Intent intent = new Intent(getApplicationContext(), MissedCallJobIntentService.class);
        mContext.startService(intent);

    }
    /*
        handle the result of a runtime permission request
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Both outcomes store a flag and recreate the activity, so onCreate decides again whether
        // to show the permission row. An empty result array, which means the request was
        // cancelled, counts as a denial. commit writes synchronously, so the flag is saved before
        // the new onCreate reads it.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    prefs.edit().putBoolean("call_log_permission_denied", false).commit();
                    recreate();
                } else {
                    // permission denied
                    prefs.edit().putBoolean("call_log_permission_denied", true).commit();
                    recreate();
                }
                return;
            }
            // Records the contacts answer in the same way, under "contacts_permission_denied".
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    prefs.edit().putBoolean("contacts_permission_denied", false).commit();
                    recreate();
                } else {
                    // permission denied
                    prefs.edit().putBoolean("contacts_permission_denied", true).commit();
                    recreate();
                }
                return;
            }
        }
    }
    /*
        get the total list of missed calls and voicemails from the cached calls,
        filling in caller names from contacts where missing
     */
    public List<CallItem> getTotalList() {
        // The loop copies the cached items into a new list. Any item that has a phone number but
        // an empty caller name gets a name looked up from contacts. The lookup calls setCallerName
        // on the cached CallItem itself, so the filled-in name also stays in TelephonyReceiver's
        // list.
        totalList = new ArrayList<CallItem>();

        missedCalls = TelephonyReceiver.getCachedCalls();

        for (int i = 0; i < missedCalls.size(); i++) {
            CallItem item = missedCalls.get(i);
            if (item.isHasPhoneNumber() && item.getCallerName().equals("")) {
                item.setCallerName(Utils.getContactDisplayNameByNumber(mContext, item.getPhoneNumber()));
            }
            totalList.add(item);
        }
        return totalList;
    }

    /*
        create the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.missed_calls, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /*
        handle a menu selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Every menu entry except clear-cache opens its screen with ACTION_INSERT set on the
            // intent.
            case R.id.action_about:
                Intent intent = new Intent(getBaseContext(), AboutCallAlert.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivity(intent);
                return true;
            // Asks for confirmation first; nothing is cleared unless OK is pressed.
            case R.id.action_clear_cache:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(getResources().getString(R.string.dialog_clear_call_list));
                builder.setPositiveButton(getResources().getString(R.string.title_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // clear all cached calls and restart this screen
                                TelephonyReceiver.clearCachedCalls(mContext);
                                cia.notifyDataSetChanged();
                                // After the cache is cleared, the activity is started again in a
                                // fresh task with the old task cleared, so the screen comes back
                                // showing the now empty list.
                                Intent intent = new Intent(mContext.getApplicationContext(),
                                        MissedCallsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.setAction(Intent.ACTION_MAIN);
                                startActivity(intent);
                            }
                        }
                );
                // Cancel does nothing in its handler; the dialog closes when the button is
                // pressed.
                builder.setNegativeButton(getResources().getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            case R.id.action_configure_alerts:
                // intent was declared in the action_about case. All switch cases share one scope,
                // so later cases assign it without declaring it again.
                intent = new Intent(getBaseContext(), ConfigureAlertsActivity.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivity(intent);
                return true;
            case R.id.action_select_messaging_notification:
                intent = new Intent(getBaseContext(), SetupMessagingAlert.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivity(intent);
                return true;
            case R.id.action_select_voicemail_notification:
                intent = new Intent(getBaseContext(), SetupVoiceMailAlert.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivity(intent);
                return true;
            case R.id.action_select_phone_notification:
                intent = new Intent(getBaseContext(), SetupPhoneAlert.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivity(intent);
                return true;
            case R.id.action_set_volume:
                intent = new Intent(getBaseContext(), SetVolumeActivity.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivity(intent);
                return true;
            case R.id.action_set_tone:
                intent = new Intent(getBaseContext(), SetToneActivity.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivity(intent);
                return true;
            case R.id.action_set_frequency:
                intent = new Intent(getBaseContext(), SetFrequencyActivity.class);
                intent.setAction(Intent.ACTION_INSERT);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Saves the current time as the missed-call reset date, both in preferences and in
     * CallAlertData, so the stored value and the in-memory value match.
     */
    private void resetMissedCallList() {
        final SharedPreferences prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Date missedCallsHighWaterMark = new Date();
        prefs.edit().putLong("missed_calls_reset_date", missedCallsHighWaterMark.getTime()).commit();
        CallAlertData.missedCallResetDate = missedCallsHighWaterMark;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lists the enabled notification listener components; it is checked below for this
        // package's name.
        String enabledNotificationListeners = Settings.Secure.getString(
                getApplicationContext().getContentResolver(), "enabled_notification_listeners");
        final String packageName = getApplicationContext().getPackageName();

        // Every seen and spoken date is set to the same moment, so anything earlier now counts as
        // seen. The chained assignment gives both high-water marks the same Date instance.
        Date now = new Date();
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefs.edit().putLong("missed_calls_seen_date", now.getTime()).apply();
        prefs.edit().putLong("missed_sms_seen_date", now.getTime()).apply();
        prefs.edit().putLong("missed_sms_spoken_date", now.getTime()).apply();
        prefs.edit().putLong("voicemails_seen_date", now.getTime()).apply();
        CallAlertData.missedCallHighWaterMark =
            CallAlertData.voicemailHighWaterMark = now;

        // cancel pending alarms and clear out any active notifications
        NotificationManager nm = Utils.getNotificationManager(this);
        Utils.cancelAlarms(this, true);
        Utils.clearAllNotifications(getApplicationContext(), nm);

        // These calls set the warning rows from the preference values as they are now, before the
        // listener check below can change "voicemail_configured".
        checkIfNotificationListenerConfigured();
        checkIfPhoneConfigured();
        checkIfVoicemailConfigured();
        checkIfMessagingConfigured();

        // Paired with the unregister in onPause; a new receiver and filter are made on every
        // resume.
        nReceiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltara.callalert.MY_NOTIFICATION_LISTENER");
        registerReceiver(nReceiver, filter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("new_call_or_voicemail"));

        // The pending-SMS row is hidden when messaging is disabled or no messaging app is set.
        // Otherwise it turns red when NLService reports an active notification from that app.
        String messagingApp = prefs.getString("messaging_app", "");
        boolean messagingDisabled = prefs.getBoolean("messaging_app_disabled", false);
        boolean isNotificationActive = NLService.isNotificationActive(messagingApp);
        LinearLayout pendingSms = (LinearLayout)findViewById(R.id.pendingSms);
        TextView pendingSmsText = (TextView)findViewById(R.id.pendingSmsText);
        if (messagingDisabled || messagingApp == null || messagingApp.equals("")) {
            pendingSms.setVisibility(View.GONE);
        } else {
            pendingSms.setVisibility(View.VISIBLE);
            if (isNotificationActive) {
                pendingSmsText.setText(R.string.pending_smss);
                pendingSmsText.setBackgroundColor(mContext.getResources().getColor(R.color.color_red));
            } else {
                pendingSmsText.setText(R.string.no_pending_smss);
                pendingSmsText.setBackgroundColor(Color.TRANSPARENT);
            }
            pendingSmsText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Reads the messaging app again at click time, so a change made since onResume
                    // is used. Any exception thrown while starting the app is caught and shown as
                    // a toast.
                    SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    String messagingApp = prefs.getString("messaging_app", "");
                    PackageManager pm = getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage(messagingApp);
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        String errString = mContext.getString(R.string.messaging_app_cannot_be_launched);
                        Toast.makeText(mContext, errString, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // The "no missed calls" row is shown only when the cache is empty.
        final List<CallItem> cachedCalls = TelephonyReceiver.getCachedCalls();
        final LinearLayout nomissedCalls = (LinearLayout)findViewById(R.id.noMissedCalls);
        if (cachedCalls.isEmpty()) {
            nomissedCalls.setVisibility(View.VISIBLE);
        } else {
            nomissedCalls.setVisibility(View.GONE);
        }

        // Binds the adapter again and gives it a fresh list, so names and entries added while
        // paused appear.
        if (cia != null) {
            ListView lv = (ListView)findViewById(R.id.list);
            lv.setAdapter(cia);
        }
        cia.setCallItems(getTotalList());
        cia.notifyDataSetChanged();

        // The listener counts as off if Utils says so, if the setting is null, or if the setting
        // does not contain this package name; the last is a plain substring check.
        if ( !Utils.isNotificationListeningEnabled(this) ||
                enabledNotificationListeners == null || !enabledNotificationListeners.contains(packageName)) {

            // flag that notification listener needs to be set up
            boolean notificationListenerConfigured = prefs.getBoolean("voicemail_configured", false);
            if (notificationListenerConfigured) {
                // Clears the configured flag, so the warning rows reflect it the next time the
                // checks run.
                prefs.edit().putBoolean("voicemail_configured", false).commit();
            }

            // Starts NLService with the test request code. On Android O and later, a foreground
            // service start is used. A test notification is then posted, and the enable-listener
            // screen opens unless enableListenerCancelled has been set since onCreate cleared it.
            Intent intent = new Intent(mContext, NLService.class);
            intent.putExtra(Constants.EXTRA_REQUEST_CODE, Constants.requestCodeTest);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.getApplicationContext().startForegroundService(intent);
            } else {
                mContext.getApplicationContext().startService(intent);
            }
            Utils.postTestNotification(MissedCallsActivity.this.getApplicationContext(), Constants.NOTIFICATION_ID_TEST, true);
            if (!CallAlertData.enableListenerCancelled) {
                startActivity(new Intent(this, EnableNotificationListenerActivity.class));
            }
        }

    }

    /*
        unregister the receivers registered in onResume
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The null check stops a second onPause from unregistering a receiver that is already
        // gone.
        if (nReceiver != null) {
            unregisterReceiver(nReceiver);
            nReceiver = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /*
        check whether notification listener is enabled
     */
    private void checkIfNotificationListenerConfigured() {
        final SharedPreferences prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // "voicemail_configured" is the flag this screen uses for a configured notification
        // listener. The warning shows whenever it is false.
        final boolean notificationListenerConfigured = prefs.getBoolean("voicemail_configured", false);
        final LinearLayout warning = (LinearLayout)findViewById(R.id.no_NLService_warning);
        if (!notificationListenerConfigured) {
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }
    }
    /*
        check whether phone app has been configured
     */
    private void checkIfPhoneConfigured() {
        final SharedPreferences prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        final boolean notificationListenerConfigured = prefs.getBoolean("voicemail_configured", false);
        final boolean notificationListenerPhoneDisabled = prefs.getBoolean("phone_app_disabled", false);
        final String phoneApp = prefs.getString("phone_app", "");
        final LinearLayout warning = (LinearLayout)findViewById(R.id.no_phone_warning);
        // The warning shows only when the listener is configured, no phone app is set, and phone
        // alerts are not disabled. If the listener itself is off, that warning covers it instead.
        if (notificationListenerConfigured && (phoneApp == null || phoneApp.equals("")) && !notificationListenerPhoneDisabled) {
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }
    }
    /*
        check whether voicemail/missed call app has been configured
         */
    private void checkIfVoicemailConfigured() {
        final SharedPreferences prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        final boolean notificationListenerConfigured = prefs.getBoolean("voicemail_configured", false);
        final boolean notificationListenerVoicemailDisabled = prefs.getBoolean("voicemail_app_disabled", false);
        final String voicemailApp = prefs.getString("voicemail_app", "");
        final LinearLayout warning = (LinearLayout)findViewById(R.id.no_voicemail_warning);
        // Uses the same three-part rule as the phone warning, with the voicemail app and its
        // disabled flag.
        if (notificationListenerConfigured && (voicemailApp == null || voicemailApp.equals("")) && !notificationListenerVoicemailDisabled) {
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }
    }
    /*
        check whether messaging app has been configured
         */
    private void checkIfMessagingConfigured() {
        final SharedPreferences prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        final boolean notificationListenerConfigured = prefs.getBoolean("voicemail_configured", false);
        final boolean notificationListenerMessagingDisabled = prefs.getBoolean("messaging_app_disabled", false);
        final String messagingApp = prefs.getString("messaging_app", "");
        final LinearLayout warning = (LinearLayout)findViewById(R.id.no_messaging_warning);
        // Uses the same three-part rule as the phone warning, with the messaging app and its
        // disabled flag.
        if (notificationListenerConfigured && (messagingApp == null || messagingApp.equals("")) && !notificationListenerMessagingDisabled) {
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the "com.zaltara.callalert.MY_NOTIFICATION_LISTENER" broadcasts registered in
     * onResume and only writes a log entry.
     */
    class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.writeLogEntry(context, "NotificationReceiver: onReceive ???");
        }
    }

}
