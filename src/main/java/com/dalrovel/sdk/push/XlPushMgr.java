/*
 * Schedules local, time-based notifications and keeps each one as a JSON string in the
 * "xl_PushMgr_Prefs" preferences, keyed by its push ID, next to a boolean on/off switch stored
 * under "pushsw". setPush stores an event, arms an AlarmManager PendingIntent that later delivers
 * an ALARM intent to XlPushService, and sends the service a PUSH intent so it records the ID in
 * its timer map. cancelPush undoes all three: it cancels the alarm, tells the service to forget
 * the ID and removes the stored entry. resetPushEvents replays every stored event through
 * cancelPush and setPush, which drops past one-shot events and moves daily ones to their next
 * occurrence. Commands reach the service only while the preferences hold at least one key.
 */
package com.dalrovel.sdk.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XlPushMgr {

	private final static String TAG = "XlPushMgr";
	/**
	 * Name of the preferences file that every storage helper below uses; each key except
	 * STORE_KEY_PUSHSWITCH holds one event's JSON text.
	 */
	final static String STORE_NAME = "xl_PushMgr_Prefs";
	final static String INTENT_ACTION_PUSH = "xlPushMgr_intent_action_PUSH";
	final static String INTENT_ACTION_ALARM = "xlPushMgr_intent_action_ALARM";
	final static String INTENT_ACTION_SHOWEVENTS = "xlPushMgr_intent_action_SHOWEVENTS";
	final static String INTENT_ACTION_CANCELPUSH = "xlPushMgr_intent_action_CANCELPUSH";
	final static String INTENT_ACTION_PUSHSWITCH = "xlPushMgr_intent_action_PUSHSWITCH";
	final static String INTENT_ACTION_SERVICE_RESTART = "xlPushMgr_intent_action_SERVICE_RESTART";
	/**
	 * The STORE_KEY_* names are used both as JSON field names in a stored event and as intent
	 * extra keys, so the service reads back the same names setPush writes.
	 */
	final static String STORE_KEY_PUSHSWITCH = "pushsw";
	final static String STORE_KEY_PUSHID = "pushid";
	final static String STORE_KEY_TITLE = "title";
	final static String STORE_KEY_TEXT = "text";
	final static String STORE_KEY_TIMESTAMP = "timestamp";
	final static String STORE_KEY_DAILY = "daily";
	final static String MSG_NOT_START_SERVICE = "No push event need send to PushService.";
	/**
	 * [初期化]<br>
	 * <br>
	 * 本体pushWrapperの機能を初期化します。
	 * 
	 * @param _context
	 *            コンテキスト
	 */
	public static void init(Context _context) {
		if (_context == null)return;

		// The stored events are logged first; the service is then started only if the preferences
		// are not empty.
		showAllSavePushData(_context);

		startPushService(_context);
	}

	/**
	 * [プッシュ通知機能のService開始]<br>
	 * <br>
	 * プッシュ通知機能のServiceを開始します。バックグランドで動作します。
	 * 
	 * @param _context
	 *            コンテキスト
	 */
	public static void startPushService(Context _context) {
		if (_context == null)return;
		
		// The count covers every key, including "pushsw" once the switch has been saved, so a
		// stored switch alone is enough to start the service.
		int nCount = getSavePushCount(_context);
		if (nCount > 0) {
			try{
				// A SecurityException from startService is logged and not rethrown, so callers
				// cannot tell that the start failed.
				_context.startService(new Intent(_context, XlPushService.class));
			}catch(SecurityException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		} else {
			Log.d(TAG, MSG_NOT_START_SERVICE);
		}
	}

	/**
	 * Same count check, but the caller's intent is delivered unchanged; setPush, cancelPush and
	 * OnPushSwitch use this to send their commands with extras.
	 */
	public static void startPushService(Context _context, Intent _kIntent) {
		if (_context == null)return;

		int nCount = getSavePushCount(_context);
		if (nCount > 0) {
			try{
				_context.startService(_kIntent);
			}catch(SecurityException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		} else {
			Log.d(TAG, MSG_NOT_START_SERVICE);
		}
	}

	/**
	 * Builds an explicit service intent that carries only the given action, with no extras.
	 */
	public static void startPushService(Context _context, String _kAction) {
		if (_context == null)return;
		
		int nCount = getSavePushCount(_context);
		if (nCount > 0) {
			try{
				Intent kIntent = new Intent(_context, XlPushService.class);
				kIntent.setAction(_kAction);
				_context.startService(kIntent);
			}catch(SecurityException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		} else {
			Log.d(TAG, MSG_NOT_START_SERVICE);
		}
	}

	/**
	 * [プッシュ通知機能のService停止]<br>
	 * <br>
	 * プッシュ通知機能のServiceを停止します。
	 * 
	 * @param _context
	 *            コンテキスト
	 */
	public static void stopPushService(Context _context) {
		if (_context == null)return;

		// Only the service stops: armed alarms and stored events remain, and
		// XlPushService.onDestroy broadcasts its restart action.
		_context.stopService(new Intent(_context, XlPushService.class));
	}

	/**
	 * [プッシュ通知イベントを登録]<br>
	 * <br>
	 * プッシュ通知イベントを新規登録します。
	 * 
	 * <pre>
	 * _nPushID にプッシュ通知イベントのIDを指定します。
	 * _kTitle にプッシュ通知イベントのタイトルを指定します。
	 * _kText  にプッシュ通知イベントのテキストを指定します。
	 * _kDate  にプッシュ通知イベントの日付を指定します。
	 * _kHour  にプッシュ通知イベントの時を指定します。
	 * _kMin   にプッシュ通知イベントの分を指定します。
	 * _bDaily trueだとプッシュイベント発行後、notificationを表示してから、毎日自動に設定時間にイベントを登録します。falseだと１回発行のみのプッシュイベントを登録します。
	 * 
	 * プッシュを受け取った時刻を取得するには、
	 * プッシュを受け取ったときに、notificationのContentInfoにセットされている、PushIDを元に、
	 * このPushIDに対応したplushmgrのTimestampを取得することで可能になります。
	 * </pre>
	 * 
	 * @param _context
	 *            コンテキスト
	 * @param _nPushID
	 *            イベントID
	 * @param _kTitle
	 *            タイトル
	 * @param _kText
	 *            内容
	 * @param _kDate
	 *            YYYYMMDDのフォーマット
	 * @param _kHour
	 *            時
	 * @param _kMin
	 *            分
	 * @param _bDaily
	 *            毎日ループする時はtrue
	 */
	public static void setPush(Context _context,
			int _nPushID, String _kTitle, String _kText, String _kDate,
			String _kHour, String _kMin, boolean _bDaily) {
		if (_context == null)return;

		// Only the length is checked here; non-digit text in the date, hour or minute surfaces as
		// NumberFormatException below, is logged, and nothing is scheduled.
		if (_kDate.length() != 8) {
			Log.e(TAG, "setPush Date format error. ex: 20170101");
		} else {
			try {
				int nYear, nMonth, nDay, nHour, nMinute;
				nYear = Integer.parseInt(_kDate.substring(0, 4));
				nMonth = Integer.parseInt(_kDate.substring(4, 6));
				nDay = Integer.parseInt(_kDate.substring(6, 8));
				nHour = Integer.parseInt(_kHour);
				nMinute = Integer.parseInt(_kMin);

				Calendar xCal = Calendar.getInstance();
				xCal.clear();
				// Calendar months are zero-based, hence the minus one, and clear() above zeroes
				// seconds and milliseconds. Example: "20170101", "9", "30" gives 1 January 2017
				// 09:30:00.000 in the default time zone. Calendar is lenient by default, so a
				// value such as month 13 rolls into the next year instead of failing.
				xCal.set(nYear, nMonth - 1, nDay, nHour, nMinute);

				setPush(_context, _nPushID, _kTitle, _kText, xCal.getTimeInMillis(), _bDaily);
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * [プッシュ通知イベントを登録]<br>
	 * <br>
	 * プッシュ通知イベントを新規登録します。
	 * 
	 * <pre>
	 * _nPushID　にイベントのIDを指定します。
	 * _kTitle　にイベントのタイトルを指定します。
	 * _kText  にイベントのテキストを指定します。
	 * _nTimestampInMillis  にミリ秒のイベントのタイムスタンプを指定します。
	 * _bDaily trueだとプッシュイベント発行後、notificationを表示してから、毎日自動に設定時間にイベントを登録します。falseだと１回発行のみのプッシュイベントを登録します。
	 * 
	 * プッシュを受け取った時刻を取得するには、
	 * プッシュを受け取ったときに、notificationのContentInfoにセットされている、PushIDを元に、
	 * このPushIDに対応したplushmgrのTimestampを取得することで可能になります。
	 * </pre>
	 * 
	 * @param _context
	 *            コンテキスト
	 * @param _nPushID
	 *            イベントID
	 * @param _kTitle
	 *            タイトル
	 * @param _kText
	 *            内容
	 * @param _nTimestampInMillis
	 *            ミリ秒のタイムスタンプ
	 * @param _bDaily
	 *            毎日ループする時はtrue
	 */
	public static void setPush(Context _context,
			int _nPushID, String _kTitle, String _kText,
			long _nTimestampInMillis, boolean _bDaily) {
		if (_context == null)return;
		
		Calendar xNow = Calendar.getInstance();
		if(_bDaily){
			long nTimeStampDaily = _nTimestampInMillis;
			Calendar xTimestamp = Calendar.getInstance();
			xTimestamp.clear();
			xTimestamp.setTimeInMillis(nTimeStampDaily);
			// For daily events only the hour and minute of the given time are kept, and the date
			// becomes today's; seconds and milliseconds stay from the given timestamp because
			// set() leaves them alone.
			xTimestamp.set(xNow.get(Calendar.YEAR), xNow.get(Calendar.MONTH), xNow.get(Calendar.DATE),
					xTimestamp.get(Calendar.HOUR_OF_DAY), xTimestamp.get(Calendar.MINUTE));

			// If today's occurrence is not in the future, one day is added. Example: given 09:30
			// on any date and a current time of 10:00, today 09:30 has passed, so the first alarm
			// is tomorrow 09:30.
			if (xTimestamp.getTimeInMillis() <= xNow.getTimeInMillis()) {
				_nTimestampInMillis = xTimestamp.getTimeInMillis()
						+ AlarmManager.INTERVAL_DAY;
			} else {
				_nTimestampInMillis = xTimestamp.getTimeInMillis();
			}
		}else{
			// One-shot events at or before now are not scheduled, and any stored entry with the
			// same ID is removed, so storage keeps only pending one-shot events.
			if (_nTimestampInMillis <= xNow.getTimeInMillis()) {
				Log.e(TAG,String.format("pushID: %d pushTime(%s) <= nowTime(%s)",_nPushID, getHumanTime(_nTimestampInMillis), getHumanTime(xNow.getTimeInMillis())));
				clearPush(_context, _nPushID + "");
				return;
			}
		}
		
		JSONObject kOBJ = new JSONObject();		
		try {
			kOBJ.put(STORE_KEY_PUSHID, _nPushID);
			kOBJ.put(STORE_KEY_TITLE, _kTitle);
			kOBJ.put(STORE_KEY_TEXT, _kText);
			// The adjusted timestamp is stored, so for a daily event this is the next occurrence
			// rather than the caller's value.
			kOBJ.put(STORE_KEY_TIMESTAMP, _nTimestampInMillis);
			kOBJ.put(STORE_KEY_DAILY, _bDaily);

			// Saving comes before the service call at the end, which matters because
			// startPushService only sends its intent when the preferences are non-empty.
			savePush(_context, _nPushID+"", kOBJ.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}		

		// デバッグ用
        long nTimeStampInSystem = _nTimestampInMillis / 1000;
        Log.d(TAG, String.format("setPush pushID: %d timestamp: %s date: %s daily:%d",_nPushID,nTimeStampInSystem+"", getHumanTime(_nTimestampInMillis), (_bDaily?1:0)));
		
		Intent kIntent = new Intent(_context, XlPushService.class);
		kIntent.setAction(INTENT_ACTION_ALARM);
		kIntent.putExtra(STORE_KEY_PUSHID, _nPushID);
		kIntent.putExtra(STORE_KEY_TITLE, _kTitle);
		kIntent.putExtra(STORE_KEY_TEXT, _kText);
		kIntent.putExtra(STORE_KEY_DAILY, _bDaily);
		kIntent.putExtra(STORE_KEY_TIMESTAMP, _nTimestampInMillis);
		
        // The push ID is the request code, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent with the same ID and action, so calling setPush again for an ID
        // re-points its alarm instead of adding a second one.
        PendingIntent kAlarmIntent = PendingIntent.getService(_context, _nPushID, kIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager kAlarmMgr = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        if (_bDaily) {
        	// Daily events repeat every INTERVAL_DAY with inexact delivery; the service also
        	// re-registers them after each alarm through cancelPush and setPush.
        	kAlarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, _nTimestampInMillis,AlarmManager.INTERVAL_DAY, kAlarmIntent);
        } else {
    		// One-shot alarms use the most exact call each API level offers: set below KitKat,
    		// setExact up to API 22, and setExactAndAllowWhileIdle from Marshmallow so the alarm
    		// can also fire while the device is idle.
    		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M){
    			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
    				kAlarmMgr.setExact(AlarmManager.RTC_WAKEUP, _nTimestampInMillis, kAlarmIntent);
    			else
    				kAlarmMgr.set(AlarmManager.RTC_WAKEUP, _nTimestampInMillis, kAlarmIntent);
    		}else{ // API 23...
    			kAlarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, _nTimestampInMillis, kAlarmIntent);
    		}
        }

        // The PUSH intent carries only the ID, daily flag and timestamp; the service uses them to
        // add the ID to its timer map, which alarmPushEvent checks before showing anything.
        Intent kIntentPush = new Intent(_context, XlPushService.class);
        kIntentPush.setAction(INTENT_ACTION_PUSH);
        kIntentPush.putExtra(STORE_KEY_PUSHID, _nPushID);
        kIntentPush.putExtra(STORE_KEY_DAILY, _bDaily);
        kIntentPush.putExtra(STORE_KEY_TIMESTAMP, _nTimestampInMillis);
        startPushService(_context, kIntentPush);
	}

	/**
	 * Only a time strictly earlier than now counts as passed; the one-shot check in setPush uses
	 * <= instead.
	 */
	public static boolean isTimePassOrNot(long _nTimestampInMillis) {
		Calendar xNow = Calendar.getInstance();
		return (_nTimestampInMillis < xNow.getTimeInMillis());
	}

	/**
	 * Re-arms every stored event. Each valid entry goes through cancelPush, which also deletes it
	 * from storage, and then setPush, which stores it again unless it is a past one-shot event.
	 * XlPushService.onCreate calls this after emptying its timer map, so the PUSH intents that
	 * setPush sends rebuild that map.
	 */
	public static void resetPushEvents(Context _context) {
		if (_context == null)return;
		
		try{
		SharedPreferences xSharedPreferences = _context.getSharedPreferences(
				STORE_NAME, _context.MODE_PRIVATE);
		Map<String, ?> xPushEvents = xSharedPreferences.getAll();

		// Every entry but the "pushsw" key is visited. Any value that getJsonObj cannot parse
		// into an object has its key removed.
		for (Map.Entry<String, ?> a_entry : xPushEvents.entrySet()) {
			if (STORE_KEY_PUSHSWITCH.equals(a_entry.getKey())) continue;
			JSONObject kOBJ = getJsonObj(a_entry.getValue().toString());
			if(kOBJ != null){
				try {
					int nPushID = kOBJ.getInt(STORE_KEY_PUSHID);
					String kTitle = kOBJ.getString(STORE_KEY_TITLE);
					String kText = kOBJ.getString(STORE_KEY_TEXT);
					long nTimestamp = kOBJ.getLong(STORE_KEY_TIMESTAMP);
					boolean bDaily = kOBJ.getBoolean(STORE_KEY_DAILY);
					
					// cancelPush runs first so the old alarm and map entry are gone before setPush
					// arms new ones; a daily entry comes back at its next occurrence.
					cancelPush(_context, nPushID);
					setPush(_context, nPushID, kTitle, kText, nTimestamp, bDaily);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				clearPush(_context, a_entry.getKey());
			}
		}
		}catch(NullPointerException e){
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * [プッシュ通知イベント解除]<br>
	 * <br>
	 * プッシュ通知イベントを解除します。
	 * 
	 * <pre>
	 * _nPushID　イベントのIDを指定します。
	 * </pre>
	 * 
	 * @param _context
	 *            コンテキスト
	 * @param _nPushID
	 *            イベントID
	 */
	public static void cancelPush(Context _context, int _nPushID) {
		if (_context == null)return;

		Log.d(TAG, "cancelPush pushID: " + _nPushID);

		// The service receives this CANCELPUSH intent and uses it to drop the ID from its timer
		// map. The alarm is cancelled with an intent built as setPush armed it.
		Intent kIntent = new Intent(_context, XlPushService.class);
		kIntent.setAction(INTENT_ACTION_CANCELPUSH);
		kIntent.putExtra(STORE_KEY_PUSHID, _nPushID);

		PendingIntent kPendingIntent = PendingIntent.getService(_context,_nPushID, new Intent(_context, XlPushService.class).setAction(INTENT_ACTION_ALARM), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager kAlarmMgr = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		kAlarmMgr.cancel(kPendingIntent);

		// PushServiceを再開させる。
		startPushService(_context,kIntent);
		// The entry is removed only after the CANCELPUSH intent is sent, because startPushService
		// skips sending when the preferences are empty and this entry may be the last one.
		clearPush(_context, _nPushID+"");
	}

	/**
	 * [すべてプッシュ通知イベントを解除]<br>
	 * <br>
	 * 登録されたすべてプッシュ通知イベントを解除します。
	 * 
	 * @param _context
	 *            コンテキスト
	 */
	public static void cancelAllPush(Context _context) {
		if (_context == null)return;

		try{
			SharedPreferences xSharedPreferences = _context
					.getSharedPreferences(STORE_NAME, _context.MODE_PRIVATE);
			Map<String, ?> xPushEvents = xSharedPreferences.getAll();

			for (Map.Entry<String, ?> a_entry : xPushEvents.entrySet()) {
				// The "pushsw" value is a boolean whose text is not a JSON object, so getJsonObj
				// returns null for it and it is skipped.
				JSONObject kOBJ = getJsonObj(a_entry.getValue().toString());
				if(kOBJ != null){
					try {
						int nPushID = kOBJ.getInt(STORE_KEY_PUSHID);

						cancelPush(_context, nPushID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Whatever entries remain, such as unparseable ones, are wiped here while the switch
			// is kept.
			clearAllPush(_context);
		}catch(NullPointerException e){
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * [すべてプッシュ通知イベントを表示]<br>
	 * <br>
	 * 登録されたすべてプッシュ通知イベントをコンソールに表示します。
	 * 
	 * @param _context
	 *            コンテキスト
	 */
	public static void showAllSavePushData(Context _context) {
		if (_context == null)return;

		SharedPreferences xSharedPreferences = _context
				.getSharedPreferences(STORE_NAME, _context.MODE_PRIVATE);
		try {
			Map<String, ?> xPushEvents = xSharedPreferences.getAll();
			Log.d(TAG, "showAllSavePushData count: " + xPushEvents.size()
					+ " enable: " + getPushSwitch(_context));
			// The logged count includes the "pushsw" key if it has been saved, and its value is
			// printed among the events.
			for (Map.Entry entry : xPushEvents.entrySet()) {
				Log.d(TAG, entry.getValue().toString());
			}
		} catch (NullPointerException e) {
			Log.d(TAG, "showAllSavePushData count: 0 ");
		}
	}

	public static int getSavePushCount(Context _context) {
		int nValue = 0;
		if(_context == null) return nValue;
		
		try{
		SharedPreferences xSharedPreferences = _context
				.getSharedPreferences(STORE_NAME, _context.MODE_PRIVATE);
		Map<String, ?> xPushEvents = xSharedPreferences.getAll();
		nValue = xPushEvents.size();
		}catch(NullPointerException e){
		}
		return nValue;
	}

	/**
	 * Returns null instead of throwing when the text is not a JSON object, so callers can treat a
	 * bad entry like a missing one.
	 */
	private static JSONObject getJsonObj(String _kJson){
        JSONObject kOBJ = null;
        try {
            kOBJ = _kJson == "" ? null : new JSONObject(_kJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return kOBJ;
	}
	
	static void savePush(Context _context, String _kPushID, String _kJsonValue) {
		if (_context == null)return;

		SharedPreferences xSharedPreferences = _context.getSharedPreferences(STORE_NAME, _context.MODE_PRIVATE);
		SharedPreferences.Editor xEditor = xSharedPreferences.edit();
		xEditor.putString(_kPushID, _kJsonValue);
		// commit() writes synchronously before returning.
		xEditor.commit();
	}

	static void clearPush(Context _context, String _kPushID) {
		if (_context == null)return;

		SharedPreferences xSharedPreferences = _context.getSharedPreferences(STORE_NAME, _context.MODE_PRIVATE);
		SharedPreferences.Editor xEditor = xSharedPreferences.edit();
		xEditor.remove(_kPushID);
		xEditor.commit();
	}

	static void clearAllPush(Context _context) {
		if (_context == null)return;

		SharedPreferences xSharedPreferences = _context.getSharedPreferences(STORE_NAME, _context.MODE_PRIVATE);
		SharedPreferences.Editor xEditor = xSharedPreferences.edit();
		// The switch is read before clear() so it can be written back in the same commit;
		// otherwise the on/off choice would fall back to the default of true.
		boolean bEnable = getPushSwitch(_context);
		xEditor.clear();
		xEditor.putBoolean(STORE_KEY_PUSHSWITCH, bEnable);
		xEditor.commit();
	}

	static void savePushSwitch(Context _context, boolean _bEnable) {
		if (_context == null)return;

		SharedPreferences xSharedPreferences = _context.getSharedPreferences(
				STORE_NAME, _context.MODE_PRIVATE);
		SharedPreferences.Editor xEditor = xSharedPreferences.edit();
		xEditor.putBoolean(STORE_KEY_PUSHSWITCH, _bEnable);
		xEditor.commit();
	}

	public static boolean getPushSwitch(Context _context) {
		if (_context == null)return false;

		SharedPreferences xSharedPreferences = _context.getSharedPreferences(
				STORE_NAME, _context.MODE_PRIVATE);
		// Defaults to true, so notifications stay enabled until OnPushSwitch stores false.
		return xSharedPreferences.getBoolean(STORE_KEY_PUSHSWITCH, true);
	}

	/**
	 * [プッシュ通知機能のON／OFF]<br>
	 * <br>
	 * プッシュ通知機能のＯＮ／ＯＦＦを設定します。
	 * 
	 * <pre>
	 * _bEnable　trueだとON、falseだとoffです。
	 * </pre>
	 * 
	 * @param _context
	 *            コンテキスト
	 * @param _bEnable
	 *            trueだとON、falseだとoffです。
	 */
	public static void OnPushSwitch(Context _context, boolean _bEnable) {
		if (_context == null)return;
		
		Log.d(TAG, "OnPushSwitch " + _bEnable);

		// Saving first means the preferences hold at least this key, so the count check in
		// startPushService passes and the running service receives the new value; a newly created
		// service reads the stored value instead.
		savePushSwitch(_context, _bEnable);

		Intent kIntent = new Intent(_context, XlPushService.class);
		kIntent.setAction(INTENT_ACTION_PUSHSWITCH);
		kIntent.putExtra(STORE_KEY_PUSHSWITCH, _bEnable);
		startPushService(_context, kIntent);
	}

	/**
	 * [タイムスタンプを日付・時刻に変換]<br>
	 * <br>
	 *
	 * @param _nTimestampInMillis ミリ秒のタイムスタンプ
	 */
    
	public static String getHumanTime(long _nTimestampInMillis){
        return getHumanTime(new Date(_nTimestampInMillis));
	}

	/**
	 * [日付・時刻に変換]<br>
	 * <br>
	 *
	 */
	public static String getHumanTime(Date _date){
        // Formats in the default locale and time zone, so 1 January 2017 09:30 becomes "20170101
        // 09:30:00"; a new formatter is created on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        return sdf.format(_date);
    }
}
