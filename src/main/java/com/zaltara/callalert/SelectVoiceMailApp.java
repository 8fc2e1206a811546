/*
 * Shows the package name from the launching intent and lets the user confirm it as the voicemail
 * app, test-launch it, or close. OK clears voicemail_app_disabled and stores the package under
 * voicemail_app in the shared "preferences" file, then returns RESULT_OK. Unlike the phone app
 * selector, it does not touch enable_sms. Close returns RESULT_CANCELED with no writes.
 */
package com.zaltara.callalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SelectVoiceMailApp extends Activity {

    /**
     * Intent extra key read in onCreate; the caller supplies the package name under it.
     */
    public static String EXTRA_PACKAGE_NAME = "package_name";

    /**
     * Package shown and saved; set once in onCreate and read by the OK and Test listeners.
     */
    private String pkgName;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_voice_mail_app);

        context = this;

        Intent intent = getIntent();
        pkgName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        // A missing extra becomes "", so the label is blank and OK would store an empty
        // voicemail_app.
        if (pkgName == null) {
            pkgName = "";
        }

        TextView pkgField = (TextView)findViewById(R.id.package_name);
        pkgField.setText(pkgName);
        pkgField.setTypeface(pkgField.getTypeface(), Typeface.BOLD);

        Button button = (Button) findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Two separate editors: the disabled flag is applied asynchronously, while the
                // package name is committed synchronously before finish.
                SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("voicemail_app_disabled", false).apply();
                editor = prefs.edit();
                editor.putString("voicemail_app", pkgName).commit();
                setResult(RESULT_OK);
                finish();

            }
        });

        button = (Button) findViewById(R.id.testButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                PackageManager manager = getPackageManager();
                Intent i = manager.getLaunchIntentForPackage(pkgName);
                // A failed launch, whatever the exception, becomes a long toast rather than a
                // crash.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    String txt = context.getString(R.string.app_cannot_be_launched);
                    Toast toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        button = (Button) findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

    }
}
