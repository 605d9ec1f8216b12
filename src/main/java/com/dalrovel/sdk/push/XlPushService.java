/*
 * Background service that turns alarm deliveries into notifications and keeps an in-memory map
 * from push ID to scheduled time. XlPushMgr sends it commands as intents: PUSH adds an ID to the
 * map, CANCELPUSH removes it, PUSHSWITCH sets the enable flag, SHOWEVENTS logs state, and ALARM,
 * delivered by AlarmManager, shows a notification only when pushes are enabled and the ID is in
 * the map. On creation it empties the map, loads the stored switch and asks XlPushMgr to re-arm
 * every stored event, whose PUSH intents then refill the map. When destroyed it clears the map and
 * broadcasts a restart action to XlPushReceiver.
 */
package com.dalrovel.sdk.push;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class XlPushService extends Service {
    private static final String TAG = "XlPushService";
	/**
	 * Maps push ID text to its timestamp in milliseconds; it lives only as long as this instance,
	 * which is why onCreate rebuilds it from storage.
	 */
	private Map<String,Long> m_TimerMap;

    /**
     * Cached copy of the stored switch, loaded in onCreate and later changed only by PUSHSWITCH
     * intents.
     */
    private boolean m_bPushEnable = true;

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
		Log.d(TAG, "onCreate");
		
    	if(m_TimerMap == null) m_TimerMap = new HashMap<String,Long>();
    	
    	resetPushEvents();
    }

    void resetPushEvents(){
    	// The map is emptied before re-arming so that only events still in storage come back,
    	// through the PUSH intents that XlPushMgr.resetPushEvents sends to this service.
    	cancelAllPushTimerEvent();
    	m_bPushEnable = XlPushMgr.getPushSwitch(getApplicationContext());
    	XlPushMgr.resetPushEvents(getApplicationContext());
    }
    
    @Override
    public int onStartCommand(Intent _intent, int flags, int startId) {
        final Intent kIntent = _intent;
		// A null intent arrives when the system recreates the sticky service; only a log line is
		// written then, because onCreate has already re-armed the stored events.
		if (kIntent == null) {
			Log.d(TAG, "onStartCommand intent = null");
		} else {
	        String kAction = kIntent.getAction();
	        Log.d(TAG, "onStartCommand action = " + kAction);
	        
	        if(kAction != null){
	        	// Actions not listed below are ignored.
	        	switch (kAction) {
					case XlPushMgr.INTENT_ACTION_SHOWEVENTS:
						XlPushMgr.showAllSavePushData(getApplicationContext());
						showAllPushTimerEvent();
						break;
					case XlPushMgr.INTENT_ACTION_PUSH:
						setPushTimerEvent(kIntent);
						break;
					case XlPushMgr.INTENT_ACTION_ALARM:
						alarmPushEvent(kIntent);
						break;
					case XlPushMgr.INTENT_ACTION_CANCELPUSH:
						cancelPushTimerEvent(kIntent);
						break;
					case XlPushMgr.INTENT_ACTION_PUSHSWITCH:
						setPushEnable(kIntent);
						break;
				}
	        }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
		Log.d(TAG, "onDestroy");
		cancelAllPushTimerEvent();
		broadcastRestart();
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d(TAG, "onTaskRemoved");
		// Stopping here leads to onDestroy, which clears the map and broadcasts the restart
		// action.
		this.stopSelf();
	}
	
    void broadcastRestart(){
		Log.d(TAG, "broadcastRestart");
	    Intent kIntent = new Intent(getApplicationContext(),XlPushReceiver.class);    
	    kIntent.setAction(XlPushMgr.INTENT_ACTION_SERVICE_RESTART);
	    sendBroadcast(kIntent);
    }
    
    void setPushEnable(Intent _kIntent){
        final Bundle bundle = _kIntent.getExtras();
    	// getBoolean returns false when the extra is missing, which turns notifications off.
    	m_bPushEnable = bundle.getBoolean(XlPushMgr.STORE_KEY_PUSHSWITCH);
    	Log.d(TAG, "setPushEnable: " + m_bPushEnable);
    }
    
    void setPushTimerEvent(Intent _kIntent){
        final Bundle bundle = _kIntent.getExtras();
        int nPushID = bundle.getInt(XlPushMgr.STORE_KEY_PUSHID);
        long nTimeStampMillis = bundle.getLong(XlPushMgr.STORE_KEY_TIMESTAMP);

		// A passed timestamp is not added, and in that case any older entry for the same ID stays
		// in the map.
		if(XlPushMgr.isTimePassOrNot(nTimeStampMillis)){
			Log.e(TAG,"setPushTimerEvent passed: " + nPushID + " Date: " + XlPushMgr.getHumanTime(nTimeStampMillis));
		}else{
			// The removal only produces a log line; put would replace an existing value anyway.
			cancelPushTimerEvent(nPushID+"");
        	m_TimerMap.put(nPushID+"", nTimeStampMillis);
        	Log.d(TAG, "setPushTimerEvent: " + nPushID + " Date: " + XlPushMgr.getHumanTime(nTimeStampMillis));
        }
    }
    
    void cancelPushTimerEvent(Intent _kIntent){
        final Bundle bundle = _kIntent.getExtras();
        int nPushID = bundle.getInt(XlPushMgr.STORE_KEY_PUSHID);

        cancelPushTimerEvent(nPushID+"");
    }

	void cancelPushTimerEvent(String _kPushID){
		// Nothing happens when the map is empty; a log line appears only if the ID was present.
		if(m_TimerMap != null && !m_TimerMap.isEmpty()){
			try{
				Long nTimestamp = m_TimerMap.remove(_kPushID); 
				if(nTimestamp != null){
					Log.d(TAG, "cancelPushTimerEvent: " + _kPushID);
				}
			}catch(UnsupportedOperationException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	void cancelAllPushTimerEvent(){
		if(m_TimerMap == null || m_TimerMap.isEmpty()) return;

		for (Map.Entry<String,Long> a_entry : m_TimerMap.entrySet()) {
			String pushID = a_entry.getKey();
			Log.d(TAG, "cancelAllPushTimerEvent: " + pushID);
		}
		m_TimerMap.clear();
	}
    
    void showAllPushTimerEvent(){
		if(m_TimerMap != null){
			Log.d(TAG, "on scheduled PushTimerEvent count: " + m_TimerMap.size());
			
			for (Map.Entry<String,Long> a_entry : m_TimerMap.entrySet()) {
				String pushID = a_entry.getKey();
				long timestamp = a_entry.getValue();
				Log.d(TAG, String.format("on scheduled PushTimerEvent: %s %s",pushID, XlPushMgr.getHumanTime(timestamp)));
			}
		}
    }
    
    void alarmPushEvent(Intent _kIntent){
        final Bundle bundle = _kIntent.getExtras();
        int nPushID = bundle.getInt(XlPushMgr.STORE_KEY_PUSHID);
        String kTitle = bundle.getString(XlPushMgr.STORE_KEY_TITLE);
        String kText = bundle.getString(XlPushMgr.STORE_KEY_TEXT);
        boolean bDaily = bundle.getBoolean(XlPushMgr.STORE_KEY_DAILY);
        long nTimeStampMillis = bundle.getLong(XlPushMgr.STORE_KEY_TIMESTAMP);
        
        if (m_bPushEnable) {
        	// Because of the map check, an alarm whose ID was never recorded by a PUSH intent, or
        	// has since been cancelled, shows nothing.
        	if(m_TimerMap != null && m_TimerMap.containsKey(nPushID+"")){
        		ShowNotification( getApplicationContext(), nPushID, kTitle, kText, bDaily, true, nTimeStampMillis);
        	}
        } else {
        	// デバッグ用
        	Log.d(TAG, nPushID + " Notification on Disable");
        }
        
        // cancelPush runs even when nothing was shown: it deletes the stored entry and cancels the
        // alarm, and its CANCELPUSH intent removes the map entry. For a daily event setPush then
        // queues a PUSH intent after that one, so the ID returns to the map. Example: an alarm for
        // 09:30 fires at 09:31; setPush keeps 09:30, finds today's 09:30 past and schedules
        // tomorrow 09:30.
        XlPushMgr.cancelPush(getApplicationContext(), nPushID);
        if (bDaily) {
        	// 毎日ループする場合、今の時間プラス24時間
        	// 補足：アラームにより、タイムスタンプを更新しています。
            XlPushMgr.setPush(getApplicationContext(), nPushID, kTitle, kText, nTimeStampMillis, bDaily);
        }
    }

    String GetMetaData(Context _context){
    	String activity_name =  "";
        try{
            ComponentName cn = new ComponentName(_context, XlPushService.class);
            ServiceInfo info;
                // Reads the start_activity meta-data string from this service's manifest entry; if
                // the entry is not found the empty string is returned.
                info = _context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            activity_name = info.metaData.getString("start_activity");
        } catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
        }
        return activity_name;
    }
    
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	void ShowNotification(	Context _context, int _nPushID, String _kTitle,
			String _kText, boolean _bDaily, boolean _bSound,
			long _nTimeStampMillis) {
        // The channel ID is the push ID, so on Android O and later each push ID gets its own
        // channel, created below with the label "Channel Setting" and high importance.
        String channelId = "" + _nPushID;
		NotificationCompat.Builder kBuilder = new NotificationCompat.Builder(
				_context, channelId);
		int nResourceId = 0;
		// The launcher icon is looked up by name at run time with app_icon as fallback; the same
		// resource serves as the large icon and, below Lollipop, as the small icon.
		nResourceId = _context.getResources().getIdentifier("ic_launcher", "drawable", _context.getPackageName());

		if (nResourceId == 0) {
			nResourceId = _context.getResources().getIdentifier("app_icon", "drawable", _context.getPackageName());
		}

	    Bitmap kLargeIcon = BitmapFactory.decodeResource(_context.getResources(), nResourceId);
	    if(kLargeIcon != null) kBuilder.setLargeIcon(kLargeIcon);
	    
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop the small icon is ic_push_small, and an optional tint comes from the
			// string resource xlpush_small_icon_color, which must be in a form Color.parseColor
			// accepts, such as "#FF8800".
			int smallid = _context.getResources().getIdentifier("ic_push_small", "drawable", _context.getPackageName());
			kBuilder.setSmallIcon(smallid);

			int nResID = _context.getResources().getIdentifier("xlpush_small_icon_color", "string", _context.getPackageName());
			if(nResID != 0){
				String kColor = _context.getResources().getString(nResID);
				kBuilder.setColor(Color.parseColor(kColor));
			}
		}else{
			kBuilder.setSmallIcon(nResourceId);
		}
		
		kBuilder.setContentTitle(_kTitle);
		kBuilder.setContentText(_kText);
		kBuilder.setAutoCancel(true);
		kBuilder.setTicker(_kTitle);
		kBuilder.setContentInfo(_nPushID + "");// 後で使いやすい

		if (_bSound) {
			// プッシュ通知音
			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			kBuilder.setSound(defaultSoundUri);
		}
        String activity_name = "";
        try {
			activity_name = GetMetaData(_context);
			// The activity class is named by the meta-data, and the PendingIntent uses the push ID
			// as request code; if no such class exists the error is logged and the notification
			// has no tap action.
			Class<?> activity = Class.forName(activity_name);
			Intent kIntentWorld = new Intent(_context, activity);
			PendingIntent kPendingWorldIntent = PendingIntent.getActivity(_context, _nPushID,
					kIntentWorld, 0);
			kBuilder.setContentIntent(kPendingWorldIntent);
		} catch (ClassNotFoundException e) {			
			Log.e(TAG, e.getLocalizedMessage());
		}

		NotificationManager kNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(channelId, "Channel Setting", importance);
			kNotificationManager.createNotificationChannel(channel);
		} 

		// The push ID is also the notification ID, so a later notification for the same ID
		// replaces an earlier one still on screen.
		kNotificationManager.notify(_nPushID, kBuilder.build());
		Log.d(TAG, "ShowNotification: " + _nPushID + " " + XlPushMgr.getHumanTime(_nTimeStampMillis) + " start_activity: " + activity_name + " API: " + android.os.Build.VERSION.SDK_INT);
	}
}
