package com.dalrovel.sdk;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video view XlPlayVideo puts over the game.
 */
public class CustomVideoView extends VideoView {
	/**
	 * Only the context constructor exists, so the view is built in code and cannot be inflated
	 * from a layout.
	 */
	public CustomVideoView(Context context) {
		super(context);
	}
}
