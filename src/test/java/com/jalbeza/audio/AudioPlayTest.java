package com.jalbeza.audio;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.TestServer;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Chapter audio from the main screen's audio view: play, notification, completion, download. */
public class AudioPlayTest extends AppTestBase {
	static final String GEN1 = url(1), GEN2 = url(2), GEN3 = url(3);

	static String url(int chapter) {
		return "http://media-host.example/bible/nlt2004/0100" + chapter + ".mp3";
	}

	/** Clears the app's statics, tells the MediaPlayer Genesis 1.. durations (ms), starts the main screen. */
	public static MainNewActivity start(int... durations) throws Exception {
		for (Field f : new Field[]{AudioPlayer.class.getDeclaredField("globalPlayer"),
				MediaNotificationManager.class.getDeclaredField("mediaNotificationManager")}) {
			f.setAccessible(true);
			f.set(null, null);
		}
		AudioPlayer.paramMap.clear();
		DownloadTask.paramMap.clear();
		DownloadTask.isDownloading = DownloadTask.isCancelling = false;
		DownloadTask.downloadIndex = 0;
		for (int c = 1; c <= durations.length; c++) media(url(c), durations[c - 1]);
		return Robolectric.buildActivity(MainNewActivity.class).setup().get();
	}

	static void media(String source, int duration) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 100));
	}

	public static AudioView audioView(Activity activity) {
		return activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_NLT2004");
	}

	/** Runs the service the app started last, as the system would. */
	public static void runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(AudioPlayService.class, intent).create().startCommand(0, 1);
		idle(0);
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The media notification as it would show, or null. */
	static View notification() {
		Application app = RuntimeEnvironment.getApplication();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
		return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		idle(200);
	}

	@Test
	public void playChapterFromAudioView() throws Exception {
		MainNewActivity activity = start(240000);
		AudioView view = audioView(activity);
		AudioButton play = view.findViewById(R.id.audioPlay);
		play.performClick();
		runService();
		AudioPlayer player = AudioPlayer.getInstance();
		assertEquals(GEN1, player.audioUrl);
		assertTrue(player.isPlaying());

		idle(20000);
		SeekBar bar = view.findViewById(R.id.music_progress);
		assertEquals(View.VISIBLE, play.pauseImageView.getVisibility());
		assertEquals(8, bar.getProgress());
		assertEquals("0:20/4:0", text(view, R.id.music_duration));
		WebView page = activity.findViewById(R.id.verse_web_view);
		assertEquals("javascript:scrollToRow(3)", shadowOf(page).getLastLoadedUrl()); // verse 4: 17.76-22.86 s
		assertEquals("Genesis 1", text(notification(), R.id.widget_title));

		bar.setProgress(99); // the user drags the bar
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(600);
		assertEquals(99, bar.getProgress());
		assertTrue(text(view, R.id.music_duration).startsWith("3:5"));

		play.performClick();
		idle(0);
		assertTrue(player.isPaused());
		assertEquals(View.GONE, play.pauseImageView.getVisibility());
		assertEquals(View.VISIBLE, notification().findViewById(R.id.widget_play).getVisibility());
		play.performClick();
		idle(0);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, notification().findViewById(R.id.widget_pause).getVisibility());
		view.findViewById(R.id.audioStop).performClick();
		idle(0);
		assertEquals(AudioPlayer.STATUS_IDLE, player.playerStatus);
		assertEquals(View.GONE, play.pauseImageView.getVisibility());
	}

	@Test
	public void notificationHeadsetAndCallActOnPlayer() throws Exception {
		MainNewActivity activity = start(240000, 240000);
		AudioButton play = audioView(activity).findViewById(R.id.audioPlay);
		play.performClick();
		runService();
		AudioPlayer player = AudioPlayer.getInstance();
		broadcast("action_play");
		assertTrue(player.isPaused());
		assertEquals(View.GONE, play.pauseImageView.getVisibility());
		broadcast("action_play");
		assertTrue(player.isPlaying());

		Application app = RuntimeEnvironment.getApplication();
		MediaNotificationManager manager = MediaNotificationManager.getInstance();
		manager.controlAudio(app, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		assertTrue(player.isPaused());
		manager.controlAudio(app, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		assertTrue(player.isPlaying());
		manager.controlAudio(app, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		manager.controlAudio(app, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		idle(200);
		assertEquals(GEN2, player.audioUrl);
		assertTrue(player.isPlaying());
		assertEquals("Genesis 2", text(notification(), R.id.widget_title));
		broadcast("action_previous");
		assertEquals(GEN1, player.audioUrl);
		broadcast("action_previous"); // nothing before Genesis 1
		assertEquals(GEN1, player.audioUrl);
		assertTrue(player.isPlaying());

		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(player.isPaused());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.isPlaying());
		broadcast("action_play"); // paused by the user: a call does not resume it
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.isPaused());

		broadcast("action_play");
		broadcast("action_close");
		assertNull(notification());
		assertTrue(player.isPaused());
	}

	/** After a playback error, or while a chapter still prepares, the next chapter plays. */
	@Test
	public void playsAfterErrorOrWhilePreparing() throws Exception {
		MainNewActivity activity = start(240000, 240000, 240000);
		AudioPlayer player = AudioPlayer.getInstance();
		ShadowMediaPlayer mp = shadowOf(player.mediaPlayer);
		mp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
		audioView(activity).findViewById(R.id.audioPlay).performClick();
		runService();
		mp.invokeErrorListener(1, -1004);
		broadcast("action_next");
		assertEquals(DataSource.toDataSource(GEN2), mp.getDataSource());
		assertTrue(player.isPlaying());
		player.playUrl(activity, GEN3);
		player.playUrl(activity, GEN1);
		idle(200);
		assertEquals(DataSource.toDataSource(GEN1), mp.getDataSource());
		assertTrue(player.isPlaying());
	}

	/** Completion moves on (the interstitial goes through the ad stand-in), repeats, or stops by the sleep timer. */
	@Test
	public void completionNextRepeatAndSleepTimer() throws Exception {
		MainNewActivity activity = start(3000, 3000, 3000);
		Toolbar toolbar = activity.findViewById(R.id.toolBar);
		SharedPreferences sp = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		AudioPlayer player = AudioPlayer.getInstance();
		audioView(activity).findViewById(R.id.audioPlay).performClick();
		runService();
		idle(3500);
		assertEquals(GEN2, player.audioUrl);
		assertTrue(player.isPlaying());
		assertEquals("Gen 2", toolbar.getTitle().toString());
		assertFalse(sp.contains("last_interstitial_time"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		sp.edit().putBoolean("audio_repeat", true).commit();
		idle(3500);
		assertEquals(GEN2, player.audioUrl);
		assertTrue(player.isPlaying());
		assertEquals("Gen 2", toolbar.getTitle().toString());

		sp.edit().putBoolean("audio_repeat", false).putInt("sleep_timer", -2).commit(); // "2 Chapters"
		idle(3500);
		assertEquals(GEN3, player.audioUrl);
		assertEquals(-1, sp.getInt("sleep_timer", 0));
		idle(3500);
		assertFalse(player.isPlaying());
		assertEquals(3, AudioPlayer.paramMap.get("chapterId"));
	}

	@Test
	public void downloadThreeChaptersThenPlayLocalFile() throws Exception {
		try (TestServer server = new TestServer()) {
			byte[] mp3 = new byte[30000];
			mp3[0] = 'I'; mp3[1] = 'D'; mp3[2] = '3';
			for (int c = 1; c <= 3; c++) server.files.put("/bible/nlt2004/0100" + c + ".mp3", mp3);
			MainNewActivity activity = start();
			Application app = RuntimeEnvironment.getApplication();
			AudioView view = audioView(activity);
			DownloadButton button = view.findViewById(R.id.audioDownload);
			final List<Object> statuses = new ArrayList<>(); // what onDownloadStatus is told, progress left out
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Object[] param = (Object[]) intent.getSerializableExtra("param");
					if ("onDownloadStatus".equals(intent.getStringExtra("status")) && !param[0].equals(2)) statuses.add(param[0]);
				}
			}, new IntentFilter("com.jalbeza.audio"));

			ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
			NetworkInfo connected = network.getActiveNetworkInfo();
			shadowOf(network).setActiveNetworkInfo(null);
			button.performClick();
			runService();
			assertEquals("Network not connected! Please check your network.", ShadowToast.getTextOfLatestToast());
			assertFalse(DownloadTask.isDownloading);
			shadowOf(network).setActiveNetworkInfo(connected);

			button.performClick();
			runService();
			for (int i = 0; i < 400 && (DownloadTask.isDownloading || DownloadTask.downloadIndex > 0); i++) {
				Thread.sleep(25);
				idle(0);
			}
			assertEquals(Arrays.asList(1, 4, 6, 1, 4, 6, 1, 4, 6), statuses);
			for (int c = 1; c <= 3; c++) assertTrue(new File(app.getFilesDir(), "bible_1_" + c + "_NLT2004.mp3").length() == 30000);
			assertEquals(View.VISIBLE, button.getChildAt(2).getVisibility()); // the filled "success" circle
			assertEquals("Batch download complete!", ShadowToast.getTextOfLatestToast());

			String local = new File(app.getFilesDir(), "bible_1_1_NLT2004.mp3").getPath();
			media(local, 30000);
			view.findViewById(R.id.audioPlay).performClick();
			runService();
			assertEquals(local, AudioPlayer.getInstance().audioUrl);
			assertTrue(AudioPlayer.getInstance().isPlaying());
		}
	}
}
