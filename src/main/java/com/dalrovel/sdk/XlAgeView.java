/*
 * Shows an age-tier selection overlay before a payment, then asks the server to prepare the order
 * and reports the result to a registered listener. showAgeView either inflates the overlay into
 * m_RootView, whose three tier buttons call OnPayPrepare with "1", "2" or "3", or calls
 * OnPayPrepare at once with an empty tier. OnPayPrepare writes product, channel and level into the
 * XlWebPayData singleton, builds a request URL and runs XlWebDataAsynTask. Its completion handler
 * parses the JSON reply, shows an error dialog on failure, fires AGEVIEW_EVENT_GETQUOTA and
 * removes the overlay. All view changes are posted with runOnUiThread, and m_AgeView is the shared
 * state telling whether the overlay is shown.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlAgeView{
	 
	final String TAG = "XlAgeView";

	// control vars
	OnEventListener m_OnEventListener = null;
    // callbacks
    public interface OnEventListener {
    	/**
    	 * For AGEVIEW_EVENT_GETQUOTA the params are quota then order key; each stays "" when the
    	 * reply lacked it or could not be parsed.
    	 */
    	public void onEventCall(int nEvent, String... params);
    }
    public static final int AGEVIEW_EVENT_GETQUOTA =1;
    public void setOnEventListener(OnEventListener _onEventListener){
    	m_OnEventListener = _onEventListener;
    }
    void notifyOnEventListener(int _nEvent, String... params) {
    	if(m_OnEventListener != null) {
    		m_OnEventListener.onEventCall(_nEvent,params);
    	}
    }
	
    
	// member vars
	static XlAgeView m_Inst;	
	Activity m_MainAC;
	/**
	 * Parent for the overlay: XlAccountAPI.m_ParentView as read at construction, else the
	 * activity's content frame.
	 */
	ViewGroup m_RootView;
	/**
	 * Non-null only while the overlay is attached; it is set and cleared on the UI thread, and
	 * both showAgeView and hideAgeView check it to skip repeated work.
	 */
	View m_AgeView;
	
	
	public XlAgeView(Activity _ac) {
		m_MainAC = _ac;
		// The root is chosen once here, so an existing instance does not see later changes to
		// m_ParentView.
		m_RootView = XlAccountAPI.m_ParentView;
		if(m_RootView == null)
			m_RootView = (ViewGroup)(_ac.findViewById(android.R.id.content));
		
	}
	
	/**
	 * Later calls with the same activity return the same instance; another activity, as after the
	 * host activity is recreated, gets a new instance.
	 */
	public static XlAgeView getInstance(Activity _ac) {
		if(m_Inst==null || m_Inst.m_MainAC!=_ac){
			m_Inst = new XlAgeView(_ac);
		}
		return m_Inst;
	}
	
	/**
	 * Does nothing without an activity or while an overlay is already shown; _Level is passed
	 * through unchanged to OnPayPrepare.
	 */
	public void showAgeView(final String _payChannel,final String _productId,final String _Level){
		if(m_MainAC!=null && m_AgeView==null) {
			Log.d(TAG, "initAgeView");

			// Only a value of exactly 1 shows the list; any other value goes straight to
			// OnPayPrepare with an empty tier.
			if (XlAccountAPI.IsShowAgeList()==1) {
				m_MainAC.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// m_AgeView is set inside the posted runnable, so a second call made
						// before it runs can pass the null check above; it stops here.
						if(m_AgeView!=null) return;
						// Resources are looked up by name at runtime, so this layout and the ids
						// and strings below must exist under these names in the host package;
						// getIdentifier returns 0 for an unknown name.
						int layout_id = XlUtil.GetResourseIdByName(m_MainAC, "layout","x_ageview");
						LayoutInflater inflater = m_MainAC.getLayoutInflater();
						// Inflated without a parent and then attached, so the children below can
						// be found through the activity only while m_RootView is part of its
						// window.
						m_AgeView = inflater.inflate(layout_id, null);
				        m_RootView.addView(m_AgeView);
				        m_AgeView.setVisibility(View.VISIBLE);
				        
				        TextView agecheck =  (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agecheck", "id", m_MainAC.getPackageName()));				        
				        agecheck.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agecheck"));
				        
				        TextView agecheck_msg =  (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agecheck_msg", "id", m_MainAC.getPackageName()));				        
				        agecheck_msg.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agecheck_msg"));
				        
				        
				        TextView agelv1_msg =  (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agelv1_msg", "id", m_MainAC.getPackageName()));				        
				        agelv1_msg.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv1_msg"));
				        
				        TextView agelv2_msg =  (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agelv2_msg", "id", m_MainAC.getPackageName()));				        
				        agelv2_msg.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv2_msg"));
				        
				        TextView agelv3_msg =  (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agelv3_msg", "id", m_MainAC.getPackageName()));				        
				        agelv3_msg.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv3_msg"));
				        
				        
				        // Each tier button sends its own tier as _ppv1; the second button, for
				        // example, sends "2".
				        int lv1btnid = m_MainAC.getResources().getIdentifier("xl_ac_agelv1_btn", "id", m_MainAC.getPackageName());					
				        Button lv1btn = (Button)m_MainAC.findViewById(lv1btnid);
				        lv1btn.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv1_btn_tip"));
				        lv1btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OnPayPrepare(_payChannel,_productId,"1",_Level);
							}
						});
				        
				        int lv2btnid = m_MainAC.getResources().getIdentifier("xl_ac_agelv2_btn", "id", m_MainAC.getPackageName());					
				        Button lv2btn = (Button)m_MainAC.findViewById(lv2btnid);
				        lv2btn.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv2_btn_tip"));
				        lv2btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OnPayPrepare(_payChannel,_productId,"2",_Level);
							}
						});
				        
				        int lv3btnid = m_MainAC.getResources().getIdentifier("xl_ac_agelv3_btn", "id", m_MainAC.getPackageName());					
				        Button lv3btn = (Button)m_MainAC.findViewById(lv3btnid);
				        lv3btn.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv3_btn_tip"));
				        lv3btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OnPayPrepare(_payChannel,_productId,"3",_Level);
							}
						});
				        
				        // Closing removes the overlay without sending any request or firing any
				        // event.
				        int closeid = m_MainAC.getResources().getIdentifier("xl_ac_close", "id", m_MainAC.getPackageName());
						Button closeBtn = (Button)m_MainAC.findViewById(closeid);
						closeBtn.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								hideAgeView();
							}
						});   
					}
					
				});
			}else{
				// An empty tier is sent when the age list is not shown.
				OnPayPrepare(_payChannel,_productId,"",_Level);	
			}
		}
	}
	
	
    public void hideAgeView(){
        if(m_MainAC!=null && m_AgeView!=null){
            // The null check above runs on the caller's thread, but removal happens later on the
            // UI thread.
            m_MainAC.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_RootView.removeView(m_AgeView);
                    m_AgeView = null;
                }
            });
        }
    }
	    
	    
	/**
	 * Callable without the overlay; the fields written to XlWebPayData are shared state, and the
	 * order key from the reply is added to them later.
	 */
	public void OnPayPrepare(String _payChannel,String _productId,String _ppv1,String _Level) {
		if(m_MainAC!=null) {
			XlWebPayData.getInst().m_xlProductId = _productId;
			XlWebPayData.getInst().m_xlPayment = _payChannel;
			XlWebPayData.getInst().m_xlChLevel=_Level;
			
			
			// Each argument is added through MakeArg under an XlAccountAPI key constant; the
			// current time stamp and the package name are added along with the user, character and
			// server ids.
			Map<String, String> kArgments = new HashMap<String, String>();  	
			XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PAYMENT, _payChannel);
	        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
	        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_CHARACTERID, XlAccountAPI.GetCharid());
	        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_SERVERID, XlAccountAPI.GetWorldid());
	        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_LEVEL, _Level);
	        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_AUTHTIME, XlUtil.getTimeStamp());
	        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PRODUCTID, _productId);
	        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PACKNAME, m_MainAC.getPackageName());
	        XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PPV1, _ppv1);
	        
			String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_PAY_PREPARE, kArgments);
			Log.i(TAG,Url);
	    	XlWebDataAsynTask task = new XlWebDataAsynTask(m_MainAC);
	    	task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
	    		@Override
	    		public void onCompleted(String _Result){
	    			boolean bResult = false;
	    			// "-1" is the status passed to the error dialog when the reply is null, empty
	    			// or unparseable.
	    			String status="-1";
	    			String orderKey="";
	    			String quota="";
	    			JSONObject jsonObj = null;
	    			Log.i(TAG, "Result: "+_Result);
	    			
	    			if(_Result!=null && _Result.length()!=0){
	    				try {
	    					// getString throws when a key is absent, so every step after the
	    					// missing key is skipped; a reply without quota, for example, still
	    					// reads order_key into orderKey for the listener but never stores it
	    					// in XlWebPayData or calls SetShowAgeList, and bResult stays false.
	    					jsonObj = new JSONObject(_Result);
	    					status = jsonObj.getString("status");
	    					orderKey = jsonObj.getString("order_key");
	    					quota = jsonObj.getString("quota");
	    					XlWebPayData.getInst().m_xlOrderKey = orderKey;
	    					XlAccountAPI.SetShowAgeList(jsonObj.getString("age_list"));
	    					// Only the exact string "1" counts as success.
	    					if(status.equals("1")){
	    						bResult = true;
	    					}
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    			}
	    			
	    			if(!bResult){
	    				// jsonObj is null here when the reply was empty or not valid JSON.
	    				XlAccountAPI.showAPIConnectionErrDialog(m_MainAC,status,jsonObj);
	    			}
                    // The event and the overlay removal both run on success and on failure.
                    notifyOnEventListener(AGEVIEW_EVENT_GETQUOTA,quota,orderKey);
                    hideAgeView();
	    		}
	    	});
	    	
	    	// Starts the request; the completion handler above is what reads its result.
	    	task.execute(Url);
		}
	}
	
}
