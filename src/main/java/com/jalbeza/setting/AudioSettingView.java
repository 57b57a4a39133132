/*
 * Builds the audio control panel from the audio_speed_pitch layout and wires its speed,
 * sleep-timer, repeat, verse-jump and hide buttons. Each choice is saved in the "BIBLE" shared
 * preferences and, where it affects playback, pushed to the AudioPlayer singleton. The verse
 * button opens a numbered grid popup whose buttons send a local "onScrollToVerse" broadcast on the
 * "com.jalbeza.audio" action. Minute-based sleep entries start a java.util.Timer that counts down
 * on a background thread, posts the remaining time to the button through mainActivity, and pauses
 * playback when it runs out.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioSettingView extends LinearLayout {

	/**
	 * Labels shown in the speed list and saved verbatim as "audio_speed_key"; index 1, "1X", is
	 * the fallback for an unknown stored label.
	 */
	public final String[] audioSpeedArray = { "0.75X", "1X", "1.25X", "1.5X","2X" };
	final String[] sleepLabelArray = { "Off", "1 Chapter", "2 Chapters","5 minutes", "10 minutes", "15 minutes", "30 minutes", "1 hour" };
	/**
	 * Parallel to sleepLabelArray by index: 0 is off, negative values are chapter counts saved for
	 * the player, and positive values are minutes for startTimer.
	 */
	final Integer[] sleepArray = {0,-1,-2,5,10,15,30,60};
	
	/**
	 * Current countdown timer, or null; it is read and written under this view's monitor because
	 * the timer thread also clears it.
	 */
	private Timer sleepTimer;
	/**
	 * Seconds left; set in startTimer and decremented once per tick on the timer thread.
	 */
	private int countDown;
	/**
	 * Number of buttons in the verse grid; 0 gives an empty popup.
	 */
	public int maxVerseId;
	private Activity mainActivity;
	
	/**
	 * The context must be an Activity because viewHide looks up the floating audio button in it
	 * and the timer posts text through runOnUiThread.
	 */
	public AudioSettingView(final Activity context,final View containerAudioView, AttributeSet attrs) {
		super(context, attrs);
		this.mainActivity = context;
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.audio_speed_pitch, this, true);

		// Runs after inflation because both init methods look up buttons inside the inflated
		// layout.
		initAudioSpeed(context,this);
		initSleepTimer(context,this);
		
		ImageButton btn_hide = (ImageButton) findViewById(R.id.btn_hide);
		btn_hide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				containerAudioView.setVisibility(View.GONE);
				viewHide(context);
			}
		});
	
		ImageButton btn_verse = (ImageButton) findViewById(R.id.btn_verse);
		btn_verse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buildVerseView(v, maxVerseId);
			}
		});
		
		final ImageButton btnRepeat = (ImageButton) findViewById(R.id.btn_repeat);
		SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
		// The button image and the click handler both go by the stored audio_repeat.
		boolean repeatFlag = preferences.getBoolean("audio_repeat", false);
		if(repeatFlag){
			btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat_1));
		}else{
			btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat));
		}
		// Toggles from the stored flag rather than the button image, sets the player's repeatMode
		// to 1 or 0 and saves the new flag with a synchronous commit.
		btnRepeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				AudioPlayer audioPlayer = AudioPlayer.getInstance();
				if(!preferences.getBoolean("audio_repeat", false)){
					btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat_1));
					audioPlayer.repeatMode=1;
					editor.putBoolean("audio_repeat", true);
				}else{
					btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat));
					audioPlayer.repeatMode=0;
					editor.putBoolean("audio_repeat", false);
				}
				editor.commit();
			}
		});
		
	}
	
	@SuppressWarnings("deprecation")
	void buildVerseView(View v, int max) {

		Context context = v.getContext();
		TableLayout tableLayout = new TableLayout(context);
		
		
		int nCols = 4;
		int spaceBetweenDp = 65;
		int sizeInPixel = (int) Util.convertDp2Px(context, spaceBetweenDp);

		final PopupWindow pop = new PopupWindow(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Ceiling division: max 10 gives 10/4 = 2 with a remainder, so 3 rows, the last holding
		// only 9 and 10.
		int nRow = max % nCols == 0 ? max / nCols : (max / nCols) + 1;
		for (int j = 0; j < nRow; j++) {
			TableRow tableRow = new TableRow(context);
			TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			tableRow.setLayoutParams(params);

			for (int i = 0; i < nCols; i++) {
				final int index=j * nCols + i + 1;
				// index is 1-based while this check is 0-based, so the row stops once the 0-based
				// position reaches max.
				if (j * nCols + i > max - 1) {
					break;
				}
				Button colBtn = new Button(context);
				colBtn.setLayoutParams(new TableRow.LayoutParams(sizeInPixel, (int) (sizeInPixel * 0.6)));
				colBtn.setText(index + "");
				colBtn.setPadding(10, 10, 10, 10);
				tableRow.addView(colBtn);
				colBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						pop.dismiss();
						String firstBible = getContext().getSharedPreferences("BIBLE",Context.MODE_PRIVATE).getString("first_bible_code", null);
						Intent intent = new Intent();
						intent.setAction("com.jalbeza.audio");
						intent.putExtra("status", "onScrollToVerse");
						intent.putExtra("bibleCode", firstBible);
						intent.putExtra("verseId", index);
						LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
					}
				});
			}
			tableLayout.addView(tableRow);
		}
		
		pop.setContentView(tableLayout);
		int bgColor = ContextCompat.getColor(context, android.R.color.holo_green_light);
		pop.setBackgroundDrawable(new ColorDrawable(bgColor));
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
	
		// Measured before showing because the popup has no size yet; the result centres it
		// horizontally over v and puts its bottom edge at v's top.
		tableLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int w=tableLayout.getMeasuredWidth();
		int h=tableLayout.getMeasuredHeight();

		int xpos = location[0]+v.getWidth()/2-w/2;
		int ypos = location[1]-h;

		pop.setAnimationStyle(R.style.AnimationPreview);
		pop.showAtLocation(v, Gravity.NO_GRAVITY, xpos, ypos);

	}

	void viewHide(Activity context) {
		View btn = context.findViewById(R.id.fab_audio_view);
		btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Restores the saved speed label on the button and opens a list of speeds on tap. A choice is
	 * saved and applied to the player at once only if audio is playing; otherwise only the
	 * preference changes.
	 */
	void initAudioSpeed(final Context context, final View view){
		
		SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
		String audioSpeedKey = preferences.getString("audio_speed_key", "1X");

		final ListPopupWindow pop = new ListPopupWindow(context);
	
		List<String> speedList = Arrays.asList(audioSpeedArray);
		int index = speedList.indexOf(audioSpeedKey);
		
		final Button btn = (Button) view.findViewById(R.id.btn_speed);
		if(index<0){
			btn.setText(audioSpeedArray[1]);
		}else{
			btn.setText(audioSpeedArray[index]);
		}
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1, audioSpeedArray);
		pop.setAdapter(arrayAdapter);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setWidth(Util.dip2px(context, 100));
		pop.setAnchorView(btn);
		pop.setModal(true);

		pop.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				btn.setText(audioSpeedArray[position]);
				SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("audio_speed_key", audioSpeedArray[position]);
				editor.commit();
				
				pop.dismiss();
				updateAudioSpeed(context);
			}
		});

		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.show();
			}
		});
	}
	
	void updateAudioSpeed(Context context){
		AudioPlayer audioPlayer = AudioPlayer.getInstance();
		if (audioPlayer.isPlaying()) {
			audioPlayer.setAudioSpeed(context,AudioPlayer.getInstance().mediaPlayer);
		}
	}
	
	/**
	 * Picking any entry first cancels the running countdown under the same lock startTimer uses,
	 * so "Off" and chapter entries also stop a minute timer. Entries 3 to 7 clear "sleep_timer"
	 * and start a countdown; entries 0 to 2 save 0, -1 or -2 as "sleep_timer".
	 */
	void initSleepTimer(final Context context, final View view){
		
		
		final Button btn = (Button) view.findViewById(R.id.btn_sleep_timer);
		
		final ListPopupWindow pop = new ListPopupWindow(context);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1, sleepLabelArray);
		pop.setAdapter(arrayAdapter);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setAnchorView(btn);
		pop.setModal(true);

		pop.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				synchronized (AudioSettingView.this) {
					if (sleepTimer != null) {
						sleepTimer.cancel();
						sleepTimer.purge();
						sleepTimer=null;
					}
				}
				if(position==0){
					btn.setText("Timer");
				}else{
					btn.setText(sleepLabelArray[position]);
					
				}
				pop.dismiss();
				// minute-based entries run a countdown; chapter-based entries are stored for the player
				if(position>2){
					SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove("sleep_timer");
					editor.commit();
					startTimer(context,sleepArray[position],btn);
				}else{
					SharedPreferences preferences = context.getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("sleep_timer", sleepArray[position]);
					editor.commit();
					
				}
				
			}
		});

		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.show();
			}
		});
		
	
	}
	
	/**
	 * Called on the timer thread when the countdown ends; pauses only if audio is playing.
	 */
	void sleepTimerFinished() {
		AudioPlayer audioPlayer = AudioPlayer.getInstance();
		if (audioPlayer.isPlaying()){
			audioPlayer.pause();
		}
	}
	
	
	/**
	 * Replaces any running timer. The first tick comes after 50 ms and then every second. With 5
	 * minutes, countDown starts at 300, the first tick shows "04:59", and the 300th shows "00:00".
	 * The 301st tick drops below zero, cancels the timer, pauses playback and resets the label to
	 * "Timer".
	 */
	synchronized void startTimer(final Context context,int minutes, final Button btnTimer) {

		if (sleepTimer != null) {
			sleepTimer.cancel();
			sleepTimer.purge();
		}
		final Timer timer = new Timer();
		sleepTimer = timer;
		countDown = minutes*60;

		TimerTask task = new TimerTask() {
			public void run() {
				countDown--;
				final String outputText;
				if (countDown < 0) {
					timer.cancel();
					timer.purge();
					synchronized (AudioSettingView.this) {
						// Clears the field only if it still holds this timer, so a newer timer
						// started meanwhile is kept.
						if (sleepTimer == timer)
							sleepTimer = null;
					}
					sleepTimerFinished();

					outputText = "Timer";
				} else {
					int seconds = countDown;
					int hour = seconds / 3600;
					seconds = seconds - 3600 * hour;
					int minute = seconds / 60;
					seconds = seconds % 60;
					// Pads each part to two digits; 60 minutes first shows "59:59" because the
					// first tick already decrements.
					DecimalFormat f = new DecimalFormat("00");
					if (hour > 0) {
						outputText = f.format(hour) + ":" + f.format(minute)
								+ ":" + f.format(seconds);
					} else {
						outputText = f.format(minute) + ":" + f.format(seconds);
					}
				}

				// Button text must change on the UI thread, while the TimerTask runs on the
				// Timer's own thread.
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnTimer.setText(outputText);
					}
				});
			}
		};
		timer.schedule(task, 50, 1000);
	}

}
