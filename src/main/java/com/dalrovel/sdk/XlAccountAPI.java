/*
 * Builds signed request URLs for one remote account API, runs them through XlWebDataAsynTask, and
 * keeps the login credentials in SharedPreferences. The constructor stores the activity and the
 * instance in static fields. It then reads the app id, base URL, channel, secret key and debug and
 * pay-check flags from string resources, and derives the login status from the stored credentials.
 * Login launches a login activity while m_bIsOnLogin blocks repeats, and onActivityResult clears
 * that flag. AutoLogin posts the stored credentials and fires the login listener on success. The
 * payment and first-view methods send requests and report their results through OnEventListener;
 * most static helpers do nothing or return defaults until the constructor has set m_Activity.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dalrovel.sdk.XlWebDataAsynTask.OnLoginTaskListener;
import com.dalrovel.sdk.XlWebDataAsynTask.eMethodType;
import com.dalrovel.sdk.ibridge.Firebase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XlAccountAPI
{
	/**
	 * Only logged by the constructor; it is not sent with any request built here.
	 */
	public final static String VERSION = "2.5.6";
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult acts only on LOGIN, LOGINED
	 * and the three FIRSTVIEW codes; results for the others are ignored there.
	 */
	public final static int LOGIN_REQUEST_CODE = 6001;
	public final static int CREATE_REQUEST_CODE = 6002;
	public final static int RESULT_REQUEST_CODE = 6003;
	public final static int FASTIN_REQUEST_CODE = 6004;
	public final static int LINK_REQUEST_CODE = 6005;
	public final static int LOGINED_REQUEST_CODE = 6006;
    public final static int DEPOSITE_REQUEST_CODE = 6007;
    public final static int WEBVIEW_REQUEST_CODE = 6008;
    public final static int FIRSTVIEW_REQUEST_CODE = 6009;
    public final static int FIRSTVIEW_PATCHED_REQUEST_CODE = 6010;
    public final static int FIRSTVIEW_LOGINED_REQUEST_CODE = 6011;
    public final static int FB_SHARE_REQUEST_CODE = 6012;

	/**
	 * Result codes for OnLoginProcessListener; the code in this class only ever reports
	 * LOGIN_SUCCEEDED.
	 */
	public final static int LOGIN_FAIL = -1;
	public final static int LOGIN_SUCCEEDED = 0;
	
	/**
	 * Codes handed to OnLifeCycleListener through notifyOnLifeCycleListener.
	 */
	public final static int LC_CREATE = 1;
	public final static int LC_START = 2;
	public final static int LC_RESTART = 3;
	public final static int LC_RESUME = 4;
	public final static int LC_PAUSE = 5;
	public final static int LC_STOP = 6;
	public final static int LC_DESTROY = 7;
	
	/**
	 * InitLoginStatus picks one of these from the stored credentials, and Login and AutoLogin
	 * branch on it.
	 */
	public final static int LOGIN_STATUS_UNLOGIN = 0;
    public final static int LOGIN_STATUS_FASTLOGIN = 1;
    public final static int LOGIN_STATUS_ACCOUNTLOGIN = 2;
    
    /**
     * Event names delivered through OnEventListener. logout_finish comes with no parameters,
     * firstview_finish with the group and a close command, and the webpay and iap events with the
     * raw server response string.
     */
    public final static String EVENTCALL_LOGOUT_FINISH = "logout_finish";
    public final static String EVENTCALL_FIRSTVIEW_FINISH = "firstview_finish";
    public final static String EVENTCALL_WEBPAY_SUCCESS = "webpay_success";
    public final static String EVENTCALL_WEBPAY_FAIL = "webpay_fail";
    public final static String EVENTCALL_WEBPAY_CHECK_RECEIPT = "webpay_check_receipt";
    public final static String EVENTCALL_IAP_PAY_CHECK_RESULT = "iap_pay_check_result";
    public final static String EVENTCALL_LOGIN_CANCEL = "login_cancel";
    public final static String EVENTCALL_XPAY_GAEVENT = "xpay_ga_event";
	
	/**
	 * Holds the most recently constructed instance. Static code reaches the listeners through it,
	 * so listeners registered on an earlier instance no longer receive callbacks.
	 */
	static XlAccountAPI m_Inst = null;
	public static ViewGroup m_ParentView = null;
	/**
	 * Shared context for every request and SharedPreferences helper; it stays null until the
	 * constructor runs.
	 */
	static Activity m_Activity;
	static String m_kAppid = "";
	static String m_kChannel = "";
	static String m_kCharid = "";
	static String m_kWorldid = "";
	static String m_kWorldName = "";
	/**
	 * Used only inside getHashKey to compute the hashkey; it is never placed in a URL itself.
	 */
	static String m_kSecretkey = "";
	static int m_nSubmittal = 0;
	/**
	 * Becomes 1 only when the xlpaycheck_mode resource is exactly "1"; otherwise it stays 0.
	 */
	static int m_nPayCheckMode = 0;
	static int m_nLoginState;
	static String m_Token = "";
	static String m_ShowAgeList = "";
    static String m_DefaultServer = "";
    /**
     * Set while a login screen is open or an auto-login request is in flight. It is cleared by
     * onActivityResult or by the auto-login callback, and it stops Login and AutoLogin from
     * starting a second screen or request.
     */
    static boolean m_bIsOnLogin = false;
    /**
     * Already URL-encoded by the constructor, so MakeURLContent appends it without encoding it
     * again.
     */
    static public String kDeviceModel;
    static public String kPlatform_ver;
    /**
     * Default endpoint; SetAppid replaces it whenever the configured URL is non-empty.
     */
    static String kBaseURL = "https://mapi.x-legend.com.tw/api/xl_api.php";
    static String m_kPlatform = "Android";
    
	static final String TAG = "XlAccountAPI";
	static final String m_kMethodid = "mobile";
	/**
	 * The indexes must match the METHOD_* constants below. MakeURLContent prefixes each entry with
	 * "mobile.", so METHOD_LOGIN (3) produces method=mobile.account_login.
	 */
	static final String kMethod[] = {
			"create_account", "create_account_quickly", "create_account_mapping",
			"account_login", "social_login", "fold", "redir", "push_token",
			"social_mapping", "pay_prepare", "pay_success", "pay_unfinish", "pay_check"
		};
    public static final int METHOD_CREATE_ACCOUNT = 0;
    public static final int METHOD_CREATE_ACCOUNT_QUICKLY = 1;
    public static final int METHOD_MAPPING = 2;
    public static final int METHOD_LOGIN = 3;
    public static final int METHOD_SOCIAL_LOGIN = 4;
    public static final int METHOD_FOLD = 5;
    public static final int METHOD_REDIR = 6;
    public static final int METHOD_PUSHTOKEN = 7;
    public static final int METHOD_SOCIAL_MAPPING = 8;
    public static final int METHOD_PAY_PREPARE = 9;
    public static final int METHOD_PAY_SUCCESS = 10;
    public static final int METHOD_PAY_UNFINISH = 11;
    public static final int METHOD_PAY_CHECK = 12;
	
    /**
     * The indexes must match the METHOD_ARGMENT_* constants below; for example
     * METHOD_ARGMENT_KEY_ACCOUNT (1) becomes the query key "mid". Reordering either list changes
     * every request.
     */
    static final String kArgKeys[] = {
    	"id", "mid", "pwd", "new_pwd", "provider", "fbid", "accesstoken", "target",
    	"token", "aid", "sid", "cid", "socialid", "payment", "level", "authtime", "productId",	"packageName", "ppv1", "orderkey", "apiversion"
		};
	public static final int METHOD_ARGMENT_KEY_ID = 0;
	public static final int METHOD_ARGMENT_KEY_ACCOUNT = 1;
	public static final int METHOD_ARGMENT_KEY_PASSWORD = 2;
	public static final int METHOD_ARGMENT_KEY_NEW_PASSWORD = 3;
	public static final int METHOD_ARGMENT_KEY_SOCIAL_PLATFORM = 4;
	public static final int METHOD_ARGMENT_KEY_FB_ID = 5;
	public static final int METHOD_ARGMENT_KEY_SOCIAL_TOKEN = 6;
	public static final int METHOD_ARGMENT_TARGET = 7;
	public static final int METHOD_ARGMENT_TOKEN = 8;
	public static final int METHOD_ARGMENT_ACCOUNTID = 9;
	public static final int METHOD_ARGMENT_SERVERID = 10;
	public static final int METHOD_ARGMENT_CHARACTERID = 11;
	public static final int METHOD_ARGMENT_KEY_SOCIAL_ID = 12;
    public static final int METHOD_ARGMENT_KEY_PAYMENT = 13;
    public static final int METHOD_ARGMENT_KEY_LEVEL = 14;
    public static final int METHOD_ARGMENT_KEY_AUTHTIME = 15;
    public static final int METHOD_ARGMENT_KEY_PRODUCTID = 16;
    public static final int METHOD_ARGMENT_KEY_PACKNAME = 17;
    public static final int METHOD_ARGMENT_KEY_PPV1 = 18;
    public static final int METHOD_ARGMENT_KEY_ORDERKEY = 19;
    public static final int METHOD_ARGMENT_KEY_APIVERSION = 20;

    static public final int CREATE_STATUS_ACCOUNT = 0;
    static public final int CREATE_STATUS_FACEBOOK = 1;
    static public final int CREATE_STATUS_ID = 2;
    static public final int CREATE_STATUS_GOOGLEPLUS = 3;
    static public final int CREATE_STATUS_TWITTER = 4;
    
    /**
     * Values passed as the target argument of getMobileRedirUrl.
     */
    public final static	String METHOD_REDIR_TARGET_FB = "fb";
    public final static	String METHOD_REDIR_TARGET_NEWS = "news";
    public final static	String METHOD_REDIR_TARGET_PRIZE = "prize";
    public final static	String METHOD_REDIR_TARGET_CS = "cs";
    public final static	String METHOD_REDIR_TARGET_LOBI = "lobi";
    public final static	String METHOD_REDIR_TARGET_TWITTER = "twitter";
    public final static	String METHOD_REDIR_TARGET_XPAY = "xpay";
    public final static	String METHOD_REDIR_TARGET_AGREEMENT = "agreement";
    public final static	String METHOD_REDIR_TARGET_PAYRULE = "payrule";
    public final static	String METHOD_REDIR_TARGET_LICENSE = "license";
    public final static	String METHOD_REDIR_TARGET_PAYMENT = "payment";
    public final static	String METHOD_REDIR_TARGET_REPORT = "report";
    public final static	String METHOD_REDIR_TARGET_WEB = "web";

	
	/**
	 * Preference file and keys. ClearAccountData wipes the whole file, so the advertising ID and
	 * the open-app flag are removed along with the credentials.
	 */
	static final String STORE_NAME = "xl_LoginSDK_Prefs";
	static final String USER_ID_KEY = "xlUserID";
	static final String USER_PASSWORD_KEY = "xlUserPassword";
	static final String USER_ACCOUNT_KEY = "xlUserAccount";
	static final String USER_ADID_KEY = "xlADID";
	static final String USER_OPEN_APP = "xlUserOpenApp";
	
	public interface OnLoginProcessListener 
	{
		abstract void onCompleted(int _nResult);
	}
	
	public interface OnLifeCycleListener 
	{
		abstract void onCompleted(int _nResult);
	}
	
	public interface OnRegiserProcessListener 
	{
		abstract void onCompleted(int _nResult);
	}
    
    /**
     * The number and meaning of the parameters depend on the event name; see the EVENTCALL_*
     * constants.
     */
    public interface OnEventListener
    {
        abstract void onEventCall(String _kEventName, Object... _objParams);
    }

    OnLoginProcessListener m_OnLoginProcessListener;
    OnLifeCycleListener m_OnLifeCycleListener;
    OnRegiserProcessListener m_OnRegiserProcessListener;
    /**
     * Every notify method is a no-op while its listener is unset.
     */
    OnEventListener m_OnEventListener = null;

//=========================================================================================
// WebSite API For SDK
//=========================================================================================
	public static void MakeArg(Map<String, String> _kArgs, int _nArgKey, String _kArgValue)
	{
		// An index outside kArgKeys throws ArrayIndexOutOfBoundsException. Adding the same key
		// twice keeps only the later value.
		_kArgs.put(kArgKeys[_nArgKey], _kArgValue);
	}
	
	public static String MakeURL(int _nMethod, Map<String, String> _kArgs)
	{
		// With no activity the result is "", and callers still hand that empty URL to their task.
		if (m_Activity == null) 
			return "";
			
		// kBaseURL is read at call time, so SetAppid must already have run for a configured URL to
		// apply.
		String kURL = kBaseURL;
		kURL += "?";
		kURL += MakeURLContent(_nMethod, _kArgs);
		return kURL;
	}
	
	public static String MakeURLContent(int _nMethod, Map<String, String> _kArgs)
	{
		if (m_Activity == null) return "";
			
		String kURL = "";
			
		// 放入所有需要之資料結構
		kURL += "appid=" + m_kAppid;
		// The hashkey covers only appid, method and rp_data_type, in that order, e.g.
		// "appid=A&method=mobile.redir&rp_data_type=json". Every field appended after it,
		// including the dynamic arguments, is outside the hash.
		kURL += "&method=" + m_kMethodid + "." + kMethod[_nMethod];
		kURL += "&rp_data_type=json";
		kURL += "&hashkey=" + getHashKey(kURL);
		
		// UTF-8 support is required on every Java platform, so this catch is not expected to run.
		// If it did, the whole deviceid field would be left out.
		try {
			kURL += "&deviceid=" + URLEncoder.encode(XlUtil.getDeviceID(m_Activity), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		kURL += "&appchannel=" + m_kChannel;
		kURL += "&submittal=" + m_nSubmittal;
		kURL += "&platform=" + m_kPlatform;
		// If encoding failed in the constructor, these fields are null and the literal text null
		// is appended.
		kURL += "&hardware=" + kDeviceModel;
        kURL += "&platform_ver=" + kPlatform_ver;
		
		// Any failure to read the package version leaves appver out of the URL.
		try
		{
			PackageManager manager = m_Activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(m_Activity.getPackageName(), 0);
			String verName = info.versionName;
			kURL += "&appver=" + verName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 需動態放入的資料
		if (_kArgs != null)
		{
			// HashMap iteration order is unspecified, so the argument order in the URL can vary.
			// String.valueOf turns a null value into the text "null".
			for(String kKey : _kArgs.keySet())
			{
				kURL += "&" + kKey + "=";
				try {
					kURL += URLEncoder.encode(String.valueOf(_kArgs.get(kKey)), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
		}		
		return kURL;
	}
	
	/**
	 * Builds a redir request with the target plus the stored account id and the current world id,
	 * character id and token. Values that were never set are sent empty.
	 */
	public static String getMobileRedirUrl(String _kTarget)
	{
		Map<String, String> kArgments = new HashMap<String, String>();
		MakeArg(kArgments, METHOD_ARGMENT_TARGET, _kTarget);
		MakeArg(kArgments, METHOD_ARGMENT_ACCOUNTID, GetUserID());
		MakeArg(kArgments, METHOD_ARGMENT_SERVERID, GetWorldid());
		MakeArg(kArgments, METHOD_ARGMENT_CHARACTERID, GetCharid());
		MakeArg(kArgments, METHOD_ARGMENT_TOKEN, GetToken());
		String kRedirUrl = MakeURL(METHOD_REDIR, kArgments);
		return  kRedirUrl;
	}

	/**
	 * The extra query string is appended with no separator and no encoding, so the caller passes
	 * it already encoded and starting with "&", e.g. "&lang=en".
	 */
	public static String getMobileRedirUrl(String _kTarget, String _kQueryString)
	{
		String kUrl = getMobileRedirUrl(_kTarget);
		kUrl += _kQueryString ;
		return kUrl;
	}
	
	static String getHashKey(String _qs)
	{
		// The digest is XlUtil.getMD5 of the query prefix followed by "&secret=" and the key. The
		// server can only match it if the prefix order in MakeURLContent stays the same.
		_qs += "&secret=" + m_kSecretkey;
		return XlUtil.getMD5(_qs);
	}

//=========================================================================================
// Layer Base
//=========================================================================================
	public void setOnLoginProcessListener (OnLoginProcessListener _onLoginProcessListener)
	{
		m_OnLoginProcessListener = _onLoginProcessListener;
	}

	/**
	 * Does nothing at all when no listener is set. Otherwise it records the user ID with
	 * XlFileHandler and Firebase.sendRegistrationToServer before reporting the result.
	 */
	void notifyOnLoginProcessListener(int _nResult)
	{
		if (this.m_OnLoginProcessListener != null)
		{
            XlFileHandler.setLoginAccountID(XlAccountAPI.GetUserID());
            Firebase.sendRegistrationToServer(XlAccountAPI.GetUserID());
            m_OnLoginProcessListener.onCompleted(_nResult);
		}
	}
	
	public void setOnLifeCycleListener (OnLifeCycleListener _onLifeCycleListener)
	{
		m_OnLifeCycleListener = _onLifeCycleListener;
	}
	
	/**
	 * No-op without a registered lifecycle listener.
	 */
	void notifyOnLifeCycleListener(int _nResult)
	{
		if (m_OnLifeCycleListener != null)
		{
			m_OnLifeCycleListener.onCompleted(_nResult);
		}
	}

	public void setOnRegiserProcessListener (OnRegiserProcessListener _onRegiserProcessListener)
	{
		m_OnRegiserProcessListener = _onRegiserProcessListener;
	}
	
	void notifyOnRegiserProcessListener(int _nResult)
	{
		if (m_OnRegiserProcessListener != null)
		{
			m_OnRegiserProcessListener.onCompleted(_nResult);
		}
	}

	public void setOnEventListener (OnEventListener _onEventListener)
	{
		m_OnEventListener = _onEventListener;
	}
	
	/**
	 * The varargs are forwarded unchanged; no listener means the event is dropped.
	 */
	void notifyOnEventListener(String _kEventName, Object... _objParams)
	{
		if (m_OnEventListener != null)
		{
			m_OnEventListener.onEventCall(_kEventName, _objParams);
		}
	}

//=========================================================================================
// API Main
//=========================================================================================
	public XlAccountAPI(Activity _ac)
    {
		// These static fields are assigned first because SetAppid, retrieveAdvertisingID and
		// InitLoginStatus below all read m_Activity.
		m_Activity = _ac;
		m_Inst = this;
        try {
            kDeviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
            kPlatform_ver = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG,"deviceModel: "+ kDeviceModel);
        Log.d(TAG,"Version: "+ VERSION);
        Log.d(TAG,"TimeZone: "+ XlUtil.getTimeZone());
        Log.d(TAG,"Store Channel: " + XlUtil.getMetaDataFromApplication(_ac,"CHANNEL"));
		// Unlike the optional resources below, these three are looked up without a zero check, so
		// the app must define xlogin_appid, xlogin_url and xlogin_channel.
		String xlogin_appid = _ac.getResources().getString(XlUtil.GetResourseIdByName(_ac, "string", "xlogin_appid"));
		String xlogin_apiurl = _ac.getResources().getString(XlUtil.GetResourseIdByName(_ac, "string", "xlogin_url"));
		// An empty xlogin_url keeps the default base URL.
		SetAppid(xlogin_appid, xlogin_apiurl);
		String xlChannel = _ac.getResources().getString(XlUtil.GetResourseIdByName(_ac, "string", "xlogin_channel"));
		SetChannel(xlChannel);
		int secretkeyid = XlUtil.GetResourseIdByName(_ac, "string", "xlogin_secretkey");
		if (secretkeyid != 0) m_kSecretkey = _ac.getResources().getString(secretkeyid);
		int debugid = XlUtil.GetResourseIdByName(_ac, "string", "xldebug");
		// Both xldebug and xlogin_secretkey are optional; a missing resource leaves the current
		// value unchanged.
		if (debugid != 0) {
			String IsDebug = _ac.getResources().getString(debugid);
			if (IsDebug.contentEquals("1")) XlUtil.DEBUG_LOG = true;
		}
		Log.d(TAG,"DEBUG_LOG : " + XlUtil.DEBUG_LOG);

		int paymodeid = XlUtil.GetResourseIdByName(_ac, "string", "xlpaycheck_mode");
		if (paymodeid != 0) {
			String kMode = _ac.getResources().getString(paymodeid);
			if (kMode.contentEquals("1")) m_nPayCheckMode = 1;
		}
		Log.d(TAG,"IAP PayCheckMode : " + m_nPayCheckMode);

        // Without Google Play services no ID is fetched, and GetADID returns its default "0".
        if (XlUtil.hasGooglePlayServices(m_Activity))
		    retrieveAdvertisingID(m_Activity);
        // Open Assets path first.
		XlFileHandler.setAssetManager(_ac, "");
		// Runs last because it reads the stored credentials through m_Activity.
		InitLoginStatus();
    }

	private void InitLoginStatus()
	{
		// An account name plus password takes precedence as ACCOUNTLOGIN, and a user ID plus
		// password gives FASTLOGIN. Without a stored password the status is always UNLOGIN.
		if ( GetUserName().length() > 0 &&  GetUserPassword().length() > 0)
			SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
		else if ( GetUserID().length() > 0 &&  GetUserPassword().length() > 0)
			SetLoginStatus(XlAccountAPI.LOGIN_STATUS_FASTLOGIN);
		else
			SetLoginStatus(XlAccountAPI.LOGIN_STATUS_UNLOGIN);
	}

    public static int GetPayCheckMode()
	{
		return m_nPayCheckMode;
	}

	public void SetAppid(String _kAppid, String _kAPIUrl)
	{
		m_kAppid = _kAppid;
		if (!_kAPIUrl.isEmpty())
			kBaseURL = _kAPIUrl;
	}

	public static String GetAppid()
	{
		return  m_kAppid;
	}

	public void SetSubmittal(int _nSubmittal)
	{
		// Sent as the submittal field in every URL built afterwards.
		m_nSubmittal = _nSubmittal;
		Log.d(TAG, "SetSubmittal " + m_nSubmittal);
	}

	public void SetChannel(String _kChannel)
	{
		m_kChannel = _kChannel;
	}

	public static String GetChannel()
	{
		return  m_kChannel;
	}
	
	public void SetCharid(String _kCharid)
	{
		m_kCharid = _kCharid;
	}
	
	public static String GetCharid()
	{
		return  m_kCharid;
	}

	public void SetWorldid(String _kWorldid)
	{
		m_kWorldid = _kWorldid;
	}

	public static String GetWorldid()
	{
		return  m_kWorldid;
	}

	public void SetWorldName(String _kWorldName)
	{
		m_kWorldName = _kWorldName;
	}

	public static String GetWorldName()
	{
		return  m_kWorldName;
	}

	public static String GetToken()
	{
		return  m_Token;
	}
	
	public static void SetToken(String _kToken)
	{
		// getMobileRedirUrl reads this value as the token argument.
		m_Token = _kToken;
	}
	
	public static void SetLoginStatus(int _status)
	{
		m_nLoginState = _status;
	}
	
	public static int GetLoginStatus()
	{
		return  m_nLoginState;
	}

	public static void SetShowAgeList(String _kShow)
	{
		m_ShowAgeList = _kShow;
		Log.d(TAG, "SetShowAgeList " + m_ShowAgeList);
	}

	public static int IsShowAgeList()
	{
		int nShow = 0;
		try {
			// A value such as "1" yields 1; an empty or non-numeric value is logged and yields 0.
			nShow = Integer.parseInt(m_ShowAgeList);
		} catch (NumberFormatException e) {
			Log.e(TAG, e.getMessage());
		}
		return nShow;
	}

    public static void SetDefaultServer(String _kData)
    {
        m_DefaultServer = _kData;
    }

    public static String GetDefaultServer()
    {
        return m_DefaultServer;
    }

	public boolean IsBindingAccount()
	{
		// Only a stored account name counts as bound; a fast-login user ID on its own does not.
		return (GetUserName().length() > 0);
	}

	public static void Login()
	{
		if (m_Activity == null)
			return;

        // Without an app id no screen opens and m_bIsOnLogin stays false, so a later call can
        // retry.
        if (m_kAppid.isEmpty())
        {
            Log.d(TAG,"AppID is empty");
            return;
        }

        if (m_bIsOnLogin)
        {
            Log.d(TAG,"login view is show!");
            return;
        }

        Intent intent = null;
		// Both logged-in statuses open XlLoginedActivity under LOGINED_REQUEST_CODE, and only the
		// unlogged status opens XlStartupActivity. The host must forward the result to
		// onActivityResult, or m_bIsOnLogin never clears.
		if (GetLoginStatus() == LOGIN_STATUS_ACCOUNTLOGIN) {
			intent = new Intent(m_Activity.getApplicationContext(),
					XlLoginedActivity.class);
			m_Activity.startActivityForResult(intent, XlAccountAPI.LOGINED_REQUEST_CODE);
		} else if (GetLoginStatus() == LOGIN_STATUS_FASTLOGIN) {
			intent = new Intent(m_Activity.getApplicationContext(),
					XlLoginedActivity.class);
			m_Activity.startActivityForResult(intent, XlAccountAPI.LOGINED_REQUEST_CODE);
		} else {
			intent = new Intent(m_Activity.getApplicationContext(),
					XlStartupActivity.class);
			m_Activity.startActivityForResult(intent,
					XlAccountAPI.LOGIN_REQUEST_CODE);
		}
		XlHttpLog.OnEventLog(XlHttpLog.EVENT_SHOW_LOGIN_VIEW, null);
        // Set only after the screen has been launched, so an early return above leaves later
        // logins possible.
        m_bIsOnLogin = true;
	}
	
	public void AutoLogin()
	{
        if (m_bIsOnLogin)
            return;

		// ACCOUNTLOGIN sends the account name and password, and FASTLOGIN sends the user ID and
		// password, both to account_login. Any other status falls back to the Login screen.
		if (GetLoginStatus() == LOGIN_STATUS_ACCOUNTLOGIN)
		{
			Map<String, String> kArgments = new HashMap<String, String>();
			MakeArg(kArgments, METHOD_ARGMENT_KEY_ACCOUNT, GetUserName());
            // Set before the request starts, so a second AutoLogin call returns early until the
            // callback runs.
            m_bIsOnLogin = true;
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PASSWORD, GetUserPassword());
			String Url = MakeURL(METHOD_LOGIN, kArgments);
			XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity);
			task.setOnLoginTaskListener(new OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {
                    // Cleared on every response, including errors, so the error paths below can
                    // call Login again.
                    m_bIsOnLogin = false;
					boolean bResult = false;
                    String kStatus = "-1";
                    JSONObject jsonObj = null;
					Log.i(TAG, "Result: " + _Result);
					// Success needs status "1" and all five data fields. A missing field throws
					// and counts as failure, but fields saved before it (e.g. id) stay stored.
					if (_Result != null && _Result.length() != 0) {
						try {
                            jsonObj = new JSONObject(_Result);
                            kStatus = jsonObj.getString("status");
                            if (kStatus.equals("1")) {
								// The data value is reparsed from its string form into its own
								// JSONObject.
								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
								SaveUserID(subObj.getString("id"));
								SaveUserName(subObj.getString("account_name"));
								SetToken(subObj.getString("token"));
								SetShowAgeList(subObj.getString("age_list"));
								SetDefaultServer(subObj.getString("default_server"));
								bResult = true;
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (bResult) {
						if (m_Inst != null)
							m_Inst.notifyOnLoginProcessListener(LOGIN_SUCCEEDED);
					} else
                    {
                        // Status -11031 during account login reopens the Login screen instead of
                        // showing a dialog. Every other failure, including an empty response
                        // (which keeps status "-1"), shows the error dialog.
                        if (GetLoginStatus() == LOGIN_STATUS_ACCOUNTLOGIN
                                && kStatus.equals("-11031"))
                        {
                            Log.d(TAG, "Auto Login Change Password Exception! re-login.");
                            Login();
                        }
                        else
                        {
                            showAPIConnectionErrDialog(m_Activity, kStatus, jsonObj);
                        }
					}
				}
			});

			// The listener runs when the task completes, not before execute returns.
			task.execute(Url);
		} 
		else if (GetLoginStatus() == LOGIN_STATUS_FASTLOGIN)
		{
			Map<String, String> kArgments = new HashMap<String, String>();
			MakeArg(kArgments, METHOD_ARGMENT_KEY_ID, GetUserID());
            m_bIsOnLogin = true;
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PASSWORD, GetUserPassword());
			String Url = MakeURL(METHOD_LOGIN, kArgments);
			XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity);
			task.setOnLoginTaskListener(new OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {
                    m_bIsOnLogin = false;
                    boolean bResult = false;
					String kStatus = "-1";
					JSONObject jsonObj = null;
					Log.i(TAG, "Result: " + _Result);
					if (_Result != null && _Result.length() != 0) {
						try {
							jsonObj = new JSONObject(_Result);
							kStatus = jsonObj.getString("status");
							if (kStatus.equals("1")) {
								JSONObject subObj = new JSONObject(
										jsonObj.getString("data"));
								SaveUserID(subObj.getString("id"));
								SaveUserName(subObj.getString("account_name"));
								SetToken(subObj.getString("token"));
								SetShowAgeList(subObj.getString("age_list"));
								SetDefaultServer(subObj
										.getString("default_server"));
								bResult = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (bResult) {
						if (m_Inst != null)
							m_Inst.notifyOnLoginProcessListener(LOGIN_SUCCEEDED);
					} else 
                    {
                        // Handled the same way as the account branch above.
                        if (GetLoginStatus() == LOGIN_STATUS_ACCOUNTLOGIN
                                && kStatus.equals("-11031"))
                        {
                            Log.d(TAG, "Auto Login Change Password Exception! re-login.");
                            Login();
                        }
                        else
                        {
                            showAPIConnectionErrDialog(m_Activity, kStatus, jsonObj);
                        }
                    }
				}
			});

			task.execute(Url);
		}
		else
		{
			Login();
		}
	}
	
	public static void Logout()
	{
		// Clears every stored preference, resets the status to UNLOGIN and fires logout_finish.
		ClearAccountData();
	}

	public static void showAPIConnectionErrDialog(Activity _kParentAc, String _kErrMsgID) {
		showAPIConnectionErrDialog(_kParentAc, _kErrMsgID, null, false);
	}

    public static void showAPIConnectionErrDialog(Activity _kParentAc, String _kErrMsgID, JSONObject jsonObj) {
		showAPIConnectionErrDialog(_kParentAc, _kErrMsgID, jsonObj, false);
	}

    /**
     * Maps the server status to a string resource named x_rescode_err_ followed by the digits;
     * unknown codes keep the x_rescode_err_1 message.
     */
    public static void showAPIConnectionErrDialog(Activity _kParentAc, final String _kErrMsgID, final JSONObject jsonObj, final boolean _bFinishActivity) {
        if (_kParentAc == null) return;
        String errorMsgID = "x_rescode_err_1";

        String kSpecialErrMsg = "";
        String kSpecialErrUrl = "";
        try
        {
            // For -10901 and -10902 the message comes from the response's errmsg, and -10902 also
            // reads openurl. With a null jsonObj the exception is caught and the message stays
            // empty.
            if ( _kErrMsgID.equals("-10901") ) {
                kSpecialErrMsg = jsonObj.getString("errmsg");
            } else if ( _kErrMsgID.equals("-10902") ) {
                kSpecialErrMsg = jsonObj.getString("errmsg");
                kSpecialErrUrl = jsonObj.getString("openurl");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (_kErrMsgID) {
            case "-1":
                errorMsgID = "x_rescode_err_1";
                break;
            case "-10001":
                errorMsgID = "x_rescode_err_10001";
                break;
            case "-10901":
                errorMsgID = "x_rescode_err_10901";
                break;
            case "-10902":
                errorMsgID = "x_rescode_err_10902";
                break;
            case "-10999":
                errorMsgID = "x_rescode_err_10999";
                break;
            case "-11001":
                errorMsgID = "x_rescode_err_11001";
                break;
            case "-11002":
                errorMsgID = "x_rescode_err_11002";
                break;
            case "-11011":
                errorMsgID = "x_rescode_err_11011";
                break;
            case "-11012":
                errorMsgID = "x_rescode_err_11012";
                break;
            case "-11013":
                errorMsgID = "x_rescode_err_11013";
                break;
            case "-11021":
                errorMsgID = "x_rescode_err_11021";
                break;
            case "-11022":
                errorMsgID = "x_rescode_err_11022";
                break;
            case "-11023":
                errorMsgID = "x_rescode_err_11023";
                break;
            case "-11024":
                errorMsgID = "x_rescode_err_11024";
                break;
            case "-11031":
                errorMsgID = "x_rescode_err_11031";
                break;
            case "-11032":
                errorMsgID = "x_rescode_err_11032";
                break;
            case "-11033":
                errorMsgID = "x_rescode_err_11033";
                break;
            case "-11034":
                errorMsgID = "x_rescode_err_11034";
                break;
            case "-11035":
                errorMsgID = "x_rescode_err_11035";
                break;
            case "-11061":
                errorMsgID = "x_rescode_err_11061";
                break;
            case "-11062":
                errorMsgID = "x_rescode_err_11062";
                break;
            case "-11071":
                errorMsgID = "x_rescode_err_11071";
                break;
            case "-11072":
                errorMsgID = "x_rescode_err_11072";
                break;
            case "-11073":
                errorMsgID = "x_rescode_err_11073";
                break;
            case "-11074":
                errorMsgID = "x_rescode_err_11074";
                break;
            case "-11075":
                errorMsgID = "x_rescode_err_11075";
                break;
            case "-11076":
                errorMsgID = "x_rescode_err_11076";
                break;
            case "-11077":
                errorMsgID = "x_rescode_err_11077";
                break;
            case "-11078":
                errorMsgID = "x_rescode_err_11078";
                break;
            case "-11079":
                errorMsgID = "x_rescode_err_11079";
                break;
            default:
                break;
        }
        // The resource is looked up even for the two special codes and then replaced by the server
        // text.
        String msg = _kParentAc.getResources().getString(XlUtil.GetResourseIdByName(_kParentAc, "string", errorMsgID));
        if ( _kErrMsgID.equals("-10901") || _kErrMsgID.equals("-10902")){
            msg = kSpecialErrMsg;
        }
        final String fkSpecialErrUrl = kSpecialErrUrl;
        // When the parent activity is finishing, no dialog is shown and the error is dropped.
        if ( !_kParentAc.isFinishing() ) {
            XlUtil.GetDialog(_kParentAc, "", msg).setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // On OK, -10902 opens the server URL in a viewer if one was given. -11035 logs
                    // out, optionally finishes the parent, and reopens Login, which now shows the
                    // startup screen. Every other code just dismisses.
                    switch (_kErrMsgID)
                    {
                        case "-10902":
                            if ( !fkSpecialErrUrl.isEmpty() )
                            {
                                _kParentAc.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fkSpecialErrUrl)));
                            }
                            break;
                        case "-11035":
                        	XlAccountAPI.Logout();
                            if (_bFinishActivity)
                            	_kParentAc.finish();
                            XlAccountAPI.Login();
                    }
                }
            }).show();
        }
    }
	
	public void OnWebPayStart(String _url)
	{
		// Only opens the deposit web activity with the given URL.
		OpenDeposite(_url);
	}
	
	public void OnWebPayFinish()
	{
		if (m_Activity == null) return;

		// Reports pay_success with the user ID and the order key held by XlWebPayData; the
		// response is only logged.
		Map<String, String> kArgments = new HashMap<String, String>();
		MakeArg(kArgments, METHOD_ARGMENT_KEY_ID, GetUserID());
		MakeArg(kArgments, METHOD_ARGMENT_KEY_ORDERKEY, XlWebPayData.getInst().m_xlOrderKey);
		String Url = MakeURL(METHOD_PAY_SUCCESS, kArgments);
		Log.i(TAG, Url);
		XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity);
		task.setOnLoginTaskListener(new OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				Log.i(TAG, "OnWebPayFinish Result: " + _Result);
			}
		});

		task.execute(Url);
	}
	
	public void OnWebPayRetry()
	{
		if (m_Activity == null) return;

		// Asks pay_unfinish for this account and world. The response goes to
		// XlWebPayData.getReceiptData and is then forwarded as webpay_success, whatever it
		// contains.
		Map<String, String> kArgments = new HashMap<String, String>();
		MakeArg(kArgments, METHOD_ARGMENT_ACCOUNTID, GetUserID());
		MakeArg(kArgments, METHOD_ARGMENT_SERVERID, GetWorldid());
		String Url = MakeURL(METHOD_PAY_UNFINISH, kArgments);
		Log.i(TAG, Url);
		XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity);
		task.setOnLoginTaskListener(new OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				Log.i(TAG, "OnWebPayRetry Result: " + _Result);
				XlWebPayData.getInst().getReceiptData(_Result);
                notifyOnEventListener(EVENTCALL_WEBPAY_SUCCESS, _Result);
			}
		});

		task.execute(Url);
	}
	
	public void OnWebPayVerify()
	{
		if (m_Activity == null) return;
		
        // The POST goes to the bare base URL, and the signed parameters travel in the body
        // instead.
        String kURL = kBaseURL;
        Log.d(TAG, "OnWebPayVerify url: " + kURL);
		
		Map<String, String> kArgments = new HashMap<String, String>();
		MakeArg(kArgments, METHOD_ARGMENT_KEY_PAYMENT, XlWebPayData.getInst().m_xlPayment);
		MakeArg(kArgments, METHOD_ARGMENT_KEY_ID, GetUserID());
		MakeArg(kArgments, METHOD_ARGMENT_CHARACTERID, GetCharid());
		MakeArg(kArgments, METHOD_ARGMENT_SERVERID, GetWorldid());
		MakeArg(kArgments, METHOD_ARGMENT_KEY_LEVEL,  XlWebPayData.getInst().m_xlChLevel);
		MakeArg(kArgments, METHOD_ARGMENT_KEY_AUTHTIME,  XlUtil.getTimeStamp());
		MakeArg(kArgments, METHOD_ARGMENT_KEY_PRODUCTID,  XlWebPayData.getInst().m_xlProductId);
        MakeArg(kArgments, METHOD_ARGMENT_KEY_PACKNAME,  m_Activity.getPackageName());

        // The order fields are appended after MakeURLContent under literal keys, so they are
        // outside the hashkey.
        String postContent = MakeURLContent(METHOD_PAY_CHECK, kArgments);
        try {
            // All four XlWebPayData fields must be non-null, because URLEncoder.encode rejects
            // null and only the encoding exception is caught.
            postContent += "&orderId=" + URLEncoder.encode(XlWebPayData.getInst().m_xlOrderId, "utf-8");
            postContent += "&order_key=" + URLEncoder.encode(XlWebPayData.getInst().m_xlOrderKey, "utf-8");
            postContent += "&payload=" + URLEncoder.encode(XlWebPayData.getInst().m_xlPayload, "utf-8");
            postContent += "&receipt-data=" + URLEncoder.encode(XlWebPayData.getInst().m_xlReceipt, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "OnWebPayVerify postContent: " + postContent);
		
		// The constructor flags are passed as they stand; the response goes to the listener
		// unchanged.
		XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity, eMethodType.Java_Post, true);
		task.setOnLoginTaskListener(new OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				Log.i(TAG, "OnWebPayVerify Result: " + _Result);
                notifyOnEventListener(EVENTCALL_WEBPAY_CHECK_RECEIPT, _Result);
			}
		});

		task.execute(kURL, postContent);
	}

    public void OnIAPPayCheck(String _kReceipt, String _kPayload, String _kCheckType)
    {
		if (m_Activity == null) return;

        String kURL = kBaseURL;
        Log.d(TAG, "OnIAPPayCheck url: " + kURL);

        try
        {
            String pid = "";
            String oid = "";
            String ptoken = "";
            // Check type "0" parses a purchase JSON from the receipt to fill productId, orderId
            // and purchaseToken. Type "1" leaves them empty and sends the whole receipt in a
            // receipt field below.
            if (_kReceipt.length() != 0 && _kCheckType.equals("0"))
			{
				// Drops any prefix before the first brace, e.g. "x={...}" becomes "{...}". A
				// receipt with no '{' makes substring(-1) throw, and that exception is not caught
				// here.
				_kReceipt = _kReceipt.substring(_kReceipt.indexOf('{'));
                JSONObject jsonObj = new JSONObject(_kReceipt);
                pid = jsonObj.getString("productId");
                oid = jsonObj.getString("orderId");
                ptoken = jsonObj.getString("purchaseToken");
            }

			Map<String, String> kArgments = new HashMap<String, String>();
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PAYMENT, "google");
			MakeArg(kArgments, METHOD_ARGMENT_KEY_ID, GetUserID());
			MakeArg(kArgments, METHOD_ARGMENT_CHARACTERID, GetCharid());
			MakeArg(kArgments, METHOD_ARGMENT_SERVERID, GetWorldid());
			// The level and the order_key below are always sent empty for this check.
			MakeArg(kArgments, METHOD_ARGMENT_KEY_LEVEL,  "");
			MakeArg(kArgments, METHOD_ARGMENT_KEY_AUTHTIME,  XlUtil.getTimeStamp());
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PRODUCTID,  pid);
			MakeArg(kArgments, METHOD_ARGMENT_KEY_PACKNAME,  m_Activity.getPackageName());

			String postContent = MakeURLContent(METHOD_PAY_CHECK, kArgments);
			postContent += "&orderId=" + URLEncoder.encode(oid, "utf-8");
			postContent += "&order_key=";
			postContent += "&payload=" + URLEncoder.encode(_kPayload, "utf-8");
			postContent += "&purchaseToken=" + URLEncoder.encode(ptoken, "utf-8");

			if (_kCheckType.equals("1"))
			{
				postContent += "&receipt=" + URLEncoder.encode(_kReceipt, "utf-8");
			}

			Log.d(TAG, "OnIAPPayCheck postContent: " + postContent);

			XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity, eMethodType.Java_Post, true);
			task.setOnLoginTaskListener(new OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {
					Log.i(TAG, "OnIAPPayCheck Result: " + _Result);
					notifyOnEventListener(EVENTCALL_IAP_PAY_CHECK_RESULT, _Result);
				}
			});

			task.execute(kURL, postContent);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
	}
	
	public void OpenDeposite(String _url)
	{
		if (m_Activity == null) return;
		
		Intent intent = new Intent(m_Activity.getApplicationContext(),
				XlDepositActivity.class);
		// The URL reaches the activity as the "weburl" extra, and the result returns under
		// DEPOSITE_REQUEST_CODE.
		intent.putExtra("weburl", _url);
		m_Activity.startActivityForResult(intent,
				XlAccountAPI.DEPOSITE_REQUEST_CODE);
	}

    public static void OpenWebView(String _url)
    {
        if (m_Activity == null) return;

        Intent intent = new Intent(m_Activity.getApplicationContext(),
                XlWebViewActivity.class);
        intent.putExtra("weburl", _url);
        m_Activity.startActivityForResult(intent,
                XlAccountAPI.WEBVIEW_REQUEST_CODE);
    }

    public void OpenFirstViewActivity(final String _kGroup)
    {
        if (m_Activity == null) return;

        Log.i(TAG, "OpenFirstViewActivity called! " + _kGroup );
		// The fold request carries no extra arguments; the response is expected to be an object
		// keyed by group name.
		String Url = MakeURL(METHOD_FOLD, null);
		final XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity, false);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result)
			{
				Log.i(TAG, "method fold result: " + _Result);
				ArrayList<Object> jsonArgsList = new ArrayList<Object>();
				
				// Length above 2 rejects "", "{}" and "[]", and the literal "null" is rejected
				// too. All of these finish immediately with close command 0.
				if (_Result != null && _Result.length() > 2 && !_Result.contentEquals("null"))
				{
					try
					{
						JSONObject jsonObj = new JSONObject(_Result);
						JSONArray jArray = jsonObj.getJSONArray(_kGroup);
						for (int i = 0 ; i < jArray.length() ; i++)
						{
							JSONObject item = jArray.getJSONObject(i);
							// Empty items are skipped. The idx, close, skip, nav_pos, nav_style
							// and reopen values must be numeric strings, because parseInt failures
							// are not caught by the JSONException handler.
							if (item.length() > 0)
							{
								XlFirstViewAPI.SJsonArgs arg = new XlFirstViewAPI.SJsonArgs();
								
								arg.kGroup = _kGroup;									
								arg.nId = Integer.parseInt(item.getString("idx"));
								arg.kUrl = item.getString("url");
								// The server URL is extended with "&" fields, so it is expected to
								// already contain a query string.
								arg.kUrl += "&platform=" +  m_kPlatform;
								arg.kUrl += "&channel=" + XlAccountAPI.GetChannel();
								arg.kUrl += "&account_id=" + XlAccountAPI.GetUserID();
								try {
									arg.kUrl += "&deviceid=" + URLEncoder.encode(XlUtil.getDeviceID(m_Activity), "utf-8");
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}							
								arg.nClose = Integer.parseInt(item.getString("close"));
								arg.nSkip = Integer.parseInt(item.getString("skip"));
								arg.nNav_pos = Integer.parseInt(item.getString("nav_pos"));
								arg.nNav_style = Integer.parseInt(item.getString("nav_style"));
								arg.nReOpen = Integer.parseInt(item.getString("reopen"));
								
								jsonArgsList.add(arg);
							}
						}
					}
					catch (JSONException e)
					{
						Log.d(TAG, "No Fold data: " + _kGroup);
					}

					// Only leading skipped items are removed, and the first item that is not
					// skipped stops the loop. For example, [A skipped, B shown, C skipped] becomes
					// [B, C].
					while (jsonArgsList.size() > 0)
					{ 
						XlFirstViewAPI.SJsonArgs arg = (XlFirstViewAPI.SJsonArgs) jsonArgsList.get(0);
						if ( !XlFirstViewAPI.OnCheckSkiped(m_Activity, arg.kGroup, arg.nId) )
						{
							break;
						} 
						else
						{
							Log.d(TAG, "skiped: " + arg.kGroup + " " + arg.nId);
							jsonArgsList.remove(arg);
						}
					}

					Log.d(TAG, "JsonArgsList size: " + jsonArgsList.size());
					
					if (jsonArgsList.size() > 0)
					{
						// Any group other than the three known ones gets request code 0.
						// onActivityResult ignores that code, so no finish event follows the
						// activity.
						int reqaestCode =  0;
						
						if (_kGroup.contentEquals("default"))
							reqaestCode = FIRSTVIEW_REQUEST_CODE;
						else if (_kGroup.contentEquals("patched"))
							reqaestCode = FIRSTVIEW_PATCHED_REQUEST_CODE;
						else if (_kGroup.contentEquals("logined"))
							reqaestCode = FIRSTVIEW_LOGINED_REQUEST_CODE;

						Intent intent = new Intent(m_Activity.getApplicationContext(), XlFirstViewActivity.class);
						// The list travels as a Serializable extra, so XlFirstViewAPI.SJsonArgs
						// has to stay serializable.
						intent.putExtra("JsonArgsList", jsonArgsList);;
						m_Activity.startActivityForResult(intent, reqaestCode);
						Log.d(TAG, "Start XlFirstViewActivity! JsonArgsList size: " + jsonArgsList.size());
					}
					else
					{
						// Nothing is left to show, so the group is reported finished at once with
						// close command 0.
						if (m_Inst != null)
							m_Inst.notifyOnEventListener(EVENTCALL_FIRSTVIEW_FINISH, _kGroup, 0);
					}

				}
				else
				{
					if (m_Inst != null)
                    {
						Log.d(TAG, "JsonArgsList size: " + jsonArgsList.size());
                        m_Inst.notifyOnEventListener(EVENTCALL_FIRSTVIEW_FINISH, _kGroup, 0);
                    }
				}
			}
		});

		task.execute(Url);
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Log.i(TAG, "onActivityResult! requestCode:" + requestCode + " resultCode:" + resultCode );
		switch(requestCode){
			case LOGIN_REQUEST_CODE:
			case LOGINED_REQUEST_CODE:
                // Cleared whatever the result code, so even a cancelled login screen allows the
                // next Login.
                m_bIsOnLogin = false;
				break;
            case FIRSTVIEW_REQUEST_CODE:
            case FIRSTVIEW_PATCHED_REQUEST_CODE:
            case FIRSTVIEW_LOGINED_REQUEST_CODE:
            // A first-view result without data sends no finish event. A missing group becomes ""
            // and a missing close command becomes 0.
            if (data != null)
            {
                String kGroup = data.getStringExtra("group");
                if (kGroup == null) kGroup = "";
                int nCloseCmd = data.getIntExtra("closecmd", 0);

                if (m_Inst != null)
                    m_Inst.notifyOnEventListener(EVENTCALL_FIRSTVIEW_FINISH, kGroup, nCloseCmd);
            }
				break;
		}
		
	}
	
	static void ClearAccountData()
	{
		if (m_Activity == null) return;
		
		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		SetLoginStatus(XlAccountAPI.LOGIN_STATUS_UNLOGIN);

        // m_Inst is set in the same constructor as m_Activity, so it is non-null once the guard
        // above has passed.
        m_Inst.notifyOnEventListener(EVENTCALL_LOGOUT_FINISH);
	}
	
	public static void SaveUserID(String _Value)
	{
		if (m_Activity == null) return;
		
		// Each save opens the same preference file and commits one key synchronously, so a read
		// right afterwards sees the new value.
		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(USER_ID_KEY, _Value);
		editor.commit();
	}
	
	public static void SaveUserName(String _Value)
	{
		if (m_Activity == null) return;
		
		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(USER_ACCOUNT_KEY, _Value);
		editor.commit();
	}
	
	public static void SaveUserPassword(String _Value)
	{
		if (m_Activity == null) return;
		
		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(USER_PASSWORD_KEY, _Value);
		editor.commit();
	}
	
	public static void SaveUserOpenApp()
	{
		if (m_Activity == null) return;
		
		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores only the flag value 1; nothing here resets it except ClearAccountData.
		editor.putInt(USER_OPEN_APP, 1);
		editor.commit();
	}

    public static int GetUserOpenApp()
    {
        if (m_Activity == null) return 0;

        SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        // Returns 0 when the flag was never saved or there is no activity.
        return prefs.getInt(USER_OPEN_APP, 0);
    }

    public static String GetUserID()
	{
		if (m_Activity == null) return "";
		
		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		// An empty string means no ID is stored, which InitLoginStatus treats as not logged in.
		return prefs.getString(USER_ID_KEY, "");
	}
	
	public static String GetUserName()
	{
		if (m_Activity == null) return "";
		
		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		return prefs.getString(USER_ACCOUNT_KEY, "");
	}
	
	public static String GetUserPassword()
	{
		if (m_Activity == null) return "";
		
		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		return prefs.getString(USER_PASSWORD_KEY, "");
	}

	public static void SaveADID(String _kADID)
	{
		if (m_Activity == null) return;

		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(USER_ADID_KEY, _kADID);
		editor.commit();
	}

	public static String GetADID()
	{
		if (m_Activity == null) return "0";

		SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		// Defaults to "0", the same value retrieveAdvertisingID stores when the lookup fails.
		return prefs.getString(USER_ADID_KEY, "0");
	}

	public static void retrieveAdvertisingID(Activity _ac)
	{
		// getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in
		// doInBackground. onPostExecute then saves the result on the main thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_ac);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If the lookup failed, idInfo is null and getId throws; that exception is caught,
				// so "0" is returned and saved.
				String advertId = "0";
				try {
					advertId = idInfo.getId();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return advertId;
			}

			@Override
			protected void onPostExecute(String _kAdvertId) {
				SaveADID(_kAdvertId);
			}
		};

		task.execute();
	}
}
