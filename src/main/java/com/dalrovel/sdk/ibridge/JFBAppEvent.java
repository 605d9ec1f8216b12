package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper around one shared AppEventsLogger. Every logging method is a no-op until Init has
 * stored an activity, so calls made before Init are silently dropped.
 */
public class JFBAppEvent
{
	static final String TAG = "JFBAppEvent";	
	
    public static AppEventsLogger	m_Eventlogger;

    private static Activity		m_kAC		= null;

    /**
     * Must run once before any other method here. It stores the activity, builds the logger from
     * it and activates app-event tracking for the application.
     */
    public static void Init(Activity _ac)
	{
		m_kAC = _ac;
		m_Eventlogger = AppEventsLogger.newLogger(m_kAC);
		AppEventsLogger.activateApp(_ac.getApplication());
	}
	
	public static void FBEventActivatedApp()
	{
		if(m_kAC != null)
		{
			m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
		}
	}

	/**
	 * Copies every JSON key into the event as a string parameter. A key whose value cannot be read
	 * as a string is skipped after printing the stack trace. A null _kJsonData throws here.
	 */
	public static void FBEvent(String _kEventName, JSONObject _kJsonData)
	{
		if(m_kAC != null)
		{
			Bundle parameters = new Bundle();
            Iterator<String> iter = _kJsonData.keys();
            while (iter.hasNext())
            {          
                try
                {
                    String key = iter.next();
                    String value = _kJsonData.getString(key);
                    parameters.putString(key, value);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

			// An empty object logs the bare event name with no parameter bundle.
			if(parameters.isEmpty())
			{
				m_Eventlogger.logEvent(_kEventName);	
			}
			else
			{		
				m_Eventlogger.logEvent(_kEventName, parameters);
			}

			Log.d(TAG, String.format("FBEvent: %s parm: %s",_kEventName,parameters.toString()));
		}
	}
	
	public static void FBEventAchievedLevel(String _kLV)
	{
		if(m_kAC != null)
		{
			Bundle parameters = new Bundle();
			parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, _kLV);

			m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
		}
	}

	/**
	 * The event name is a literal rather than an SDK constant, so reports must match this exact
	 * string.
	 */
	public static void FBEventAccountMakeTry( String _kRegType)
	{
        if(m_kAC != null)
        {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, _kRegType);

            m_Eventlogger.logEvent("fb_mobile_try_registration", parameters);
        }
	}
	
	public static void FBEventAccountMakeOk( String _kRegType)
	{
		if(m_kAC != null)
		{
			Bundle parameters = new Bundle();
			parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, _kRegType);

			m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
		}
	}
	
	public static void FBEventCharacterMakeTry()
	{
		if(m_kAC != null)
		{
			m_Eventlogger.logEvent("fb_mobile_character_make_try");
		}
	}

	public static void FBEventCharacterMakeOk( String _kRaceID)
	{
		if(m_kAC != null)
		{
			Bundle parameters = new Bundle();
			// "RaceID" is a custom key, not an SDK parameter constant.
			parameters.putString("RaceID", _kRaceID);
			m_Eventlogger.logEvent("fb_mobile_character_make_ok", parameters);
		}
	}

	public static void FBEventBeginTutorial( String _kTutoID)
	{
		if(m_kAC != null)
		{
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kTutoID);

            m_Eventlogger.logEvent("fb_mobile_tutorial_begin", parameters);
		}
	}

	public static void FBEventCompletedTutorial( String _kTutoID)
	{
		if(m_kAC != null)
		{
			Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kTutoID);
            
            m_Eventlogger.logEvent("fb_mobile_tutorial_completion", parameters);
		}
    }

    
    /**
     * The float price is widened to double as the event's value. Item count and payment-info flag
     * are fixed at 1 for each call.
     */
    public static void FBEventInitiatedCheckOut( float _fPrice, String _kIAPID, String _kCurrency )
    {
    	if(m_kAC != null)
		{
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "IAP");
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kIAPID);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _kCurrency);
            parameters.putLong(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);
            parameters.putLong(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, 1);
            
            m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, (double)_fPrice, parameters );
		}
    }

    public static void FBEventPaymentInfo()
    {
    	if(m_kAC != null)
		{
            Bundle parameters = new Bundle();
            parameters.putLong(AppEventsConstants.EVENT_PARAM_SUCCESS, 1);
            m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, parameters );
		}
    }

    public static void FBEventPurchased( float _fPrice, String _kIAPID, String _kCurrency )
    {
    	if(m_kAC != null)
		{
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "IAP");
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kIAPID);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _kCurrency);
            parameters.putLong(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);
            
			// Currency.getInstance throws IllegalArgumentException when _kCurrency is not a valid
			// ISO 4217 code, and then nothing is logged. The float is converted through its double
			// value, so 0.99f can come out as 0.9900000095367432.
			m_Eventlogger.logPurchase(BigDecimal.valueOf(_fPrice), Currency.getInstance(_kCurrency), parameters);
		}
	}

	public static void FBEventSpentCredits( int _nGem , String _kGemEventID, String _kItemID )//게임에서 아이템 구매
	{
		if(m_kAC != null)
		{
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, _kGemEventID);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _kItemID);
            // The gem amount becomes the event's numeric value. The gem event ID is sent as the
            // content type.
            m_Eventlogger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, (double)_nGem,parameters);
		}
    }

}
