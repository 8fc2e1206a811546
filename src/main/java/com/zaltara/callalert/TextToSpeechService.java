/*
 * Speaks queued text through a TextToSpeech engine and sets the music volume for a while from the
 * ringer volume and a volume preference. queueMessage adds a message to a static queue and starts
 * the service. doWork creates the engine on first use, and onInit, or a later doWork once the
 * engine is ready, drains the queue into sayMessage. sayMessage speaks only when no call is
 * active, the ringer is neither silent nor vibrate, and the computed volume is above zero. It
 * saves the music volume, requests transient focus, and queues silence, the text and a marker
 * utterance. The saved volume is restored and focus released when the marker finishes, on an
 * error, from the one-minute resetAudio check, or in onDestroy.
 */
package com.zaltara.callalert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class TextToSpeechService extends JobIntentService implements TextToSpeech.OnInitListener {
    private static final String LOGTAG = TextToSpeechService.class.getPackage().getName();

    static final int JOB_ID = 1002;

    public static final String INIT_ACTION = TextToSpeechService.class.getName() + ".init";

    private static Boolean mTtsInitialized = false;

    /**
     * Static so that the static queueMessage and sayMessage reach the same engine, audio manager
     * and saved volume as the running service instance.
     */
    private static TextToSpeech mTts;
    protected static AudioManager mAudioManager;
    private static Context mContext;
    protected static Integer mInitialVolume = null;
    private static int maxVolume = -1;
    /**
     * Music volume saved before speaking, or -1 when nothing is saved; it is only captured while
     * -1, so overlapping messages keep the volume from before the first one.
     */
    private static int initialVolume = -1;
    private static int speakVolume = 0;
    /**
     * Incremented per spoken message; only the marker "finished" plus the current count restores
     * audio, so an earlier message finishing does not restore the volume while a later one is
     * still queued.
     */
    private static int speakCounter = 0;
    private static Queue<TextMessage> messageQueue = new LinkedList<TextMessage>();
    private static AudioManager.OnAudioFocusChangeListener afcl;
    private static Handler afclHandler;

    /**
     * Fallback restore: while the engine is still speaking it reschedules itself one minute later
     * on a new Handler; otherwise it restores any saved music volume and releases audio focus.
     */
    static final Runnable resetAudio = new Runnable() {
        @Override
        public void run() {
            if (mTts != null && mTts.isSpeaking()) {
                if (afclHandler != null)
                    afclHandler.removeCallbacks(resetAudio);
                afclHandler = new Handler();
                afclHandler.postDelayed(resetAudio, 1*60*1000);
            } else if (initialVolume >= 0) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
                initialVolume = -1;
                if (afcl != null) {
                    mAudioManager.abandonAudioFocus(afcl);
                    afcl = null;
                    afclHandler = null;
                }
            }
        }
    };

    /**
     * Set by a successful onInit on this instance; doWork drains the queue only while this is
     * true.
     */
    private boolean ttsInited = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (mAudioManager == null)
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // The engine is shut down and both ready flags are cleared, so the next doWork builds a
        // new engine.
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
            ttsInited = false;
            mTtsInitialized = false;
        }

        if (afcl != null) {
            mAudioManager.abandonAudioFocus(afcl);
            afcl = null;
        }

        if (initialVolume >= 0)
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
        initialVolume = -1;
        // Cleared here; onCreate and doWork fetch the audio manager again when it is null.
        mAudioManager = null;
    }

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, TextToSpeechService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.v(LOGTAG, "TextToSpeechService onHandleWork");
        doWork(intent);
    }

    /**
     * queueMessage uses startService, which arrives here and calls doWork directly instead of
     * going through the job queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doWork(intent);

        return START_STICKY;
    }

    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

    private void doWork(Intent intent) {
        if (mAudioManager == null)
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // The engine starts asynchronously, so messages wait in the queue until onInit drains
        // them.
        if (mTts == null) {
            ttsInited = false;
            mTts = new TextToSpeech(mContext, this);
        } else if(ttsInited) {
            while (!messageQueue.isEmpty()) {
                TextMessage message = messageQueue.remove();
                sayMessage(mContext, message.getText(), message.getDuration());
            }
        }
    }

    public static void queueMessage(Context context, String message, long delay) {
        mContext = context.getApplicationContext();
        // The delay is stored as the message's duration, which sayMessage plays as leading silence
        // in milliseconds.
        messageQueue.add(new TextMessage(message, delay));
        Intent intent = new Intent(mContext, TextToSpeechService.class);
        context.startService(intent);
    }

    public static void sayMessage(Context context, String message, long duration) {
        mContext = context.getApplicationContext();
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        SharedPreferences prefs = mContext.getSharedPreferences(
				"preferences", Context.MODE_MULTI_PROCESS);
        int volume = prefs.getInt("volume", CallAlertData.ALERT_VOLUME.SAME_AS_RINGER.value);

        maxVolume = TextToSpeechService.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        int ringerVolume = TextToSpeechService.mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        int maxRingerVolume = TextToSpeechService.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int myRingerVolume = ringerVolume;
        // Target ringer level: LOUD uses the maximum, MEDIUM and SOFT cap at half and a quarter
        // rounded up, SILENT is zero, and anything else keeps the current ringer volume. For
        // example, with a ringer maximum of 7, MEDIUM caps at (7+1)/2 = 4 and SOFT at (7+3)/4 = 2;
        // a ringer at 3 under MEDIUM stays 3.
        if(volume == CallAlertData.ALERT_VOLUME.LOUD.value) {
            myRingerVolume = maxRingerVolume;
        }

        if (volume == CallAlertData.ALERT_VOLUME.MEDIUM.value) {
            int mediumRingerVolume = (maxRingerVolume + 1) / 2;
            if(ringerVolume >= mediumRingerVolume) {
				myRingerVolume = mediumRingerVolume;
            }
        }
        if (volume == CallAlertData.ALERT_VOLUME.SOFT.value) {
            int softRingerVolume = (maxRingerVolume + 3) / 4;
            if(ringerVolume >= softRingerVolume) {
				myRingerVolume = softRingerVolume;
            }
        }
        if (volume == CallAlertData.ALERT_VOLUME.SILENT.value) {
            myRingerVolume = 0;
        }

        // Scales the ringer level onto the music range and truncates: ringer 4 of 7 with a music
        // maximum of 15 gives 4/7*15 = 8.57, so 8; small results can reach 0, which skips
        // speaking.
        int newVolume = (int) (myRingerVolume/(float)maxRingerVolume*maxVolume);
        int ringerMode = TextToSpeechService.mAudioManager.getRingerMode();

        if(TextToSpeechService.mAudioManager.getMode() != AudioManager.MODE_IN_CALL
                && telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE
                && newVolume > 0
        // phone is not silent or vibrate
                && ringerMode != AudioManager.RINGER_MODE_VIBRATE && ringerMode != AudioManager.RINGER_MODE_SILENT) {

            // playSilentUtterance and the four-argument speak need API 21 (Lollipop); without it,
            // or without an engine, only a log entry is written.
            if(mTts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(afcl == null) {
                    afcl = new AudioManager.OnAudioFocusChangeListener() {
                        public void onAudioFocusChange(int id) {}
                    };
                }

                mAudioManager.requestAudioFocus(afcl, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // The listener is replaced on each message; onDone reacts only to the newest
                // marker, while any error restores the audio at once.
                mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        if (utteranceId.equals("finished" + speakCounter)) {
                            mAudioManager.abandonAudioFocus(afcl);
                            afcl = null;
                            if (initialVolume >= 0)
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
                            initialVolume = -1;
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.e("TextToSpeech", "error on " + utteranceId);
                        mAudioManager.abandonAudioFocus(afcl);
                        afcl = null;
                        if (initialVolume >= 0)
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
                        initialVolume = -1;
                    }
                });

                if (initialVolume == -1)
                    initialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // The volume is left alone while music or Bluetooth audio is active; focus is
                // still requested and the message is still spoken.
                if (!mAudioManager.isMusicActive() &&
                        !mAudioManager.isBluetoothA2dpOn() &&
                        !mAudioManager.isBluetoothScoOn())
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                speakCounter++;

                // leading silence, the message, then a marker utterance whose completion restores the audio
                mTts.playSilentUtterance(duration, TextToSpeech.QUEUE_ADD, "silence");
                mTts.speak(message, TextToSpeech.QUEUE_ADD, null, "message");
                mTts.playSilentUtterance(1000, TextToSpeech.QUEUE_ADD, "finished" + speakCounter);

                // Restarts the one-minute fallback, dropping any restore that an earlier message
                // had pending.
                if (afclHandler != null)
                    afclHandler.removeCallbacks(resetAudio);
                afclHandler = new Handler();
                afclHandler.postDelayed(resetAudio, 1*60*1000);
            } else {
                Utils.writeLogEntry(mContext, "Error: Speaking not supported or sayMessage called before TextToSpeech service started");
            }
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ttsInited = true;
            try {
                // If setLanguage throws, the engine keeps its default language and mTtsInitialized
                // stays false, but queued messages are still spoken.
                mTts.setLanguage(Locale.US);
                mTtsInitialized = true;
            } catch(Exception exception) {
                // keep the engine's default language
            }

            while (!messageQueue.isEmpty()) {
                TextMessage message = messageQueue.remove();
                sayMessage(mContext, message.getText(), message.getDuration());
            }
        } else if (status == TextToSpeech.ERROR) {
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            // NEW_TASK is needed because the install screen is started from a service context, not
            // an activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
            // drop what was queued: the failed engine cannot speak it
            messageQueue.clear();
        }

        while (!messageQueue.isEmpty()) {
            TextMessage message = messageQueue.remove();
            sayMessage(mContext, message.getText(), message.getDuration());
        }
    }

    /**
     * Pairs a message with the length of the silence, in milliseconds, that sayMessage plays
     * before speaking it.
     */
    public static class TextMessage {
        private String text;
        private Long duration;

        public TextMessage(String msg, Long dur) {
            this.text = msg;
            this.duration = dur;
        }

        public String getText() {
            return text;
        }

        public Long getDuration() {
            return duration;
        }
    }
}
