/*
 * Switches the download between paused and running on each click: it asks the activity's
 * downloader service to continue or pause according to the current flag, then flips that flag
 * through setPausedState.
 */
package com.unity3d.plugin.downloader;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
	final UnityDownloaderActivity activity;
	ToggleClickListener(UnityDownloaderActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		if (this.activity.paused) {
			this.activity.downloaderService.requestContinueDownload();
		} else {
			this.activity.downloaderService.requestPauseDownload();
		}
		this.activity.setPausedState(!activity.paused);
	}
}
