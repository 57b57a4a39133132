/*
 * Receives broadcasts and turns them into updates of the main activity's audio, text-to-speech and
 * chapter views. Intents with action "note" go straight to VerseManager. Every other intent is
 * routed by its "status" extra to the handler of this class with that name and a (Context, Intent)
 * signature. Audio handlers find their view under audioLayout by the tag "audio_view_" + bibleCode
 * and read the playing track's book, chapter and code from the shared AudioPlayer.paramMap. Speech
 * runs as a loop: speakVerse starts SpeakPlayService with "speak", and each onSpeakVerseFinished
 * broadcast calls speakVerse again with whatever verse VerseManager now returns.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.util.Util;

import java.util.Locale;

public class BroadcastManager extends BroadcastReceiver {
	/**
	 * Both references are used from every handler; handlers that post to runOnUiThread use
	 * mainActivity for both the thread hop and the view lookups.
	 */
	private MainNewActivity mainActivity;
	private VerseManager verseManager;

	public BroadcastManager(MainNewActivity mainActivity, VerseManager verseManager) {
		this.mainActivity = mainActivity;
		this.verseManager = verseManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Note intents are matched on the action and handled before the status dispatch, so they
		// need no "status" extra.
		if(intent.getAction().equals("note")){
			verseManager.afterSaveNote(intent);
			return;
		}

		// Dispatch to the handler method named by the "status" extra
		String status = intent.getStringExtra("status");
		// Any exception from the dispatch or the handler is logged and shown as a toast naming the
		// status, rather than escaping onReceive.
		try {
			Util.invokeDeclaredMethod(this, status, new Class[]{Context.class, Intent.class},
					new Object[]{context, intent});
		} catch (Exception e) {
			Log.e("jalbeza", status + ":" + e.getMessage(), e);
			Toast.makeText(mainActivity, "Error:" + status + " " + e.getClass().getName() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The toast is posted through runOnUiThread, so it appears on the UI thread whichever thread
	 * calls this handler.
	 */
	void onError(Context context, Intent intent){
		final String errorMessage = intent.getStringExtra("errorMessage");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	void onScrollToVerse(Context context, Intent intent) {
		// A missing extra reads as 0, and 0 or any negative id skips the scroll.
		int verseId = intent.getIntExtra("verseId", 0);
		if (verseId > 0) {
			String bibleCode = intent.getStringExtra("bibleCode");
			verseManager.scrollToVerse(bibleCode, verseId);
		}
	}

	void onSelectChapter(Context context, Intent intent) {
		int bookId = intent.getIntExtra("bookId", 0);
		int chapterId = intent.getIntExtra("chapterId", 0);
		// A zero or missing id falls back to VerseManager's current chapter, or to book 1 chapter
		// 1 when that is unset too; e.g. bookId 5 with no chapterId opens the current chapter
		// instead.
		if (bookId == 0 || chapterId == 0) {
			if (verseManager.bookId != 0 && verseManager.chapterId != 0) {
				bookId = verseManager.bookId;
				chapterId = verseManager.chapterId;
			} else {
				bookId = 1;
				chapterId = 1;
			}
		}
		((DrawerLayout)(mainActivity.findViewById(R.id.drawer))).closeDrawer(Gravity.START);
		verseManager.selectChapter(bookId, chapterId);
	}

	public void onDownloadStatus(Context context, Intent intent) {
		// param[0] holds the DownloadTask status code; param[1] holds the progress int or the
		// Throwable, depending on that code.
		Object[] param = (Object[]) intent.getSerializableExtra("param");
		int status = (int) param[0];
		int bookId = intent.getIntExtra("bookId", 0);
		int chapterId = intent.getIntExtra("chapterId", 0);
		String bibleCode = intent.getStringExtra("bibleCode");

		AudioView audioView = (AudioView) mainActivity.findViewById(R.id.audioLayout).findViewWithTag(
				"audio_view_" + bibleCode);
		if (audioView == null) return;
		DownloadButton btnAudioDownload = (DownloadButton) audioView.findViewById(R.id.audioDownload);
		if (btnAudioDownload == null)return;
		switch (status) {
			case DownloadTask.DOWNLOAD_START: // download started
				// Only a view showing the chapter being downloaded switches into download mode;
				// the spinner below starts in either case.
				if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
					btnAudioDownload.startDownload();
				}
					btnAudioDownload.startSpin();
				break;

			case DownloadTask.DOWNLOAD_PROGRESS: // download progress
				// Another chapter's percentage is never drawn on this view; the spinner is shown
				// instead.
				if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
					int progress = (int) param[1];
					btnAudioDownload.setDownloadProgress(progress);
				}else
					btnAudioDownload.startSpin();
				break;

			case DownloadTask.DOWNLOAD_ERROR: // download error
				// For this status param[1] is cast to Throwable.
				String error = "Download Error:" + ((Throwable) param[1]).getMessage();
				Toast.makeText(mainActivity, error, Toast.LENGTH_SHORT).show();
				btnAudioDownload.reset();
				break;

			case DownloadTask.DOWNLOAD_SUCCESS: // download finished
				if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
					btnAudioDownload.setDownloadSuccess();
				}

				// The book name is looked up in bookNameMap by bookId, so the toast names the
				// downloaded chapter even if the view shows another.
				String s = mainActivity.bookNameMap.get(bookId) + " " + chapterId + " download success!";
				Toast.makeText(mainActivity, s, Toast.LENGTH_SHORT).show();
				break;

			case DownloadTask.DOWNLOAD_FILE_EXIST: // already downloaded
				btnAudioDownload.stopSpin();
				Toast.makeText(mainActivity, "This chapter audio has been downloaded.", Toast.LENGTH_SHORT).show();
				break;

			case DownloadTask.DOWNLOAD_FINISH: // batch download finished
				btnAudioDownload.stopSpin();
				// The completion toast appears only once DownloadTask.downloadIndex is zero or
				// below.
				if(DownloadTask.downloadIndex <= 0){
					Toast.makeText(mainActivity, "Batch download complete!", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	public void onAudioCompletion(Context context, Intent intent) {
		// The play icon is restored before any ad or next-chapter logic runs.
		audioButtonShow(true, false);

		// AdFragment is called by its class name through Util.invokeStaticMethod, so this class
		// has no compile-time reference to it.
		Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment",
				new Class[]{Activity.class, Boolean.class}, new Object[]{mainActivity, false});

		SharedPreferences preferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		boolean audioRepeat = preferences.getBoolean("audio_repeat", false);
		// goNext runs only when the verse web view exists and the "audio_repeat" preference in
		// "BIBLE" is off.
		if (mainActivity.findViewById(R.id.verse_web_view) == null) return;

		if (audioRepeat) return;
		verseManager.goNext();
	}

	public void onAudioStart(Context context, Intent intent) {
		try {
			// Both last-audio verse ids are reset to -1, and the button then shows pause with the
			// spinner running.
			verseManager.lastAudioVerseId = -1;
			verseManager.lastAudioSecondVerseId = -1;
			audioButtonShow(false, true);
		} catch (Throwable e) {
			Log.e("jalbeza", "onAudioStart error:" + e.getMessage(), e);
		}
	}

	public void onAudioPause(Context context, Intent intent) {
		audioButtonShow(true, false);
	}

	public void onAudioStartPlay(Context context, Intent intent) {
		audioButtonShow(false, false);
	}

	public void onBufferProgress(Context context, Intent intent) {
		// Book, chapter and code come from paramMap; only the buffer percent comes from the
		// intent.
		int bookId = (int) AudioPlayer.paramMap.get("bookId");
		int chapterId = (int) AudioPlayer.paramMap.get("chapterId");
		String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
		int percent = intent.getIntExtra("percent", 0);
		AudioView audioView = (AudioView) mainActivity.findViewById(R.id.audioLayout).findViewWithTag(
				"audio_view_" + bibleCode);
		if (audioView != null && bookId == audioView.bookId && chapterId == audioView.chapterId) {
			SeekBar seekBar = (SeekBar) audioView.findViewById(R.id.music_progress);
			// The buffered percent goes to the secondary progress, leaving the play position
			// untouched.
			seekBar.setSecondaryProgress(percent);
		}
	}

	/**
	 * isPlayNotPause picks the play or pause icon, and spinOrNot starts or stops the spinner; the
	 * view is found from paramMap's bibleCode.
	 */
	void audioButtonShow(final boolean isPlayNotPause, final boolean spinOrNot) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AudioPlayer.getInstance();
					String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
					AudioView audioView = (AudioView) mainActivity.findViewById(R.id.audioLayout).findViewWithTag(
							"audio_view_" + bibleCode);
					if (audioView != null) {
						AudioButton btnAudioPlay = (AudioButton) audioView.findViewById(R.id.audioPlay);
						if (isPlayNotPause)
							btnAudioPlay.showPlay();
						else
							btnAudioPlay.showPause();
						if (spinOrNot)
							btnAudioPlay.startSpin();
						else
							btnAudioPlay.stopSpin();
					}
				} catch (Throwable e) {
					Log.e("jalbeza", "audioButtonShow:" + e.getMessage(), e);
				}
			}
		});
	}

	public void onAudioError(Context context, Intent intent) {
		final String errorMessage = intent.getStringExtra("errorMessage");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// audioButtonShow posts its own runnable, so the icon reset lands after this toast
				// call.
				audioButtonShow(true, false);
				Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void onAudioStop(Context context, Intent intent) {
		// The view to reset is taken from the intent's bibleCode, not from paramMap.
		final String code = intent.getStringExtra("bibleCode");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AudioView audioView = (AudioView) mainActivity.findViewById(R.id.audioLayout).findViewWithTag(
							"audio_view_" + code);
					if (audioView != null) {
						AudioButton btnAudioPlay = (AudioButton) audioView.findViewById(R.id.audioPlay);
						btnAudioPlay.showPlay();
					}
				} catch (Throwable e) {
					Log.e("jalbeza", "onAudioStop:" + e.getMessage(), e);
				}
			}
		});
	}

	public void onAudioProgress(Context context, Intent intent) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					opAudioProgress();
				} catch (Exception e) {
					Log.e("jalbeza", "Audio progress:" + e.getMessage(), e);
				}
			}
		});
	}

	void opAudioProgress() {
		AudioPlayer audioPlayer = AudioPlayer.getInstance();
		// Nothing is updated while the player is not playing.
		if (!audioPlayer.isPlaying()) return;

		int bookId = (int) AudioPlayer.paramMap.get("bookId");
		int chapterId = (int) AudioPlayer.paramMap.get("chapterId");
		String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
		AudioView audioView = (AudioView) mainActivity.findViewById(R.id.audioLayout).findViewWithTag(
				"audio_view_" + bibleCode);
		if (audioView == null) return;

		AudioButton btnAudioPlay = (AudioButton) audioView.findViewById(R.id.audioPlay);
		btnAudioPlay.showPause();
		SeekBar seekBar = (SeekBar) audioView.findViewById(R.id.music_progress);
		TextView txtDuration = (TextView) audioView.findViewById(R.id.music_duration);
		if (bookId == audioView.bookId && chapterId == audioView.chapterId) {

			// Updates are skipped while the user holds the seek bar, so a drag is not overwritten.
			if (!seekBar.isPressed() && seekBar.getMax() > 0) {
				int currentPosition = audioPlayer.mediaPlayer.getCurrentPosition();
				int total = audioPlayer.mediaPlayer.getDuration();
				if (total > 0) {
					// Widened to long before multiplying, so max * position cannot overflow int on
					// long tracks; e.g. max 1000 at position 2,200,000 ms exceeds the int range.
					long longSeekbarProgress = (long) seekBar.getMax() * currentPosition / total;
					seekBar.setProgress((int) longSeekbarProgress);
					// Minutes wrap at 60 and seconds are not zero-padded; e.g. position 65,000 ms
					// prints as 1:5.
					int dMinute = total / 1000 / 60 % 60;
					int dSecond = total / 1000 % 60;
					int cMinute = currentPosition / 1000 / 60 % 60;
					int cSecond = currentPosition / 1000 % 60;
					String duration = "" + cMinute + ":" + cSecond + "/" + dMinute + ":" + dSecond;
					txtDuration.setText(duration);
				}
			}
		} else {
			// The view shows another chapter, so its bar is zeroed and its duration text cleared.
			if (!seekBar.isPressed() && seekBar.getMax() > 0) {
				seekBar.setProgress(0);
			}
			txtDuration.setText("");
		}

		if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
			int currentPosition = audioPlayer.mediaPlayer.getCurrentPosition();
			// Verse syncing gets the raw position in milliseconds, and only for the chapter the
			// view shows.
			verseManager.processAudioProgress(currentPosition, bibleCode);
		}
	}

	void onClickSpeakPlay(Context context, Intent intent) {
		String bibleCode = intent.getStringExtra("bibleCode");
		AudioView audioView = (AudioView) mainActivity.findViewById(R.id.audioLayout).findViewWithTag(
				"audio_view_" + bibleCode);
		AudioButton btnAudioPlay = (AudioButton) audioView.findViewById(R.id.audioPlay);

		// The same button toggles speech: while speaking it stops the service, otherwise it starts
		// speaking.
		if (SpeakPlayService.isSpeaking) {
			Intent spi = new Intent(mainActivity, SpeakPlayService.class);
			spi.setAction("stop");
			mainActivity.startService(spi);

			// selectedIndex steps back by one when not negative, e.g. 4 becomes 3.
			if (verseManager.selectedIndex >= 0) verseManager.selectedIndex--;
			btnAudioPlay.showPlay();
		} else {
			AudioPlayer audioPlayer = AudioPlayer.getInstance();
			// Audio that is playing or preparing is paused first so it does not play over the
			// speech.
			if (audioPlayer.isPlaying() || audioPlayer.playerStatus == AudioPlayer.STATUS_PREPARE) {
				audioPlayer.pause();
				String code = (String) AudioPlayer.paramMap.get("bibleCode");
				Intent stopIntent = new Intent();
				stopIntent.setAction("com.jalbeza.audio");
				// This broadcast returns through onReceive and reaches onAudioStop by its status
				// name, resetting the view for the code that was playing.
				stopIntent.putExtra("status", "onAudioStop");
				stopIntent.putExtra("bibleCode", code);
				LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
			}
			btnAudioPlay.showPause();
			speakVerse(context, bibleCode);
		}
	}

	void onClickPaidVersion(Context context, Intent intent) {
		mainActivity.clickAdFree();
	}

	/**
	 * The stop request goes to the service before the view for the intent's bibleCode shows the
	 * play icon.
	 */
	void onClickSpeakStop(Context context, Intent intent) {
		Intent spi = new Intent(mainActivity, SpeakPlayService.class);
		spi.setAction("stop");
		mainActivity.startService(spi);

		String bibleCode = intent.getStringExtra("bibleCode");
		AudioView audioView = (AudioView) mainActivity.findViewById(R.id.audioLayout).findViewWithTag(
				"audio_view_" + bibleCode);
		AudioButton btnAudioPlay = (AudioButton)audioView.findViewById(R.id.audioPlay);
		btnAudioPlay.showPlay();
	}

	public void onSpeakVerseFinished(Context context, Intent intent) {
		String bibleCode = intent.getStringExtra("bibleCode");
		// Each finished verse starts the next speak request, which keeps reading going until a
		// stop.
		speakVerse(context, bibleCode);
	}

	public void speakVerse(Context context, String bibleCode) {
		// The verse text is fetched from VerseManager as HTML and sent to the service unchanged.
		String vHtml = verseManager.getCurrentSpeakVerse(context, bibleCode);

		// The locale comes from AudioUtil.getTTSLocale through Util.invokeStaticMethod, keyed by
		// the Bible code.
		Locale locale = (Locale) Util.invokeStaticMethod("getTTSLocale", AudioUtil.class, new Class[]{Context.class, String.class},
				new Object[]{context, bibleCode});
		Intent intent = new Intent(context, SpeakPlayService.class);
		intent.setAction("speak");
		intent.putExtra("verse", vHtml);
		intent.putExtra("bibleCode", bibleCode);
		// Every request carries the same utteranceId.
		intent.putExtra("utteranceId", "com.jalbeza.audio");
		intent.putExtra("locale",  locale);
		context.startService(intent);
	}
}
