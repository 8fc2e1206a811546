/*
 * Confirmation screen for the package name passed in EXTRA_PACKAGE_NAME, on the voicemail-app
 * layout. OK stores the package as the messaging app, clears its disabled flag and turns on
 * enable_sms. Test opens the app's launch activity, and Close returns RESULT_CANCELED without
 * writing anything.
 */
package com.zaltara.callalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SelectMessagingApp extends Activity {

    public static String EXTRA_PACKAGE_NAME = "package_name";

    private Context context;
    private String pkgName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_voice_mail_app);
        context = this;

        Intent intent = getIntent();
        // A missing extra becomes "", so the text view and the stored preference never get null.
        pkgName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        if (pkgName == null) {
            pkgName = "";
        }
        TextView packageNameTextView = (TextView) findViewById(R.id.package_name);
        packageNameTextView.setText(pkgName);
        packageNameTextView.setTypeface(
                packageNameTextView.getTypeface(), Typeface.BOLD);

        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Three separate edits: messaging_app is committed synchronously and the two flags
                // are applied in the background. NLService reads messaging_app and
                // messaging_app_disabled on every posted notification.
                SharedPreferences prefs = context.getSharedPreferences("preferences", MODE_MULTI_PROCESS);
                prefs.edit().putBoolean("messaging_app_disabled", false).apply();
                prefs.edit().putString("messaging_app", pkgName).commit();
                prefs.edit().putBoolean("enable_sms", true).apply();
                setResult(RESULT_OK);
                finish();
            }
        });

        Button testButton = (Button) findViewById(R.id.testButton);
        testButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // If starting the app's launch activity throws, a toast says the app cannot be
                // launched.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
                try {
                    startActivity(launchIntent);
                } catch (Exception e) {
                    String msg = context.getString(R.string.app_cannot_be_launched);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG ).show();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.closeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Leaves preferences untouched, so the caller sees a cancel and keeps the earlier
                // messaging app.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
