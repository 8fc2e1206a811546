package com.zaltara.callalert;

import android.content.Context;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * Robolectric's media player plays only the sources that it is told of: this tells it the length
 * of each sound file in res/raw, as a device reads it from the file, and clears the player that
 * an earlier test left playing.
 */
final class Tones {

    static DataSource source(Context context, String tone) {
        return DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + tone));
    }

    static void makePlayable(Context context) {
        for (Field tone : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(source(context, tone.getName()), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        CallAlertData.mPlayer = null;
        CallAlertData.voiceMailWaitingServiceRunning = false;
        CallAlertData.smsWaitingServiceRunning = false;
    }
}
