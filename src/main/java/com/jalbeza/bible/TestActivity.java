/*
 * Manual test screen for DownloadButton: the start and stop buttons toggle its spinning state, the
 * progress button steps its download progress, and the success button puts it in its finished
 * state, all handled in one shared click listener.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalbeza.audio.DownloadButton;

public class TestActivity extends Activity implements View.OnClickListener {
	
	private int progress = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);
		
		DownloadButton downloadButton = findViewById(R.id.audioDownload);
		downloadButton.setOnClickListener(this);
		
		Button startButton = findViewById(R.id.startButton);
		startButton.setOnClickListener(this);
		
		Button stopButton = findViewById(R.id.stopButton);
		stopButton.setOnClickListener(this);
		
		Button progressButton = findViewById(R.id.progressButton);
		progressButton.setOnClickListener(this);
		
		Button sucessButton = findViewById(R.id.sucessButton);
		sucessButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		DownloadButton downloadButton = findViewById(R.id.audioDownload);
		if (v.getId() == R.id.startButton) {
			downloadButton.startSpin();
		} else if (v.getId() == R.id.stopButton) {
			downloadButton.stopSpin();
		} else if (v.getId() == R.id.progressButton) {
			// Steps 10, 20 and so on up to 100; the next click reaches 110, which is over 100, so
			// progress wraps back to 0.
			progress += 10;
			if (progress > 100)
				progress = 0;
			downloadButton.setDownloadProgress(progress);
		} else if (v.getId() == R.id.sucessButton) {
			downloadButton.setDownloadSuccess();
		}
	}
}
