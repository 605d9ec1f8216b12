/*
 * Exposes a static facade through which a game drives the Android SDK: account login, Google Play
 * and web payments, Facebook, video, floating ball, local push, loading dialogs and analytics.
 * Init keeps the host Activity and, on the first call only, Inits wires listeners on the helper
 * objects. Each SDK event then goes to the Java IXLSDKCallBack if one was given, or to the
 * matching native C function if not. A non-null m_kActivity marks the SDK as initialized, and most
 * public methods return early without it.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;

import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlAgeView;
import com.dalrovel.sdk.XlAgreeView;
import com.dalrovel.sdk.XlFirstViewAPI;
import com.dalrovel.sdk.XlFloatWebViewActivity;
import com.dalrovel.sdk.XlFloatingBall;
import com.dalrovel.sdk.XlHttpLog;
import com.dalrovel.sdk.XlPlayVideo;
import com.dalrovel.sdk.XlProgressDialog;
import com.dalrovel.sdk.XlUtil;
import com.dalrovel.sdk.XlWebPayData;
import com.dalrovel.sdk.push.XlPushMgr;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state is static and shared by every caller. The single instance created in Inits
 * exists only to own the network and battery receivers, which are inner classes and need an
 * enclosing object.
 */
public class JXLSDKMgr {

	/**
	 * Besides tagging log lines, TAG is part of the SharedPreferences file name used for the
	 * purchase transaction counter, so renaming it starts the counter again from zero.
	 */
	private final static String TAG = "JXLSDKMgr";
	
	/** 
	 * 通知事件
	 */
	//登入取消
	private final static String XLSDK_EVENT_LOGINCANCEL = "XLSDK_LOGIN_CANCEL";
	//登出成功通知
	private final static String XLSDK_EVENT_LOGOUT = "XLSDK_LOGOUT";
	//播放影片結束
	private static final String XL_PLAYVIDEO_FINISH = "XLSDK_PLAYVIDEO_FINISH";
	//FB分享成功
	private static final String XL_FB_SHARE_SUCC = "XLSDK_FB_SHARE_SUCC";
	
	/**
	 * Chooses the dispatch mode for every event. When it is null, events go to the native C
	 * functions declared at the end of the class; otherwise they go to this Java interface. It is
	 * set by the Init overloads that take a callback.
	 */
	static IXLSDKCallBack m_JavaCallBack = null;
	/**
	 * Created anew by each Inits run. onDestroy never clears it, so unregistering receivers
	 * through it still works after the activity reference is released.
	 */
	private static JXLSDKMgr m_JXLSDKMgr = null;
	/**
	 * Acts as the initialized flag. Init only runs Inits while it is null, and onDestroy clears it
	 * only when the destroyed activity is this one, so a recreated activity can initialize again.
	 */
	static Activity m_kActivity = null;
	static XlAccountAPI m_xlAPI = null;
	/**
	 * Stays null when Google Play Services is absent at Init time. Because of that, the IAP_
	 * methods guarded by it return false or do nothing on such devices.
	 */
	static IAPHandler m_kIAPHandler;
	private static FacebookHandler m_FacebookHandler;
	/**
	 * Set by any login result and cleared by the next LC_PAUSE. This lets OnLifeCycleResult
	 * swallow exactly one pause notification that follows a login.
	 */
	private static boolean m_bLoginResult = false;
	/**
	 * Holds the product id from the last EventLog_purchase_checkout. The call-payment, cancel and
	 * success events reuse it, so those logs show whichever product was checked out most recently.
	 */
	private static String m_kIapIdTemp = "";
	/**
	 * Start time of the current patch. It is first set at Init and reset by EventLog_patch_start,
	 * and EventLog_patch_end reports the time elapsed since then.
	 */
	private static long m_nPatchTimestamp = 0;
	private static XlPlayVideo m_PlayVideo;
	
	static boolean isLogInit = false;
	/**
	 * Holds at most one loading dialog at a time. It is created by ShowLoadingProgress, cleared by
	 * HideLoadingProgress, and touched only on the UI thread through runOnUiThread.
	 */
	private static XlProgressDialog m_ProgressDialog = null; 
	
	//=======================================Network====================================================
	int m_nMobileSignalStrength = 0;
	/**
	 * The listener and receiver below are registered and released as a pair by
	 * onRegisterNetworkReceiver and onUnregisterNetworkReceiver. Each null check makes repeated
	 * enable or disable calls harmless.
	 */
	CPhoneStateListener m_PhoneStateLinster;
	NetworkStateReceiver m_NetTypeReceiver;
	/**
	 * Caches the mobile signal level in m_nMobileSignalStrength and reports it only while the
	 * connection type is 2G, 3G or 4G. Signal changes on Wi-Fi or with no connection are ignored
	 * here.
	 */
	private class CPhoneStateListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			int nNetworkType = XlUtil.GetNetworkType(m_kActivity);
			switch (nNetworkType) {
			case XlUtil.NETWORK_2G:
			case XlUtil.NETWORK_3G:
			case XlUtil.NETWORK_4G: {
				try {
					//透過反射取得訊號等級
					Method method = signalStrength.getClass().getDeclaredMethod("getLevel");
					m_nMobileSignalStrength = (int)method.invoke(signalStrength);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				// The report happens even after a reflection failure, so the game still receives
				// the network type with the last known level.
				getNetworkState(nNetworkType, m_nMobileSignalStrength);
			} break;
			}
		}
	}
	//网络接收者
	private class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int nNetworkType = XlUtil.GetNetworkType(m_kActivity);
			switch (nNetworkType) {
			case XlUtil.NETWORK_WIFI: {
				getNetworkState(nNetworkType, XlUtil.GetWifiSignalLevel(m_kActivity));
			} break;
			case XlUtil.NETWORK_2G:
			case XlUtil.NETWORK_3G:
			case XlUtil.NETWORK_4G: {
				getNetworkState(nNetworkType, m_nMobileSignalStrength);
			} break;
			default:
				getNetworkState(nNetworkType, 0);
				break;
			}
		}
	}
	
	/**
	 * Single forwarding point for network reports. It takes the Java or native path depending on
	 * whether a Java callback was supplied.
	 */
	private void getNetworkState(int _nType, int _nSignal) {
		if (m_JavaCallBack == null) {
			CNetworkStateCB(_nType, _nSignal);
		} else {
			m_JavaCallBack.NetworkStateCB(_nType, _nSignal);
		}
	}
	
	private void onRegisterNetworkReceiver() {
		if (m_kActivity == null) return;
		if (m_NetTypeReceiver == null) {
			m_NetTypeReceiver = new NetworkStateReceiver();
			IntentFilter filter = new IntentFilter();
			//nettype change
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			//wifi signal change
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
	        // The receiver is registered on the stored activity, so onUnregisterNetworkReceiver
	        // has to run while that same activity is still stored, or the unregister cannot reach
	        // it.
	        m_kActivity.registerReceiver(m_NetTypeReceiver, filter);
		}
		
		if (m_PhoneStateLinster == null) {
			m_PhoneStateLinster = new CPhoneStateListener();
			TelephonyManager tlm = (TelephonyManager) m_kActivity.getSystemService(Activity.TELEPHONY_SERVICE);
			//mobile signal change
			tlm.listen(m_PhoneStateLinster, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}
	
	private void onUnregisterNetworkReceiver() {
		if (m_kActivity == null) return;
		if (m_NetTypeReceiver != null) {
			m_kActivity.unregisterReceiver(m_NetTypeReceiver);
			m_NetTypeReceiver = null;
		}
		if (m_PhoneStateLinster != null) {
			TelephonyManager tlm = (TelephonyManager) m_kActivity.getSystemService(Activity.TELEPHONY_SERVICE);
			// LISTEN_NONE stops all callbacks to this listener. Clearing the field afterwards lets
			// a later enable create and register a fresh listener.
			tlm.listen(m_PhoneStateLinster, PhoneStateListener.LISTEN_NONE);
			m_PhoneStateLinster = null;
		}
	}
	
	//=======================================Network====================================================
	
	//写入log(附帶記憶體資訊)
	private static void xlDebugLog(Activity _ac, String _kLog) {
		if (_ac == null) return;
		if (isLogInit == false) {
			int xllog_url_rid = XlUtil.GetResourseIdByName(_ac, "string", "xllog_url");
			if (xllog_url_rid != 0) {
				String xllogUrl = _ac.getResources().getString(xllog_url_rid);
				XlHttpLog.Init(_ac, xllogUrl, "");
				isLogInit = true;
			}
		}
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) _ac.getSystemService(Context.ACTIVITY_SERVICE); 
		activityManager.getMemoryInfo(mi);
		long availableMegs = mi.availMem / 1048576L;
		String totalMemMegs = "Only support SDK >= 16";
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			totalMemMegs = String.valueOf(mi.totalMem / 1048576L);
		}
		
		Debug.MemoryInfo dmi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(dmi);
		JSONObject json = new JSONObject();
		try {
			json.put("log", _kLog);
			json.put("totalMem", totalMemMegs);
			json.put("remainMem", availableMegs + "");
			json.put("usedMem", (dmi.getTotalPss() / 1024) + "");
			json.put("threshold", "" + (mi.threshold / 1048576L));
			json.put("islowMem", "" + mi.lowMemory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_DEBUG_LOG, json);
	}
	
    
    /** 
     * 初始化
     * @param _activity parent的Activity
     */
	public static void Init(Activity _activity) {
		if (m_kActivity == null) {
			m_kActivity = _activity;
			XlAccountAPI.m_ParentView = (ViewGroup) _activity.findViewById(android.R.id.content);
			Inits();
		}
	}
    
	/** 
	 * 初始化
	 * @param _ac parent的Activity
	 * @param _cb	java回调介面
	 */
	public static void Init(Activity _ac, IXLSDKCallBack _cb) {
		// The callback is replaced before the initialized check, so calling this again after Init
		// still swaps the Java callback. CInit is not re-run, so the dispatch mode chosen at first
		// Init does not change.
		m_JavaCallBack = _cb;
		Init(_ac);
	}
	
	/** 
	 * 初始化遊戲client支持國家
	 * @param _activity parent的Activity
	 * @param _localCode 遊戲client支持國家
	 */
	public static void Init(Activity _activity, String _localCode) {
		if (_activity == null) {
			//do nothing
		} else {
			// The language is applied on every call with a non-null activity, even when the SDK is
			// already initialized and Init below does nothing. A null activity skips both steps.
			XlUtil.setLanguage(_activity, _localCode);
			Init(_activity);
		}
	}
	
    /** 
     * 初始化
     * @param _activity parent的Activity
     * @param _vg root view
     */
	public static void Init(Activity _activity, ViewGroup _vg) {
		if (m_kActivity == null) {
			m_kActivity = _activity;
			// Same as the content-root overload, but the caller supplies the parent view the SDK
			// uses.
			XlAccountAPI.m_ParentView = _vg;
			Inits();
		}
	}
	
	/** 
	 * 初始化
	 * @param _activity parent的Activity
	 * @param _vg root view
	 * @param _cb	java回调介面
	 */
	public static void Init(Activity _activity, ViewGroup _vg, IXLSDKCallBack _cb) {
		m_JavaCallBack = _cb;
		Init(_activity, _vg);
	}
	
	/**
	 * Builds the whole SDK graph once per activity. It wires the account listeners, initializes
	 * the HTTP log and the third-party services, creates the IAP handler when Play Services
	 * exists, hooks the view and video singletons, starts push, and finally calls JniInit so
	 * native code is told only after these steps.
	 */
	private static void Inits() {
		m_JXLSDKMgr = new JXLSDKMgr();
		Log.i(TAG, "XLSDK Init Start");
		//new XlAccountAPI
		m_xlAPI = new XlAccountAPI(m_kActivity);
		m_xlAPI.setOnLoginProcessListener(new XlAccountAPI.OnLoginProcessListener() {
			@Override	
			public void onCompleted (int _nResult) {
				OnLoginResult(_nResult);
			}
		});
		m_xlAPI.setOnRegiserProcessListener(new XlAccountAPI.OnRegiserProcessListener() {
			@Override	
			public void onCompleted (int _nResult) {
				OnFirstRegisterResult(_nResult);
			}
		});
		
		m_xlAPI.setOnLifeCycleListener(new XlAccountAPI.OnLifeCycleListener() {
			@Override	
			public void onCompleted (int _nResult) {
				OnLifeCycleResult(_nResult);
			}
		});
		
		m_xlAPI.setOnEventListener(new XlAccountAPI.OnEventListener() {
			@Override
			public void onEventCall(String event, Object... params) {
				// Used by webpay_success only; the webpay_fail runnable declares its own local.
				String msgJson;
				switch (event) {
				case "xpay_ga_event": {
					// Joins only the String parameters with underscores after a fixed prefix, and
					// only logs the result. For params ("shop", 3, "open") it logs
					// xplus_shop_open, skipping the integer.
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("xplus");
					for (Object param : params) {
						if (param instanceof String) {
							stringBuilder.append("_");
							stringBuilder.append(param);
						}
					}
					Log.i(TAG, "xpay_ga_event: " + stringBuilder.toString());
				} break;
				case "firstview_finish":
					// Expects params[0] to be a String group and params[1] an Integer command.
					// Other types make the casts throw.
					final String kGroup = (String)params[0];
					final int nCloseCmd = (Integer)params[1];
					if (m_JavaCallBack == null) {
						CFirstViewFinish(kGroup, nCloseCmd);
					} else {
						m_JavaCallBack.FirstViewFinishCB(kGroup, nCloseCmd);
					}
					break;
				case "login_cancel":
					if (m_JavaCallBack == null) {
						COtherEvents(XLSDK_EVENT_LOGINCANCEL, "");
					} else {
						m_JavaCallBack.OtherEventsCB(XLSDK_EVENT_LOGINCANCEL, "");
					}
					break;	
				case "logout_finish":
					if (m_JavaCallBack == null) {
						COtherEvents(XLSDK_EVENT_LOGOUT, "");
					} else {
						m_JavaCallBack.OtherEventsCB(XLSDK_EVENT_LOGOUT, "");
					}
					break;
				case "iap_pay_check_result":
					try {
						// The server pay-check result arrives as a JSON string. A missing status,
						// product_id or payload field throws JSONException, which is printed, and
						// nothing is reported to the game.
						String result = (String) params[0];
		           		JSONObject jsonObj = new JSONObject(result);
		           		String status = jsonObj.getString("status");
		           		// Only status "1" or "-2" leads to consuming the Google Play item. For
		           		// example, status "0" skips the consume and passes the raw result text to
		           		// the consume-fail callback instead.
		           		if (status.contentEquals("1") || status.contentEquals("-2")) {
		           			String iap_item = jsonObj.getString("product_id");
		           			String payload = jsonObj.getString("payload");
		           			Log.d(TAG, String.format("pay_check result:%s consume product: %s payload: %s", status, iap_item, payload));
		           			m_kIAPHandler.ConsumeItem(iap_item, payload);
		           		} else {
		           			if (m_JavaCallBack == null) {
		           				CIAPConsumeFail("IAP pay_check fail: " + result);
							} else {
								m_JavaCallBack.IAPConsumeFailCB("IAP pay_check fail: " + result);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "webpay_check_receipt":
					// The receipt check result is only logged, on the UI thread.
					m_kActivity.runOnUiThread(new Runnable() {
						public void run() {
							String result = (String) params[0];
							Log.d(TAG, result);
						}
					});
					break;
				case "webpay_success":
					// The success event is logged before the JSON is parsed, so it is recorded
					// even when a missing payload field later throws and no success callback is
					// sent.
					EventLog_purchase_successpayment();
					msgJson = (String) params[0];
					try {
						JSONObject receiptjson = new JSONObject(msgJson);
						String payload = receiptjson.getString("payload");
						if (m_JavaCallBack == null) {
							CIAPPurchaseSuccess(msgJson, payload);
						} else {
							m_JavaCallBack.IAPPurchaseSuccessCB(msgJson, payload);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "webpay_fail":
					// Runs on the UI thread because it shows a dialog. If the message has no
					// errmsg field, the exception skips both the fail callback and the dialog,
					// although the cancel event has already been logged.
					m_kActivity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								EventLog_purchase_cancelpayment();
								String msgJson = (String) params[0];
								JSONObject errjson = new JSONObject(msgJson);
								String errmsg = errjson.getString("errmsg");
								if (m_JavaCallBack == null) {
									CIAPPurchaseFail(msgJson);
								} else {
									m_JavaCallBack.IAPPurchaseFailCB(msgJson);
								}
								XlUtil.GetDialog(m_kActivity, "IAP Info", errmsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								}).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					break;
				}
			}
		});
		
		int xllog_url_rid = XlUtil.GetResourseIdByName(m_kActivity, "string", "xllog_url");
		// A resource id of 0 means the project defines no xllog_url string, and in that case the
		// HTTP log is not initialized here.
		if (xllog_url_rid != 0) {
			String xllogUrl = m_kActivity.getResources().getString(xllog_url_rid);
			XlHttpLog.Init(m_kActivity, xllogUrl, "");
		}
		
		m_FacebookHandler = new FacebookHandler(m_kActivity);
		m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener() {
			@Override
			public void onEventCall(String event, Object... params) {
				if (event.contentEquals("FBLogin")) {
					if (m_JavaCallBack == null) {
						CGetFBLogined();
					} else {
						m_JavaCallBack.FBLoginedCB();
					}
				} else if (event.contentEquals("FBInviteData")) {
					// All String parameters are joined with no separator and handed on as one id
					// string.
					StringBuilder stringBuilder = new StringBuilder();
					for (Object param : params) {
						if (param instanceof String) {
							stringBuilder.append(param);
						}
					} 
					String fbIDs = stringBuilder.toString();
					Log.i(TAG, "SendFBInvite=" + fbIDs);
					if (m_JavaCallBack == null) {
						CGetFBInviteData(fbIDs);
					} else {
						m_JavaCallBack.FBInviteDataCB(fbIDs);
					}
				} else if (event.contentEquals("FBShareSuccess")) {
					// params[0] is passed on as the share position id with the XLSDK_FB_SHARE_SUCC
					// event.
					String kPosId = (String)params[0];
					if (m_JavaCallBack == null) {
						COtherEvents(XL_FB_SHARE_SUCC, kPosId);
					} else {
						m_JavaCallBack.OtherEventsCB(XL_FB_SHARE_SUCC, kPosId);
					}
				}
			}
		});
		
		int appflyer_devkey_rid = XlUtil.GetResourseIdByName(m_kActivity, "string", "appflyer_devkey");
		// The AppsFlyer SDK is initialized only when the project defines an appflyer_devkey string
		// resource.
		if (appflyer_devkey_rid != 0) {
			String devkey = m_kActivity.getResources().getString(appflyer_devkey_rid);
			AppsFlyer.Init(m_kActivity, devkey);
		}
		
		Firebase.Init(m_kActivity);
		Firebase.SetCrashLog("isEmulator", XlUtil.getEmulator());
		
		// Without Google Play Services no IAP handler exists, so no Google purchase events can
		// arrive and the IAP_ entry points return early.
		if (XlUtil.hasGooglePlayServices(m_kActivity)) {
			m_kIAPHandler = new IAPHandler(m_kActivity);
			m_kIAPHandler.setOnEventListener(new IAPHandler.OnEventListener() {
				@Override
				public void onEventCall(int _nEvent, String... params) {
					switch (_nEvent) {
					case IAPHandler.IAP_PURCHASE_SUCCESS: {
						EventLog_purchase_successpayment();
						// The handler passes receipt, payload and check type in that order.
						final String kReceipt = params[0];
						final String kPayload = params[1];
						final String kCheckType = params[2];
						// In pay-check mode 1, the game is told of success with an empty receipt
						// and the receipt goes to the server check. Its answer returns as
						// iap_pay_check_result, which then consumes the item. In any other mode
						// the game receives the receipt and consumes it itself through
						// IAP_OrderFinish.
						if (XlAccountAPI.GetPayCheckMode() == 1) {
							if (m_JavaCallBack == null) {
								CIAPPurchaseSuccess("", kPayload);
							} else {
								m_JavaCallBack.IAPPurchaseSuccessCB("", kPayload);
							}
							m_xlAPI.OnIAPPayCheck(kReceipt, kPayload, kCheckType);
						} else {
							if (m_JavaCallBack == null) {
								CIAPPurchaseSuccess(kReceipt, kPayload);
							} else {
								m_JavaCallBack.IAPPurchaseSuccessCB(kReceipt, kPayload);
							}
						}
					} break;
					case IAPHandler.IAP_PURCHASE_FAIL: {
						// Only the logging and the dialog are posted to the UI thread. The fail
						// callback below runs right away on the calling thread, so the game can
						// hear of the failure before the dialog appears.
						m_kActivity.runOnUiThread(new Runnable() {
							public void run() {
								// Error codes are matched as text inside the message. A message
								// containing -1005 logs a cancel event and shows no dialog. One
								// containing -1002 gets the localized guide text appended after a
								// blank line, or nothing if that resource is missing.
								if (params[0].contains("-1005")) {
									EventLog_purchase_cancelpayment();
								} else {
									String msg = params[0];
									if (msg.contains("-1002")) {
										String kGuideMsg = "";
										int id = XlUtil.GetResourseIdByName(m_kActivity, "string", "x_google_iap_1002_msg");
										if (id != 0) kGuideMsg = m_kActivity.getResources().getString(id);
										msg += "\n\n";
										msg += kGuideMsg;
									}
									XlUtil.GetDialog(m_kActivity, "IAP Info", msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
										}
									}).show();
								}
							}
						});
						
						if (m_JavaCallBack == null) {
							CIAPPurchaseFail(params[0]);
						} else {
							m_JavaCallBack.IAPPurchaseFailCB(params[0]);
						}
					} break;
					case IAPHandler.IAP_CONSUME_SUCCESS: {
						if (m_JavaCallBack == null) {
							CIAPConsumeSuccess(params[0]);
						} else {
							m_JavaCallBack.IAPConsumeSuccessCB(params[0]);
						}
					} break;
					case IAPHandler.IAP_CONSUME_FAIL: {
						if (m_JavaCallBack == null) {
							CIAPConsumeFail(params[0]);
						} else {
							m_JavaCallBack.IAPConsumeFailCB(params[0]);
						}
					} break;
					}
				}
			});
		}
		
		// Only the close event is forwarded; any other floating-ball event is ignored.
		XlFloatingBall.getInstance(m_kActivity).setOnEventListener(new XlFloatingBall.OnEventListener() {
			@Override	
			public void onEventCall (int _nEvent, String... params) {
				switch (_nEvent) {
				case XlFloatingBall.FLOATBALL_EVENT_CLOSE:
					if (m_JavaCallBack == null) {
						CFloatBallHideCallBack();
					} else {
						m_JavaCallBack.FloatBallHideCB();
					}
					break;
				}
			}
		});
		
		//patch timestamp
		m_nPatchTimestamp = XlUtil.getTimeStampLong();
		
		// The age view reports the quota JSON and the quota setting as params[0] and params[1].
		XlAgeView.getInstance(m_kActivity).setOnEventListener(new XlAgeView.OnEventListener() {
			@Override	
			public void onEventCall (int _nEvent, String... params) {
				switch (_nEvent) {
				case XlAgeView.AGEVIEW_EVENT_GETQUOTA:
					if (m_JavaCallBack == null) {
						CAgeViewQuotaCB(params[0], params[1]);
					} else {
						m_JavaCallBack.AgeViewQuotaCB(params[0], params[1]);
					}
					break;
				}
			}
		});
		
		XlAgreeView.getInstance(m_kActivity).setOnEventListener(new XlAgreeView.OnEventListener() {
			@Override	
			public void onEventCall (int _nEvent, String... params) {
				switch (_nEvent) {
				case XlAgreeView.AGREEVIEW_EVENT_CLICK_OK:
					if (m_JavaCallBack == null) {
						CAgreeViewOKCB();
					} else {
						m_JavaCallBack.AgreeViewOKCB();
					}
					break;
				}
			}
		});
		
		m_PlayVideo = XlPlayVideo.getInstance(m_kActivity);
		// Only video_finish is forwarded, as the XLSDK_PLAYVIDEO_FINISH event with an empty
		// parameter.
		m_PlayVideo.setOnEventListener(new XlPlayVideo.OnEventListener() {
			@Override
			public void onEventCall(String _kEvent, String... params) {
				switch (_kEvent) {
				case "video_finish":
					if (m_JavaCallBack == null) {
						COtherEvents(XL_PLAYVIDEO_FINISH, "");
					} else {
						m_JavaCallBack.OtherEventsCB(XL_PLAYVIDEO_FINISH, "");
					}
					break;
				}
			}
		});
		
		XlPushMgr.init(m_kActivity);
		Log.i(TAG, "XLSDK Init End");
		
		// Runs last, after every Java component has been created.
		JniInit();
	}

	//========================各種查詢相關介面========================
    /** 
     * 取得Android設備的device ID
     * @return 有得到device ID則返回編號,否則為空白
     */
	public static String getDeviceID() { 
		// Depends on m_kActivity being set, unlike most methods here it has no initialized check.
		return XlUtil.getDeviceID(m_kActivity);
	}
	
	/** 
	 * 取得目前運行平台的通道名稱
	 * @return 通道名稱
	 */
	public static String getChannel() { 
		return XlAccountAPI.GetChannel();
	}

	/**
	 * Each result is offered to the account API, the IAP handler and the Facebook handler in turn.
	 * Handlers that were never created, such as IAP without Play Services, are skipped.
	 */
	public static void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (m_kActivity == null) return;
		Log.i(TAG, "onActivityResult! requestCode:" + requestCode + " resultCode:" + resultCode);
		if (m_xlAPI != null) {
			m_xlAPI.onActivityResult(requestCode, resultCode, data);
		}
		if (m_kIAPHandler != null) {
			m_kIAPHandler.onActivityResult(requestCode, resultCode, data);
		}
		if (m_FacebookHandler != null) {
			m_FacebookHandler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static void onStart () {
		if (m_kActivity == null) return;
		Log.i(TAG, "onStart");
	}
	
	public static void onStop () {
		if (m_kActivity == null) return;
		Log.i(TAG, "onStop");
	}
	
	/**
	 * Only video playback reacts to pause; the other handlers are left alone.
	 */
	public static void onPause () {
		if (m_kActivity == null) return;
		Log.i(TAG, "onPause");
		if (m_PlayVideo != null) {
			m_PlayVideo.Pause();
		}
	}

	/**
	 * Lets the IAP handler act on resume and continues any paused video.
	 */
	public static void onResume () {
		if (m_kActivity == null) return;
		Log.i(TAG, "onResume");
		if (m_kIAPHandler != null) {
			m_kIAPHandler.onResume();
		}
		
		if (m_PlayVideo != null) {
			m_PlayVideo.Resume();
		}
	}

	/**
	 * Runs for any activity passed in, so SDK activities and the game's own activity both shut
	 * down the HTTP log and IAP handler and unregister the network and battery receivers. Only
	 * when the game's stored activity is destroyed are the Facebook handler and dialog reference
	 * dropped and m_kActivity cleared, so a later Init starts fresh.
	 */
	public static void onDestroy (Activity _ac) {
		if (_ac == null) return;
		//在這通知所有 activity 物件 destroy
		XlFloatWebViewActivity.onDestroy(_ac);
		XlFirstViewAPI.onDestroy(_ac);
		
		Log.i(TAG, "onDestroy");
		XlHttpLog.Shutdown();
		if (m_kIAPHandler != null) {
			m_kIAPHandler.onDestroy();
		}
		
		if (m_JXLSDKMgr != null) {
			m_JXLSDKMgr.onUnregisterNetworkReceiver();
			// Passing false unregisters the battery receiver if one is registered and does nothing
			// otherwise.
			m_JXLSDKMgr.registerBatteryReceiver(false);
		}
		
		//遊戲的 activity destroy: 放開用它建的物件, 重建後的 Init 才會以新的 activity 初始化
		if (_ac == m_kActivity) {
			if (m_FacebookHandler != null) {
				m_FacebookHandler.onDestroy();
			}
			m_ProgressDialog = null;
			m_kActivity = null;
		}
	}
	
	/**
	 * Native code is initialized only in C callback mode, and it receives the device id. In Java
	 * mode nothing native is called.
	 */
	private static void JniInit() {
		if (m_JavaCallBack == null) {
			//C callback mode
			CInit(XlUtil.getDeviceID(m_kActivity));
			Log.d(TAG, "C callback mode");
		} else {
			//Java callback mode
			Log.d(TAG, "Java callback mode");
		}
	}
	
	/**
	 * Forwards resume every time. A pause is forwarded only when no login result came just before
	 * it, and either way the flag is reset, so exactly one pause after a login is swallowed. Other
	 * results are ignored.
	 */
	private static void OnLifeCycleResult(int _nResult) {
		switch(_nResult) {
		case XlAccountAPI.LC_RESUME:
			{
				if (m_JavaCallBack == null) {
					CNotifyResume();
				} else {
					m_JavaCallBack.NotifyResumeCB();
				}
			}
			break;
		case XlAccountAPI.LC_PAUSE:
			{
				if (m_bLoginResult == false) {
					if (m_JavaCallBack == null) {
						CNotifyPause();
					} else {
						m_JavaCallBack.NotifyPauseCB();
					}
				}
				m_bLoginResult = false;
			}
			break;
		default:
			break;
		}
	}
    
	/**
	 * The flag is set for every result, but only LOGIN_SUCCEEDED reaches the game. Failed or other
	 * login results produce no callback.
	 */
	private static void OnLoginResult(int _nResult) {
		m_bLoginResult = true;
    	switch(_nResult) {
    	case XlAccountAPI.LOGIN_SUCCEEDED:
			{
				// The login JSON carries the token and the default server. The user id goes as a
				// separate argument.
				JSONObject json = new JSONObject();
				try {
					json.put("token", XlAccountAPI.GetToken());
					json.put("default_server", XlAccountAPI.GetDefaultServer());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (m_JavaCallBack == null) {
					CGetLoginData(XlAccountAPI.GetUserID(), json.toString());
				} else {
					m_JavaCallBack.GetLoginDataCB(XlAccountAPI.GetUserID(), json.toString());
				}
				// The login-success event is sent after the game has been notified.
				XlHttpLog.XlEvent_LoginSuccessToGame();
     		}
    		break;
		}
    }
	
	/**
	 * Maps each account-creation method to a label (create, facebook, fast, google or twitter) and
	 * records it with Facebook app events, AppsFlyer, the HTTP log and Firebase. Unknown statuses
	 * record nothing.
	 */
	private static void OnFirstRegisterResult(int _nResult) {
    	switch(_nResult) {
    	case XlAccountAPI.CREATE_STATUS_ACCOUNT:
			{
				JFBAppEvent.FBEventAccountMakeOk("create");
				AppsFlyer.AppsFlyerEventAccountMakeOk("create");
				XlHttpLog.XlEvent_AccountMakeOk("create");
				Firebase.EventAccountMakeOk("create");
     		}
    		break;
    	case XlAccountAPI.CREATE_STATUS_FACEBOOK:
    		{
     			JFBAppEvent.FBEventAccountMakeOk("facebook");
				AppsFlyer.AppsFlyerEventAccountMakeOk("facebook");
				XlHttpLog.XlEvent_AccountMakeOk("facebook");
				Firebase.EventAccountMakeOk("facebook");
     		}
    		break;
    	case XlAccountAPI.CREATE_STATUS_ID:
    		{
     			JFBAppEvent.FBEventAccountMakeOk("fast");
				AppsFlyer.AppsFlyerEventAccountMakeOk("fast");
				XlHttpLog.XlEvent_AccountMakeOk("fast");
				Firebase.EventAccountMakeOk("fast");
     		}
    		break;
    	case XlAccountAPI.CREATE_STATUS_GOOGLEPLUS:
    		{
     			JFBAppEvent.FBEventAccountMakeOk("google");
				AppsFlyer.AppsFlyerEventAccountMakeOk("google");
				XlHttpLog.XlEvent_AccountMakeOk("google");
				Firebase.EventAccountMakeOk("google");
     		}
    		break;
    	case XlAccountAPI.CREATE_STATUS_TWITTER:
    		{
     			JFBAppEvent.FBEventAccountMakeOk("twitter");
				AppsFlyer.AppsFlyerEventAccountMakeOk("twitter");
				XlHttpLog.XlEvent_AccountMakeOk("twitter");
				Firebase.EventAccountMakeOk("twitter");
     		}
    		break;
    	}
    }

	//========================Local App=======================
	public static int GetNetworkType() {
		// Returns 0 when not initialized; otherwise it returns the type code XlUtil computes for
		// the activity.
		if (m_kActivity == null) return 0;
		return XlUtil.GetNetworkType(m_kActivity);
	}
	
	/**
	 * Registration is posted to the UI thread and does nothing unless Init has created the manager
	 * instance. Calling enable twice registers only once.
	 */
	public static void SetNetworkStateListener(final boolean _bEnable) {
		if (m_kActivity == null || m_JXLSDKMgr == null) return;
		m_kActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (_bEnable) {
					m_JXLSDKMgr.onRegisterNetworkReceiver();
				} else {
					m_JXLSDKMgr.onUnregisterNetworkReceiver();
				}
			}
		});
	}
	
	/**
	 * Idempotent in both directions thanks to the null check on the stored receiver.
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so a state report can arrive right after
	 * registering.
	 */
	public void registerBatteryReceiver(boolean _bEnable) {
		if (m_kActivity == null) return;
		if (_bEnable) {
			if (m_BatteryStateReceiver == null) {
				m_BatteryStateReceiver = new BatteryStateReceiver();
				m_kActivity.registerReceiver(m_BatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
		} else {
			if (m_BatteryStateReceiver != null) {
				m_kActivity.unregisterReceiver(m_BatteryStateReceiver);
				m_BatteryStateReceiver = null;
			}
		}
	}
	
	/**
	 * Posts the register or unregister to the UI thread, which then goes through the manager
	 * instance created by Inits.
	 */
	public static void SetBatteryStateListener(final boolean _bEnable) {
		if (m_kActivity == null) return;
		m_kActivity.runOnUiThread(new Runnable()
	    {
	        public void run() {
	        	m_JXLSDKMgr.registerBatteryReceiver(_bEnable);
	        }
	    }); 
	}
	
	/**
	 * Reports status and charge fraction. The status codes are: 0 for unknown or any unlisted
	 * value, 1 for discharging or not charging, 2 for charging and 3 for full.
	 */
	private class BatteryStateReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// status, level
	        int status = 0;
	        int batteryStat = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	        switch (batteryStat) {
	            case BatteryManager.BATTERY_STATUS_UNKNOWN: status = 0; break;
	            case BatteryManager.BATTERY_STATUS_CHARGING: status = 2; break;
	            case BatteryManager.BATTERY_STATUS_DISCHARGING: //fall through
	            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: status = 1; break;
	            case BatteryManager.BATTERY_STATUS_FULL: status = 3; break;
	            default: break;
	        }
	        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	        // -1 marks a missing scale of 0. Otherwise level is divided by scale, for example 45
	        // over 100 gives 0.45. If both extras are missing they default to -1, and the division
	        // gives 1.0.
	        float batteryPct = -1.0f; //error value
	        if (scale != 0)
	        {
		        batteryPct = level / (float)scale;
	        }

	        Log.d(TAG, String.format("BatteryEvent(%d) status: %d batteryPct: %f", batteryStat, status, batteryPct));
	        getBatteryState(status, batteryPct);
	    }
	}
	/**
	 * Non-null exactly while the battery receiver is registered on m_kActivity.
	 */
	BatteryStateReceiver m_BatteryStateReceiver = null;
	
	/**
	 * Same Java-or-native dispatch as getNetworkState, used for battery reports.
	 */
	private void getBatteryState(int _nState, float _fLevel) {
		if (m_JavaCallBack == null) {
			CBatteryStateCB(_nState, _fLevel);
		} else {
			m_JavaCallBack.BatteryStateCB(_nState, _fLevel);
		}
	}
	
	
	/**
	 * First tries the store app's market scheme. Only if no activity can handle it does it open
	 * the store's web page. A failure there is logged too, so no exception reaches the caller.
	 */
	public static void openStoreComment(){
		if (m_kActivity == null) return;
		boolean bError = false;
		try {
			Intent intent = rateIntent("market://details");
			m_kActivity.startActivity(intent);
		} catch (ActivityNotFoundException ne) {
			bError = true;
			Log.e(TAG, ne.getLocalizedMessage());
		}
		
		if (bError) {
			try {
				Intent intent = rateIntent("https://play.google.com/store/apps/details");
				m_kActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}
	/**
	 * Appends the app's package name as the id query parameter to the given base address.
	 */
	private static Intent rateIntent(String _kUrl)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", _kUrl, m_kActivity.getPackageName())));
	}
	
	public static void OnShowAgreeView() {
		if (m_kActivity == null) return;
		XlAgreeView.getInstance(m_kActivity).showAgreeView();
	}
	
	//======================== local push ========================
	/** 
	 * 設定本地推播啟動
	 * @param _nPushID 推播ID
	 * @param _kTitle 推播標題
	 * @param _kContent 推播內容 
	 * @param _kDate 日期 
	 * @param _kHour 時 
	 * @param _kMin 分 
	 * @param _bDaily 是否每日同時 
	 */
	public static void LocalPushAdd(int _nPushID , String _kTitle, String _kContent, String _kDate,String _kHour ,String _kMin ,boolean _bDaily){
		if (m_kActivity == null) return;
		// Hands the date, hour and minute strings to the push manager as they are. Their format is
		// defined by XlPushMgr.
		XlPushMgr.setPush(m_kActivity, _nPushID, _kTitle, _kContent, _kDate, _kHour, _kMin, _bDaily);
	}
	
	/** 
	 * 設定本地推播計時啟動
	 * @param _nPushID 推播ID
	 * @param _kTitle 推播標題
	 * @param _kContent 推播內容
	 * @param _kTimestamp 推播時間戳記(秒)
	 * @param _bDaily 是否每日同時 
	 */
	public static void LocalPushAdd(int _nPushID , String _kTitle, String _kContent, String _kTimestamp, boolean _bDaily){
		if (m_kActivity == null) return;
		// The timestamp is given in seconds as text and converted to milliseconds, so "60" becomes
		// 60000. Text that is not a number makes Long.parseLong throw NumberFormatException.
		long nTimestamp = Long.parseLong(_kTimestamp);
		nTimestamp = nTimestamp * 1000;
		XlPushMgr.setPush(m_kActivity, _nPushID, _kTitle, _kContent, nTimestamp, _bDaily);
	}
	
	/** 
	 * 清除指定的推播
	 * @param _nPushID 推播ID
	 */
	public static void LocalPushClear(int _nPushID){
		if (m_kActivity == null) return;
		XlPushMgr.cancelPush(m_kActivity,_nPushID);
	}
	
	/**
	 * 清除全部的推播
	 */
	public static void LocalPushClearAll(){
		if (m_kActivity == null) return;
		XlPushMgr.cancelAllPush(m_kActivity);
	}
	
	/**
	 * Enable 推播系統
	 */
	public static void OnEnablePush(){
		if (m_kActivity == null) return;
		// Enabling updates both the Firebase push registration and the local switch. IsPushEnable
		// reads only the local switch.
		Firebase.EnablePushAndSentToServer();
		XlPushMgr.OnPushSwitch(m_kActivity,true);
	}
	
	/**
	 * Disable 推播系統
	 */
	public static void OnDisablePush(){
		if (m_kActivity == null) return;
		Firebase.DisablePushAndSentToServer();
		XlPushMgr.OnPushSwitch(m_kActivity,false);
	}
	
	/**
	 * 是否Enable推播系統
	 * @return 是否開啟推播
	 */
	public static boolean IsPushEnable(){
		if (m_kActivity == null) return false;
		return XlPushMgr.getPushSwitch(m_kActivity);
	}
	
	/**
	 * 顯示付費條約的頁面
	 */
	public static void OnShowPayRuleView(){
		if (m_kActivity == null) return;
		// Opens the pay-rule page through the account API's redirect address for the payrule
		// target.
		XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl("payrule"));
	}
	
	//========================帳號系統=======================
	/** 
	 * 顯示登入頁面
	 */
	public static void OnLogin() {
		if (m_kActivity == null) return;
		XlAccountAPI.Login();
	}
	
	/** 
	 * 自動登入
	 */
	public static void OnAutoLogin() {
		if (m_kActivity == null) return;
		// Unlike OnLogin, this goes through the instance created in Inits. The result still
		// arrives through the login listener and OnLoginResult.
		m_xlAPI.AutoLogin();
	}
	
	/** 
	 * 顯示登出頁面
	 */
	public static void OnLogout() {
		if (m_kActivity == null) return;
		XlAccountAPI.Logout();
	}
	
	/** 
	 * @param _kAccountID 遊戲帳號
	 * @param _kCharacterID 遊戲角色編號
	 * @param _kServerID 遊戲伺服器編號
	 * @param _kServerName 遊戲伺服器名稱
	 */
	public static void OnCallGameStart(String _kAccountID, String _kCharacterID, String _kServerID, String _kServerName) {
		if (m_kActivity == null) return;
		// Stores the character, world id and world name on the account API, and tags Firebase
		// crash logs with account, server and character.
		Log.d(TAG, "OnCallGameStart! aid:" + _kAccountID + " cid:" + _kCharacterID + " sid:" + _kServerID + " sname:" + _kServerName);
		m_xlAPI.SetCharid(_kCharacterID);
		m_xlAPI.SetWorldid(_kServerID);
		m_xlAPI.SetWorldName(_kServerName);
		Firebase.SetGameStartCrashLog(_kAccountID, _kServerID, _kCharacterID);
	}
	
	/** 
	 * @param _kAccountID 遊戲帳號
	 * @param _kCharacterID 遊戲角色編號
	 * @param _kServerID 遊戲伺服器編號
	 * @param _kServerName 遊戲伺服器名稱
	 * @param _kOthreJson 遊戲其他資訊,未使用
	 */
	public static void OnCallGameStart(String _kAccountID, String _kCharacterID, String _kServerID, String _kServerName, String _kOthreJson) {
		if (m_kActivity == null) return;
		// The extra JSON argument is ignored; this just delegates to the four-argument version.
		OnCallGameStart(_kAccountID, _kCharacterID, _kServerID, _kServerName);
	}
	
	/** 
	 * 開啟儲值頁面
	 * @param cid 遊戲角色編號
	 * @param worldid 遊戲伺服器編號
	 */
	public static void OpenDeposit(int cid, int worldid) {
		// Converts the numeric ids to strings and stores them on the account API. It then builds
		// the deposit page query from app id, user id, server id and character id, adds a
		// signature from XlUtil.getMD5 over those values, and opens the page.
		if (m_kActivity == null) return;
		String chid = "" + cid;
		String sid = "" + worldid;
		m_xlAPI.SetCharid(chid);
		m_xlAPI.SetWorldid(sid);
		String Url = "http://store.example/store/game_select_in.php?";
		Url += "appid="+XlAccountAPI.GetAppid();
		Url += "&aid="+XlAccountAPI.GetUserID()+"&sg=1";
		Url += "&sid="+sid;
		Url += "&cid="+chid;
		String sig = XlUtil.getMD5("m2" + XlAccountAPI.GetAppid() + XlAccountAPI.GetUserID() + "1" + sid + chid + "gv");
		Url += "&sig="+sig;
		
		m_xlAPI.OpenDeposite(Url);
	}
	
	/** 
	 * 開啟webview
	 * @param _kUrl 要開啟的URL
	 */
	public static void OpenWebView(String _kUrl) {
		if (m_kActivity == null) return;
		XlAccountAPI.OpenWebView(_kUrl);
	}
	
	/** 
	 * 開啟webview
	 * @param _kTarget 要開啟的功能目標
	 * @param _kQueryString 要帶上的QueryString,沒有就空白
	 */
	public static void OpenWebView(String _kTarget, String _kQueryString) {
		if (m_kActivity == null) return;
		XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl(_kTarget, _kQueryString));
	}
	
	
	//========================浮動球=======================
	/** 
	 * 是否顯示浮動小圖示
	 * @return 是否顯示
	 */
	public static boolean IsFloatingBallShow() {
		// Reads the floating-ball singleton for the stored activity.
		return XlFloatingBall.getInstance(m_kActivity).isFloatBallShow();
	}
	
	/** 
	 * 開啟或關閉浮動小圖示
	 * @param _nVisible 是否顯示
	 * @param _nPos 顯示位置
	 */
	public static void ShowFloatingBall(int _nVisible, int _nPos) {
		if (m_kActivity == null) return;
		Log.i(TAG, "ShowFloatingBall called!");
		// Both the visibility flag and the position are passed straight through to the
		// floating-ball singleton.
		XlFloatingBall.getInstance(m_kActivity).setFloatBallVisible(_nVisible, _nPos);
	}
	
	/** 
	 * 設定遊戲內部的首次提交狀況
	 */
	public static void SetSubmittal(int _nSubmittal) {
		if (m_kActivity == null) return;
		m_xlAPI.SetSubmittal(_nSubmittal);
	}
	
	//========================FirstView=======================
	public static void FirstView() {
		if (m_kActivity == null) return;
		Log.i(TAG, "FirstView called!");
		m_xlAPI.OpenFirstViewActivity("default");
	}
	
	public static void FirstViewPatched() {
		if (m_kActivity == null) return;
		Log.i(TAG, "FirstViewPatched called!");
		m_xlAPI.OpenFirstViewActivity("patched");
	}
	
	public static void FirstViewLogined() {
		if (m_kActivity == null) return;
		Log.i(TAG, "FirstViewLogined called!");
		m_xlAPI.OpenFirstViewActivity("logined");
	}
	
	//========================FB========================
	/**
	 * FB登入
	 */
	public static void FBLogin() {
		if (m_kActivity == null) return;
		// The login outcome arrives later through the FBLogin event, which reaches FBLoginedCB or
		// its native counterpart.
		m_FacebookHandler.Login();
	}
	
	/**
	 * FB登出
	 */
	public static void FBLogout() {
		if (m_kActivity == null) return;
		m_FacebookHandler.LogOut();
		// The logout callback fires right after LogOut returns, without waiting for any event from
		// the handler.
		if (m_JavaCallBack == null) {
			CGetFBLogout();
		} else {
			m_JavaCallBack.FBLogoutCB();
		}
	}
	
	/**
	 * FB邀請好友
	 */
	public static void SendFBInvite(String _kTitle, String _kMsg) {
		if (m_kActivity == null) return;
		// Invited friends' ids come back through the FBInviteData event as one concatenated
		// string.
		m_FacebookHandler.AppInvitesRequest(_kTitle, _kMsg);
	}
	
	public static boolean IsFBLogined() {
		if (m_kActivity == null) return false;
		return m_FacebookHandler.isLogin();
	}
	//========================FB========================
	/**
	 * FB分享功能
	 */
	public static void FBShare(int _nType, String _pcImgPath, String _pcShareLinkUrl, String _pcHashTag, String _pcDescrition) {
		if (m_kActivity == null) return;
		// A successful share is reported as XLSDK_FB_SHARE_SUCC with the position id supplied by
		// the handler.
		m_FacebookHandler.ShareHandle(_nType, _pcImgPath, _pcShareLinkUrl, _pcHashTag, _pcDescrition);
	}

	//========================Video========================
	/** 
	 * 開始播放影片
	 * @param _kFile 影片路徑
	 * @param _bCanTouchSkip 能否點擊跳過影片
	 * @param _loop 是否重複撥放影片
	 */
	public static void PlayVideo(String _kFile, boolean _bCanTouchSkip, boolean _loop) {
		if (m_kActivity == null) return;
		// The end of playback is reported as XLSDK_PLAYVIDEO_FINISH through the listener set in
		// Inits.
		m_PlayVideo.Play(_kFile, _bCanTouchSkip, _loop);
	}
	
	/** 
	 * 開始播放影片
	 * @param _kFile 影片路徑
	 * @param _bCanTouchSkip 能否點擊跳過影片
	 * @param _loop 是否重複撥放影片
	 * @param _nX 影片左邊範圍
	 * @param _nY 影片上方範圍
	 * @param _nWidth 影片的寬度
	 * @param _nHeight 影片的高度
	 */
	public static void PlayVideo(String _kFile, boolean _bCanTouchSkip, boolean _loop, int _nX, int _nY, int _nWidth, int _nHeight) {
		if (m_kActivity == null) return;
		// Same as the full-screen overload but limited to the given rectangle.
		m_PlayVideo.Play(_kFile, _bCanTouchSkip, _loop, _nX, _nY, _nWidth, _nHeight);
	}

	/** 
	 * 停止播放影片
	 */
	public static void StopVideo() {
		if (m_kActivity == null) return;
		m_PlayVideo.Stop();
	}

	//========================BI========================
	/** 
	 * 印出log
	 * @param _nEventID 自訂的事件id
	 * @param _kRemark 自訂的事件json內容
	 * 帶有_kLogPlatform的版本: 自訂log 目標platform (可選多個 0:dalrovel 1:FB 2:firebase 3:appsflyer)
	 */
	 public static void printGameEventLog(int _nEventID, String _kRemark) {
		if (m_kActivity == null) return;
		try {
			// A null or empty remark becomes an empty JSON object. Remark text that is not valid
			// JSON throws, which is printed, and nothing is logged.
			String s = (_kRemark == null || _kRemark.length() == 0) ? "{}" : _kRemark; 
			JSONObject json = new JSONObject(s);
			XlHttpLog.OnEventLog(_nEventID, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	 
	 public static void printGameEventLog(int _nEventID, String _kRemark, String _kLogPlatform) {
			if (m_kActivity == null) return;
			try {
				String s = (_kRemark == null || _kRemark.length() == 0) ? "{}" : _kRemark; 
				JSONObject json = new JSONObject(s);
				// The platform list is colon-separated and each token sends one copy. For example
				// "0:2" logs to the HTTP log and Firebase, "0:0" logs to the HTTP log twice, and
				// unknown tokens are skipped. The numeric id is passed to the third-party services
				// as text.
				String[] list = _kLogPlatform.split(":");
				for (int i = 0; i < list.length; i++) {
					switch (list[i]) {
					case "0":
					{
						XlHttpLog.OnEventLog(_nEventID, json);
					} break;
					case "1":
					{
						JFBAppEvent.FBEvent(_nEventID + "", json);
					} break;
					case "2":
					{
						Firebase.logEvent(_nEventID + "", json);
					} break;
					case "3":
					{
						AppsFlyer.AppsFlyerEvent(_nEventID + "", json);
					} break;
					default:
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	 
	public static void printGameEventLog(String _kEventID, String _kRemark) {
		if (m_kActivity == null) return;
		try {
			String s = (_kRemark == null || _kRemark.length() == 0) ? "{}" : _kRemark; 
			JSONObject json = new JSONObject(s);
			// String-id variant; it logs to the HTTP log only.
			XlHttpLog.OnEventLog(_kEventID, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void printGameEventLog(String _kEventID, String _kRemark, String _kLogPlatform) {
		if (m_kActivity == null) return;
		try {
			String s = (_kRemark == null || _kRemark.length() == 0) ? "{}" : _kRemark; 
			JSONObject json = new JSONObject(s);
			// Same token routing as the numeric-id version, but the event id string is passed
			// unchanged to every target.
			String[] list = _kLogPlatform.split(":");
			for (int i = 0; i < list.length; i++) {
				switch (list[i]) {
				case "0":
				{
					XlHttpLog.OnEventLog(_kEventID, json);
				} break;
				case "1":
				{
					JFBAppEvent.FBEvent(_kEventID, json);
				} break;
				case "2":
				{
					Firebase.logEvent(_kEventID, json);
				} break;
				case "3":
				{
					AppsFlyer.AppsFlyerEvent(_kEventID, json);
				} break;
				default:
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	//======================== - ========================
	/** 
	 * 事件ID=3
	 * 用戶點擊tap to start的時候發送事件
	 */
	public static void EventLog_TapToStart() {
		if (m_kActivity == null) return;
		// These funnel events carry no payload, so null is passed.
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_TAP_TO_START, null);
	}
	
	/** 
	 * 事件ID=15
	 * 顯示公告的時候發送事件，如果沒有任何公告，這個事件不能發送
	 */
	public static void EventLog_ShowAnnounce() {
		if (m_kActivity == null) return;
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_SHOW_ANNOUNCE, null);
	}
	
	/** 
	 * 事件ID=16
	 * 顯示server list的時候發送事件，還沒進入到server list，只是顯示名字，或顯示公告等等也行
	 */
	public static void EventLog_ShowServerList() {
		if (m_kActivity == null) return;
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_SHOW_SERVER_LIST, null);
	}
	
	/** 
	 * 事件ID=17
	 * 在server list中選擇了一個server
	 */
	public static void EventLog_SelectServer() {
		if (m_kActivity == null) return;
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_SELECT_SERVER, null);
	}
	
	/** 
	 * 事件ID=18
	 * Point  :　在選擇了一個server的情況下，按了"進入"開始run腳本的時候，先發該事件
	 * Remark :　serverid
	 */
	public static void EventLog_ClickEnterWorld(String _kServerID) {
		if (m_kActivity == null) return;
		JSONObject json = new JSONObject();
		try {
			// The server id goes into the payload under the serverid key.
			json.put("serverid", _kServerID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_CLICK_ENTER_WORLD, json);
	}
	
	/** 
	 * 事件ID=19
	 * Point  : 開始向遊戲伺服器發送請求，獲取這個帳號下有沒有建立角色
	 */
	public static void EventLog_GetCharacterList() {
		if (m_kActivity == null) return;
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_GET_CHARACTER_LIST, null);
		// Besides the HTTP event, this records a character-creation attempt with Facebook app
		// events, AppsFlyer and Firebase.
		JFBAppEvent.FBEventCharacterMakeTry();
		AppsFlyer.AppsFlyerEventCharacterMakeTry();
		Firebase.EventCharacterMakeTry();
	}
	
	/** 
	 * 事件ID=20
	 * Point  : 在服務器通知還沒有建立角色以後，顯示創建角色界面的時候
	 */
	public static void EventLog_ClickCreateCharacter() {
		if (m_kActivity == null) return;
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_CLICK_CREATE_CHARACTER, null);
	}
	
	/** 
	 * 事件ID=21
	 * Point  : 用戶創建角色點擊確定按鈕的時候
	 */
	public static void EventLog_CreateCharacterSucceed(String _kRacetype, String _kHeadPortrait) {
		if (m_kActivity == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put("racetype", _kRacetype);
			json.put("headPortrait", _kHeadPortrait);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The race type and portrait go to the HTTP log. Only the race type is passed to the three
		// third-party character-created events.
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_CREATE_CHARACTER_SUCCEEDED, json);
		JFBAppEvent.FBEventCharacterMakeOk(_kRacetype);
		AppsFlyer.AppsFlyerEventCharacterMakeOk(_kRacetype);
		Firebase.EventCharacterMakeOk(_kRacetype);
	}
	
	/** 
	 * 事件ID=24
	 * Point  : 觸發這個事件如果出現以下3種行為時：
			1/ 選擇了“返回服務器列表”，
			2/ 而“遊戲伺服器”根本沒有建立角色，
			3/ 發送角色登入請求返回結果以後，進入主城。
	 */
	public static void EventLog_EnterMainScene() {
		if (m_kActivity == null) return;
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_ENTER_MAIN_SCENE, null);
	}
	
	//======================== dalrovel ========================
	/** 
	 * 開始新手教學(不做任何事)
	 * @param _kTutoID 接關卡名稱或進行狀況
	 */
	public static void EventLog_tutorial_begin(String _kTutoID) {
		if (m_kActivity == null) return;
	}
	
	/** 
	 * 結束新手教學(不做任何事)
	 * @param _kTutoID 接關卡名稱或進行狀況
	 */
	public static void EventLog_tutorial_complete(String _kTutoID) {
		if (m_kActivity == null) return;
	}
	
	//======================== appsflyer/fb/firebase ========================
	/** 
	 * 開始新手教學
	 * @param _kTutoID 接關卡名稱或進行狀況
	 */
	public static void EventLog_xlTutorial_begin(String _kTutoID) {
		if (m_kActivity == null) return;
		
		// Sent to AppsFlyer, Facebook app events and Firebase with the tutorial id unchanged. The
		// HTTP log is not used.
		AppsFlyer.xlAppsFlyerEventBeginTutorial(_kTutoID);
		JFBAppEvent.FBEventBeginTutorial(_kTutoID);
		Firebase.EventBeginTutorial(_kTutoID);
		Log.d(TAG, "EventLog_xlTutorial_begin: " + _kTutoID);
	}
	
	/** 
	 * 結束新手教學
	 * @param _kTutoID 接關卡名稱或進行狀況
	 */
	public static void EventLog_xlTutorial_complete(String _kTutoID) {
		if (m_kActivity == null) return;
			
		AppsFlyer.xlAppsFlyerEventCompletedTutorial(_kTutoID);
		JFBAppEvent.FBEventCompletedTutorial(_kTutoID);
		Firebase.EventCompletedTutorial(_kTutoID);
		Log.d(TAG, "EventLog_xlTutorial_complete: " + _kTutoID);
	}
	
	/** 
	 * 該使用者達到某一個等級
	 * @param _nLv 要記錄的level
	 */
	public static void EventLog_levelup(int _nLv) {
		if (m_kActivity == null) return;
		// The level is sent as a decimal string, so level 12 becomes "12".
		AppsFlyer.AppsFlyerEventAchievedLevel(Integer.toString(_nLv));
		JFBAppEvent.FBEventAchievedLevel(Integer.toString(_nLv));
		Firebase.EventAchievedLevel(Integer.toString(_nLv));
		Log.d(TAG, "EventLog_levelup: " + _nLv);
	}
	/** 
	 * 記錄遊戲道具花費的事件
	 * @param _nGem 花費多少單位的遊戲道具
	 * @param _kGemEventID 產生花費行為的事件
	 * @param _kItemID 道具ID
	 */
	public static void EventLog_SpentCredits(int _nGem, String _kGemEventID, String _kItemID) {
		if (m_kActivity == null) return;
		// The amount, event id and item id go to the three third-party services; the HTTP log is
		// not used.
		JFBAppEvent.FBEventSpentCredits(_nGem, _kGemEventID, _kItemID);
		Firebase.EventSpendCredits(_nGem, _kGemEventID, _kItemID);
		AppsFlyer.AppsFlyerEventSpentCredits(_nGem, _kGemEventID, _kItemID);
		Log.d(TAG, String.format("EventLog_SpentCredits Gem:%d GemEventID:%s ItemID:%s ", _nGem, _kGemEventID, _kItemID));
	}
	
	/**
	 * Reads, increments and synchronously commits the persisted transaction id, then returns the
	 * new value. With 4 stored, it returns and saves 5. Without an activity it returns 0 and saves
	 * nothing.
	 */
	private static long GetAndIncreaseTid() {
		long nTid = 0;
		if (m_kActivity != null) {
			SharedPreferences prefs = m_kActivity.getSharedPreferences("xl_"+TAG+"_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			nTid = prefs.getLong("tid", 0);
			nTid++;
			editor.putLong("tid", nTid);
			editor.commit();
		}
		return nTid;
	}
	/**
	 * Reads the current transaction id without changing it, so purchase steps after showlist share
	 * that id. It returns 0 without an activity.
	 */
	private static long GetTid() {
		long nTid = 0;
		if (m_kActivity != null) {
			SharedPreferences prefs = m_kActivity.getSharedPreferences("xl_"+TAG+"_prefs", Context.MODE_PRIVATE);
			nTid = prefs.getLong("tid", 0);
		}
		return nTid;
	}
	//======================== purchase ========================
	public static void EventLog_purchase_showlist(String _kFrom) {
		if (m_kActivity == null) return;
		JSONObject json = new JSONObject();
		try {
			// Opening the shop list is the only step that starts a new transaction id. Checkout,
			// call, cancel, success and complete all reuse it.
			json.put("tid", GetAndIncreaseTid());
			json.put("from", _kFrom);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PAY_SHOW_LIST, json);
	}
	public static void EventLog_purchase_checkout(float _fPrice, String _kIAPID, String _kCurrency) {
		if (m_kActivity == null) return;
		
		AppsFlyer.AppsFlyerEventInitiatedCheckOut(_fPrice, _kIAPID, _kCurrency);
		JFBAppEvent.FBEventInitiatedCheckOut(_fPrice, _kIAPID, _kCurrency);
		Firebase.EventInitiatedCheckOut(_fPrice, _kIAPID, _kCurrency);
		
		JSONObject json = new JSONObject();
		try {
			json.put("tid", GetTid());
			json.put("productid", _kIAPID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PAY_CHECKOUT, json);
		// Remembered for the call, cancel and success events, which have no product argument of
		// their own.
		m_kIapIdTemp = _kIAPID;
	}
	private static void EventLog_purchase_callpayment() {
		if (m_kActivity == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put("tid", GetTid());
			json.put("productid", m_kIapIdTemp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PAY_CALL, json);
		
		// After the HTTP log, a payment-info event is sent to AppsFlyer, Facebook app events and
		// Firebase.
		AppsFlyer.AppsFlyerEventPaymentInfo();
		JFBAppEvent.FBEventPaymentInfo();
		Firebase.EventPaymentInfo();
	}
	/**
	 * Package access; the IAP and web-pay failure paths in Inits call it.
	 */
	static void EventLog_purchase_cancelpayment() {
		if (m_kActivity == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put("tid", GetTid());
			json.put("productid", m_kIapIdTemp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PAY_CANCEL, json);
	}
	/**
	 * Package access; the IAP and web-pay success paths in Inits call it.
	 */
	static void EventLog_purchase_successpayment() {
		if (m_kActivity == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put("tid", GetTid());
			json.put("productid", m_kIapIdTemp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PAY_SUCCESS, json);
	}
	public static void EventLog_purchase_complete(float _fPrice, String _kIAPID, String _kCurrency) {
		if (m_kActivity == null) return;
		
		// Price, product id and currency are recorded with the three third-party services before
		// the HTTP event. The product id is taken from the argument, not from the stored checkout
		// value.
		AppsFlyer.AppsFlyerEventPayment(_fPrice, _kIAPID, _kCurrency); 
		JFBAppEvent.FBEventPurchased(_fPrice, _kIAPID, _kCurrency);
		Firebase.EventPayment(_fPrice, _kIAPID, _kCurrency);
		
		JSONObject json = new JSONObject();
		try {
			json.put("tid", GetTid());
			json.put("productid", _kIAPID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PAY_DONE, json);
	}
	
	//======================== patch ========================
	public static void EventLog_patch_start(String _kPatchType) {
		if (m_kActivity == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put("flow", _kPatchType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PATCH_START, json);
		// Resets the start time used to compute the duration in EventLog_patch_end.
		m_nPatchTimestamp = XlUtil.getTimeStampLong();
	}
	
	public static void EventLog_patch_error(String _kPatchType, String _kFileName, String _kErrorType) {
		if (m_kActivity == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put("flow", _kPatchType);
			json.put("filename", _kFileName);
			json.put("type", _kErrorType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PATCH_ERROR, json);
	}
	
	public static void EventLog_patch_end(String _kPatchType, String _kCount, String _kSize) {
		if (m_kActivity == null) return;
		// Elapsed time since the last patch start, or since Init if no start was logged. Its unit
		// is whatever XlUtil.getTimeStampLong uses.
		long nDuring = XlUtil.getTimeStampLong() - m_nPatchTimestamp;
		JSONObject json = new JSONObject();
		try {
			json.put("flow", _kPatchType);
			json.put("count", _kCount);
			json.put("size", _kSize);
			json.put("during", nDuring);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_PATCH_END, json);
	}
	
	//========================Age Limit========================
	public static void OnShowAgeView(String _kPayChannel, String _kProductId, String _kLevel) {
		if (m_kActivity == null) return;
		// The quota result returns through the AGEVIEW_EVENT_GETQUOTA listener set in Inits.
		XlAgeView.getInstance(m_kActivity).showAgeView(_kPayChannel, _kProductId, _kLevel);
	}
	
	//========================Google IAP========================
	public static boolean IAP_OrderStart(String _kItem, String _kPayload, int _nType) {
		// Returns false without starting anything if the SDK is not initialized, Play Services was
		// missing at Init, or the handler reports no Google account. On true, the call-payment
		// event has been logged and the purchase started. Its outcome arrives as an
		// IAP_PURCHASE_SUCCESS or IAP_PURCHASE_FAIL event.
		if (m_kActivity == null || m_kIAPHandler == null) return false;
		if (m_kIAPHandler.bHasGoogleAccount == false) {
			return false;
		} else {
			EventLog_purchase_callpayment();
			Log.d(TAG, String.format("IAP_OrderStart product: %s payload: %s type: %d", _kItem, _kPayload, _nType));
			m_kIAPHandler.PurchaseItem(_kItem, _kPayload, _nType);
			return true;
		}
	}
	
	public static void IAP_OrderFinish(String _kItem, String _kPayload) {
		if (m_kActivity == null || m_kIAPHandler == null) return;
		Log.d(TAG, String.format("IAP_OrderFinish product: %s payload: %s", _kItem, _kPayload));
		// Consumes the item. The result returns as an IAP_CONSUME_SUCCESS or IAP_CONSUME_FAIL
		// event, which goes to the consume callbacks.
		m_kIAPHandler.ConsumeItem(_kItem, _kPayload);
	}
	
	public static void IAP_OrderRetry() {
		if (m_kActivity == null || m_kIAPHandler == null) return;
		// Asks the handler to consume whatever its inventory still holds, reporting through the
		// same consume events.
		m_kIAPHandler.InventoryConsume();
	}
	
	public static void IAP_ReQueryStoreSubsReceipt(){
		m_kIAPHandler.requeryStoreSubsReceipt();
	}
	public static String IAP_GetSubscribe(){
		return m_kIAPHandler.getSubsItems();
	}
	public static String IAP_GetSubscribeReceipt(){
		return m_kIAPHandler.getSubscribeReceipt();
	}
		
	//========================FridayStoreIAP========================
	public static boolean FridayStore_OrderStart(String _kProductName, float _fPrice, String _kProductID, String _kPayload) {
		return false;
	}
	
	public static void FridayStore_OrderFinish(String _kProductID, String _kPayload) {
	}
	
	public static void FridayStore_OrderRetry() {
	}	
	
	//========================WebPay========================
	public static boolean Web_OrderStart(String _kProductName, String _kProductID, String _kPayload) {
		// Returns false only when not initialized. Otherwise it logs the call-payment event and
		// starts a web payment at the payment redirect address, with the order key, product,
		// package name, payload and product name appended as query parameters.
		if (m_kActivity == null) return false;

		EventLog_purchase_callpayment();
		Log.d(TAG, String.format("Web_OrderStart Name: %s ID: %s payload: %s", _kProductName, _kProductID, _kPayload));
		String url = XlAccountAPI.getMobileRedirUrl("payment");
		// The order key comes from the shared XlWebPayData instance.
		url += ("&order_key=" + XlWebPayData.getInst().m_xlOrderKey);
		url += ("&productid=" + _kProductID);
		url += ("&packagename=" + m_kActivity.getPackageName());
		url += ("&payload=" + _kPayload);
		url += ("&productname=" + _kProductName);
		m_xlAPI.OnWebPayStart(url);
		
		return true;
	}
	
	public static void Web_OrderFinish(String _kProductID, String _kPayload) {
		if (m_kActivity == null) return;
		Log.d(TAG, String.format("Web_OrderFinish productID: %s payload: %s", _kProductID, _kPayload));
		m_xlAPI.OnWebPayFinish();
	}
	
	public static void Web_OrderRetry() {
		if (m_kActivity == null) return;
		Log.d(TAG, "Web_OrderRetry");
		m_xlAPI.OnWebPayRetry();
	}
	
	public static void Web_OrderVerify() {
		if (m_kActivity == null) return;
		Log.d(TAG, "Web_OrderVerify");
		m_xlAPI.OnWebPayVerify();
	}
	
	//========================ProgressDialog========================
	public static void ShowLoadingProgress(final String _kMsg) {
		// Posted to the UI thread. A dialog is created only when none exists, so a second call
		// while one is shown keeps the first message. The dialog cannot be cancelled by the user
		// and must be closed with HideLoadingProgress.
		if (m_kActivity == null) return;
		m_kActivity.runOnUiThread(new Runnable() {
			@Override	
			public void run() {
				if (m_ProgressDialog == null) {
					// Looks up the dialog style by name; an id of 0 means the style was not found.
					int nThemeID = XlUtil.GetResourseIdByName(m_kActivity, "style", "xlRealTimeDialog");
					m_ProgressDialog = new XlProgressDialog(m_kActivity, nThemeID);
					m_ProgressDialog.setMessage(_kMsg);
					m_ProgressDialog.setCancelable(false);
					m_ProgressDialog.show();
				} else {
					//do nothing
				}
			}
		});
	}
	
	public static void HideLoadingProgress() {
		if (m_kActivity == null) return;
		m_kActivity.runOnUiThread(new Runnable() {
			@Override	
			public void run() {
				// Dismisses and forgets the dialog so the next ShowLoadingProgress creates a new
				// one; without a dialog it does nothing.
				if (m_ProgressDialog != null) {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} else {
					//do nothing
				}
			}
		});
	}
	
	public static void SetLoadingProgressMsg(final String _kMsg) {
		if (m_kActivity == null) return;
		m_kActivity.runOnUiThread(new Runnable() {
			@Override	
			public void run() {
				if (m_ProgressDialog != null) {
					// Updates only an existing dialog; the message is dropped if none is shown.
					m_ProgressDialog.setMessage(_kMsg);
				} else {
					//do nothing
				}
			}
		});
	}
	
	public static void SetLoadingProgressMsgColor(final String _kColor) {
		if (m_kActivity == null) return;
		m_kActivity.runOnUiThread(new Runnable() {
			@Override	
			public void run() {
				if (m_ProgressDialog != null) {
					// The color text is handed to XlProgressDialog unchanged, and ignored when no
					// dialog is shown.
					m_ProgressDialog.setMessageColor(_kColor);
				}
			}
		});
	}
	
	public static void SetLoadingProgressBarColor(final String _kColor) {
		if (m_kActivity == null) return;
		m_kActivity.runOnUiThread(new Runnable() {
			@Override	
			public void run() {
				if (m_ProgressDialog != null) {
					// Like the message color, it applies only while a dialog is shown.
					m_ProgressDialog.setBarColor(_kColor);
				}
			}
		});
	}
	
	/*
	 * Java callback 介面
	 */
    public interface IXLSDKCallBack {
    	/** 
    	 * 登入回調介面, 僅有登入成功時會回應
    	 */
    	void GetLoginDataCB(String _kGameAccountID, String _kLoginJson);
    	
    	/** 
    	 * 遊戲暫停通知
    	 */
    	void NotifyPauseCB();
    	
    	/** 
    	 * 遊戲恢復通知
    	 */
    	void NotifyResumeCB();
    	
    	/*
    	 * 遊戲發出的一些通知事件
    	 */
    	void OtherEventsCB(String _kEvent, String _kParam);
    	
    	/*
    	 * FB登出
    	 */
    	void FBLogoutCB();
    	
    	/*
    	 * FB登入
    	 */
    	void FBLoginedCB();
    	
    	/*
    	 * FB邀請好友資料
    	 */
    	void FBInviteDataCB(String _kFbIDs);
    	
    	/*
    	 * firstview finish
    	 */
    	void FirstViewFinishCB(String _kGroup, int _nCloseCmd);
    	
    	/*
    	 * Google IAP consume失敗後, 從這邊回傳失敗訊息
    	 */
    	void IAPConsumeFailCB(String _kMsg);
    	
    	/*
    	 * Google IAP consume成功後callback
    	 */
    	void IAPConsumeSuccessCB(String _kMsg);
    	
    	/*
    	 * 購買失敗後, 從這邊回傳失敗訊息
    	 */
    	void IAPPurchaseFailCB(String _kMsg);
    	
    	/*
    	 * 購買成功後, 從這邊回傳購買結果, _kPayload為client自定義額外資訊
    	 */
    	void IAPPurchaseSuccessCB(String _kInfo, String _kPayload);
    	
    	/*
    	 * 網路狀態變更時回調
    	 */
    	void NetworkStateCB(int _nType, int _nSignal);
    	
    	/*
    	 * 電池狀態變更時回調
    	 */
    	void BatteryStateCB(int _nState, float _fLevel);
    	
    	/*
    	 * 浮動球關閉
    	 */
    	void FloatBallHideCB();
    	
    	/*
    	 * 年齡頁面輸入完成
    	 */
    	void AgeViewQuotaCB(String _kQuotaJson, String _kQuotaSetting);
    	
    	/*
    	 * 同意頁面確認
    	 */
    	void AgreeViewOKCB();
    }
    
    /*
	 * Native C function
	 */
    private static native void CInit(String _kDeviceID);
	
	/**
	 * The native counterparts of IXLSDKCallBack, used whenever no Java callback was supplied.
	 * Those without private have package access.
	 */
	private static native void CGetLoginData(String _kAccountID, String _kLoginJson);
	private static native void CNotifyPause();
	private static native void CNotifyResume();
	static native void COtherEvents(String _kEvent, String _kParam);
	private static native void CGetFBLogout();
	private static native void CGetFBLogined();
	private static native void CGetFBInviteData(String _kFbIDs);
	static native void CFirstViewFinish(String _kGroup, int _nCloseCmd);
	static native void CIAPConsumeFail(String _kMsg);
	static native void CIAPConsumeSuccess(String _kMsg);
	static native void CIAPPurchaseFail(String _kMsg);
	static native void CIAPPurchaseSuccess(String _kInfo, String _kPayload);
	private static native void CNetworkStateCB(int _nType, int _nSignal);
	private static native void CBatteryStateCB(int _nState, float _fLevel);
	private static native void CFloatBallHideCallBack();
	private static native void CAgeViewQuotaCB(String _kQuotaJson, String _kQuotaSetting);
	private static native void CAgreeViewOKCB();
}
