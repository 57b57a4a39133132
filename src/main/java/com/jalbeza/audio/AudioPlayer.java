/*
 * Wraps one MediaPlayer in a process-wide singleton that plays chapter audio from a URL or a local
 * path and reports its state as "com.jalbeza.audio" local broadcasts carrying a "status" extra.
 * playUrl resets the player and prepares it asynchronously; onPrepared then seeks, starts playback
 * and starts the progress timer, while play resumes the source already loaded. playerStatus is the
 * shared state that isPlaying reads and that keeps the timer loop alive or ends it. On completion
 * the player resets and calls audioListener, which the service uses to choose the next chapter;
 * the static paramMap holds the chapter that is playing.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;

    public MediaPlayer mediaPlayer;
    /**
     * Offset in milliseconds; a positive value is seeked to when playback starts.
     */
    public int startPlayTime;
    public String audioUrl;
    public AudioListener audioListener;
    public int playerStatus;
    public int repeatMode;
    /**
     * Shared with AudioPlayService, which reads and writes bookId, chapterId and bibleCode here.
     */
    public final static Map<String, Object> paramMap = new HashMap<>();

    /**
     * Set by play and playUrl; broadcastEvent sends nothing until one of them has run.
     */
    private Context appContext;
    private long timerStartTime;
    /**
     * Generation counter: each startTimer increments it, and older tick loops see a mismatch and
     * stop.
     */
    private int timerRun;
    private static AudioPlayer globalPlayer;

    //private constructor guarantees AudioPlayer.getInstance() is the only way to get an AudioPlayer object.
    private AudioPlayer() {
        // Seeding 0 lets callers unbox bookId and chapterId before any chapter was played.
        paramMap.put("bookId", 0);
        paramMap.put("chapterId", 0);
        this.playerStatus = STATUS_IDLE;

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        } catch (Throwable t) {
            Log.e("jalbeza", t.getMessage(), t);
        }
    }

    /**
     * The first call creates the player; every later call returns that same object.
     */
    public static AudioPlayer getInstance() {
        if (globalPlayer == null) {
            globalPlayer = new AudioPlayer();
        }
        return globalPlayer;
    }

    //continue play
    public void play(Context context) {
        appContext = context;
        // A positive offset seeks before resuming; play itself does not clear startPlayTime.
        if (startPlayTime > 0) {
            mediaPlayer.seekTo(startPlayTime);
        }
        startPlayer(mediaPlayer, context);
        // Must be PLAYING before startTimer, since each tick stops unless isPlaying is true.
        playerStatus = STATUS_PLAYING;
        startTimer();
    }

    public void playUrl(Context context, String url) {
        audioUrl = url;
        appContext = context;
        // A MediaPlayer that has a data source must be reset before setDataSource, otherwise it
        // throws IllegalStateException. One still preparing or left in the error state has one
        // too, and reset is allowed in every state, so it is always reset here.
        stopTimer();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();
            // Stays PREPARE until onPrepared, so isPlaying is false and no timer runs during
            // preparation.
            playerStatus = STATUS_PREPARE;
            broadcastEvent("onAudioStart", null, null);
        } catch (Throwable t) {
            Log.e("jalbeza", "url:" + audioUrl, t);
            broadcastEvent("onAudioError", "errorMessage", t.getMessage());
        }
    }

    /**
     * Each tick runs every 500 ms while the status stays PLAYING; stopTimer ends the loop by
     * changing the status, not by removing callbacks, and a later startTimer ends the older loop.
     */
    private synchronized void startTimer() {
        timerStartTime = System.currentTimeMillis();
        final int run = ++timerRun;
        // The Handler uses the looper of the calling thread, so every tick runs on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPlaying() && run == timerRun) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    int duration = mediaPlayer.getDuration();
                    // An unknown or zero duration ends the loop and avoids dividing by it below.
                    if (duration <= 0) {
                        playerStatus = STATUS_IDLE;
                        return;
                    }
                    // Example: position 90000 ms of a 300000 ms chapter gives progress 30 and
                    // playTime "1:30/5:0", because seconds are not zero-padded.
                    long currentProgress = currentPosition * 100 / duration;
                    int minute = duration / 60000 % 60;
                    int second = duration / 1000 % 60;
                    String sep = ":";
                    String playTime = currentPosition / 60000 % 60 + sep + currentPosition / 1000 % 60 + "/"
                            + minute + sep + second;
                    long timerCurrentTime = System.currentTimeMillis();
                    long elapsed = timerCurrentTime - timerStartTime;
                    // The notification is updated at most about once a second, while the progress
                    // broadcast goes out on every 500 ms tick.
                    if (elapsed >= 1000) {//one progress per second
                        timerStartTime = timerCurrentTime;
                        MediaNotificationManager.getInstance().updateProgress(appContext, (int) currentProgress, playTime);
                    }
                    broadcastEvent("onAudioProgress", null, null);
                    if (elapsed > (duration - startPlayTime)) {//auto stop timer for last play
                        playerStatus = STATUS_IDLE;
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }
        }, 0);
    }

    private void stopTimer() {
        playerStatus = STATUS_IDLE;
    }

    public boolean isPlaying() {
        return playerStatus == STATUS_PLAYING;
    }

    public boolean isPaused() {
        return playerStatus == STATUS_PAUSED;
    }

    public void pause() {
        stopTimer();
        mediaPlayer.pause();
        playerStatus = STATUS_PAUSED;
        broadcastEvent("onAudioPause", null, null);
    }

    public void resetMediaPlayer() {
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } catch (Throwable t) {
            Log.e("jalbeza", "stop media player.", t);
            // stop throws in the idle and error states; reset is allowed in every state.
            mediaPlayer.reset();
        }
    }

    public void stop() {
        audioUrl = null;
        stopTimer();
        resetMediaPlayer();
        playerStatus = STATUS_IDLE;
        broadcastEvent("onAudioStop", null, null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopTimer();
        // Returning false makes MediaPlayer call its OnCompletionListener; removing the listener
        // first keeps an error from counting as a finished chapter and moving on to the next one.
        mediaPlayer.setOnCompletionListener(null);
        broadcastEvent("onAudioError", "errorMessage", "Error:what:" + what + " extra:" + extra + ", " + audioUrl);
        playerStatus = STATUS_IDLE;
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPlayTime > 0) {
            mp.seekTo(startPlayTime);
            // Cleared so a later resume through play does not jump back to this offset.
            startPlayTime = 0;
        }
        broadcastEvent("onAudioStartPlay", null, null);
        playerStatus = STATUS_PLAYING;
        startTimer();
        startPlayer(mp, appContext);
    }

    void startPlayer(MediaPlayer mp, Context context) {
        // A partial wake lock keeps the CPU running so playback continues with the screen off.
        mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        // Attached again on every start because onError removes it.
        mp.setOnCompletionListener(this);
        mp.start();
        setAudioSpeed(context, mp);
    }

    /**
     * The preference holds values such as "1.5X"; removing "X" leaves "1.5", which is parsed as
     * 1.5. Parse or player failures are logged and the speed is left unchanged.
     */
    public void setAudioSpeed(Context context, MediaPlayer mp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                String speedText = preferences.getString("audio_speed_key", "1X").replaceAll("X", "");
                float speed = Float.parseFloat(speedText);
                PlaybackParams params = mp.getPlaybackParams();
                params.setSpeed(speed);
                mp.setPlaybackParams(params);
            } catch (Throwable e) {
                Log.e("jalbeza", "set player params error.", e);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {//current audio play complete event, then listener will continue play next audio
        stopTimer();
        // Reset before the listener runs, so the player is ready for the setDataSource of the next
        // chapter.
        mediaPlayer.reset();
        playerStatus = STATUS_IDLE;
        broadcastEvent("onAudioCompletion", null, null);
        if (audioListener != null) {
            audioListener.onAudioCompletion();//this will play next audio...
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        broadcastEvent("onBufferProgress", "percent", percent);
    }

    void broadcastEvent(String status, String key, Object value) {
        if (appContext != null) {
            Intent event = new Intent();
            event.setAction("com.jalbeza.audio");
            event.putExtra("status", status);
            // An Integer stays an int extra and any other value is sent as its string; with a null
            // key or value, only the status goes out.
            if (key != null && value != null) {
                if (value instanceof Integer) {
                    event.putExtra(key, (Integer) value);
                } else {
                    event.putExtra(key, value.toString());
                }
            }
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(event);
        }
    }
}
