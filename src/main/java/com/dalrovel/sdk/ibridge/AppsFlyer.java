/*
 * Wraps the AppsFlyer SDK behind static methods that report attribution data and in-game events.
 * Init must run first with a non-empty dev key. It stores the activity in m_AC, passes device
 * identifiers and sets up uninstall tracking and optional debug logging. It then initialises and
 * starts tracking with a listener that logs conversion data. Every other method returns at once
 * while m_AC is null, so they do nothing before Init or after an empty-key Init; each event helper
 * fills a map with fixed event and parameter names for trackEvent.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dalrovel.sdk.XlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyer {
    private final static String TAG = "AppsFlyer";
    /**
     * Set only by Init; it also serves as the flag that AppsFlyer is active.
     */
    private static Activity m_AC;
    private static String m_kDevKey;

    //Initialize
    public static void Init(Activity _ac, String _kDevKey)
    {
        // A null or empty key returns before m_AC is set, which silences every other method.
        if (_kDevKey == null || _kDevKey.isEmpty())
        {
            Log.d(TAG, "AppsFlyer is deactivate! DevKey is empty.");
            return;
        }
        m_AC = _ac;
        m_kDevKey = _kDevKey;

        //在啟動AppsFlyer前先取得Android ID並且送至AppsFlyer，這樣AppsFlyer就不需要自己取得Android ID跟IMIE了，
        String kAndroid_ID = Settings.Secure.getString(m_AC.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG, "Android_ID:"+kAndroid_ID);

        // IMEI collection is turned off, and the customer user id is the device id from XlUtil.
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        Log.i(TAG, "setCollectIMEI: false");
        AppsFlyerLib.getInstance().setAndroidIdData(kAndroid_ID);
        AppsFlyerLib.getInstance().setCustomerUserId(XlUtil.getDeviceID(m_AC));

        //註冊
        String project_number = _ac.getResources().getString(XlUtil.GetResourseIdByName(_ac,"string","gcm_defaultSenderId"));
        AppsFlyerLib.getInstance().enableUninstallTracking(project_number);
        //讓AppsFlyer啟動深度連結功能，處理DeepLinkData，如果你的app沒使用到深度連結，這行是不用也可以的。
        AppsFlyerLib.getInstance().sendDeepLinkData(_ac);

        boolean bDebug = false;
        // Debug logging is on only when the appflyer_debug resource id is nonzero and its string
        // parses to 1. Any other number, or text that isn't a number, leaves it off.
        int id = XlUtil.GetResourseIdByName(m_AC, "string", "appflyer_debug");
        if (id != 0)
        {
            try
            {
                int nDebug = Integer.parseInt(m_AC.getResources().getString(id));
                if (nDebug == 1)
                {
                    bDebug = true;
                }
            }
            catch (NumberFormatException ex)
            {
                Log.d(TAG,ex.getMessage());
            }
        }
        AppsFlyerLib.getInstance().setDebugLog(bDebug);

        // Called after m_AC is set, so its null check passes and device tracking is enabled before
        // tracking starts.
        AppsFlyerEventEnable();

        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(m_AC);
        Log.i(TAG, "Initialized! UID:"+appsFlyerId);
        Log.i(TAG, "AppsFlyer sdk "+AppsFlyerLib.getInstance().getSdkVersion());

        //啟動AppsFlyer
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.i(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.e(TAG, "error getting conversion data: "+errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.e(TAG, "error onAttributionFailure : "+errorMessage);
            }
        };

        // init registers the key and listener before startTracking begins reporting.
        AppsFlyerLib.getInstance().init(m_kDevKey,conversionDataListener,m_AC.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(m_AC.getApplication());

    }


    //AppsFlyer數據吧天後台啟動
    public static void AppsFlyerEventEnable(){
        if (m_AC == null) return;
        // Enable and disable only toggle device tracking in the SDK, and both require Init to have
        // set m_AC.
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(false);
    }

    //AppsFlyer數據吧天後台停止
    public static void AppsFlyerEventDisable(){
        if (m_AC == null) return;
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(true);
    }

    public static void SetUserEmails(String ...emails){
        if (m_AC == null) return;
        // Emails are passed with MD5 as the hashing type.
        AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, emails);
    }

    //AppsFlyerEvent
    public static void AppsFlyerEvent(final String _kEventName, final JSONObject _kJsonData){
        // Copies each JSON field as a string through getString, so {"lv":5} gives lv="5". A field
        // that getString rejects is printed and skipped, and an empty result is sent as a null
        // map.
        if (m_AC == null) return;

        Map<String,Object> event = new HashMap<>();

        final Iterator<String> iter = _kJsonData.keys();
        while( iter.hasNext() )
        {
            try
            {
                String key =  iter.next();
                String value = _kJsonData.getString(key);
                event.put(key, value);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        if(event.isEmpty())
            AppsFlyerLib.getInstance().trackEvent(m_AC, _kEventName, null);
        else
            AppsFlyerLib.getInstance().trackEvent(m_AC, _kEventName, event);

        Log.d(TAG, String.format("AppsFlyerEvent: %s parm: %s", _kEventName, event.toString()));
    }


    //b1 帳號申請動作
    public static void AppsFlyerEventAccountMakeTry(final String _kRegType){
        if (m_AC == null) return;

        // The try and complete registration events both carry the same RegType parameter.
        String event_name = "af_try_registration";
        Map<String,Object> event = new HashMap<>();
        event.put("RegType", _kRegType);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }

    //b2 帳號申請成功
    public static void AppsFlyerEventAccountMakeOk(final String _kRegType){
        if (m_AC == null) return;

        String event_name = "af_complete_registration";
        Map<String,Object> event = new HashMap<>();
        event.put("RegType", _kRegType);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }

    //b3 建立角色動作
    public static void AppsFlyerEventCharacterMakeTry(){
        if (m_AC == null) return;

        // Sent with no parameters.
        String event_name = "af_character_make_try";
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, null);
    }

    //b4 建立角色成功
    public static void AppsFlyerEventCharacterMakeOk(final String _kRaceID){
        if (m_AC == null) return;

        String event_name = "af_character_make_ok";
        Map<String,Object> event = new HashMap<>();
        event.put("RaceID", _kRaceID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }

    //b5 角色破關(達成等級)
    public static void AppsFlyerEventAchievedLevel(final String _kLV){
        if (m_AC == null) return;

        // Sends two events: one named by the level, such as levelup_5 with no data, and
        // af_level_achieved with af_level=5.
        String event_name = "levelup_"+_kLV;
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, null);

        Map<String,Object> event = new HashMap<>();
        event.put("af_level", _kLV);
        AppsFlyerLib.getInstance().trackEvent(m_AC, "af_level_achieved", event);
    }

    //b6 進入新手教學
    public static void AppsFlyerEventBeginTutorial(final String _kTutoID){
        if (m_AC == null) return;

        // These plain tutorial events are tutorial_begin and tutorial_complete; the xl variants
        // below send af_tutorial_begin and af_tutorial_completion with the same TutoID.
        String event_name = "tutorial_begin";
        Map<String,Object> event = new HashMap<>();
        event.put("TutoID", _kTutoID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }

    //b7 結束新手教學
    public static void AppsFlyerEventCompletedTutorial(final String _kTutoID){
        if (m_AC == null) return;

        String event_name = "tutorial_complete";
        Map<String,Object> event = new HashMap<>();
        event.put("TutoID", _kTutoID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }

    //b6 進入新手教學 - 屠龍項目
    public static void xlAppsFlyerEventBeginTutorial(final String _kTutoID){
        if (m_AC == null) return;

        String event_name = "af_tutorial_begin";
        Map<String,Object> event = new HashMap<>();
        event.put("TutoID", _kTutoID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }

    //b7 結束新手教學 - 屠龍項目
    public static void xlAppsFlyerEventCompletedTutorial(final String _kTutoID){
        if (m_AC == null) return;

        String event_name = "af_tutorial_completion";
        Map<String,Object> event = new HashMap<>();
        event.put("TutoID", _kTutoID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }

    //b8 開始購買流程
    public static void AppsFlyerEventInitiatedCheckOut(final float _fPrice, final String _kIAPID, final String _kCurrency){
        if (m_AC == null) return;

        // Checkout and purchase both fix af_content_type to IAP and af_quantity to 1. Checkout
        // puts the price under af_price, while purchase puts it under af_revenue.
        Map<String,Object> event = new HashMap<>();
        event.put("af_price", _fPrice);
        event.put("af_content_type", "IAP");
        event.put("af_content_id", _kIAPID);
        event.put("af_currency", _kCurrency);
        event.put("af_quantity", 1);
        AppsFlyerLib.getInstance().trackEvent(m_AC, "af_initiated_checkout", event);
    }

    //b9 提交付款資訊
    public static void AppsFlyerEventPaymentInfo(){
        if (m_AC == null) return;

        Map<String,Object> event = new HashMap<>();
        // af_success is always 1, and no payment details are sent.
        event.put("af_success", 1);
        AppsFlyerLib.getInstance().trackEvent(m_AC, "af_add_payment_info", event);
    }

    //b10 購買成功
    public static void AppsFlyerEventPayment(float _fPrice, final String _kIAPID, final String _kCurrency){
        if (m_AC == null) return;

        String event_name = "af_purchase";
        Map<String,Object> event = new HashMap<>();
        event.put("af_revenue", _fPrice);
        event.put("af_content_type", "IAP");
        event.put("af_content_id", _kIAPID);
        event.put("af_currency", _kCurrency);
        event.put("af_quantity", 1);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }

    //b11 消耗(寶石)事件
    public static void AppsFlyerEventSpentCredits(final int _nGem, final String _kGemEventID, final String _kItemID) {
        if (m_AC == null) return;

        String event_name = "af_spent_credits";
        // Standard keys are reused: the gem event id goes in af_content_type, the item id in
        // af_content_id and the gem count in af_price.
        Map<String,Object> event = new HashMap<>();
        event.put("af_content_type", _kGemEventID);
        event.put("af_content_id", _kItemID);
        event.put("af_price", _nGem);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
}
