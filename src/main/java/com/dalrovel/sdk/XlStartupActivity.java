/*
 * Runs the SDK's login start screen. It shows fast-login, register, login and social sign-in
 * buttons, lets string resources hide parts of the layout, and lets no login button act until the
 * agreement checkbox is checked. Each social button starts its platform handler's sign-in, whose
 * callback then calls GoogleLogin, facebookLogin or TwitterLoginAPI to send the credentials to the
 * account server through XlWebDataAsynTask. A successful reply saves the account fields in
 * XlAccountAPI, notifies the XlAccountAPI.m_Inst listeners and closes the screen; a failed one
 * shows the shared error dialog. Register and login open child activities, and a RESULT_OK from a
 * listed request code closes this screen too.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.sdk.XlWebDataAsynTask.OnLoginTaskListener;
import com.dalrovel.sdk.XlWebDataAsynTask.eMethodType;
import com.dalrovel.sdk.ibridge.AppsFlyer;
import com.dalrovel.sdk.ibridge.FacebookHandler;
import com.dalrovel.sdk.ibridge.FacebookHandler.OnEventListener;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.GooglePlusHandler;
import com.dalrovel.sdk.ibridge.GooglePlusHandler.OnGetTokenListener;
import com.dalrovel.sdk.ibridge.JFBAppEvent;
import com.dalrovel.sdk.ibridge.TwitterSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlStartupActivity extends Activity
{
  	final String TAG = "XlStartupActivity";
  	Button m_pkFastLoginButton;
  	Button m_pkRegisterButton;
  	Button m_pkLoginButton;
  	
  	FacebookHandler m_FacebookHandler;
  	GooglePlusHandler m_GooglePlusHandler;
  	TwitterSDK m_Twitter;
  	
  	/**
  	 * Holds this activity so the anonymous listeners below can pass it where an Activity is
  	 * needed, since this inside them refers to the listener object.
  	 */
  	Activity mThisActivity;
  	
  	/**
  	 * Mirrors the agreement checkbox; OnToggleAgreementCheck reads only this flag, not the view,
  	 * before any login starts.
  	 */
  	boolean m_bisChecked;
  	/**
  	 * Root of the inflated start layout, kept so the optional x_back button can be looked up
  	 * within it.
  	 */
  	View mView;
  	
  	/**
  	 * Storage permissions handed to XlUtil.checkPermissionGranted at the end of onCreate; the
  	 * grant result comes back through onRequestPermissionsResult.
  	 */
  	String[] RequirePermissionList = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
  	
    /**
     * Builds the screen in a fixed order: inflate the layout, apply the resource switches that
     * hide parts of it, wire every button and handler, seed the agreement flag, then set
     * orientation and check permissions. Views are found by resource name, and every id looked up
     * here except x_back must exist, because findViewById returns null for a missing id and the
     * next call on it throws.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
        Log.d(TAG, "onCreate");
               
        // set the keep screen on 
 		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The layout id is resolved by name at run time, so the screen uses whatever x_startup
        // layout the host app supplies.
        int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_startup");
        mView = getLayoutInflater().inflate(layout_id, null);
        setContentView(mView);
        
        mThisActivity = this;
        
        // Each switch below follows one pattern: a missing string resource gives id 0 and is
        // skipped; otherwise its text is parsed as an integer and only the value 1 hides the
        // target. For example a value of 0 leaves the view shown, while non-numeric text makes
        // parseInt throw and aborts onCreate.
        int lt_id = XlUtil.GetResourseIdByName(this, "string", "xllogin_layout_type");
        if(lt_id != 0)
        {
        	lt_id = Integer.parseInt(getResources().getString(lt_id));
        	Log.d(TAG, "xllogin_layout_type "+lt_id );
        	// Layout type 1 hides the xlloginlayout group with GONE, so it takes no space; the
        	// buttons are still wired below, since findViewById also finds hidden views.
        	if( lt_id == 1)
        	{
        		int laid = getResources().getIdentifier("xlloginlayout", "id", getPackageName());
        		LinearLayout layout = (LinearLayout)findViewById(laid);
        		layout.setVisibility(View.GONE);
        	}      			
        }
        
        int hflid = XlUtil.GetResourseIdByName(this, "string", "xlhide_fast_login");
        if(hflid != 0)
        {
        	hflid = Integer.parseInt(getResources().getString(hflid));
        	Log.d(TAG, "xlhide_fast_login "+hflid );
        	// Hides only the fast-login button; its click listener is still attached further down.
        	if( hflid == 1)
        	{
        		int b_id = getResources().getIdentifier("x_fast_login", "id", getPackageName());
        		Button fastLoginButton = (Button)findViewById(b_id);
        		fastLoginButton.setVisibility(View.GONE);
        	}        	
        }
        
        int halid = XlUtil.GetResourseIdByName(this, "string", "xlhide_agree_layout");
        if(halid != 0)
        {
        	halid = Integer.parseInt(getResources().getString(halid));
        	Log.d(TAG, "xlhide_agree_layout "+halid );
        	if( halid == 1)
        	{
        		int laid = getResources().getIdentifier("xlagreelayout", "id", getPackageName());
        		LinearLayout layout = (LinearLayout)findViewById(laid);
        		// INVISIBLE, unlike the GONE used elsewhere, keeps the agreement row's space so
        		// the rest of the screen does not shift. A hidden checkbox cannot be tapped, so it
        		// is checked here and gates no login.
        		layout.setVisibility(View.INVISIBLE);
        		((CheckedTextView)findViewById(getResources().getIdentifier("x_startup_checkedTextView", "id", getPackageName()))).setChecked(true);
        	}        	  			
        }
        
        int hidefbgpid = XlUtil.GetResourseIdByName(this, "string", "xlhide_fb_gp_login");
        if(hidefbgpid != 0)
        {
        	hidefbgpid = Integer.parseInt(getResources().getString(hidefbgpid));
        	Log.d(TAG, "xlhide_fb_gp_login "+hidefbgpid );
        	if( hidefbgpid == 1)
        	{
        		// GONE removes the group and its space; views inside it still get their listeners
        		// below.
        		int socialid = getResources().getIdentifier("xlsociallayout", "id", getPackageName());
        		LinearLayout sociallayout = (LinearLayout)findViewById(socialid);
        		sociallayout.setVisibility(View.GONE);
        	}
        }
        
        int hidetwid = XlUtil.GetResourseIdByName(this, "string", "xlhide_twitter_login");
        if(hidetwid != 0)
        {
        	hidetwid = Integer.parseInt(getResources().getString(hidetwid));
        	Log.d(TAG, "xlhide_twitter_login "+hidetwid );
        	if( hidetwid == 1)
        	{
        		// Same as the switch above, for the second social group xlsociallayout2.
        		int socialid = getResources().getIdentifier("xlsociallayout2", "id", getPackageName());
        		LinearLayout sociallayout = (LinearLayout)findViewById(socialid);
        		sociallayout.setVisibility(View.GONE);
        	}
        }
 		        
        // Button wiring starts here, after the visibility switches. Every login handler first
        // calls OnToggleAgreementCheck and does nothing more when it returns false.
        int nButtonId = getResources().getIdentifier("x_fast_login", "id", getPackageName());
        m_pkFastLoginButton = (Button) findViewById(nButtonId);
        m_pkFastLoginButton.setOnClickListener(new OnClickListener() 
		{
		    @Override
		    public void onClick(View arg0) 
		    {	
		    	// The four account-make-try events fire on each accepted tap, right after
		    	// doFastLogin is called, whatever the server later replies.
		    	if( OnToggleAgreementCheck() == true)
		    	{
		    		doFastLogin();
		    		JFBAppEvent.FBEventAccountMakeTry("fast");
		    		AppsFlyer.AppsFlyerEventAccountMakeTry( "fast" );
		    		XlHttpLog.XlEvent_AccountMakeTry( "fast" );
		    		Firebase.EventAccountMakeTry( "fast" );
		    	}   		
		    }
		});
   
        // Register and login only open child activities; their outcome comes back through
        // onActivityResult.
        nButtonId = getResources().getIdentifier("x_reg", "id", getPackageName());
        m_pkRegisterButton = (Button) findViewById(nButtonId);
        m_pkRegisterButton.setOnClickListener(new OnClickListener() 
		{
		    @Override
		    public void onClick(View arg0) 
		    {	
		    	if( OnToggleAgreementCheck() == true)
		    	{
		    		doRegister();
		    	}   		
		    }
		});
                
        nButtonId = getResources().getIdentifier("x_login", "id", getPackageName());
        m_pkLoginButton = (Button) findViewById(nButtonId);
        m_pkLoginButton.setOnClickListener(new OnClickListener() 
		{
		    @Override
		    public void onClick(View arg0) 
		    {	
		    	if( OnToggleAgreementCheck() == true)
		    	{
		    		doLogin();
		    	}
		    }
		});
        
        // Each social handler is built with this activity, and its button is stored in a public
        // field of the handler before the click listener is attached to that field.
        m_FacebookHandler = new FacebookHandler(mThisActivity);
        int nFBButtonID = getResources().getIdentifier("fblogin", "id", getPackageName());
        m_FacebookHandler.m_FBLoginBtn = (Button) findViewById(nFBButtonID);        
        m_FacebookHandler.m_FBLoginBtn.setOnClickListener(new OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	if( OnToggleAgreementCheck() == true)
            	{
            		m_FacebookHandler.Login();
            	}
            }
		});
        
        // On the FBLogin event the handler's LogOut is called, then facebookLogin reads m_FBID and
        // m_FBToken from the handler and sends them to the account server; events with other IDs
        // are ignored.
        m_FacebookHandler.setOnEventListener(new OnEventListener()
		{
			@Override
			public void onEventCall(String _kMethodID, Object... objs) 
			{
				if(_kMethodID.contentEquals("FBLogin"))
	            {
	            	m_FacebookHandler.LogOut();
	            	facebookLogin();
	            }				
			}
		});
       
        m_GooglePlusHandler = new GooglePlusHandler(mThisActivity);
        int nGoogleBtnID = getResources().getIdentifier("sign_in_button", "id", getPackageName());
        m_GooglePlusHandler.mSignInButton = (Button) findViewById(nGoogleBtnID);
        m_GooglePlusHandler.mSignInButton.setOnClickListener(new OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	if( OnToggleAgreementCheck() == true)
            	{
            		m_GooglePlusHandler.GooglePlusLogin();
            	}
            }
		});
        
        // When the handler delivers its result, GooglePlusLogout runs and then GoogleLogin reads
        // m_GoogleID and m_GoogleToken from the handler; the _kResult string itself is not used.
        m_GooglePlusHandler.setOnGetTokenListener(new OnGetTokenListener()
		{
			@Override
			public void onCompleted(String _kResult) 
			{
				m_GooglePlusHandler.GooglePlusLogout();
            	GoogleLogin();	
			}
		});
        
        m_Twitter = new TwitterSDK(mThisActivity);
        int nTwitterBtnID = getResources().getIdentifier("twitterlogin", "id", getPackageName());
        m_Twitter.m_TwitterButton = (Button) findViewById(nTwitterBtnID);
        m_Twitter.m_TwitterButton.setOnClickListener(new OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	if( OnToggleAgreementCheck() == true)
            	{
            		m_Twitter.Login();
            	}
            }
		});
        
        // Only TwitterLoginSuccess leads to the server login, through Logout and then
        // TwitterLoginAPI, which reads m_Token and m_Secret from the handler.
        m_Twitter.setOnEventListener(new TwitterSDK.OnEventListener()
		{
			@Override
			public void onEventCall(String _kMethodID, Object... objs) 
			{
				if(_kMethodID.contentEquals("TwitterLoginSuccess"))
	            {
	            	m_Twitter.Logout();
	            	TwitterLoginAPI();
	            }
				else if(_kMethodID.contentEquals("TwitterLoginFail"))
	            {	            			            	
	            	
	            }
			}
		});       
        
        final CheckedTextView ctv = (CheckedTextView)findViewById(getResources().getIdentifier("x_startup_checkedTextView", "id", getPackageName()));
        // Seeds the flag from the checkbox's initial state. A layout that starts checked, or a
        // hidden agreement row, lets logins through without a tap.
        m_bisChecked = ctv.isChecked();
        // The view is toggled by hand here and the flag is then read back from it, so m_bisChecked
        // matches what the checkbox shows after each tap.
        ctv.setOnClickListener(new OnClickListener() 
		{
		    @Override
		    public void onClick(View arg0) 
		    {
		    	ctv.toggle();
		    	m_bisChecked = ctv.isChecked();
		    }
		});
        
        // Both agreement links open a web view on a redirect URL from XlAccountAPI: this one for
        // license, the next for agreement.
        TextView agreement_term = (TextView)findViewById(getResources().getIdentifier("x_startup_agreement_term", "id", getPackageName()));
        agreement_term.setOnClickListener(new OnClickListener() 
		{
		    @Override
		    public void onClick(View arg0) 
		    {
		    	XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl("license"));
		    }
		});
        
        TextView agreement_regulation = (TextView)findViewById(getResources().getIdentifier("x_startup_agreement_regulation", "id", getPackageName()));
        agreement_regulation.setOnClickListener(new OnClickListener() 
		{
		    @Override
		    public void onClick(View arg0) 
		    {
		    	XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl("agreement"));
		    }
		});
        
        // x_back is looked up inside mView and null-checked, so layouts without it still work;
        // when present it acts like the hardware back key in onKeyDown.
        ImageButton x_back = (ImageButton)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_back"));
		if( x_back != null)
		{
			x_back.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					// login_cancel reaches the listener only when an XlAccountAPI instance exists;
					// the screen closes either way.
					if(XlAccountAPI.m_Inst != null)
					{
						XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
					}
					finish();
				}
			});
		}
		
        // Runs last, after all views are wired; the permission answer arrives later through
        // onRequestPermissionsResult.
        XlUtil.configRequestedOrientation(this);      
        XlUtil.checkPermissionGranted(this, RequirePermissionList);
        
        Log.d(TAG, "create done");
    }
    
    /**
     * Back sends login_cancel, closes the screen and returns true so the event is consumed here;
     * any other key keeps the default handling from super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bResult = false;
    	if(keyCode == KeyEvent.KEYCODE_BACK)
		{
    		if(XlAccountAPI.m_Inst != null)
    		{
    			XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
    		}
			finish();
    		bResult = true;
		}
    	else
    	{
    		bResult = super.onKeyDown(keyCode, event);
    	}
    	
    	return bResult;
    }
    
    /**
     * Passes the result unchanged to XlUtil.onRequestPermissionsResult; this activity keeps no
     * permission state of its own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
    {    	
        XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }   
    
    /**
     * Returns m_bisChecked. When it is false, it also builds and shows a new TipDialog with the
     * agreement tip and returns false, so the caller skips its login. Touches outside the dialog
     * do not close it, and its OK button only dismisses it, leaving the checkbox unchanged.
     */
    boolean OnToggleAgreementCheck()
    {
    	boolean bResult = false;
    	if(m_bisChecked == true)
    	{
    		bResult = true;
    	}
    	else
    	{
    		int styles_id = XlUtil.GetResourseIdByName(mThisActivity, "style", "TipDialog");
    		final Dialog dg = new Dialog(mThisActivity, styles_id);
    		dg.setCanceledOnTouchOutside(false);
    		
    		int layout_id = XlUtil.GetResourseIdByName(mThisActivity, "layout", "x_dialog");
    		dg.setContentView(getLayoutInflater().inflate(layout_id, null));        	        	
    		
    		TextView tv = (TextView)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_msg"));
    		tv.setText( getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_startup_agreement_tip")));
    		
    		Button btn = (Button)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_okbtn"));
    		btn.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_ok")));
    		btn.setOnClickListener(new OnClickListener()
    		{
				@Override
				public void onClick(View arg0) 
				{
					dg.dismiss();
				}
    		});
    		dg.show(); 
    	}
    	
    	return bResult;
    }
       
    /**
     * Looks up the package named in the call; getApplicationInfo throws NameNotFoundException when
     * that package is not installed, and the catch turns that into false.
     */
    boolean checkFBAppInstall()
    {
        boolean app_installed;
        try 
        {
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) 
        {
            app_installed = false;
        }
        
        return app_installed;
    }    
    
    /**
     * Builds a TipDialog with title and message from resources. Its OK button dismisses the dialog
     * and then calls m_FacebookHandler.Login, so the Facebook sign-in follows the tip. Touches
     * outside the dialog do not close it.
     */
    void showFBAppInstallMsgDialog()
    {
    	int styles_id = XlUtil.GetResourseIdByName(mThisActivity, "style", "TipDialog");
		final Dialog dg = new Dialog(mThisActivity, styles_id);
		dg.setCanceledOnTouchOutside(false);
		
		int layout_id = XlUtil.GetResourseIdByName(mThisActivity, "layout", "x_dialog");
		dg.setContentView(getLayoutInflater().inflate(layout_id, null));        	        	
		
		TextView title = (TextView)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_title"));
		title.setText( getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_fblogin_tip_title")));
		
		TextView msg = (TextView)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_msg"));
		msg.setText( getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_fblogin_tip_msg")));
		
		Button btn = (Button)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_okbtn"));
		btn.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_ok")));
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				dg.dismiss();
				m_FacebookHandler.Login();
			}
		});
		dg.show();
    }    
        
    /**
     * Each lifecycle override calls super first, then forwards the matching LC_ constant to
     * XlAccountAPI.m_Inst when one exists.
     */
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	if(XlAccountAPI.m_Inst != null)
		{
    		XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
		}
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
    	if(XlAccountAPI.m_Inst != null)
		{
    		XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
		}
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	if(XlAccountAPI.m_Inst != null)
		{
    		XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_STOP);
		}
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	if(XlAccountAPI.m_Inst != null)
		{
    		XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_START);
		}
    }

	/**
	 * Unlike the Facebook and Twitter paths, this one sends kBaseURL and a separate body built by
	 * MakeURLContent to a Java_Post task. The Google ID goes under the same FB_ID key that the
	 * other platforms use, and the API version is 2.
	 */
	public void GoogleLogin()
	{
		// Logs only whether a token is present, never its value; the same holds in the other two
		// social methods.
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "Google ID=" + m_GooglePlusHandler.m_GoogleID);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "Google Token received=" + (m_GooglePlusHandler.m_GoogleToken != null));
		
		final String kURL = XlAccountAPI.kBaseURL;
		Log.d(TAG, "GoogleLogin url: " + kURL);
		
		final Map<String, String> kArgments = new HashMap<String, String> ();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "google");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_FB_ID, m_GooglePlusHandler.m_GoogleID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_GooglePlusHandler.m_GoogleToken);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_APIVERSION, "2");//google
		
		String kContent = XlAccountAPI.MakeURLContent(XlAccountAPI.METHOD_SOCIAL_LOGIN, kArgments);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, kContent);
		
		final XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity, eMethodType.Java_Post, true);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result) 
			{
				// bResult starts false and kStatus at -1, so a null or empty reply shows the error
				// dialog with status -1 and a null JSON object. A reply with status 0 skips the
				// data block and passes 0 and the parsed object to the dialog.
				boolean bResult = false;
				String kStatus = "-1";
				JSONObject jsonObj = null;
				if(XlUtil.DEBUG_LOG) Log.i(TAG, "Result:"+_Result);
				if ( _Result != null && _Result.length() != 0 ) 
				{
					try 
					{
						jsonObj = new JSONObject( _Result );
						kStatus = jsonObj.getString("status");
						
						if( kStatus.equals("1") )
						{
							// data is read as a string and parsed again as JSON. Each field is
							// saved in order, so a missing key throws part way through; the catch
							// then leaves bResult false while the fields saved before the throw
							// stay saved.
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(subObj.getString("account_name"));
							XlAccountAPI.SaveUserPassword(subObj.getString("password"));
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							
							// An isfirst value of 1 sends the four account-make-try events with
							// the google label and notifies the register listener before the login
							// listener below; any other value skips both.
							if(subObj.getInt("isfirst") == 1)
							{
								JFBAppEvent.FBEventAccountMakeTry("google");
								AppsFlyer.AppsFlyerEventAccountMakeTry( "google" );
								XlHttpLog.XlEvent_AccountMakeTry( "google" );
								Firebase.EventAccountMakeTry( "google" );
								if(XlAccountAPI.m_Inst != null)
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
				
				// finish runs only inside the m_Inst check, so on success without an XlAccountAPI
				// instance the screen stays open.
				if( bResult == true)
				{
					if(XlAccountAPI.m_Inst != null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener( XlAccountAPI.LOGIN_SUCCEEDED );
						finish();
					}									
				}
				else
				{
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);
				}
			}
		});
        task.execute( new String[] { kURL, kContent } );
	}
	
	/**
	 * Builds the same social-login arguments with platform facebook and API version 1, but folds
	 * them into one URL with MakeURL and runs a task made with the one-argument constructor,
	 * passing only that URL.
	 */
	public void facebookLogin()
	{
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "FBID=" + m_FacebookHandler.m_FBID);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "FBToken received=" + (m_FacebookHandler.m_FBToken != null));
		
		final Map<String, String> kArgments = new HashMap<String, String> ();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "facebook");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_FB_ID, m_FacebookHandler.m_FBID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_FacebookHandler.m_FBToken);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_APIVERSION, "1");//facebook
		
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_LOGIN, kArgments);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, Url);
		
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result) 
			{
				// Reply handling matches GoogleLogin step for step; only the event label and the
				// register status CREATE_STATUS_FACEBOOK differ.
				boolean bResult = false;
				String kStatus = "-1";
				JSONObject jsonObj = null;
				if(XlUtil.DEBUG_LOG) Log.i(TAG, _Result);
				if (_Result != null && _Result.length() != 0) 
				{
					try 
					{
						jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						
						if(kStatus.equals("1"))
						{
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(subObj.getString("account_name"));
							XlAccountAPI.SaveUserPassword(subObj.getString("password"));
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							int FirstLogin = subObj.getInt("isfirst");
							if( FirstLogin == 1)
							{
								JFBAppEvent.FBEventAccountMakeTry("facebook");
								AppsFlyer.AppsFlyerEventAccountMakeTry( "facebook" );
								XlHttpLog.XlEvent_AccountMakeTry( "facebook" );
								Firebase.EventAccountMakeTry( "facebook" );
								if(XlAccountAPI.m_Inst != null)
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
				
				if( bResult == true)
				{
					if(XlAccountAPI.m_Inst != null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener( XlAccountAPI.LOGIN_SUCCEEDED );
						finish();
					}									
				}
				else
				{
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);
				}
			}
		});
		task.execute( new String[] {Url} );
	}
        
    /**
     * Sends m_Token under the FB_ID key and m_Secret under the SOCIAL_TOKEN key, the same slots
     * the other platforms fill with their ID and token, with API version 1.
     */
    public void TwitterLoginAPI()
	{
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "Twitter Token received = " + (m_Twitter.m_Token != null));
		if(XlUtil.DEBUG_LOG) Log.i(TAG, "Twitter Secret received = " + (m_Twitter.m_Secret != null));
		
		final Map<String, String> kArgments = new HashMap<String, String> ();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "twitter");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_FB_ID, m_Twitter.m_Token);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_Twitter.m_Secret);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_APIVERSION, "1");
		
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_LOGIN, kArgments);
		if(XlUtil.DEBUG_LOG) Log.i(TAG, Url );
		
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result) 
			{
				// Reply handling matches facebookLogin, with the twitter label and
				// CREATE_STATUS_TWITTER for the register listener.
				boolean bResult = false;
				String kStatus = "-1";
				JSONObject jsonObj = null;
				if(XlUtil.DEBUG_LOG) Log.i(TAG, _Result);
				if (_Result != null && _Result.length() != 0) 
				{
					try 
					{
						jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						if(kStatus.equals("1"))
						{
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(subObj.getString("account_name"));
							XlAccountAPI.SaveUserPassword(subObj.getString("password"));
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							
							if(subObj.getInt("isfirst") == 1)
							{
								JFBAppEvent.FBEventAccountMakeTry("twitter");
								AppsFlyer.AppsFlyerEventAccountMakeTry( "twitter" );
								XlHttpLog.XlEvent_AccountMakeTry( "twitter" );
								Firebase.EventAccountMakeTry( "twitter" );
								if(XlAccountAPI.m_Inst != null)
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
				
				if( bResult == true)
				{
					if(XlAccountAPI.m_Inst != null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener( XlAccountAPI.LOGIN_SUCCEEDED );
						finish();
					}									
				}
				else
				{
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);
				}
			}
		});
		task.execute( new String[] {Url} );
	}
        
    /**
     * Every result reaches all three social handlers whatever its request code; the null checks
     * cover a result that arrives when a handler was never created.
     */
    @Override
 	protected void onActivityResult( final int _nRequestCode, final int _nResultCode, final Intent _kData ) 
 	{
 		super.onActivityResult(_nRequestCode, _nResultCode, _kData);
 		Log.i(TAG, "onActivityResult! RequestCode: " + _nRequestCode + " ResultCode: " + _nResultCode);

 		if(m_GooglePlusHandler != null)
 		{
 			m_GooglePlusHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
 		}
 		
 		if(m_FacebookHandler != null)
 		{
 			m_FacebookHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
 		}
 		
 		if(m_Twitter != null)
 		{
 			m_Twitter.onActivityResult(_nRequestCode, _nResultCode, _kData);
 		}
 		
 		// For the listed account request codes, a RESULT_OK from the child screen closes this one
 		// as well, ending the flow; any other result code, or any unlisted request code, keeps
 		// this screen open for another try.
 		switch(_nRequestCode)
 		{
	 		case XlAccountAPI.LOGIN_REQUEST_CODE:
	 		case XlAccountAPI.CREATE_REQUEST_CODE:
	 		case XlAccountAPI.RESULT_REQUEST_CODE:
	 		case XlAccountAPI.FASTIN_REQUEST_CODE:
	 		case XlAccountAPI.LINK_REQUEST_CODE:
	 		case XlAccountAPI.LOGINED_REQUEST_CODE:
 			{
 				if(_nResultCode == Activity.RESULT_OK)
 				{
 					finish();
 				}	 				
 				break;
 			}
 			default:
 			{
 				break;
 			}	
 		}
 	}
    
    
    /**
     * Requests a quickly created account with an empty argument map. The outer try covers only
     * building the URL and starting the task; the reply is handled later in onCompleted under its
     * own try.
     */
    public void FastinAccount()
   	{
       	try
           {    	
       		final Map<String, String> kArgments = new HashMap<String, String> ();		
       		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_CREATE_ACCOUNT_QUICKLY, kArgments);
       		if(XlUtil.DEBUG_LOG) Log.i(TAG, Url );
       			
       		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
       		task.setOnLoginTaskListener(new OnLoginTaskListener()
   			{
   				@Override
   				public void onCompleted(String _Result) 
   				{
   					boolean bResult = false;
   					String kStatus = "-1";
   					JSONObject jsonObj = null;
   					if(XlUtil.DEBUG_LOG) Log.i(TAG, _Result);
   					if ( _Result != null && _Result.length() != 0 ) 
   					{
   						try 
   						{
   							jsonObj = new JSONObject( _Result );
   							kStatus = jsonObj.getString("status");
   							// On status 1 the account fields are saved with
   							// LOGIN_STATUS_FASTLOGIN, and the register listener gets
   							// CREATE_STATUS_ID on every success, with no isfirst check as in the
   							// social paths.
   							if( kStatus.equals("1") )
   							{
   								JSONObject subObj = new JSONObject(jsonObj.getString("data"));
   								XlAccountAPI.SaveUserID(subObj.getString("id"));
   								XlAccountAPI.SaveUserName(subObj.getString("account_name"));
   								XlAccountAPI.SaveUserPassword(subObj.getString("password"));
   								XlAccountAPI.SetToken(subObj.getString("token"));
   								XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
   								XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
   								XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_FASTLOGIN);
   								if(XlAccountAPI.m_Inst != null)
   								{
   									XlAccountAPI.m_Inst.notifyOnRegiserProcessListener( XlAccountAPI.CREATE_STATUS_ID );
   								}
   								
   								bResult = true;
   							}
   						}
   						catch (Exception e)
   						{
   							e.printStackTrace();
   						} 	
   					}
   					
   					// As in the social paths, the screen closes on success only when an
   					// XlAccountAPI instance exists; otherwise the error dialog gets the status and
   					// parsed object.
   					if( bResult == true)
   					{
   						if(XlAccountAPI.m_Inst != null)
   						{
   							XlAccountAPI.m_Inst.notifyOnLoginProcessListener( XlAccountAPI.LOGIN_SUCCEEDED );
   							finish();
   						}									
   					}
   					else
   					{
   						XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);
   					}
   				}
   			});
   	        task.execute( new String[] {Url} );
       }
		catch (Exception e) 
        {
			e.printStackTrace();
        }
   	}
       
   	/**
   	 * Entry point of the fast-login button; it only calls FastinAccount.
   	 */
   	public void doFastLogin()
   	{  		
   		FastinAccount();
   	}
   	
   	/**
   	 * Opens XlCreateActivity for a result with CREATE_REQUEST_CODE, one of the codes
   	 * onActivityResult finishes on when the result is RESULT_OK.
   	 */
   	public void doRegister()
   	{
   		Intent intent = new Intent(getApplicationContext(), XlCreateActivity.class);
   		startActivityForResult(intent, XlAccountAPI.CREATE_REQUEST_CODE);
   	}
   	
   	/**
   	 * Opens XlLoginActivity for a result with request code 6002; onActivityResult closes this
   	 * screen only if that code matches one of its listed cases and the result is RESULT_OK.
   	 */
   	public void doLogin()
   	{
   		Intent intent = new Intent(getApplicationContext(), XlLoginActivity.class);
   		startActivityForResult(intent, 6002);
   	}
}
