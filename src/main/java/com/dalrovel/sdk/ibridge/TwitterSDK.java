package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.dalrovel.sdk.XlUtil;

/**
 * Twitter login bridge. Every public action checks m_MainAC, which is set only when both key and
 * secret resources are present, so a build without them turns every call into a no-op.
 */
public class TwitterSDK {
	
	static final String TAG = "TwitterSDK";
	public static final String EVENT_TWITTER_LOGIN_SUCCESS = "TwitterLoginSuccess";
	public static final String EVENT_TWITTER_LOGIN_FAIL = "TwitterLoginFail";

	/**
	 * Handle twitter event between class
	 *
	 * interface OnEventListener
	 */
	public interface OnEventListener {
		public void onEventCall(String _eventName, Object... p);
	}

	Activity m_MainAC;
	TwitterCore m_TwitterCore = null;
	TwitterAuthClient m_TwitterAuthClient;
	Callback<TwitterSession> m_TwitterSessionCallback;

	public Button m_TwitterButton;
	public String  m_Token = "";
	public String  m_Secret = "";
	
	OnEventListener m_OnEventListener = null; 

	/**
	 * Only one listener is kept; setting a new one replaces the previous one.
	 */
	public void setOnEventListener(OnEventListener _listener)
	{
		if(m_OnEventListener != null)
		{
			 m_OnEventListener = null;
		}
		m_OnEventListener = _listener;
	}
	
	void notifyOnEventListener(String _eventName, Object... p)
	{
		if(m_OnEventListener != null)
		{
			m_OnEventListener.onEventCall(_eventName, p);
		}
	}
	public TwitterSDK(Activity _ac)
	{
		String twitter_key = "";
		String twitter_secret = "";
		int nResID;
		
		// Resources are looked up by name, and a missing resource returns id 0. Either value left
		// empty skips SDK initialisation.
		nResID = _ac.getResources().getIdentifier("twitter_key", "string", _ac.getPackageName() );
		if(nResID != 0)
		{
			twitter_key = _ac.getResources().getString(nResID);
		}
	
		nResID = _ac.getResources().getIdentifier("twitter_secret", "string", _ac.getPackageName() );
		if(nResID != 0)
		{
			twitter_secret = _ac.getResources().getString(nResID);
		}
		
		Log.d(TAG, String.format("twitter_key: %s", twitter_key));
		
		if(!twitter_key.isEmpty() && !twitter_secret.isEmpty())
		{
			m_MainAC = _ac;
			
			// Twitter.initialize must run before TwitterAuthClient and TwitterCore.getInstance are
			// used.
			TwitterConfig config = new TwitterConfig.Builder(_ac)
				.logger(new DefaultLogger(Log.DEBUG))
				.twitterAuthConfig(new TwitterAuthConfig(twitter_key, twitter_secret))
				.debug(true)
				.build();
			
			Twitter.initialize(config);

	        m_TwitterAuthClient = new TwitterAuthClient();
	        if(m_TwitterAuthClient == null) {
	        	Log.e(TAG, "TwitterAuthClient is null");
	        }

	        m_TwitterCore = TwitterCore.getInstance();
	        
			Log.d(TAG, String.format("TwitterSDK Init Success! version:%s", m_TwitterCore.getVersion()));
		}
		else
		{
			Log.d(TAG, "TwitterSDK Not Init");
		}

	}
	
	/**
	 * The hosting activity must forward its results here, or the authorize callback never fires.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if(m_MainAC != null && m_TwitterAuthClient != null)
		{
			m_TwitterAuthClient.onActivityResult(requestCode, responseCode, intent);
			Log.d(TAG, String.format("onActivityResult - requestCode:%d responseCode:%d", requestCode, responseCode) );
		}
	}
	
	public void Login( )
	{
		if(m_MainAC != null && m_TwitterAuthClient != null)
		{
			m_TwitterAuthClient.authorize(m_MainAC, new Callback<TwitterSession>() 
			{
				@Override
				public void success(Result<TwitterSession> result) {
					TwitterSession session = result.data;  
					TwitterAuthToken authToken = session.getAuthToken();
					// The token and secret are kept in public fields for callers to read after the
					// success event.
					m_Token = authToken.token;
					m_Secret = authToken.secret;
	          
					Log.d(TAG, "logIn success!");
					Log.d(TAG, "twitter id: " + session.getId());
					Log.d(TAG, "twitter userid: " + session.getUserId());
					Log.d(TAG, "twitter username: " + session.getUserName());
					
		        	notifyOnEventListener(EVENT_TWITTER_LOGIN_SUCCESS);
				}
				
				@Override
				public void failure(TwitterException exception) {
					String errormsg = exception.getMessage(); 
					Log.d(TAG, "logIn failure: " + errormsg );
					// Only this message text triggers the network dialog. Every failure still
					// notifies the listener afterwards.
					if(errormsg.contains("Failed to get request token")) {
						//Needs network available.
						XlUtil.GetDialog(m_MainAC, "Login Failure", "Please check network connecting")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.show();
					} 
		    		notifyOnEventListener(EVENT_TWITTER_LOGIN_FAIL);
				}
			});
    	}
	}
	
	/**
	 * logout the active account
	 */
	public void Logout()
	{
		if(m_MainAC != null && m_TwitterCore != null)
		{
			m_TwitterCore.getSessionManager().clearActiveSession();
			Log.d(TAG, "Twitter logout!");
		}
	}
	
	/**
	 * request the user's email
	 */
	 public void RequestEmail()
	 {
		if(m_MainAC != null && m_TwitterAuthClient != null)
		{
			// Returns null when no one is logged in; there is then no e-mail to request.
			TwitterSession session = m_TwitterCore.getSessionManager().getActiveSession();
			if(session == null)
			{
				Log.d(TAG, "RequestEmail failure: no active session");
				return;
			}
			m_TwitterAuthClient.requestEmail(session, new Callback<String>() 
			{
				@Override
				public void success(Result<String> result) {
					Log.d(TAG, "RequestEmail success: " +result);
				}
			
				public void failure(TwitterException exception) {
					Log.d(TAG, "RequestEmail failure: " +exception);
				}
			});
	    }
	}
};
