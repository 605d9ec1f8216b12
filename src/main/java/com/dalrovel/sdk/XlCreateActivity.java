/*
 * Collects an account name and a password entered twice, and sends a create-account request built
 * by XlAccountAPI.MakeURL through an XlWebDataAsynTask. onCreate inflates the layout by resource
 * name, wires the three fields and the create button, and checks storage permissions. A click runs
 * CreateAccount, which validates locally and then handles the reply in onCompleted. On a status of
 * "1", onCompleted stores the returned account data and login state through XlAccountAPI and shows
 * a confirmation dialog. Lifecycle changes and results are forwarded to XlAccountAPI.m_Inst
 * whenever it is set.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovel.sdk.ibridge.AppsFlyer;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.JFBAppEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlCreateActivity extends Activity
{
	final String TAG ="XlCreateActivity";
	View 	mView;
    Activity mThisActivity;
    
    /**
     * Hold the last submitted values; CreateAccount overwrites both on every click before
     * validating.
     */
    String              mCreateAccount = "";
    String              mCreatePassword = "";
    EditText accountEdit;
    EditText passwordEdit;
    EditText password_ConfirmEdit;
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Layout and ids are looked up by type and name through XlUtil rather than through R
        // constants, so these exact resource names must exist.
        int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_create_account");
        mView =  getLayoutInflater().inflate(layout_id, null);
        setContentView(mView);
        mThisActivity = this;
        
		accountEdit = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id","x_create_username"));
        accountEdit.setFilters(XlUtil.GetAccountInputFilter());
        
        passwordEdit = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id","x_create_password"));
        passwordEdit.setFilters(XlUtil.GetPasswordInputFilter());
        
        password_ConfirmEdit = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id","x_password_confirm"));
        password_ConfirmEdit.setFilters(XlUtil.GetPasswordInputFilter());
        
        // Must run after mView is set, because the button is found inside the inflated view.
        ClickListener();
        
        XlUtil.configBackButton(this,mView);
        XlUtil.configRequestedOrientation(this);
        // RequirePermissionList is declared below onCreate, but as an instance field initializer
        // it is already filled in when onCreate runs.
        XlUtil.checkPermissionGranted(this, RequirePermissionList);
        
        Log.d(TAG, "create done");
        
       
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) 
	{
    	// Hands the results back to XlUtil, the same helper whose checkPermissionGranted was
    	// called in onCreate.
    	XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
    String[] RequirePermissionList = {
    		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    		};
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        // m_Inst may be null, so each notification is guarded and the event is simply dropped when
        // no instance exists.
        if (XlAccountAPI.m_Inst != null) 
		{
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
		}
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        if (XlAccountAPI.m_Inst != null) 
		{
        	XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
		}
    }
   
    void ClickListener()
    {
        Button create_btn = (Button) mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_CreateNewBtn"));
        create_btn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	CreateAccount();
            }
        });
    }
    
    /**
     * Validates in a fixed order: account length, then password length, then confirmation match.
     * Only the first failing rule gets a dialog; for example, a 5-character account shows x_err_ac
     * even if the passwords also differ. Both lengths must be 6 to 15 characters inclusive. The
     * request is built and sent only when all three checks pass, and its reply arrives later in
     * onCompleted.
     */
    public void CreateAccount()
    {
        mCreateAccount = accountEdit.getText().toString();
        mCreatePassword = passwordEdit.getText().toString();
        // check 帳號密碼是否合法
        if( mCreateAccount.length() >= 6 && mCreateAccount.length() <= 15){
            if( mCreatePassword.length() >= 6 && mCreatePassword.length() <= 15){
                if(password_ConfirmEdit.getText().toString().equals(mCreatePassword)){
                    /*
                     * 輸入值合法，呼叫API
                     * */
                    Log.i(TAG, "CreateAccount allow ");
                    // Account and password go into the argument map that MakeURL turns into the
                    // request URL for METHOD_CREATE_ACCOUNT.
                    Map<String, String> kArgments = new HashMap<String,String>();
                    XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, mCreateAccount);
                    XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, mCreatePassword);

                    String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_CREATE_ACCOUNT, kArgments);
					
                    
					if(XlUtil.DEBUG_LOG)
					{
						Log.i(TAG,Url);
					}
					XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
					
					task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() 
					{
						@Override
						public void onCompleted(String _Result) 
						{
							// kStatus stays "-1" and jsonObj stays null when the reply is null,
							// empty or not JSON; these defaults are what the error dialog receives
							// in that case.
							boolean bResult =false;
							String kStatus ="-1";
							JSONObject jsonObj = null;
							if(XlUtil.DEBUG_LOG)
							{
								Log.i(TAG, _Result);
							}
							if(_Result != null && _Result.length() !=0)
							{
								try
								{
									jsonObj = new JSONObject(_Result);
									// A missing "status" key throws, lands in the catch below and
									// leads to the error dialog.
									kStatus = jsonObj.getString("status");
								
									if(kStatus.equals("1"))
									{
										// "data" is read as a string and parsed again, which
										// accepts both a nested object and a JSON-encoded string.
										JSONObject subObj = new JSONObject(jsonObj.getString("data"));

										// Each field is saved as soon as it is read. If a later
										// key is missing, the exception leaves the earlier values
										// saved while bResult stays false.
										XlAccountAPI.SaveUserID(subObj.getString("id"));
										XlAccountAPI.SaveUserName(subObj.getString("account_name"));
										XlAccountAPI.SaveUserPassword(subObj.getString("password"));
										XlAccountAPI.SetToken(subObj.getString("token"));
										// 設定年齡資訊
										XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
										// default_server
										XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
										// The session is marked as an account login only after
										// every returned field has been stored.
										XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
										
										bResult =true;
										// The same "create" event goes to each of the four
										// trackers, and then the registration result is reported
										// to m_Inst.
										AppsFlyer.AppsFlyerEventAccountMakeTry("create");
										XlHttpLog.XlEvent_AccountMakeTry("create");
										Firebase.EventAccountMakeTry("create");
										JFBAppEvent.FBEventAccountMakeTry("create");
										
										if (XlAccountAPI.m_Inst != null) 
										{
											XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_ACCOUNT);	
										}										
									}
								}
								catch (Exception e) 
								{
									e.printStackTrace();
								}
							}		
							// bResult is true only if the whole status "1" branch finished without
							// an exception.
							if(bResult)
							{
								String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_create_ok"));

								AlertDialog.Builder alertDialog = XlUtil.GetDialog(mThisActivity,"",msg);
								alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int id) 
									{
										// * 登入完成,通知外部
										if (XlAccountAPI.m_Inst != null) 
										{
											// Login success is reported, and the activity closes
											// with RESULT_OK, only when m_Inst is set; otherwise
											// OK just dismisses the dialog.
											XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
										setResult(Activity.RESULT_OK);
										finish();
										}
									}
								});
								alertDialog.show();
							}
							else
							{
								// Receives "-1" and null when no JSON arrived. Otherwise it gets
								// the server's status and object, and that status can be "1" if
								// parsing failed after it was read.
								XlAccountAPI.showAPIConnectionErrDialog(mThisActivity,kStatus,jsonObj);
							}
						}
					});
					// Runs asynchronously; CreateAccount returns at once and the outcome is
					// handled only in onCompleted.
					task.execute(Url);
                }
                else{
                    Log.i(TAG, "CreateAccount deny");
                    String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_err_cpw"));
                    AlertDialog.Builder alertDialog = XlUtil.GetDialog(mThisActivity,"",msg);
                    // The empty handler leaves only the default dismissal, so the fields keep what
                    // the user typed.
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							
						}
					});
					alertDialog.show();
                }
            }
            else{
                String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_err_pw"));
                AlertDialog.Builder alertDialog = XlUtil.GetDialog(mThisActivity,"",msg);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
						
					}
				});
				alertDialog.show();
            }
        }
        else{

            String msg = mThisActivity.getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string", "x_err_ac"));
            AlertDialog.Builder alertDialog = XlUtil.GetDialog(mThisActivity,"",msg);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					
				}
			});
			alertDialog.show();
        }
    }
    
    public void StartLoginedActivity()
    {
		// Opens XlLoginedActivity and finishes this activity right after, reporting RESULT_OK to
		// whatever started it.
		Intent intent = new Intent(getApplicationContext(), XlLoginedActivity.class);		
		startActivityForResult(intent, REQUEST_CODE);
		setResult(Activity.RESULT_OK);
		finish();
    }
    
    private static final int REQUEST_CODE = 6006;
	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode,Intent _kData) 
	{
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);
		if (_nResultCode == Activity.RESULT_OK) 
		{
			finish();
		}
	}

}
