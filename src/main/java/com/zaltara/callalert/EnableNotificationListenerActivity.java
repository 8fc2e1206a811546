/*
 * Asks the user to enable notification access. The enable button opens the system notification
 * listener settings and sets a static flag. When this screen resumes after the user comes back,
 * onResume sees the flag, starts NLService with the test request code, posts a test notification
 * and closes. Cancel records CallAlertData.enableListenerCancelled and closes without opening
 * settings.
 */
package com.zaltara.callalert;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

public class EnableNotificationListenerActivity extends Activity
{

    /**
     * Static, so it survives this activity instance being recreated while the settings screen is
     * in front; cleared once onResume has acted on it.
     */
    private static boolean enableListenerCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_notification_listener);

        Button btnEnable = (Button) findViewById(R.id.enableButton);

        btnEnable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent newIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(newIntent);
                enableListenerCalled = true;
            }
        });

        Button btnCancel = (Button) findViewById(R.id.cancelButton);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                CallAlertData.enableListenerCancelled = true;
                EnableNotificationListenerActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(enableListenerCalled)
        {
            Intent intent = new Intent(this, NLService.class);
            intent.putExtra(Constants.EXTRA_REQUEST_CODE, Constants.requestCodeTest);
            startService(intent);

            // startForegroundService exists only from API 26, so older releases fall back to
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            else
                startService(intent);

            // Cleared before finishing so a later resume does not start the service and post the
            // test notification again.
            enableListenerCalled = false;

            Utils.postTestNotification(getApplicationContext(), Constants.NOTIFICATION_ID_TEST, true );
            EnableNotificationListenerActivity.this.finish();
        }
    }
}
