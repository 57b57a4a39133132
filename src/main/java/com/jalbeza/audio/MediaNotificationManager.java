/*
 * Draws the playback notification from a custom RemoteViews layout and owns the MediaSession that
 * receives headset and media buttons, through one shared instance from getInstance.
 * updateNotification, updatePlayButton and updateProgress each store their values and rebuild the
 * whole notification, posted under id 100. startForeground reuses the last notification built, so
 * an update must come first or it does nothing. Notification buttons send "action_previous",
 * "action_play", "action_next" and "action_close" broadcasts, and hardware next and previous send
 * the same actions. The play/pause button toggles AudioPlayer directly and reports the change in a
 * local "com.jalbeza.audio" broadcast.
 */
package com.jalbeza.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;

public class MediaNotificationManager {

    /**
     * The activity opened when the notification body is tapped; the tap Intent is built from it on
     * every rebuild, so it is set through updateNotification.
     */
    Class activityClass;

    String title;
    /**
     * Sent to that activity as the "book_id" and "chapter_id" extras.
     */
    int bookId;
    int chapterId;
    boolean showPlayIcon;
    /**
     * A value from 0 to 100, since the progress bar is drawn with a maximum of 100.
     */
    int progress;
    String duration;

    MediaSession mediaSession;

    private static MediaNotificationManager mediaNotificationManager;

    /**
     * Created on the first call and reused, so fields set by one caller are seen by every other.
     */
    public static MediaNotificationManager getInstance() {

        if (mediaNotificationManager == null) {
            mediaNotificationManager = new MediaNotificationManager();
        }
        return mediaNotificationManager;
    }


    /**
     * Each button acts on ACTION_UP only, so one press (a key down and a key up) acts once.
     */
    void controlAudio(Context context, KeyEvent event) {

        // Pausing shows the play icon and playing shows the pause icon; bibleCode is taken from
        // AudioPlayer.paramMap so receivers of the status broadcast know which text is playing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && event.getAction() == KeyEvent.ACTION_UP) { //play / pause
            AudioPlayer audioPlayer = AudioPlayer.getInstance();

            Intent intent = new Intent();
            intent.setAction("com.jalbeza.audio");

            if (audioPlayer.isPlaying()) {

                audioPlayer.pause();
                intent.putExtra("status", "onAudioStop");
                updatePlayButton(context, true); //更改播放按钮图标
            } else {

                audioPlayer.play(context);
                intent.putExtra("status", "onAudioStartPlay");
                updatePlayButton(context, false);
            }
            intent.putExtra("bibleCode", (String) AudioPlayer.paramMap.get("bibleCode"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT && event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent();
            intent.setAction("action_next");
            context.sendBroadcast(intent);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS && event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent();
            intent.setAction("action_previous");
            context.sendBroadcast(intent);
        }

    }

    /**
     * Any earlier session is released first so only one is active; the callback keeps the
     * application context rather than the caller's.
     */
    public void buildMediaSession(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }

            final Context ctx = context.getApplicationContext();
            mediaSession = new MediaSession(context.getApplicationContext(), "jalbeza");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(@NonNull Intent mediaButtonEvent) {
                    String intentAction = mediaButtonEvent.getAction();
                    if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        controlAudio(ctx, event);
                    }

                    // The default handling of the button still runs after controlAudio.
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });
            // The session starts as stopped at an unknown position, offering play, pause, stop and
            // skip actions.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            PlaybackState state =
                    new PlaybackState.Builder()
                            .setActions(
                                    PlaybackState.ACTION_STOP
                                            | PlaybackState.ACTION_PLAY
                                            | PlaybackState.ACTION_PAUSE
                                            | PlaybackState.ACTION_PLAY_PAUSE
                                            | PlaybackState.ACTION_SKIP_TO_NEXT
                                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                            .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0)
                            .build();
            mediaSession.setPlaybackState(state);
            // An active session is the one the system sends media button events to.
            mediaSession.setActive(true);
        }
    }

    public void destroyMediaSession(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
        }
    }

    public void destroyNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id 100 as notify and startForeground; clearing audioNotification makes
        // startForeground do nothing until the next rebuild.
        manager.cancel(100);
        audioNotification = null;
    }

    private Notification audioNotification;

    /**
     * Promotes the service with the last notification built and sets up a new media session for
     * it.
     */
    public void startForeground(Service service) {

        if (audioNotification != null) {

            service.startForeground(100, audioNotification);
            buildMediaSession(service);
        }
    }


    /**
     * showPlayIcon is not stored here; only updatePlayButton changes it.
     */
    public void updateNotification(Context context,Class act, String title,  boolean showPlayIcon, int bookId, int chapterId) {

        this.activityClass = act;
        this.title = title;

        this.bookId =  bookId;
        this.chapterId = chapterId;

        // The rebuild also uses the play state, progress and duration kept from earlier calls.
        buildNotification(context);
    }

    public void updatePlayButton(Context context, boolean showPlayIcon) {

        this.showPlayIcon = showPlayIcon;
        buildNotification(context);
    }

    public void updateProgress(Context context, int progress, String duration) {
        this.progress = progress;
        this.duration = duration;
        buildNotification(context);
    }


    /**
     * Every call builds the notification again from all the stored fields rather than changing
     * only what moved.
     */
    private void buildNotification(Context context) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "playing_notification");
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.media_notification);


        //配置点击通知栏跳转页面
        Intent activityIntent = new Intent(context, this.activityClass);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("book_id", this.bookId);
        activityIntent.putExtra("chapter_id", this.chapterId);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // current book and chapter reach the activity.
        rv.setOnClickPendingIntent(R.id.notice, PendingIntent.getActivity(context, 5, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent previous = new Intent();
        previous.setAction("action_previous"); //上一个
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 1, previous, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_prev, previousPendingIntent);

        rv.setImageViewResource(R.id.widget_play, R.drawable.widget_play);

        Intent play = new Intent();
        play.setAction("action_play"); //播放
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 6, play, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_play, playPendingIntent);
        // The play and pause views send the same "action_play" broadcast, so its receiver has to
        // toggle.
        rv.setOnClickPendingIntent(R.id.widget_pause, playPendingIntent);

        rv.setTextViewText(R.id.widget_title, this.title);


        // showPlayIcon true means the play icon is shown (playback is paused), and false shows pause.
        if (this.showPlayIcon) {
            rv.setViewVisibility(R.id.widget_pause, View.GONE);
            rv.setViewVisibility(R.id.widget_play, View.VISIBLE);

        } else {
            rv.setViewVisibility(R.id.widget_pause, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_play, View.GONE);
        }

        Intent next = new Intent();
        next.setAction("action_next"); //下一个
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 3, next, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_next, nextPendingIntent);

        Intent close = new Intent();
        close.setAction("action_close"); //关闭
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 4, close, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_close, closePendingIntent);

        rv.setTextViewText(R.id.widget_duration, this.duration);
        // The bar has a maximum of 100 and is not indeterminate.
        rv.setProgressBar(R.id.widget_progressBar, 100, this.progress, false);

        builder.setSmallIcon(R.drawable.ic_launcher);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On Android O and later the notification goes to channel "1" with no sound or
            // vibration; posting again with an existing channel id does not change that channel's
            // sound or vibration settings.
            NotificationChannel channel = new NotificationChannel("1",
                    "BibleChannel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId("1");
        }

        audioNotification = builder.setWhen(System.currentTimeMillis()).setAutoCancel(false)
                .setSound(null).setVibrate(new long[]{0}).build();

        // The same RemoteViews is used for both the collapsed and the expanded layout.
        audioNotification.contentView = rv;
        audioNotification.bigContentView = rv;

        // An ongoing notification cannot be swiped away, and setAutoCancel(false) keeps a tap from
        // dismissing it.
        audioNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        audioNotification.icon = R.drawable.ic_launcher;


        notificationManager.notify(100, audioNotification);
    }


}
