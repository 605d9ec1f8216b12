/*
 * Hosts the first-view pages. onCreate keeps the screen on, inflates a layout found by name,
 * passes the queue from the "JsonArgsList" extra to XlFirstViewAPI, and shows the first page
 * inside the content view's parent. It then checks the storage permissions, and permission results
 * go to XlUtil. The back key is consumed, so a page can only close through XlFirstViewAPI.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;

public class XlFirstViewActivity extends Activity {

	final String TAG = "XlFirstViewActivity" ;
	
	View m_View;
	Activity m_ThisAC;
	
	String RequirePermissionList[] = {
			
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	
	
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        int layout_id = XlUtil.GetResourseIdByName(this, getPackageName(), "layout", "x_firstview_activity");
        m_View = getLayoutInflater().inflate(layout_id, null);
        setContentView(m_View);
				
        m_ThisAC = this;

        // The queue must be in place before showFirstView reads it, and Init must run before
        // showFirstView, which returns early without an activity.
        XlFirstViewAPI.m_JsonArgsList = (ArrayList<Object>) getIntent().getSerializableExtra("JsonArgsList");  
        XlFirstViewAPI.Init(m_ThisAC);
        // The inflated view's parent, set by setContentView, becomes the fragment container. It
        // gets id 1 if it has none.
        XlFirstViewAPI.showFirstView( (ViewGroup) m_View.getParent() );

        XlUtil.checkPermissionGranted(this, RequirePermissionList);
        
	    Log.d(TAG, "create done");
    }
 
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	};
	
	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
	    super.onActivityResult(_nRequestCode, _nResultCode, _kData);
	    Log.d(TAG, String.format("onActivityResult - requestCode:%d resultCode:%d", _nRequestCode, _nResultCode));
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // Returning true swallows the back key, so it never closes the activity. Other keys get
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Log.d(TAG, "onKeyDown back");

        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
