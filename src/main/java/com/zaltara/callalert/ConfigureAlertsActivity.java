/*
 * Shows the alert settings screen and keeps each checkbox in step with the private "preferences"
 * SharedPreferences file. onCreate reads every stored flag into its checkbox before attaching
 * listeners. Each option listener then calls saveResults, which rewrites all option flags from the
 * current checkbox states, not just the one that changed. Paired Bluetooth devices get generated
 * checkboxes that save their own "Device.<address>" flag and keep enabledDevices in step, and
 * saveResults reads that list to decide whether to warn. OK saves once more and returns RESULT_OK;
 * Close only returns RESULT_CANCELED, since earlier changes were already written.
 */
package com.zaltara.callalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ConfigureAlertsActivity extends Activity {

    /**
     * Set to the activity itself in onCreate; saveResults and the listeners use it for
     * preferences, dialogs and toasts, so none of them may run before onCreate.
     */
    private Context context;
    /**
     * Addresses of paired devices whose checkbox is ticked, filled from stored flags during
     * onCreate and updated by the device click listener without duplicates; saveResults reads only
     * whether it is empty.
     */
    private List<String> enabledDevices = new ArrayList<String>();

    private BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_configure_alerts);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        final SharedPreferences sp = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);

        // The flag is applied before the listener is attached, so restoring it does not trigger
        // saveResults; missed-call alerts default to on when never stored.
        boolean checked = sp.getBoolean("enable_missed_calls", true);
        CheckBox cbMissedCallEnable = (CheckBox) findViewById(R.id.enableMissedCallAlerts);
        cbMissedCallEnable.setChecked(checked);

        cbMissedCallEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                saveResults();
            }
        });

        // SMS alerts default to off when never stored.
        checked = sp.getBoolean("enable_sms", false);
        CheckBox cbSmsEnable = (CheckBox) findViewById(R.id.enableSmsAlerts);
        cbSmsEnable.setChecked(checked);

        cbSmsEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                SharedPreferences sp = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);

                String messagingApp = "";
                if(sp != null)
                {
                    messagingApp= sp.getString("messaging_app", "");
                }

                // Turning SMS alerts on needs a stored messaging_app; when that is empty the
                // dialog offers to open SetupMessagingAlert, and the tick is undone instead of
                // saved.
                if(isChecked == true && messagingApp.equals(""))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setMessage(getResources().getString(R.string.dialog_configure_messaging_app))
                            .setPositiveButton(getResources().getString(R.string.title_ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent = new Intent(context, SetupMessagingAlert.class);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.title_cancel), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // do nothing
                                }
                            });

                    // create the alert
                    AlertDialog alert = builder.create();
                    alert.show();

                    // disable checkbox
                    CheckBox cbSmsEnable = (CheckBox) findViewById(R.id.enableSmsAlerts);
                    // Unticking fires this same listener again with isChecked false, which takes
                    // the else branch and saves enable_sms as false, so a refused tick never
                    // persists.
                    cbSmsEnable.setChecked(false);

                }
                else {
                    saveResults();
                }
            }
        });

        // Defaults to on; saveResults shows a warning toast whenever this stays on while no device
        // is enabled.
        checked = sp.getBoolean("alerts_disabled_while_driving", true);

        CheckBox cbDisableAlertsWhileDriving = (CheckBox) findViewById(R.id.disableAlertsWhileDriving);
        cbDisableAlertsWhileDriving.setChecked(checked);

        cbDisableAlertsWhileDriving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                saveResults();
            }
        });

        // Below Lollipop the announce options are hidden and get no listeners, but saveResults
        // still writes their flags from the hidden checkboxes' current state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            LinearLayout speakSection = (LinearLayout) findViewById(R.id.speak_section);
            speakSection.setVisibility(View.GONE);
        }
        else {
            boolean announce = sp.getBoolean("announce_sender", false);
            CheckBox cbAnnounceTexter = (CheckBox) findViewById(R.id.announceTexter);
            cbAnnounceTexter.setChecked(announce);

            cbAnnounceTexter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    saveResults();
                }
            });

            announce = sp.getBoolean("announce_message", false);
            CheckBox cbAnnounceMessage = (CheckBox) findViewById(R.id.announceMessage);
            cbAnnounceMessage.setChecked(announce);

            cbAnnounceMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    saveResults();
                }
            });

            announce = sp.getBoolean("announce_only_in_car", false);
            CheckBox cbAnnounceInCarOnly = (CheckBox) findViewById(R.id.announceInCarOnly);
            cbAnnounceInCarOnly.setChecked(announce);

            cbAnnounceInCarOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    saveResults();
                }
            });
        }

        LinearLayout deviceList=(LinearLayout)findViewById(R.id.deviceCheckboxList);

        // A device without Bluetooth has no adapter and so no paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter != null ? mBluetoothAdapter.getBondedDevices()
                : Collections.<BluetoothDevice>emptySet();

        // One checkbox per bonded device, labelled with its name and ticked from the stored
        // "Device.<address>" flag, which defaults to false.
        for (BluetoothDevice device: pairedDevices) {

            CheckBox cb = new CheckBox(this);

            cb.setText(device.getName());

            boolean cbChecked = sp.getBoolean("Device." + device.getAddress(), false);

            if(cbChecked == true)
            {
                cb.setChecked(true);
                enabledDevices.add(device.getAddress());
            }

            // The device travels on the tag so the shared listener code can read the address from
            // whichever view was clicked.
            cb.setTag(device);

            // A click listener rather than a checked-change one, so setChecked during this loop
            // neither writes the flag nor re-adds the address. Each click commits only this
            // device's flag synchronously and does not call saveResults.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothDevice device = (BluetoothDevice) v.getTag();
                    String addr = device.getAddress();
                    SharedPreferences.Editor mEditor = getApplicationContext().getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit();
                    mEditor.putBoolean("Device." + addr, ((CheckBox) v).isChecked());
                    mEditor.commit();

                    if(((CheckBox) v).isChecked())
                    {
                        // The contains checks keep the list free of duplicates, e.g. a restored
                        // address that is clicked off and then on again is held once.
                        if(!enabledDevices.contains(addr))
                        {
                            enabledDevices.add(addr);
                        }
                    }
                    else
                    {
                        if(enabledDevices.contains(addr))
                            enabledDevices.remove(addr);
                    }
                }
            });

            deviceList.addView(cb);
        }

        Button btnOk = (Button) findViewById(R.id.okButton);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // Option flags were already saved on every change; this call repeats it so that OK
                // also shows the warning toast when it applies.
                saveResults();

                ConfigureAlertsActivity.this.setResult(RESULT_OK);
                ConfigureAlertsActivity.this.finish();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.closeButton);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // Nothing is rolled back here; changes saved by the listeners remain.
                ConfigureAlertsActivity.this.setResult(RESULT_CANCELED);
                ConfigureAlertsActivity.this.finish();
            }
        });
    }

    /**
     * Writes all six option flags through separate editors. All but the last use apply, which
     * updates the in-memory preferences at once and writes to disk later, while the last uses
     * commit and writes synchronously. It then reads alerts_disabled_while_driving back, which
     * reflects the value just put, and shows a long toast when it is true and enabledDevices is
     * empty, e.g. the driving option ticked with no device ticked.
     */
    private void saveResults()
    {
        SharedPreferences sp = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);

        CheckBox cbMissedCallEnable = (CheckBox) findViewById(R.id.enableMissedCallAlerts);
        sp.edit().putBoolean("enable_missed_calls", cbMissedCallEnable.isChecked()).apply();

        CheckBox cbSmsEnable = (CheckBox) findViewById(R.id.enableSmsAlerts);
        sp.edit().putBoolean("enable_sms", cbSmsEnable.isChecked()).apply();

        CheckBox cbDisableAlertsWhileDriving = (CheckBox) findViewById(R.id.disableAlertsWhileDriving);
        sp.edit().putBoolean("alerts_disabled_while_driving", (cbDisableAlertsWhileDriving.isChecked())).apply();

        CheckBox cbAnnounceTexter = (CheckBox) findViewById(R.id.announceTexter);
        sp.edit().putBoolean("announce_sender", (cbAnnounceTexter.isChecked())).apply();

        CheckBox cbAnnounceMessage = (CheckBox) findViewById(R.id.announceMessage);
        sp.edit().putBoolean("announce_message", (cbAnnounceMessage.isChecked())).apply();

        CheckBox cbAnnounceInCarOnly = (CheckBox) findViewById(R.id.announceInCarOnly);
        sp.edit().putBoolean("announce_only_in_car", (cbAnnounceInCarOnly.isChecked())).commit();

        if(sp.getBoolean("alerts_disabled_while_driving", true) == true
                && enabledDevices.isEmpty())
        {
            Toast.makeText(context, context.getString(R.string.noAnounceOnlyInVehicle), Toast.LENGTH_LONG).show();
        }


    }
}
