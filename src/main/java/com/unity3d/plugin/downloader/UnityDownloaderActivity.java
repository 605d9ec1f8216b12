package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.widget.Button;

import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/**
 * Shows the expansion-file download with a button that pauses and resumes it.
 */
public class UnityDownloaderActivity extends Activity {
	boolean paused;
	IDownloaderService downloaderService;
	Button pauseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// new Handler() binds to the thread running onCreate, so replies are handled on the UI
		// thread.
		downloaderService = DownloaderServiceMarshaller.CreateProxy(new Messenger(new Handler()));
		pauseButton = new Button(this);
		pauseButton.setOnClickListener(new ToggleClickListener(this));
		// Needs pauseButton, so the button is made first. The download starts as not paused,
		// showing "Pause".
		setPausedState(false);
		setContentView(pauseButton);
	}

	/**
	 * Keeps the flag and the label in step; the label names what a tap would do.
	 */
	void setPausedState(boolean paused) {
		this.paused = paused;
		pauseButton.setText(paused ? "Resume" : "Pause");
	}
}
