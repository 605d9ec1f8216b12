/*
 * Static bridge that connects one Activity to Firebase Analytics, optional Crashlytics crash
 * reporting and FCM push notifications. Init must run first: it stores the Activity and the
 * analytics instance in static fields, and most public methods do nothing while m_AC is still
 * null. Crashlytics calls are gated on the build id that Init reads. Push state lives in default
 * SharedPreferences as the FCM token: a non-empty stored token means push is on, and
 * sendRegistrationToServer reports that stored token with the account ID. Incoming messages become
 * system notifications on the channel that Init creates.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlUtil;
import com.dalrovel.sdk.XlWebDataAsynTask;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Firebase {
	private static final String TAG = "Firebase";
	/**
	 * Assigned only in Init, together with m_AC. Methods guard on m_AC rather than on this field
	 * and rely on Init setting both.
	 */
	private static FirebaseAnalytics m_FirebaseAnalytics = null;
	private static Activity m_AC = null;
	/**
	 * Stays empty when Crashlytics was not set up. Every Crashlytics call below first checks its
	 * length.
	 */
	private static String m_kBuildID = "";
	/**
	 * Used both for the channel created in Init on API 26+ and for the builder in
	 * sendNotification. The two must match for notifications to appear on Android O and later.
	 */
	private static String m_ChannelId = "fcm_default_channel";
	/**
	 * The stored value doubles as the push-enabled flag, where an empty string means disabled.
	 */
	private static final String STORE_TOKEN_KEY = "fcm_token";

	public static void Init(Activity _ac) {
		m_AC = _ac;
		m_FirebaseAnalytics = FirebaseAnalytics.getInstance(_ac);
		m_FirebaseAnalytics.setMinimumSessionDuration(5000);  //每一次 SESSION 最短 5 秒
		m_FirebaseAnalytics.setSessionTimeoutDuration(300000); //每一次 SESSION 最長 5 分鐘
		// Works only because m_AC and m_FirebaseAnalytics are already assigned above. Called
		// earlier, it would silently do nothing.
		EventEnable();

		//如果有使用 Crash 工具的話, 在這裡初始化
		int nID = XlUtil.GetResourseIdByName(_ac, "string", "com.crashlytics.android.build_id");
		// A zero id is treated as no resource, which leaves m_kBuildID empty and Crashlytics off.
		if (nID != 0) {
			m_kBuildID = _ac.getResources().getString(nID);
		}
		if (m_kBuildID.length() == 0) {
			Log.d(TAG, "com.crashlytics.android.build_id not set, Crashlytics disable.");
		}else{
			// Installs both the Java and NDK crash kits, then tags reports with the SDK user ID
			// and the device ID.
			final Fabric fabric = new Fabric.Builder(_ac).kits(new Crashlytics(), new CrashlyticsNdk()).debuggable(false).build();
			Fabric.with(fabric);
			Crashlytics.setUserIdentifier(XlAccountAPI.GetUserID());
			Crashlytics.setString("AccountID", XlAccountAPI.GetUserID());
			Crashlytics.setString("DeviceID", XlUtil.getDeviceID(_ac));
			Crashlytics.setString("xlsdk_ver", "2.5.6");
		}

		// Log FCM Id & Token to debug support
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread. Any exception is caught and only logged, so failing
				// lookups never reach the caller.
				try {
					Log.d(TAG, "FCM Instance ID: " + FirebaseInstanceId.getInstance().getId());
					Log.d(TAG, "FCM Instance Token: " + FirebaseInstanceId.getInstance().getToken());
				} catch (Exception e) {
					Log.d(TAG, e.getLocalizedMessage() );
				}
			}
		});
		thread.start();

		//產生 channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create channel to show notifications.
			NotificationChannel channel  = new NotificationChannel(m_ChannelId, "Push Channel", NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("FCM");
			// Creating a channel with an ID that already exists updates it rather than failing, so
			// calling Init again is accepted.
			NotificationManager notificationManager  = (NotificationManager) m_AC.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	//*==============================================================
	//* Crashlytics
	//*==============================================================
	public static void forceJavaCrash() {
		// Throws only when Crashlytics was initialized, so the test crash gets reported. Otherwise
		// it returns quietly.
		if (m_kBuildID.length() == 0) {
			return;
		}
		throw new RuntimeException("This is a crash");
	}

	public static void SetGameStartCrashLog(String _kAccountID, String _kServerID, String _kCharacterID) {
		if (m_kBuildID.length() != 0) {
			// Replaces the user identifier set in Init with the game account ID passed in here.
			Crashlytics.setUserIdentifier(_kAccountID);
			Crashlytics.setString("AccountID", _kAccountID);
			Crashlytics.setString("ServerID", _kServerID);
			Crashlytics.setString("CharacterID", _kCharacterID);
		}
	}

	public static void SetCrashLog(String _kKey, String _kValue)  {
		if (m_kBuildID.length() != 0) {
			Crashlytics.setString(_kKey, _kValue);
		}
	}

	//*==============================================================
	//* FCM Registration Tokens
	//*==============================================================
	public static void saveTokenToPrefs(String _token) {
		if (m_AC == null) return;

		// Access Shared Preferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_AC);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(STORE_TOKEN_KEY, _token);
		// commit() writes synchronously on the calling thread. Storing "" marks push as disabled
		// (see IsPushEnable).
		editor.commit();
		Log.d(TAG, "save fcm token: " + _token);
	}

	public static String getTokenFromPrefs() {
		// Returns "" both before Init and when no token is stored, so callers cannot tell these
		// cases apart.
		if (m_AC == null) return "";

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_AC);
		return preferences.getString(STORE_TOKEN_KEY, "");
	}

	private static String getDate() {
		Date date = Calendar.getInstance().getTime();
		// Formats the current local date inside parentheses, in the pattern yyyy.MM.dd. The result
		// is appended to the push toasts.
		SimpleDateFormat sdf = new SimpleDateFormat("(yyyy.MM.dd)");
		return sdf.format(date);
	}

	public static void EnablePush() {
		if (m_AC == null) return;

		// Only logs the instance ID and token, on a worker thread. Storing and reporting the token
		// happen in FirebaseTokenReceiver.onTokenRefresh.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "FCM Instance ID: " + FirebaseInstanceId.getInstance().getId());
					Log.d(TAG, "FCM Instance Token: " + FirebaseInstanceId.getInstance().getToken());
				} catch (Exception e) {
					Log.d(TAG, e.getLocalizedMessage() );
				}
			}
		});
		thread.start();

		//Show App message
		final Runnable r = new Runnable()
		{
			public void run()
			{
				// The message text is looked up by resource name at run time and gets the date
				// suffix appended.
				String Text = m_AC.getResources().getString(XlUtil.GetResourseIdByName(m_AC, "string", "x_agreeview_push_ok"));
				Text += getDate();
				Toast.makeText(m_AC, Text, Toast.LENGTH_SHORT).show();
			}
		};
		// Toasts must be created on the UI thread, so the Runnable is posted there even when this
		// method is called from another thread.
		m_AC.runOnUiThread(r);
	}

	public static void DisablePush() {
		if (m_AC == null) return;

		// This worker and the UI Runnable below run in no fixed order. sendRegistrationToServer
		// therefore reads whichever token is in prefs at that moment: either the old one or the ""
		// written below.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// deleteInstanceId blocks and can throw IOException, which is why it runs on a
					// worker thread. On failure the stack trace is printed and the server is not
					// contacted.
					FirebaseInstanceId.getInstance().deleteInstanceId();
					sendRegistrationToServer(XlAccountAPI.GetUserID());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();

		//Show App message
		final Runnable r = new Runnable()
		{
			public void run()
			{
				// Clearing the stored token is what makes IsPushEnable return false afterwards.
				saveTokenToPrefs("");  //強制認為 Token 為空的
				String Text = m_AC.getResources().getString(XlUtil.GetResourseIdByName(m_AC, "string", "x_agreeview_push_no"));
				Text += getDate();
				Toast.makeText(m_AC,  Text,  Toast.LENGTH_SHORT).show();
			}
		};
		m_AC.runOnUiThread(r);
	}

	public static void EnablePushAndSentToServer() {
		if (m_AC != null) {
			EnablePush();
			//自動會在 FirebaseTokenReceiver 回傳給 BE, 因此這裡不重複送出
		}
	}

	public static void DisablePushAndSentToServer() {
		if (m_AC != null) {
			DisablePush();
			//自動會在 FirebaseTokenReceiver 回傳給 BE, 因此這裡不重複送出
		}
	}

	//判斷是否已註冊了推播
	public static boolean IsPushEnable() {
		// Before Init this is always false, because getTokenFromPrefs returns "".
		return !getTokenFromPrefs().isEmpty();
	}

	//註冊 FCM Token To XLSDK Server.
	public static void sendRegistrationToServer(String _aid) {
		if (m_AC == null) return;
		String token = getTokenFromPrefs();
		if (token == null) return;

		Map<String, String> kArgments = new HashMap<String, String>();
		// The request carries the given account ID and the stored token. XlAccountAPI turns them
		// into the METHOD_PUSHTOKEN URL.
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_ACCOUNTID, _aid);     //accountid
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_TOKEN, token);    //FCM Token
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_PUSHTOKEN, kArgments); //Make URL
		Log.d(TAG, Url);

		// The request runs asynchronously, and this method returns before any result arrives.
		XlWebDataAsynTask task = new XlWebDataAsynTask(m_AC, false);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				Log.i(TAG, _Result);
				try {
					JSONObject jsonObject = new JSONObject(_Result);
					// Expects a JSON object with a "status" field, where "1" means success and any
					// other value is logged as failure. Unparsable JSON or a missing field is
					// caught and printed, and nothing is retried.
					final String resultCode = jsonObject.getString("status");
					if (resultCode.equals("1")) {
						Log.d(TAG, "Send fcm to system success!");
					} else {
						Log.d(TAG, "Send fcm to system fail!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		task.execute(Url);
	}

	//收到 FCM 訊息時會從這邊瞬間執行
	public static void sendNotification(int _nNotifyID, RemoteMessage _kRemoteMessage) {
		// _nNotifyID serves as the notification ID, the PendingIntent request code and the content
		// info text. Nothing is posted before Init.
		if (m_AC == null) return;

		//透過 Channel 來顯示推播
		NotificationCompat.Builder builder = new NotificationCompat.Builder(m_AC, m_ChannelId);
		Intent intent = m_AC.getIntent();
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code. A tap
		// then relaunches with the Activity's current intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(m_AC.getApplicationContext(), _nNotifyID,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		//整理訊息
		String kTitle = "";
		if (_kRemoteMessage.getNotification() != null) {
			if (_kRemoteMessage.getNotification().getTitle() != null) {
				kTitle = _kRemoteMessage.getNotification().getTitle();
			}
		}

		String kBody = "";
		if (_kRemoteMessage.getNotification() != null) {
			if (_kRemoteMessage.getNotification().getBody() != null) {
				kBody = _kRemoteMessage.getNotification().getBody();
			}
		}

		//SET LOGO
		int resourceId = m_AC.getResources().getIdentifier("ic_launcher", "drawable", m_AC.getPackageName());
		if (resourceId == 0){
			// Falls back to the "app_icon" drawable when "ic_launcher" is absent. If neither
			// exists the id stays 0, decodeResource returns null and no large icon is set.
			resourceId = m_AC.getResources().getIdentifier("app_icon", "drawable", m_AC.getPackageName());
		}
		Bitmap icon = BitmapFactory.decodeResource(m_AC.getResources(), resourceId);
		if (icon != null) {
			builder.setLargeIcon(icon);
		}

		// SET SMALL ICON
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later the small icon is the ic_push_small drawable, looked up by
			// name.
			int smallid = m_AC.getResources().getIdentifier("ic_push_small", "drawable", m_AC.getPackageName());
			builder.setSmallIcon(smallid);

			//SET SMALL ICON 的彩色, 底圖需要透明, 否則會是色塊.
			int nResID = m_AC.getResources().getIdentifier("xlpush_small_icon_color", "string", m_AC.getPackageName());
			if (nResID != 0) {
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse,
				// and the exception leaves this method before anything is posted.
				String colorString = m_AC.getResources().getString(nResID);		//#FF6600
				builder.setColor(Color.parseColor(colorString));       			//at app's notification icons
			}
		} else {
			// Before Lollipop, the same drawable as the large icon is reused as the small icon.
			builder.setSmallIcon(resourceId);
		}

		//SET Title & Text
		builder.setTicker(kTitle);
		builder.setContentTitle(kTitle);
		builder.setContentText(kBody);
		builder.setContentInfo("" + _nNotifyID);
		builder.setAutoCancel(true);      //點下之後就消失
		builder.setSound(defaultSoundUri);//聲音
		builder.setContentIntent(pendingIntent);  //點擊之後的 action.

		//notify
		NotificationManager notificationManager = (NotificationManager) m_AC.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an ID that is already showing replaces that notification instead of adding
		// one.
		notificationManager.notify(_nNotifyID, builder.build());
		Log.d(TAG, "sendNotification! " + Build.VERSION.SDK_INT);
	}

	//*==============================================================
	//* Google firebase Events
	//*  資料會同步到 Google Analytics
	//*==============================================================
	public static void CancelNotification(int _nNotifyID) {
		// m_AC is dereferenced directly here, so Init must have run first.
		NotificationManager nm = (NotificationManager)m_AC.getSystemService(Context.NOTIFICATION_SERVICE); 
		nm.cancel(_nNotifyID);
	}

	public  static void EventEnable() {
		if (m_AC != null) {
			// Both toggles require Init, because they only act once m_AC is set.
			m_FirebaseAnalytics.setAnalyticsCollectionEnabled(true);
		}
	}

	public  static void EventDisable() {
		if (m_AC != null) {
			m_FirebaseAnalytics.setAnalyticsCollectionEnabled(false);
		}
	}

	public  static void logScreenViews(String _kScreenName) {
		if (m_AC != null) {
			// Passing null as the class override lets Analytics record the Activity's own class
			// name for the screen.
			m_FirebaseAnalytics.setCurrentScreen(m_AC, _kScreenName, null);
		}
	}

	public static void logEvent(String _kEventName) {
		if (m_AC != null) {
			m_FirebaseAnalytics.logEvent(_kEventName, null);
		}
	}

	public static void logEvent(String _kEventName, Bundle _data) {
		if (m_AC != null) {
			m_FirebaseAnalytics.logEvent(_kEventName, _data);
		}
	}

	public static void logEvent(String _kEventName, JSONObject _kJsonData) {
		if (m_AC != null) {
			Bundle parameters = new Bundle();
			// Each value is read with getString, so numbers and booleans are sent as text, and a
			// key whose read throws is skipped. For example, {"lv":3} becomes lv="3". An empty
			// object logs the event with null parameters.
			Iterator<String> iter = _kJsonData.keys();
			while (iter.hasNext()) {
				try {
					String key = iter.next();
					String value = _kJsonData.getString(key);
					parameters.putString(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (parameters.isEmpty()) {
				m_FirebaseAnalytics.logEvent(_kEventName, null);
			} else {
				m_FirebaseAnalytics.logEvent(_kEventName, parameters);
			}
			Log.d(TAG, String.format("logEvent: %s parm: %s", _kEventName, parameters.toString()));
		}
	}

	public static void EventAccountMakeTry(String _kRegType)    {
		if (m_AC != null) {
			// The registration type is sent as the only parameter, RegType.
			final String event_name = "account_make_try";
			Bundle params = new Bundle();
			params.putString("RegType", _kRegType);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}

	public static void EventAccountMakeOk(String _kRegType) {
		if (m_AC != null) {
			final String event_name = "account_make_ok";
			Bundle params = new Bundle();
			params.putString("RegType", _kRegType);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}

	public static void EventCharacterMakeTry() {
		if (m_AC != null) {
			final String event_name = "character_make_try";
			m_FirebaseAnalytics.logEvent(event_name, null);
		}
	}

	//創角完成
	public static void EventCharacterMakeOk(String _kRaceID) {
		if (m_AC != null) {
			final String event_name = "character_make_ok";
			Bundle params = new Bundle();
			params.putString("RaceID", _kRaceID);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}

	//送出 levelup_<等級> 與 level_up 兩個 Event
	public static void EventAchievedLevel(String _kLV) {
		if (m_AC != null) {
			// Sends two events. For example, _kLV "10" logs "levelup_10" with no parameters and
			// then "level_up" with level="10".
			final String event_name = "levelup_" + _kLV;
			m_FirebaseAnalytics.logEvent(event_name, null);

			final String event2_name = "level_up";
			Bundle params2 = new Bundle();
			params2.putString("level", _kLV);
			m_FirebaseAnalytics.logEvent(event2_name, params2);
		}
	}

	//新增教學開始的 Event
	public static void EventBeginTutorial(String _kTutoID) {
		if (m_AC != null) {
			// Tutorial begin and complete both carry the tutorial ID as TutoID, so the two events
			// can be paired.
			final String event_name = "tutorial_begin";
			Bundle params = new Bundle();
			params.putString("TutoID", _kTutoID);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}

	//新增教學結束的 Event
	public static void EventCompletedTutorial(String _kTutoID) {
		if (m_AC != null) {
			final String event_name = "tutorial_complete";
			Bundle params = new Bundle();
			params.putString("TutoID", _kTutoID);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}

	//開始付款時通知 Event
	//產品ID（SKU），type=IAP, 幣別（USD），價格(5.0)
	public static void EventInitiatedCheckOut(float _fPrice, String _kIAPID, String _kCurrency) {
		if (m_AC != null) {
			final String event_name = "begin_checkout";
			Bundle params = new Bundle();
			// The float price is widened to a double. quantity is fixed at 1 and item_category at
			// "IAP".
			params.putString("item_id", _kIAPID);         //產品ID(SKU)
			params.putString("item_category", "IAP");
			params.putString("currency", _kCurrency);     //幣別
			params.putDouble("price", _fPrice);           //購買產品金額.
			params.putLong("quantity", 1);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}

	//儲值完成時通知 Event
	public static void EventPaymentInfo() {
		if (m_AC != null) {
			// Logged without parameters, so it carries no amount or item.
			final String event_name = "add_payment_info";
			m_FirebaseAnalytics.logEvent(event_name, null);
		}
	}

	//付費完成時通知 Event
	public static void EventPayment(float _fPrice, String _kIAPID, String _kCurrency) {
		if (m_AC != null) {
			final String event_name = "ecommerce_purchase";
			Bundle params = new Bundle();
			// Uses the same parameter set as begin_checkout, under the event name
			// ecommerce_purchase.
			params.putString("item_id", _kIAPID);         //產品ID(SKU)
			params.putString("item_category", "IAP");
			params.putString("currency", _kCurrency);     //幣別
			params.putDouble("price", _fPrice);           //購買產品金額.
			params.putLong("quantity", 1);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}

	//【花費】虛擬幣時通知 Event
	public static void EventSpendCredits(int _nGem, String _kGemEventID, String _kItemID)
	{
		if (m_AC != null) {
			final String event_name = "spend_virtual_currency";
			Bundle params = new Bundle();
			// _kItemID is sent as item_name, _kGemEventID as virtual_currency_name, and _nGem
			// widened to a long as value.
			params.putString("item_name", _kItemID);
			params.putString("virtual_currency_name", _kGemEventID);
			params.putLong("value", _nGem);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}
}
