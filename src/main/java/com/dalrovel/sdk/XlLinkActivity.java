/*
 * Lets a user who already has a stored user ID bind that ID to a typed account name and password,
 * or to a Facebook, Google or Twitter sign-in. onCreate inflates the layout by resource name,
 * applies string-resource switches, and wires each button to XlUtil helpers or to a social
 * handler. When a handler reports a successful sign-in, its callback signs out of that platform
 * and calls the matching link method. Each link method posts the stored ID and password plus the
 * new credentials to XlAccountAPI.kBaseURL through XlWebDataAsynTask. On status "1" the returned
 * account data replaces what XlAccountAPI holds, and a confirmation dialog then reports
 * LOGIN_SUCCEEDED and finishes with RESULT_OK, but only when XlAccountAPI.m_Inst is non-null.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.sdk.ibridge.AppsFlyer;
import com.dalrovel.sdk.ibridge.FacebookHandler;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.GooglePlusHandler;
import com.dalrovel.sdk.ibridge.JFBAppEvent;
import com.dalrovel.sdk.ibridge.TwitterSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlLinkActivity extends Activity{
	final String TAG = "XlLinkActivity";
	/**
	 * Root of the inflated layout. LinkAccount and ClickListener find their views through it, so
	 * it must be set before either runs.
	 */
	View mView;
	Activity mThisActivity;
	/**
	 * Last account name and password read by LinkAccount. They start empty and are overwritten on
	 * every press of the link button.
	 */
	String mLinkAccount = "";
	String mLinkPassword = "";
	
	@Override
	protected void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		// Keeps the screen on while this activity is in front, so the screen does not sleep during
		// a sign-in or network round trip.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout is resolved by name through XlUtil rather than through a generated R
		// constant.
		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_link_account");
		LayoutInflater inflater = this.getLayoutInflater();  
		mView = inflater.inflate(layout_id, null);  	    	
    	setContentView(mView);
		
		mThisActivity = this;
    	TextView nowID = (TextView) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_link_id"));
    	// Formats the x_hello_msg string with the current stored user ID, so the screen shows
    	// which ID is being linked.
    	nowID.setText(getString(XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "string", "x_hello_msg"), XlAccountAPI.GetUserID()));
    			
		EditText accountEdit =(EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_username"));
		// The filters only limit what can be typed. The 6 to 15 character length rule is enforced
		// separately in LinkAccount.
		accountEdit.setFilters(XlUtil.GetAccountInputFilter());
		EditText passwordEdit =(EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_password"));
		passwordEdit.setFilters(XlUtil.GetPasswordInputFilter());
		
		// Must follow setContentView, because it finds the link button inside mView.
		ClickListener();
		
		LinearLayout fastlayout = (LinearLayout) findViewById(getResources().getIdentifier("xlfastinlinklayout", "id", getPackageName()));
		LinearLayout sociallayout = (LinearLayout) findViewById(getResources().getIdentifier("xlsociallinklayout", "id", getPackageName()));
		// Default state: the fast-login layout is shown and the social-link layout is hidden,
		// unless the xllogin_layout_type switch below overrides it.
		fastlayout.setVisibility(LinearLayout.VISIBLE);
		sociallayout.setVisibility(LinearLayout.GONE);
		
		
		{  // 判斷介面
			// type first holds a resource id, and 0 is treated as "string not defined", which
			// keeps the default. It is then reused for the parsed value. The string must hold an
			// integer, or parseInt throws and onCreate fails. For example, "1" hides the fast
			// layout and shows the social one, while "0" or "2" leave the default.
			int type = XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "string", "xllogin_layout_type");
			if(type!=0)
			{
				type = Integer.parseInt(getResources().getString(type));
				Log.d(TAG, "xllogin_layout_type "+type);
				if(type==1)
				{
					fastlayout.setVisibility(LinearLayout.GONE);
					sociallayout.setVisibility(LinearLayout.VISIBLE);
				}
 
			}
		}
				
		// Same pattern as the layout switch: a defined xlhide_twitter_login string with value "1"
		// hides the Twitter button. Any other integer leaves it visible.
		int hidetwid = XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "string", "xlhide_twitter_login");
		if(hidetwid!=0)
		{
			hidetwid = Integer.parseInt(getResources().getString(hidetwid));
			Log.d(TAG, "xlhide_twitter_login "+hidetwid);
			if(hidetwid==1)
			{
				int id = getResources().getIdentifier("xltwitterlink", "id", getPackageName());
				Button twitterbtn = (Button)findViewById(id);
				twitterbtn.setVisibility(Button.GONE);
			}
		}
		 
		// The handler receives the activity and the looked-up button; a click on the button starts
		// the Facebook sign-in.
		m_FacebookHandler = new FacebookHandler(mThisActivity);
		int nFBButtonID = getResources().getIdentifier("xlfblink", "id",  getPackageName());
		m_FacebookHandler.m_FBLoginBtn  = (Button) findViewById(nFBButtonID);
		m_FacebookHandler.m_FBLoginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_FacebookHandler.Login();          
			}
		});
		// Only the "FBLogin" event acts. It signs out of Facebook, then calls facebookLoginLink,
		// which reads m_FBID and m_FBToken from the handler. Every other event name is ignored.
		m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener()
		{
			public void onEventCall(String _kCallBackFunction, Object... _kObjs) 
			{
				if(_kCallBackFunction.contentEquals("FBLogin"))
				{
					m_FacebookHandler.LogOut();
					facebookLoginLink();
				}
			}
		});
		 
		
		m_GooglePlusHandler = new GooglePlusHandler(mThisActivity );
		int nGoogleBtnID = getResources().getIdentifier("xlgplink", "id",  getPackageName());		
		m_GooglePlusHandler.mSignInButton  = (Button)findViewById(nGoogleBtnID);
		m_GooglePlusHandler.mSignInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_GooglePlusHandler.GooglePlusLogin();    
			}
		});	
		// _kResult is not used. GoogleLoginLink reads the ID and token from the handler's
		// m_GoogleID and m_GoogleToken fields instead.
		m_GooglePlusHandler.setOnGetTokenListener(new GooglePlusHandler.OnGetTokenListener()
		{
			public void onCompleted(String _kResult) 
			{
				m_GooglePlusHandler.GooglePlusLogout();				
				GoogleLoginLink();
			}
		});
		
		// The handler is wired to the same xltwitterlink button, even when the switch above has
		// hidden it.
		m_Twitter = new TwitterSDK(mThisActivity);
		int nTwitterBtnID = getResources().getIdentifier("xltwitterlink", "id",  getPackageName());
		m_Twitter.m_TwitterButton  = (Button)findViewById(nTwitterBtnID);       
		m_Twitter.m_TwitterButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{    	
				m_Twitter.Login();
			}
		});	
        m_Twitter.setOnEventListener(new TwitterSDK.OnEventListener()
        {
			public void onEventCall(String _kCallBackFunction, Object... _kObjs) 
			{
				// Only the success event starts the link. The fail event is deliberately handled
				// with an empty branch, so no message is shown.
				if(_kCallBackFunction.contentEquals("TwitterLoginSuccess")==true)
				{
					m_Twitter.Logout();        		    		
					TwitterLoginLinkAPI();
				}
				else if(_kCallBackFunction.contentEquals("TwitterLoginFail")==true)
				{
				}
			}
        });
        
        // Shared setup from XlUtil: the back button inside mView, the screen orientation, and a
        // check of the storage permissions listed below.
        XlUtil.configBackButton(this, mView);
        XlUtil.configRequestedOrientation(this);
        XlUtil.checkPermissionGranted(this, RequirePermissionList);
        Log.d(TAG, "create done");
	}
	
	/**
	 * Permissions passed to XlUtil.checkPermissionGranted at the end of onCreate. Java allows the
	 * trailing comma, so the array holds exactly two entries.
	 */
	String[] RequirePermissionList = 
	{
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		
	}; 
	
	/**
	 * Permission results are handed straight to XlUtil, which made the request in onCreate.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
 
	/**
	 * Returns true when the package com.facebook.katana is installed. getApplicationInfo throws
	 * NameNotFoundException when it is absent, and that exception is turned into false.
	 */
	boolean checkFBAppInstall()
	{
		try
		{
	        getPackageManager().getApplicationInfo("com.facebook.katana", 0 );
	        return true;
		}	
		catch( PackageManager.NameNotFoundException e )
	    {
			return false;
	    }
	}
	
	/**
	 * Builds a modal tip dialog from the x_dialog layout and the TipDialog style. Tapping outside
	 * does not close it. Its OK button closes the dialog and then starts the Facebook sign-in.
	 */
	void showFBAppInstallMsgDialog()
	{	
		int styles_id = XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "style", "TipDialog");
		final Dialog dg = new Dialog(mThisActivity, styles_id);
	    dg.setCanceledOnTouchOutside(false);
	    
	    int layout_id = XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "layout", "x_dialog");
	    LayoutInflater inflater = getLayoutInflater();  
	    dg.setContentView(inflater.inflate(layout_id, null));
	    
	    TextView title = (TextView)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "id", "x_dialog_title"));
	    title.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "string", "x_fblogin_tip_title")));
	    
	    
		TextView msg = (TextView)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "id", "x_dialog_msg"));
		msg.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "string", "x_fblogin_tip_msg")));
		
		Button btn = (Button)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "id", "x_dialog_okbtn"));
		btn.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "string", "x_ok")));
		btn.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{	              
				dg.dismiss();
				m_FacebookHandler.Login();
			}
		});
		 
		
		dg.show();
	}
	
	/**
	 * Google link request. The current ID and password identify the account to bind, and the
	 * Google ID and token identify the social account. This is the only social link that sends API
	 * version "2"; Facebook and Twitter send "1".
	 */
	public void GoogleLoginLink()
	{
		if(XlUtil.DEBUG_LOG)
        {
            Log.i(TAG, "Google ID="+m_GooglePlusHandler.m_GoogleID);
        }
		
		if(XlUtil.DEBUG_LOG)
        {
            Log.i(TAG, "Google Token="+m_GooglePlusHandler.m_GoogleToken);
        }
		
        String kURL = XlAccountAPI.kBaseURL;
        Log.d(TAG, "GoogleLoginLink url: "+ kURL);
        
        Map<String,String> kArgments = new HashMap<String,String>();
        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());        
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "google");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_ID, m_GooglePlusHandler.m_GoogleID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_GooglePlusHandler.m_GoogleToken);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_APIVERSION, "2");		
		
        // METHOD_SOCIAL_MAPPING selects the social-binding call. MakeURLContent turns the method
        // and argument map into the POST body.
        String kContent = XlAccountAPI.MakeURLContent(XlAccountAPI.METHOD_SOCIAL_MAPPING, kArgments);
        
        if(XlUtil.DEBUG_LOG)
        {
            Log.i(TAG, kContent);
        }        
              		  
        // The task posts kContent to kURL on execute and hands the response text to onCompleted.
        XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity, XlWebDataAsynTask.eMethodType.Java_Post, true);
        task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
        {
        	@Override
        	public void onCompleted(String _Result)
            {
        		// These defaults are what reach the error dialog when the response is empty or
        		// cannot be parsed: status "-1" with a null jsonObj.
        		boolean bResult = false;    			
        		String kStatus = "-1";    			
        		JSONObject jsonObj = null;
        		
        		if(XlUtil.DEBUG_LOG) { Log.i(TAG, "Result:" + _Result); }
                if(_Result != null && _Result.length() != 0) 
                {
	    			try 
	    			{
		    			jsonObj = new JSONObject(_Result);
		    			kStatus = jsonObj.getString("status");
		    			// Only status "1" counts as success. Any other status skips to the error
		    			// dialog, which receives that status and the parsed object.
		    			if(kStatus.equals("1")) // result is okay
		    			{
		    				JSONObject subObj = null;
		    				// The "data" field is itself read as a string and parsed again as
		    				// JSON.
		    				subObj = new JSONObject(jsonObj.getString("data"));
		    				
		    			    // Each getString throws JSONException if its key is missing, and the
		    			    // exception is caught below. Values saved before the missing key stay
		    			    // saved. For example, without "default_server", the ID, name,
		    			    // password, token and age list are already stored, but the login
		    			    // status is not set, bResult stays false, and the error dialog shows.
		    			    XlAccountAPI.SaveUserID(subObj.getString("id"));    
		    				XlAccountAPI.SaveUserName(subObj.getString("account_name"));
		    			    XlAccountAPI.SaveUserPassword(subObj.getString("password"));
		    			    XlAccountAPI.SetToken(subObj.getString("token"));
		    			    XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
		    				XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
		    				XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
		    				
		    				// When isfirst is 1, the account-creation event is sent to four
		    				// trackers tagged "google", and the register listener gets
		    				// CREATE_STATUS_GOOGLEPLUS. Any other value skips all of these.
		    				int FirstLogin = subObj.getInt("isfirst");
		    		        if(FirstLogin == 1)
		    		        { 
		    		        	JFBAppEvent.FBEventAccountMakeTry("google");
		    		        	AppsFlyer.AppsFlyerEventAccountMakeTry("google");
		    		        	XlHttpLog.XlEvent_AccountMakeTry("google");
		    		        	Firebase.EventAccountMakeTry("google");		    		        	
		    		        	
		    		        	if(XlAccountAPI.m_Inst!=null)
		    		        	{
		    		        		XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_GOOGLEPLUS);	
		    		        	}  
		    		        }
		    		        
		    			    bResult = true;
		    			}
	    			} 
	    			catch (Exception e) 
	    			{
	    				e.printStackTrace();
	    			}
                }		
	    		
	    		
                // On success, the OK button reports LOGIN_SUCCEEDED, sets RESULT_OK and finishes.
                // If m_Inst is null, OK only closes the dialog and this activity stays open.
                if(bResult)
                {
                	String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_link_account_ok") );
                	
                	final android.app.AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
            		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
	        			public void onClick(DialogInterface _dialog, int id) 
	        			{         			
	        				if(XlAccountAPI.m_Inst!=null)
	    		    		{
	    		    			XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);	
	    		    			setResult(Activity.RESULT_OK);
	    		        		finish();	
	    		    		}     			
	        			}	        		
                    });
            		dialog.show();
                }    
                else
                {
                	// Covers an empty response, a parse failure and any status other than "1".
                	XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);	
                }
            }
        });
        task.execute(kURL, kContent);			
	}
	 
	
	/**
	 * Facebook version of the social link. It matches GoogleLoginLink apart from the platform name
	 * "facebook", API version "1" and CREATE_STATUS_FACEBOOK.
	 */
	public void facebookLoginLink()
	{
		if(XlUtil.DEBUG_LOG)
        {
            Log.i(TAG, "FBID="+m_FacebookHandler.m_FBID);
        }
		
		if(XlUtil.DEBUG_LOG)
        {
            Log.i(TAG, "FBToken="+m_FacebookHandler.m_FBToken);
        }
		
		
        // Argument order does not matter because the values go into a map keyed by XlAccountAPI's
        // argument keys.
        Map<String,String> kArgments = new HashMap<String,String>();
        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());        
        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "facebook");
        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_ID, m_FacebookHandler.m_FBID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_FacebookHandler.m_FBToken);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_APIVERSION, "1");        
        String Url = XlAccountAPI.kBaseURL;
        String kContent = XlAccountAPI.MakeURLContent(XlAccountAPI.METHOD_SOCIAL_MAPPING, kArgments);
        if(XlUtil.DEBUG_LOG)
        {
            Log.i(TAG, kContent);
        }
        
        XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity, XlWebDataAsynTask.eMethodType.Java_Post, true);
        task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
        {
        	@Override
        	public void onCompleted(String _Result)
            {
        		boolean bResult = false;    			
        		String kStatus = "-1";    			
        		JSONObject jsonObj = null;  
        		if(XlUtil.DEBUG_LOG) { Log.i(TAG, "Result:" + _Result); }
        		
        		
                // A null or empty response skips parsing, so the error dialog gets status "-1" and
                // a null object.
                if(_Result != null && _Result.length() != 0) 
                {
                	try 
	    			{
		    			jsonObj = new JSONObject(_Result);
		    			kStatus = jsonObj.getString("status");
		    			if(kStatus.equals("1")) // result is okay
		    			{
		    				JSONObject subObj = null;
		    				subObj = new JSONObject(jsonObj.getString("data"));
		    				
		    			    XlAccountAPI.SaveUserID(subObj.getString("id"));    
		    				XlAccountAPI.SaveUserName(subObj.getString("account_name"));
		    			    XlAccountAPI.SaveUserPassword(subObj.getString("password"));
		    			    XlAccountAPI.SetToken(subObj.getString("token"));
		    			    XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));		    		
		    				XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
		    				XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);		    				
		    				
		    				// The first-account events are tagged "facebook" here.
		    				int FirstLogin = subObj.getInt("isfirst");
		    		        if(FirstLogin == 1)
		    		        { 
		    		        	JFBAppEvent.FBEventAccountMakeTry("facebook");
		    		        	AppsFlyer.AppsFlyerEventAccountMakeTry("facebook");
		    		        	XlHttpLog.XlEvent_AccountMakeTry("facebook");
		    		        	Firebase.EventAccountMakeTry("facebook");
		    		        	
		    		        	if(XlAccountAPI.m_Inst!=null)
		    		        	{
		    		        		XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_FACEBOOK);	
		    		        	}
		    		        }
		    		        
		    			    bResult = true;
		    			}
	    			} 
	    			catch (Exception e) 
	    			{
	    				e.printStackTrace();
	    			}
                }		
	    		
                
                // The success path needs m_Inst to be non-null to finish the activity, as in the
                // Google flow.
                if(bResult)
                {
                	String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_link_account_ok") );
                	
                	final android.app.AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
            		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
	        			public void onClick(DialogInterface _dialog, int id) 
	        			{         			
	        				if(XlAccountAPI.m_Inst!=null)
	    		    		{
	    		    			XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);	
	    		    			setResult(Activity.RESULT_OK);
	    		        		finish();	
	    		    		}     			
	        			}	        		
                    });
            		dialog.show();
                }    
                else
                {
                	XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);	
                }
            }
        });
        task.execute(Url, kContent);
	}
	       
	/**
	 * Twitter version of the social link. Here the social ID argument carries m_Token and the
	 * social token argument carries m_Secret. The platform name is "twitter" and the API version
	 * "1".
	 */
	public void TwitterLoginLinkAPI() 
	{
		if(XlUtil.DEBUG_LOG) { Log.i(TAG, "Twitter Token = "+ m_Twitter.m_Token); }
		if(XlUtil.DEBUG_LOG) { Log.i(TAG, "Twitter Secret = "+ m_Twitter.m_Secret); }
		
        Map<String,String> kArgments = new HashMap<String,String>();
        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());        
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "twitter");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_ID, m_Twitter.m_Token);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_Twitter.m_Secret);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_APIVERSION, "1");
		String Url = XlAccountAPI.kBaseURL;
		String kContent = XlAccountAPI.MakeURLContent(XlAccountAPI.METHOD_SOCIAL_MAPPING, kArgments);
        if(XlUtil.DEBUG_LOG)
        {
            Log.i(TAG, kContent);
        }
        
        // Same response handling as the other two social links, with CREATE_STATUS_TWITTER
        // reported when isfirst is 1.
        XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity, XlWebDataAsynTask.eMethodType.Java_Post, true);
        task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
        {
        	@Override
        	public void onCompleted(String _Result)
            {
        		boolean bResult = false;    			
        		String kStatus = "-1";    			
        		JSONObject jsonObj = null;  
        		if(XlUtil.DEBUG_LOG) { Log.i(TAG, "Result:" + _Result); }
        		
                if(_Result != null && _Result.length() != 0) 
                {
	    			try 
	    			{
		    			jsonObj = new JSONObject(_Result);
		    			kStatus = jsonObj.getString("status");
		    			if(kStatus.equals("1")) // result is okay
		    			{
		    				JSONObject subObj = null;
		    				subObj = new JSONObject(jsonObj.getString("data"));
		    				
		    			    XlAccountAPI.SaveUserID(subObj.getString("id"));    
		    				XlAccountAPI.SaveUserName(subObj.getString("account_name"));
		    			    XlAccountAPI.SaveUserPassword(subObj.getString("password"));
		    			    XlAccountAPI.SetToken(subObj.getString("token"));
		    			    XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
		    			    XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
		    				XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);		    				
		    				
		    				// isfirst must be present and numeric. Otherwise getInt throws after
		    				// the login status has already been set, and the error dialog is
		    				// shown.
		    				int FirstLogin = subObj.getInt("isfirst");
		    		        if(FirstLogin == 1)
		    		        { 
		    		        	JFBAppEvent.FBEventAccountMakeTry("twitter");
		    		        	AppsFlyer.AppsFlyerEventAccountMakeTry("twitter");
		    		        	XlHttpLog.XlEvent_AccountMakeTry("twitter");
		    		        	Firebase.EventAccountMakeTry("twitter");
		    		        	
		    		        	if(XlAccountAPI.m_Inst!=null)
		    		        	{
		    		        		XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_TWITTER);	
		    		        	}
		    		        }
		    		        
		    			    bResult = true;
		    			}
	    			} 
	    			catch (Exception e) 
	    			{
	    				e.printStackTrace();
	    			}
                }		
	    		
                
                if(bResult)
                {
                	String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_link_account_ok") );
                	
                	final android.app.AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
            		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
	        			public void onClick(DialogInterface _dialog, int id) 
	        			{        				
	        				if(XlAccountAPI.m_Inst!=null)
	    		    		{
	    		    			XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);	
	    		    			setResult(Activity.RESULT_OK);
	    		        		finish();	
	    		    		}     			
	        			}	        		
                    });
            		dialog.show();
                }    
                else
                {
                	XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);	
                }
            }
        });
        task.execute(Url, kContent);
	}
	     
	
    /**
     * Every result goes to each non-null social handler, whatever the request code, so their
     * sign-in flows can finish. The null checks cover results that arrive before onCreate has
     * created the handlers.
     */
    @Override  
    protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData)
    {
    	super.onActivityResult(_nRequestCode, _nResultCode, _kData);
    	Log.i(TAG, "onActivityResult RequestCode=" + Integer.toString(_nRequestCode) + " nResultCode=" + _nResultCode);
    	if(m_GooglePlusHandler!=null)
    	{
    		m_GooglePlusHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
    	}
      	if(m_FacebookHandler !=null)
    	{
    		m_FacebookHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
    	}
      	if(m_Twitter !=null)
    	{
    		m_Twitter.onActivityResult(_nRequestCode, _nResultCode, _kData);
    	}
    	
    	// For the six XlAccountAPI request codes, a RESULT_OK from the child activity also
    	// finishes this one. Here finish is called without setResult, so no result is set at that
    	// point. Other codes or result values change nothing.
    	switch(_nRequestCode)
    	{
	    	case XlAccountAPI.LOGIN_REQUEST_CODE:
	    	case XlAccountAPI.CREATE_REQUEST_CODE:
	    	case XlAccountAPI.RESULT_REQUEST_CODE:
	    	case XlAccountAPI.FASTIN_REQUEST_CODE:
	    	case XlAccountAPI.LINK_REQUEST_CODE:
	    	case XlAccountAPI.LOGINED_REQUEST_CODE:
	    	{
	    		if( _nResultCode == Activity.RESULT_OK)
	    		{
	    			finish();	
	    		}   
	    		
	    	}
	    	break;
    	}  
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	// Pause and resume are reported to the XlAccountAPI lifecycle listener only when an
    	// instance exists.
    	if(XlAccountAPI.m_Inst!=null)
		{
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
		}
    }
    
    @Override
    protected void onResume()
    { 
    	super.onResume();
    	if(XlAccountAPI.m_Inst!=null)
		{
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
		}
    }
		
	/**
	 * Created in onCreate and kept for the activity's lifetime. The link methods read the
	 * credentials the handlers captured, and onActivityResult forwards results to them.
	 */
	FacebookHandler m_FacebookHandler;	
	GooglePlusHandler m_GooglePlusHandler;  
	TwitterSDK m_Twitter;
	
	/**
	 * Binds the link button to LinkAccount. It runs from onCreate after mView is set.
	 */
	void ClickListener()
	{
		Button link_btn =(Button) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_LinkBtn"));
		link_btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				LinkAccount();
			}
		});
	}
	
	/**
	 * Reads both fields at click time and checks the account before the password, so when both are
	 * invalid only the account error appears. Lengths of 6 to 15 inclusive pass. For example, a
	 * 5-character account shows x_err_ac, and a valid account with a 16-character password shows
	 * x_err_pw.
	 */
	public void LinkAccount()
	{
		EditText accountEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_username"));
		mLinkAccount  = accountEdit.getText().toString();
		EditText passwordEdit = (EditText) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_password"));
		mLinkPassword  = passwordEdit.getText().toString();
		
		if(mLinkAccount.length() >= 6 && mLinkAccount.length() <= 15)
		{
			if(mLinkPassword.length() >= 6 && mLinkPassword.length() <= 15)
			{
				 
				Map<String,String> kArgments = new HashMap<String,String>();
				XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
				XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());        
				// METHOD_MAPPING binds a named account. The typed name is sent as ACCOUNT and the
				// typed password as NEW_PASSWORD, next to the current ID and password.
				XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, mLinkAccount);
				XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_NEW_PASSWORD, mLinkPassword);
				
				String Url = XlAccountAPI.kBaseURL;
				String kContent = XlAccountAPI.MakeURLContent(XlAccountAPI.METHOD_MAPPING, kArgments);
			    if(XlUtil.DEBUG_LOG) { Log.i(TAG, kContent); }
			    
			    XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity, XlWebDataAsynTask.eMethodType.Java_Post, true);
		        task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
		        {
		        	@Override
		        	public void onCompleted(String _Result)
		            {
		        		boolean bResult = false;
		        		String kStatus = "-1";        		
		        		
		        		JSONObject jsonObj = null;        		
		        		// This logs the raw response, without the "Result:" prefix used by the
		        		// social flows.
		        		if(XlUtil.DEBUG_LOG) { Log.i(TAG, _Result); }
		                if(_Result != null && _Result.length() != 0) 
		                {
			    			try 
			    			{
				    			jsonObj = new JSONObject(_Result);
				    			kStatus = jsonObj.getString("status");
				    			// On status "1", the account data is saved as in the social flows,
				    			// but there is no isfirst handling and no tracker events.
				    			if(kStatus.equals("1")) // result is okay
				    			{
				    				JSONObject subObj = null;
				    				subObj = new JSONObject(jsonObj.getString("data"));
				    				
				    				XlAccountAPI.SaveUserID(subObj.getString("id"));               
				    				XlAccountAPI.SaveUserName(subObj.getString("account_name"));
				    				XlAccountAPI.SaveUserPassword(subObj.getString("password"));
				    				XlAccountAPI.SetToken(subObj.getString("token"));
				    				XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
				    				XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
				    				XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
				    				 
				    				bResult = true;
				    			}
			    			} 
			    			catch (Exception e) 
			    			{
			    				e.printStackTrace();
			    			}
		                }		
			    		
		                if(bResult)
	                	{
		                	// If the activity is already finishing, no dialog is shown.
		                	// LOGIN_SUCCEEDED is reported and finish is called directly, again
		                	// only when m_Inst is non-null.
		                	if(!mThisActivity.isFinishing())
		                	{
			                	String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_link_account_ok") );
			                	
			                	final android.app.AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
			            		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
			                    {
				        			public void onClick(DialogInterface _dialog, int id) 
				        			{         				
				        				if(XlAccountAPI.m_Inst!=null)
				    		    		{
				    		    			XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);	
				    		    			setResult(Activity.RESULT_OK);
				    		        		finish();	
				    		    		}        			
				        			}  
			                    });
			            		dialog.show();
		                	}
		                	else
		                	{
		                		if(XlAccountAPI.m_Inst!=null)
			    		    	{
			    		    		XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);  
			    		    		setResult(Activity.RESULT_OK);
			    		        	finish(); 
			    		    	}
		                	}
	                	}
		                else
		            	{
		            		XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);	
		            	}
		            }
		        });
		        task.execute(Url, kContent);
			}
			else
        	{
        		String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_err_pw"));
        		final android.app.AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
        		// The OK button only closes the dialog, so the user can correct the password and
        		// press link again.
        		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {        			
         			public void onClick(DialogInterface _dialog, int id) 
         			{

         			}
         		});
        		dialog.show();
        	}
		}
		else
    	{ 
    		String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_err_ac"));    		
    		final android.app.AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
    		// Same as the password error: OK only closes the dialog.
    		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {        			
     			public void onClick(DialogInterface _dialog, int id) 
     			{

     			}
     		});
    		dialog.show();
    	}
	}
	
	/**
	 * Starts XlLoginedActivity with LOGINED_REQUEST_CODE, sets RESULT_OK on this activity, and
	 * calls finish straight after.
	 */
	public void StartLoginedActivity()
	{
		final Intent intent = new Intent(this.getApplicationContext(), XlLoginedActivity.class);
		this.startActivityForResult(intent, XlAccountAPI.LOGINED_REQUEST_CODE);
		this.setResult(Activity.RESULT_OK);
		finish();
	} 
}
