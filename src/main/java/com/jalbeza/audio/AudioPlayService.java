/*
 * Plays Bible chapter audio in the background and downloads chapter audio files and a database
 * file. Start intents with the actions "audio", "download" and "downloadDatabase" lead to playing
 * or downloading, and a registered receiver handles the notification buttons for play/pause, next,
 * previous and close. The chapter being played is kept in AudioPlayer.paramMap: playAudio writes
 * it and next/previous read it. The chapter being downloaded is kept in DownloadTask.paramMap.
 * When a chapter ends, the player calls this service back, and the service can play the next
 * chapter; when a download finishes, the service can start the next chapter's download. Status
 * goes to the UI as local broadcasts, and a phone state listener pauses playback during calls.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.util.Util;

import java.io.File;

public class AudioPlayService extends Service implements AudioListener, DownloadListener {
    /**
     * Set only when a call interrupts audio that was playing, so the end of the call resumes that
     * audio and leaves audio the user had paused alone.
     */
    private boolean ongoingCall = false;
    public static final int DOWNLOAD_MAX_FILES = 20;

    /**
     * Local audio folder, read in onCreate; playAudio looks here for a chapter's file before
     * streaming it.
     */
    public String filePath;
    private int sleepTimerCount;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    public AudioPlayService() {
    }

    /**
     * Handles the notification bar buttons. Play works as a toggle on the shared player's current
     * status, and the new state is reported with the same "com.jalbeza.audio" broadcast and
     * "status" extra the player uses.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioPlayer player = AudioPlayer.getInstance();
            switch (action) {
                case "action_play":
                    MediaNotificationManager notificationManager = MediaNotificationManager.getInstance();
                    if (player.isPlaying()) {
                        player.pause();
                        notificationManager.updatePlayButton(getApplicationContext(), true);
                        Intent event = new Intent();
                        event.setAction("com.jalbeza.audio");
                        event.putExtra("status", "onAudioStop");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
                    } else {
                        player.play(context);//continue play
                        notificationManager.updatePlayButton(getApplicationContext(), false);
                        Intent event = new Intent();
                        event.setAction("com.jalbeza.audio");
                        event.putExtra("status", "onAudioStartPlay");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
                    }
                    break;
                case "action_next":
                    // 1 and -1 pick the next and the previous chapter in playPreviousOrNextAudio.
                    playPreviousOrNextAudio(context, 1);
                    break;
                case "action_previous":
                    playPreviousOrNextAudio(context, -1);
                    break;
                case "action_close":
                    closeNotification(context);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers drive the service with start intents and get state
        // back through local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        filePath = AudioLink.getLocalFilePath(this);
        // The call listener and the receiver registered here are both released again in onDestroy.
        callStateListener();//handle call events
        //register receiver for notification bar button click action
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_play");
        filter.addAction("action_next");
        filter.addAction("action_previous");
        filter.addAction("action_close");
        filter.setPriority(700);
        registerReceiver(audioReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action is ignored, as is any action not listed
        // below.
        if (intent != null && intent.getAction() != null) {
            String parameter = intent.getAction();
            switch (parameter) {
                case "audio":
                    playAudioFromIntent(intent);
                    break;
                case "download":
                    downloadAudioFile(intent);
                    break;
                case "downloadDatabase":
                    downloadDatabase(intent);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Pauses rather than stops, so the player keeps its current source, then drops the foreground
     * state and the notification.
     */
    void closeNotification(Context context) {
        if (AudioPlayer.getInstance().isPlaying()) AudioPlayer.getInstance().pause();
        stopForeground(true);
        MediaNotificationManager.getInstance().destroyNotification(context.getApplicationContext());
    }

    void playAudioFromIntent(Intent intent) {
        AudioPlayer player = AudioPlayer.getInstance();
        // This is what routes the end of a chapter to onAudioCompletion, so playback can continue
        // on its own.
        player.audioListener = this;
        //start play audio
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");
        // Missing extras default to 0 or null and end the call before the player is touched.
        if (bookId <= 0 || chapterId <= 0 || bibleCode == null) {
            return;
        }
        player.startPlayTime = intent.getIntExtra("startPlayTime", 0);
        String fileName = intent.getStringExtra("fileName");
        String url = intent.getStringExtra("downloadUrl");
        playAudio(this.getApplicationContext(), bibleCode, bookId, chapterId, url, fileName, player.startPlayTime);
        // Foreground starts only after playAudio has posted the notification for this chapter.
        MediaNotificationManager.getInstance().startForeground(this);
    }

    /**
     * changeToPost -1 moves to the previous chapter and 1 to the next; any other value keeps
     * bookChapter as it is, so 0 (sent from onAudioCompletion) replays the current chapter.
     */
    void playPreviousOrNextAudio(Context context, int changeToPost) {
        // Unboxing works before the first chapter is played because the AudioPlayer constructor
        // stores 0 here; the check below then rejects that 0.
        int bookId = (Integer) AudioPlayer.paramMap.get("bookId");
        int chapterId = (Integer) AudioPlayer.paramMap.get("chapterId");
        String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
        if (bookId <= 0 || chapterId <= 0 || bibleCode == null) {
            return;
        }

        int[] bookChapter = new int[]{bookId, chapterId};
        switch (changeToPost) {
            case -1:
                bookChapter = VerseManager.getPreviousBookChapterId(bookId, chapterId);
                break;
            case 1:
                bookChapter = VerseManager.getNextBookChapterId(bookId, chapterId);
                break;
        }
        // A null result from VerseManager stops here and nothing is played.
        if (bookChapter == null) {
            return;
        }
        bookId = bookChapter[0];
        chapterId = bookChapter[1];
        // Element 0 is used as the download URL and element 1 as the local file name.
        Object[] audioUrl = VerseManager.getAudioUrl(context, bookId, chapterId, bibleCode);
        if (audioUrl != null) {
            playAudio(context, bibleCode, bookId, chapterId, (String) audioUrl[0], (String) audioUrl[1], 0);
        }
    }

    /**
     * Stores the chapter in the shared paramMap first, so next/previous work from it even if
     * playback does not start below.
     */
    void playAudio(Context context, String bibleCode, int bookId, int chapterId, String url, String fileName, int startPlayTime) {
        AudioPlayer.paramMap.put("bookId", bookId);
        AudioPlayer.paramMap.put("chapterId", chapterId);
        AudioPlayer.paramMap.put("bibleCode", bibleCode);
        // bookId is 1-based: bookId 1 reads index 0 of the book name array.
        String bookName = AudioLink.getBookNameArray(bibleCode)[bookId - 1];

        String title = bookName + " " + chapterId;
        AudioPlayer player = AudioPlayer.getInstance();
        player.startPlayTime = startPlayTime;
        // A null url resumes the player's current source through play instead of loading a new
        // one.
        if (url == null) {
            player.play(context);
        } else {
            String filePath = this.filePath + "/" + fileName;
            File file = new File(filePath);
            // A downloaded copy takes the place of the URL, so only streaming needs the network
            // check.
            if (file.exists()) {
                url = filePath;
            } else {
                if(!checkNetwork(context)) {
                    // Offline with no local file: returns before the notification is updated, and
                    // checkNetwork has already sent the error.
                    return;
                }
            }
            player.playUrl(context, url);
        }
        MediaNotificationManager.getInstance().updateNotification(context, MainNewActivity.class, title, true, bookId, chapterId);
    }

    /**
     * Sends onAudioError with a message when offline; callers stop when this returns false.
     */
    static boolean checkNetwork(Context context) {
        if(!Util.isNetworkConnected(context)) {
            Intent event = new Intent();
            event.setAction("com.jalbeza.audio");
            event.putExtra("status", "onAudioError");
            event.putExtra("errorMessage", "Network not connected! Please check your network.");
            LocalBroadcastManager.getInstance(context).sendBroadcast(event);
            return false;
        }
        return true;
    }

    void downloadDatabase(Intent intent) {
        // A request that arrives while a download runs acts as a cancel: downloadIndex is set to 0
        // so downloadNextAudio starts no more files, the running task is cancelled, and nothing
        // new starts.
        if (DownloadTask.isDownloading) {
            DownloadTask.downloadIndex = 0;//stop download chapter audio files
            DownloadTask.cancelTask();
            return;
        }
        if(!checkNetwork(this)){
            return;
        }else{
            DownloadTask.downloadIndex = 0;
            String url = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("fileName");
            DownloadTask task = new DownloadTask();
            // Zero bookId and chapterId mark this as a database download; onDownloadStatus checks
            // them and routes the progress to its own broadcast.
            DownloadTask.paramMap.put("bookId", 0);
            DownloadTask.paramMap.put("chapterId", 0);
            DownloadTask.paramMap.put("langId", 0);
            task.downloadListener = this;
            DownloadTask.needUnZip = true;
            task.fileName = fileName;
            task.filePath = AudioLink.getLocalFilePath(this);
            task.downloadUrl = url;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    void downloadAudioFile(Intent intent) {
        if (DownloadTask.isDownloading) {
            DownloadTask.downloadIndex = 0;//stop download chapter audio files
            DownloadTask.cancelTask();
            return;
        }
        if(!checkNetwork(this)){
            return;
        }
        // Starting at 3 downloads the requested chapter plus two more: each finish in
        // downloadNextAudio counts 3→2 and 2→1 and starts the next file, then 1→0 stops.
        DownloadTask.downloadIndex = 3;
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");
        if (bookId <= 0 || chapterId <= 0) {
            return;
        }
        // Resolves the URL and file name of the chapter for the given bibleCode; a null result
        // downloads nothing.
        Object[] audioInfo = VerseManager.getAudioUrl(this, bookId, chapterId, bibleCode);
        if (audioInfo != null) {
            String url = (String) audioInfo[0];
            String fileName = (String) audioInfo[1];
            DownloadTask task = new DownloadTask();
            task.downloadListener = this;
            DownloadTask.paramMap.put("bookId", bookId);
            DownloadTask.paramMap.put("chapterId", chapterId);
            DownloadTask.paramMap.put("bibleCode", bibleCode);
            task.fileName = fileName;
            task.filePath = AudioLink.getLocalFilePath(this);
            task.downloadUrl = url;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate: stops listening for calls, removes the notification and media session,
        // and unregisters the button receiver.
        stopForeground(true);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        MediaNotificationManager notificationManager = MediaNotificationManager.getInstance();
        notificationManager.destroyNotification(getApplicationContext());
        notificationManager.destroyMediaSession(getApplicationContext());
        unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    @Override
    public void onAudioCompletion() {
        SharedPreferences preferences = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean autoPlay = preferences.getBoolean("audio_repeat", false);
        if (autoPlay) {
            // 0 keeps the current chapter, so repeat mode plays it again.
            playPreviousOrNextAudio(this, 0);
        } else {
            // -1 stops after the current chapter, and -2 is lowered to -1 so that exactly one more
            // chapter plays; any other value goes on to the next chapter.
            int timerCount = preferences.getInt("sleep_timer", 0);
            if (timerCount == -1) {//stop after current audio play complete
                return;
            } else if (timerCount == -2) {//play one more chapter, then stop
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("sleep_timer", -1);//set for later to stop playing
                // commit writes synchronously, so the next completion already reads -1 and stops.
                editor.commit();
            }
            playPreviousOrNextAudio(this, 1);
        }
    }

    @Override
    public void onDownloadStatus(Object... param) {
        // param[0] is the status code; the whole array is forwarded unchanged as the "param"
        // extra.
        int status = (Integer) param[0];
        int bookId = (Integer) DownloadTask.paramMap.get("bookId");
        int chapterId = (Integer) DownloadTask.paramMap.get("chapterId");
        String bibleCode = (String) DownloadTask.paramMap.get("bibleCode");
        // Both zero only when set by downloadDatabase, so the event goes to the database listeners
        // and skips the chapter chain.
        if (bookId == 0 && chapterId == 0) {
            Intent event = new Intent();
            event.setAction("com.jalbeza.database.download");
            event.putExtra("param", param);
            LocalBroadcastManager.getInstance(this).sendBroadcast(event);
            return;
        }
        // DOWNLOAD_FINISH is the status that starts the next chapter download; the event below is
        // still sent for it.
        if (status == DownloadTask.DOWNLOAD_FINISH) {
            downloadNextAudio(bookId, chapterId, bibleCode);
        }
        Intent event = new Intent();
        event.setAction("com.jalbeza.audio");
        event.putExtra("status", "onDownloadStatus");
        event.putExtra("param", param);
        event.putExtra("bookId", bookId);
        event.putExtra("chapterId", chapterId);
        event.putExtra("bibleCode", bibleCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    void downloadNextAudio(int bookId, int chapterId, String bibleCode) {
        // The result is read as bookId, chapterId, URL and file name, in that order; null ends the
        // chain.
        Object[] nextAudioInfo = VerseManager.getNextAudioUrl(this, bookId, chapterId, bibleCode);
        if (nextAudioInfo == null) {
            return;
        }
        bookId = (Integer) nextAudioInfo[0];
        chapterId = (Integer) nextAudioInfo[1];
        String url = (String) nextAudioInfo[2];
        String fileName = (String) nextAudioInfo[3];
        //downloadIndex counts the files still to be downloaded
        DownloadTask.downloadIndex--;
        if (DownloadTask.downloadIndex > 0) {
            DownloadTask task = new DownloadTask();
            task.downloadListener = this;
            DownloadTask.paramMap.put("bookId", bookId);
            DownloadTask.paramMap.put("chapterId", chapterId);
            DownloadTask.paramMap.put("bibleCode", bibleCode);
            task.fileName = fileName;
            task.filePath = AudioLink.getLocalFilePath(this);
            task.downloadUrl = url;
            // executeOnExecutor needs API level 11 (HONEYCOMB); older devices fall back to
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    //start listen call event
    private void callStateListener() {
        // Get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Kept so the anonymous listener can pass the service as the Context when it resumes
        // playback.
        final AudioPlayService context = this;
        //Starting listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                AudioPlayer player = AudioPlayer.getInstance();
                switch (state) {
                    // Both an answered call and a ringing one pause playback, but only audio that
                    // was actually playing is marked for resuming.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (player.isPlaying()) {
                            player.pause();
                            ongoingCall = true;
                        }
                        break;
                    // When the call ends, only playback this listener paused is resumed.
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (ongoingCall) {
                            ongoingCall = false;
                            player.play(context);
                        }
                        break;
                }
            }
        };
        //Register the listener to get a notification should something change
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
