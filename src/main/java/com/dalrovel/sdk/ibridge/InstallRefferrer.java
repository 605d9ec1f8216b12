/*
 * Receives install referrer broadcasts and only logs the intent's "referrer" extra; the campaign
 * data is neither stored nor passed on.
 */
package com.dalrovel.sdk.ibridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallRefferrer extends BroadcastReceiver {
	static final String TAG = "InstallRefferrer";

	@Override
	public void onReceive(Context context, Intent intent) {

		String campaignData = intent.getStringExtra("referrer");

		Log.i(TAG, "campaignData="+campaignData);

		Log.i(TAG, "AppsFlyer INSTALL_REFERRER!");
	}
}
