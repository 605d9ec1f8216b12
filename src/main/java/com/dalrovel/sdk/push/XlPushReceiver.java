package com.dalrovel.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Brings XlPushService back after it stops: the service sends the restart broadcast from onDestroy.
 */
public class XlPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant is the receiver of equals, so a broadcast without an action is ignored
		// instead of throwing.
		if (XlPushMgr.INTENT_ACTION_SERVICE_RESTART.equals(intent.getAction())) {
			XlPushMgr.startPushService(context);
		}
	}
}
