/*
 * Post-login screen shown once a session exists: it greets the user by account name or guest ID
 * and offers three paths. "Start game" re-sends the stored credentials to the login method through
 * an asynchronous web task and saves the returned user data. "Link" opens the linking screen, and
 * "Logout" clears the session and returns to the startup screen. Back and the back button report a
 * cancel event. Pause, resume and stop are forwarded to the listeners on XlAccountAPI.m_Inst. The
 * stop report is skipped once control has been handed to the startup screen.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlLoginedActivity extends Activity {
	
	final String		TAG							= "Logined";
	View 				mView;
	Activity			mThisActivity;       
	Button				mLinkButton;

	boolean 			bIsAccount					= false;
	/**
	 * Set by toStartUpActivity so that the onStop caused by that hand-off is not reported as
	 * LC_STOP.
	 */
	boolean				bIsToStarup					= false;
	
    @Override
    protected void onCreate( Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Layout, view and string ids are all looked up by resource name at runtime rather than
        // through generated constants.
        int layout_id=  XlUtil.GetResourseIdByName(this, "layout", "x_logined");
        mView	=	getLayoutInflater().inflate(layout_id, null);      
        setContentView(mView);
        
        mThisActivity	=	this;
        
        int nLinkButtonID = getResources().getIdentifier ("x_LinkBtn", "id", getPackageName());        
        mLinkButton    = (Button) findViewById( nLinkButtonID );
        
        TextView idview = (TextView)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_logined_id"));
        // An account login greets by user name and hides the link button. Any other status greets
        // with the guest user ID and shows the link button.
        if (XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN) {
	        ((Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_LinkBtn"))).setVisibility(View.GONE);
	        int nHelloStringID=  XlUtil.GetResourseIdByName(this, "string", "x_logined_msg");
	        String kHello= getString(nHelloStringID, XlAccountAPI.GetUserName());
	        idview.setText(kHello);
	        bIsAccount = true;
	        mLinkButton.setVisibility(View.GONE);
        } else {
        	bIsAccount = false;
        	int nHelloStringID=  XlUtil.GetResourseIdByName(this, "string", "x_guest_msg");
        	String kHello= getString(nHelloStringID, XlAccountAPI.GetUserID());
            idview.setText(kHello);
            mLinkButton.setVisibility(View.VISIBLE);
        }
        
        // Must run after setContentView, because ClickListener finds its buttons inside mView.
        ClickListener();
        
        ImageButton x_back = (ImageButton)mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_back"));
		// The back button is optional in the layout, so a missing view simply gets no listener.
		if (x_back != null)
		x_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( null != XlAccountAPI.m_Inst ) {
	  	  			XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
	    	  		finish();
	    		}
			}
		});
		
		XlUtil.configRequestedOrientation(this);
		XlUtil.checkPermissionGranted(this, RequirePermissionList);
    	Log.d(TAG, "create done");
    }
    
    @Override
	public boolean onKeyDown ( int keyCode, KeyEvent event ) {
    	boolean bResult = false;
    	// Handled the same way as the x_back button. The key is consumed (true) even when no
    	// XlAccountAPI instance exists to notify.
    	if ( keyCode == KeyEvent.KEYCODE_BACK ) {
    		if ( null != XlAccountAPI.m_Inst ) {
	  	  		XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
	    		finish();
	    	}
    		bResult = true;
    	}
    	else {
    		bResult = super.onKeyDown ( keyCode, event );
    	}
    	return	bResult;
    }
    
	/**
	 * Initialised as a field, so the list is already filled when onCreate passes it to
	 * XlUtil.checkPermissionGranted.
	 */
	String[] RequirePermissionList = {
	Manifest.permission.READ_EXTERNAL_STORAGE,
	Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
			
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Permission results are passed straight to XlUtil, which issued the request in onCreate.
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
    @Override
	protected void onPause () {
    	super.onPause ();
    	if (null != XlAccountAPI.m_Inst) {
    		XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
    	}
    }
    
    @Override
	protected void onResume () {
    	super.onResume ();
    	if (null != XlAccountAPI.m_Inst) {
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
    	}
    }
    
    @Override
 	protected void onStop () {
    	super.onStop ();
    	// Skipped after toStartUpActivity, since the SDK flow continues in the startup screen
    	// rather than stopping.
    	if (null != XlAccountAPI.m_Inst && !bIsToStarup) {
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_STOP);
    	}
    }

	/**
	 * Binds start, link and logout buttons. For fast login it may also hide logout.
	 */
	void ClickListener() {
		Button start_game = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_start_game"));
		start_game.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Login();
			}
		}); 
		
		Button link_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_LinkBtn"));
		link_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StartLinkActivity();
			}
		}); 
		
		Button logout_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_logout"));
		logout_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches log out, open the startup screen and finish on OK. They differ
				// only in the confirmation message, and Cancel just closes the dialog.
				if (XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN) { // 使用"已存帳號密碼"登入
					String msg=  mThisActivity.getResources().getString( XlUtil.GetResourseIdByName(mThisActivity, "string", "x_logout_confirm"));

					AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
				    {
						public void onClick(DialogInterface dialog, int id) {
							// toStartUpActivity sets bIsToStarup before finish(), so the resulting
							// onStop does not send LC_STOP.
							XlAccountAPI.Logout(); // logout
							toStartUpActivity();	
							finish();
							}
				    });
					dialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
					{				
						public void onClick(DialogInterface dialog, int id) {                       
						}
					});
					
					dialog.show();
				} else { // 使用"Guest 快速登入"登入
					String msg=  mThisActivity.getResources().getString( XlUtil.GetResourseIdByName(mThisActivity, "string", "x_logout_id_note"));

					AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
				    {
						public void onClick(DialogInterface dialog, int id) {
							XlAccountAPI.Logout(); // logout
							toStartUpActivity();	
							finish();
							}
				    });
					dialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
					{				
						public void onClick(DialogInterface dialog, int id) {                       
						}
					});
					
					dialog.show();
				}
			}
		});

		// For fast login, a string resource xlhide_fast_logout holding "1" hides the logout
		// button. An id of 0 means the resource is absent and the button stays. INVISIBLE keeps
		// its layout space.
		if (XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_FASTLOGIN) {
			int nHFLid = XlUtil.GetResourseIdByName(mThisActivity, getPackageName(), "string", "xlhide_fast_logout");
			if (nHFLid != 0)
			{
				nHFLid = Integer.parseInt(getResources().getString(nHFLid));
				Log.d(TAG, "xlhide_fast_logout " + nHFLid);
				if (nHFLid == 1) {
					logout_btn.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
    
	/**
	 * Builds login arguments from stored data and sends them to METHOD_LOGIN. Account logins send
	 * the user name and guest logins the user ID, both with the stored password.
	 */
	public void Login () {
    	String Url = "";
		Map<String, String> kArgments = new HashMap<String, String>();
		if (XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN) {
			XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, XlAccountAPI.GetUserName());
		} else
			XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());
		Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_LOGIN, kArgments);

		if (XlUtil.DEBUG_LOG) Log.i(TAG, Url);
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				boolean bResult  =  false;
				// Stays "-1" when the reply is empty or cannot be parsed as JSON. The error dialog
				// then receives "-1" and a null jsonObj.
				String kStatus	 = "-1";
				JSONObject jsonObj = null;
				
				if (XlUtil.DEBUG_LOG) Log.i(TAG, "Result: " + _Result);
				if ( _Result == null || _Result.length() == 0 ) {
				}
				else {
					try {
						jsonObj				= new JSONObject( _Result );
	  		    		kStatus				= jsonObj.getString("status");

						// Only status "1" counts as success. The "data" field is itself a JSON
						// string and is parsed a second time. A missing key such as "token" throws
						// inside the try, so bResult stays false and the error dialog is shown.
						// Values saved before that key remain stored.
						if (kStatus.equals("1")) {
							// get user object 
							JSONObject subObj = new JSONObject ( jsonObj.getString("data"));
				  		
							// get logined user info
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(subObj.getString("account_name"));
							XlAccountAPI.SetToken(subObj.getString("token"));
				  		
							// get show age list
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
				  		
							// get default server
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
							bResult = true;
						}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
				}
				if ( true == bResult ) {
					if ( null != XlAccountAPI.m_Inst ) {
						// The result is set before finish() so the caller receives RESULT_OK, and
						// listeners then get LOGIN_SUCCEEDED.
						XlLoginedActivity.this.setResult(RESULT_OK);
						finish(); // finish the activity
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
	  		    	}
				} else {
					// Shown for every failure path, with the last status read (for example "0"
					// from the server, or "-1" if none was read).
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj, true);
				}
			}
		});
		task.execute(Url);
	}
	
	public void StartLinkActivity() {
		// The linking screen is started for a result. onActivityResult closes this screen when it
		// returns RESULT_OK.
		Intent intent=new Intent(getApplicationContext(), XlLinkActivity.class);    
	  	// 執行activity並取得回應值
         startActivityForResult(intent, XlAccountAPI.LINK_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
	    super.onActivityResult(_nRequestCode, _nResultCode, _kData);
	    // The request code is not checked, so RESULT_OK from either the link screen or the startup
	    // screen finishes this activity.
	    if (_nResultCode == RESULT_OK) {
	    	finish(); // finish the activity
	    }
	}
	
	public void toStartUpActivity() {
		Intent intent = new Intent(mThisActivity.getApplicationContext(), XlStartupActivity.class);
		// The flag is set right after launching, before the caller's finish() triggers onStop.
		startActivityForResult(intent, 6005);
		bIsToStarup = true;
	}

}
