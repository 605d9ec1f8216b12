/*
 * Shows the account login screen and sends the typed account and password to the login method
 * through XlWebDataAsynTask. A reply with status "1" stores the user id, credentials, token and
 * server data in XlAccountAPI, tells the SDK instance, and closes the screen with RESULT_OK; other
 * replies show the connection error dialog. Pause and resume are forwarded to the SDK, and
 * RESULT_OK from any listed child request also closes this screen.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlLoginActivity extends Activity {

	final String TAG = "LoginActivity";

	View mView;
	Activity mThisActivity;

	String mLoginAccount = "";
	String mLoginPassword = "";

	/**
	 * Checked in onCreate through XlUtil.checkPermissionGranted.
	 */
	String[] RequirePermissionList = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.i(TAG, "XlLoginActivity onCreate");

		// Layout and view ids are looked up by name at run time, so these resource names must
		// exist in the app's resources.
		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_login_account");
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);

		mThisActivity = this;
		int accountEditID = getResources().getIdentifier("x_username", "id", getPackageName());
		int passwordEditID = getResources().getIdentifier("x_password", "id", getPackageName());
		EditText accountEdit = (EditText)findViewById(accountEditID);
		accountEdit.setFilters(XlUtil.GetAccountInputFilter());
		EditText passwordEdit = (EditText)findViewById(passwordEditID);
		passwordEdit.setFilters(XlUtil.GetPasswordInputFilter());

		ClickListener();

		XlUtil.configBackButton(this, mView);
		XlUtil.configRequestedOrientation(this);
		XlUtil.checkPermissionGranted(this, RequirePermissionList);

		Log.d(TAG, "create done");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Forwarded to XlUtil, paired with the checkPermissionGranted call in onCreate.
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// inform SDK(*****IMPORTANT****)
		if (XlAccountAPI.m_Inst != null){
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (XlAccountAPI.m_Inst != null){
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
		}

	}

	void ClickListener(){
		Button login_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_LoginBtn"));
		login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginAccount();
			}
		});
	}

	/**
	 * The fields are read at click time and kept on the activity so the reply callback can save
	 * the same values.
	 */
	public void LoginAccount(){
		EditText accountEdit = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_username"));
		mLoginAccount = accountEdit.getText().toString();

		EditText passwordEdit = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_password"));
		mLoginPassword = passwordEdit.getText().toString();

		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, mLoginAccount);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, mLoginPassword);
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_LOGIN, kArgments);

		if( XlUtil.DEBUG_LOG ) {
			Log.i(TAG, Url);
		}

		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";

				JSONObject jsonObj = null;

				if(XlUtil.DEBUG_LOG ) {
					Log.i(TAG, "Result: " + _Result);
				}

				// Success needs status "1"; a null or empty result, a parse error or a missing
				// key, where getString throws, leaves bResult false, with kStatus at "-1" or the
				// server's status.
				if (_Result != null && _Result.length() != 0) {
					try {
						jsonObj = new JSONObject(_Result);

						kStatus = jsonObj.getString("status");
						if (kStatus.equals("1")) {

							// "data" is read as a string and parsed again into its own object.
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));

							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(mLoginAccount);
							XlAccountAPI.SaveUserPassword(mLoginPassword);
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));

							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// When the SDK instance is null, the screen stays open even after a successful
				// login.
				if (bResult) {
					// inform SDK  (*****IMPORTANT****)
					if (XlAccountAPI.m_Inst != null) {

						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
						//return and finish this XlLoginActivity
						setResult(Activity.RESULT_OK);
						finish();
					}
				} else {
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus, jsonObj);
				}
			}
		});
		task.execute(Url);
	}

	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);

		// Any of these child screens returning RESULT_OK means the flow ended there, so this
		// screen closes too; other results keep it open.
		switch (_nRequestCode) {
			case XlAccountAPI.LOGIN_REQUEST_CODE:
			case XlAccountAPI.CREATE_REQUEST_CODE:
			case XlAccountAPI.RESULT_REQUEST_CODE:
			case XlAccountAPI.FASTIN_REQUEST_CODE:
			case XlAccountAPI.LINK_REQUEST_CODE:
			case XlAccountAPI.LOGINED_REQUEST_CODE: {
				if (_nResultCode == Activity.RESULT_OK) {
					finish();
				}
				break;
			}
		}
	}

}
