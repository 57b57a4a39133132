/*
 * A horizontal audio bar that inflates one of two layouts depending on the audio type. For the TTS
 * type, its play and stop buttons only send local broadcasts with action "com.jalbeza.audio" and a
 * "status" extra. Otherwise it handles play, stop, seek and download clicks itself, driving the
 * shared AudioPlayer singleton and starting AudioPlayService with the "audio" or "download"
 * action. Callers fill the public fields (bibleCode, bookId, chapterId, downloadUrl, fileName,
 * startPlayTime) before the user interacts, and buildView must run first because every handler
 * looks up views that it inflates. Batch downloads are counted through static DownloadTask state
 * shared by all instances.
 */
package com.jalbeza.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

public class AudioView extends LinearLayout implements View.OnClickListener {
	private int audioType;
	public String bibleCode;
	public int bookId;
	public int chapterId;
	public int startPlayTime;
	public DownloadListener downloadListener;
	public String downloadUrl;
	public String fileName;
	public String filePath;
	
	public int getAudioType() {
		return audioType;
	}
	
	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Call once per view. Because inflate attaches to this layout, a second call would append
	 * another copy of the player layout.
	 */
	public void buildView(int audioType) {
		this.audioType = audioType;
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		if (audioType == BibleConfig.AUDIO_TYPE_TTS) {
			layoutInflater.inflate(R.layout.audio_tts_player, this, true);
			initSpeakView();
		} else {
			layoutInflater.inflate(R.layout.audio_player, this, true);
			initAudioView();
		}
	}
	
	void initSpeakView() {
		AudioButton btnPlay = (AudioButton)findViewById(R.id.audioPlay);
		// In TTS mode the view does no playback itself. It broadcasts the click together with this
		// view's bibleCode for a local receiver to handle.
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status",  "onClickSpeakPlay");
				intent.putExtra("bibleCode", bibleCode);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}
		});
		
		AudioButton btnStop = (AudioButton)findViewById(R.id.audioStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status",  "onClickSpeakStop");
				intent.putExtra("bibleCode", bibleCode);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}
		});
	}
	
	void initAudioView() {
		AudioButton btnPlay = (AudioButton)findViewById(R.id.audioPlay);
		btnPlay.setOnClickListener(this);
		
		AudioButton btnStop = (AudioButton)findViewById(R.id.audioStop);
		btnStop.setOnClickListener(this);
		
		DownloadButton btnDownload = (DownloadButton)findViewById(R.id.audioDownload);
		btnDownload.setOnClickListener(this);
		
		SeekBar sbMusicProgress = (SeekBar)findViewById(R.id.music_progress);
		sbMusicProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The player's static paramMap holds the version currently loaded. If nothing is
				// loaded, the seek is ignored.
				String bibleCode = (String)AudioPlayer.paramMap.get("bibleCode");
				if (bibleCode == null) {
					return;
				}
				int playPos = 0;
				AudioPlayer audioPlayer = AudioPlayer.getInstance();
				// Seeking applies only when this bar shows the loaded version and the player is
				// playing or paused. A drag in any other state leaves the thumb moved but the
				// audio untouched.
				if (AudioView.this.bibleCode.equalsIgnoreCase(bibleCode) && ((audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING || audioPlayer.playerStatus == AudioPlayer.STATUS_PAUSED))) {
					int duration = audioPlayer.mediaPlayer.getDuration();
					if (duration > 0 && seekBar.getMax() > 0) {
						// Maps thumb position to milliseconds, e.g. duration 300000, max 100,
						// progress 25 gives 7500000 / 100 = 75000. The product is int, so a
						// negative result from overflow is rejected by the check below.
						playPos = duration * seekBar.getProgress() / (seekBar.getMax());
						if (playPos >= 0) {
							audioPlayer.mediaPlayer.seekTo(playPos);
							return;
						}
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
	}
	
	public void startPlayAudio() {
		
		AudioPlayer audioPlayer = AudioPlayer.getInstance();
		Intent intent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
		intent.setAction("audio");
		intent.putExtra("bookId", bookId);
		intent.putExtra("chapterId", chapterId);
		intent.putExtra("bibleCode", bibleCode);
		
		// If the player already holds a URL, is not idle, and that URL equals downloadUrl or ends
		// with fileName, the file extras are omitted so the service keeps the current source.
		// Otherwise fileName and downloadUrl are sent so it loads this chapter.
		if (!(audioPlayer.audioUrl == null || audioPlayer.playerStatus == AudioPlayer.STATUS_IDLE
				|| (!audioPlayer.audioUrl.equalsIgnoreCase(downloadUrl) && !audioPlayer.audioUrl.endsWith(fileName)))) {
			// Could play continuously.
		} else {
			intent.putExtra("fileName", fileName);
			intent.putExtra("downloadUrl", downloadUrl);
		}
		
		intent.putExtra("startPlayTime", startPlayTime);
		
		getContext().startService(intent);
	}
	
	public boolean canListen() {
		return canListen(bookId, chapterId);
	}
	
	/**
	 * Book 1 chapters up to 3 pass silently. Any later chapter, or any chapter of a higher book,
	 * shows the dialog. The result is returned at once, not after the user chooses, and is false
	 * unless the AUDIO_FREE config flag is set.
	 */
	public boolean canListen(int _bookId, int _chapterId) {
		if ((_bookId == 1 && _chapterId > 3) || _bookId > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setCancelable(true);
			builder.setTitle("Get Full & Ad Free Version?");
			builder.setMessage("After display Ads you can listen audio.\nOr you can install the Pro version, there is no Ads and can play continuously.");
			builder.setPositiveButton("Pro Version", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction("com.jalbeza.audio");
					intent.putExtra("status",  "onClickPaidVersion");
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
			});
			
			builder.setNeutralButton("Free Play", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Calls the static showInterstitial(Context, Boolean) on the ads class by
					// reflection, so this class has no compile-time link to it.
					Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment", 
							new Class[] {Context.class, Boolean.class}, 
							new Object[] {getContext(), true});
				}
			});
			
			builder.setNegativeButton("Cancel", null);
			builder.show();
			// The toast appears together with the dialog unless the NO_PAID flag is set.
			if (!Util.getBoolConfigValue("NO_PAID")) {
				Toast.makeText(getContext(), "In full version, you can play continuously and no Ads.", Toast.LENGTH_LONG).show();
			}
			if (!Util.getBoolConfigValue("AUDIO_FREE")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * One step of a batch download driven by the static counter DownloadTask.downloadIndex. If a
	 * task is running, the counter is zeroed and the task is cancelled, which ends the batch.
	 * Otherwise the counter is decremented first. Starting from 3, the next two calls launch tasks
	 * (2, then 1), and the third call reaches 0, stops the spinner and reports completion.
	 */
	public void downloadChapter(int _bookId, int _chapterId, String _downloadUrl, String _fileName) {
		if (!canListen(_bookId, _chapterId)) {
			return;
		}
		if (DownloadTask.isDownloading) {
			// Stop download task
			DownloadTask.downloadIndex = 0;
			DownloadTask.cancelTask();
		} else {
			DownloadTask.downloadIndex--;
			DownloadButton btnDownload = (DownloadButton)findViewById(R.id.audioDownload);
			if (DownloadTask.downloadIndex > 0) {
				DownloadTask task = new DownloadTask();
				btnDownload.tag = getId();
				task.downloadListener = downloadListener;
				// paramMap is static, so these values are shared by every DownloadTask rather than
				// held per task.
				DownloadTask.paramMap.put("bookId", _bookId);
				DownloadTask.paramMap.put("chapterId", _chapterId);
				DownloadTask.paramMap.put("bibleCode", bibleCode);
				task.fileName = _fileName;
				task.filePath = AudioLink.getLocalFilePath(getContext());
				task.downloadUrl = _downloadUrl;
				// From API 11 on, executeOnExecutor runs the task on the thread pool instead of
				// the serial default.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				} 
			} else {
				btnDownload.stopSpin();
				Toast.makeText(getContext(), "Batch download complete!", Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	@Override
	public void onClick(View view) {
		final AudioPlayer audioPlayer = AudioPlayer.getInstance();
		int viewId = view.getId();
		if (viewId == R.id.audioStop) {
			// The play button icon is switched back before stopping, so the bar shows "play"
			// whatever state the player was in.
			AudioButton btnPlay = (AudioButton)findViewById(R.id.audioPlay);
			btnPlay.showPlay();
			audioPlayer.stop();
		} else if (viewId == R.id.audioPlay) {
			final AudioButton btnPlay = (AudioButton)view;
			// The play button's action depends on the shared player state: playing pauses,
			// preparing stops, paused resumes or switches chapter, and idle starts. Any other
			// status does nothing.
			if (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING) {
				// Playing: pause
				audioPlayer.pause();
				MediaNotificationManager.getInstance().updatePlayButton(getContext(), true);
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status",  "onAudioStop");
				intent.putExtra("bibleCode", bibleCode);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			} else if (audioPlayer.playerStatus == AudioPlayer.STATUS_PREPARE) {
				// Preparing: stop
				audioPlayer.stop();
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status",  "onAudioStop");
				intent.putExtra("bibleCode", bibleCode);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			} else if (audioPlayer.playerStatus == AudioPlayer.STATUS_PAUSED) {
				// Paused: resume the same chapter, otherwise start the new one
				int curBookId = (Integer)AudioPlayer.paramMap.get("bookId");
				int curChapterId = (Integer)AudioPlayer.paramMap.get("chapterId");
				String curVer = (String)AudioPlayer.paramMap.get("bibleCode");
				if (curBookId == bookId && curChapterId == chapterId && bibleCode.equalsIgnoreCase(curVer)) {
					audioPlayer.play(getContext());
					btnPlay.showPause();
					btnPlay.startSpin();
				} else {
					// Switching to a different chapter happens off the UI thread. The player is
					// reset, then there is a 150 ms wait before startPlayAudio sends the new
					// chapter to the service.
					Thread stopPlayThread = new Thread() {
						public void run() {
							try {
								audioPlayer.resetMediaPlayer();
								Thread.sleep(150);
								startPlayAudio();
							} catch (Throwable t) {
								
							}
						}
					};
					stopPlayThread.start();
				}
				MediaNotificationManager.getInstance().updatePlayButton(getContext(), false);
			} else if (audioPlayer.playerStatus == AudioPlayer.STATUS_IDLE) {
				// Not started
				btnPlay.showPause();
				startPlayAudio();
			}
		} else if (viewId == R.id.audioDownload) {
			final DownloadButton btnDownload = (DownloadButton)view;
			// While a download runs, a tap cancels it, unless a cancel is already under way, in
			// which case the user is only told so.
			if (DownloadTask.isDownloading) {
				if (DownloadTask.isCancelling) {
					Toast.makeText(getContext(), "Is cancelling download task.", Toast.LENGTH_SHORT).show();
				} else {
					DownloadTask.cancelTask();
					btnDownload.reset();
				}
			} else {
				// When no download is running, the download is delegated to AudioPlayService with
				// the current chapter's identifiers. This view does not create the task here.
				Intent intent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
				intent.setAction("download");
				intent.putExtra("bookId", bookId);
				intent.putExtra("chapterId", chapterId);
				intent.putExtra("bibleCode", bibleCode);
				getContext().startService(intent);
			}
		}
	}
}
