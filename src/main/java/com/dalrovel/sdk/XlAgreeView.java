/*
 * Shows a consent overlay, inflated from the layout named "x_agreeview", on top of either
 * XlAccountAPI.m_ParentView or the Activity's content view, and reports the user's confirmation to
 * one registered listener. showAgreeView builds the overlay on the UI thread, fills the widget
 * fields and gives every clickable widget its own ClickHandler. ClickHandler keeps the OK button
 * enabled and fully opaque only while both the term and regulation boxes are checked. Pressing OK
 * sets push from the term box, removes the overlay and then sends AGREEVIEW_EVENT_CLICK_OK.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.sdk.ibridge.Firebase;

public class XlAgreeView
{
	final String TAG = "XlAgreeView";
	
	public interface OnEventListener {
        public void onEventCall(int _nEvent, String... _params);
    }
	/**
	 * Event code sent to onEventCall when OK is pressed; that call passes no extra strings.
	 */
	public static final int AGREEVIEW_EVENT_CLICK_OK = 1;
	OnEventListener m_OnEventListener = null;
	public void setOnEventListener(OnEventListener _onEventListener) {
        this.m_OnEventListener = _onEventListener;
    }
	/**
	 * Does nothing when no listener is set; the varargs go through as given, so the OK event
	 * arrives with an empty array.
	 */
	void notifyOnEventListener(int _nEvent, String... _params){
		if(this.m_OnEventListener != null){
			this.m_OnEventListener.onEventCall(_nEvent, _params);
		}
    }
	
	static XlAgreeView m_Inst = null;
	/**
	 * Lazily created singleton; another Activity, as after the host Activity is recreated, gets a
	 * new instance.
	 */
	public static XlAgreeView getInstance(Activity _ac){
		// The Activity is compared by reference, so a recreated Activity replaces the instance and
		// drops the old listener.
		if(m_Inst == null || m_Inst.m_MainAC != _ac){
			m_Inst = new XlAgreeView(_ac);
		}
		return m_Inst;
	}
	
	Activity 	m_MainAC = null;
	ViewGroup	m_RootView = null;
	View		m_AgreeView = null;
	public XlAgreeView(Activity _ac){
		this.m_MainAC = _ac;
		// The parent view is read once here, so changing XlAccountAPI.m_ParentView later does not
		// move an existing instance's overlay.
		this.m_RootView = XlAccountAPI.m_ParentView;
		if(this.m_RootView == null)this.m_RootView = (ViewGroup)_ac.findViewById(android.R.id.content);
	}
	public void showAgreeView(){
		if(this.m_MainAC == null)return;
		// hideAgreeView resets m_AgreeView to null, which lets a later call build the overlay
		// again.
		if(this.m_AgreeView != null)return;
		Log.d(TAG, "initAgreeView");
		// Inflation and view lookups must run on the UI thread; m_AgreeView is only set inside
		// this Runnable, so a second call before it runs passes the guard above and stops here.
		m_MainAC.runOnUiThread(new Runnable() {
			public void run() {
				if(m_AgreeView != null)return;
				int layout_id = XlUtil.GetResourseIdByName(m_MainAC, m_MainAC.getPackageName(), "layout", "x_agreeview");
		        LayoutInflater inflater = m_MainAC.getLayoutInflater();
		        // With a null parent, the root element's layout_ attributes in the XML are not
		        // applied when it is added below.
		        m_AgreeView = inflater.inflate(layout_id, null);
		        m_RootView.addView(m_AgreeView);
		        m_AgreeView.setVisibility(View.VISIBLE);
		        
		        // Lookups go through the Activity's whole window by resource name, so these ids
		        // must be unique there and present in the layout, or the calls that follow get
		        // null.
		        m_kAllCheckBox = (CheckBox)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_av_allcheck", "id", m_MainAC.getPackageName()));
		        m_kAllCheckBox.setText(XlUtil.GetResourseIdByName(m_MainAC, m_MainAC.getPackageName(), "string", "x_agreeview_all_tip"));
		        m_kAllCheckBox.setOnClickListener(new ClickHandler());
		        
		        m_kTermCheckBox = (CheckBox)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_av_term", "id", m_MainAC.getPackageName()));
		        m_kTermCheckBox.setText(XlUtil.GetResourseIdByName(m_MainAC, m_MainAC.getPackageName(), "string", "x_agreeview_term_tip"));
		        m_kTermCheckBox.setOnClickListener(new ClickHandler());
		        
		        m_kRegulaCheckBox = (CheckBox)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_av_regulation", "id", m_MainAC.getPackageName()));
		        m_kRegulaCheckBox.setText(XlUtil.GetResourseIdByName(m_MainAC, m_MainAC.getPackageName(), "string", "x_agreeview_regula_tip"));
		        m_kRegulaCheckBox.setOnClickListener(new ClickHandler());
		        
		        m_kPushText	= (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_av_push", "id", m_MainAC.getPackageName()));
		        m_kPushText.setText(XlUtil.GetResourseIdByName(m_MainAC, m_MainAC.getPackageName(), "string", "x_agreeview_push_tip"));

		        int termid = m_MainAC.getResources().getIdentifier("xl_av_term_show", "id", m_MainAC.getPackageName());
				Button termbtn = (Button)m_MainAC.findViewById(termid);
				termbtn.setOnClickListener(new ClickHandler());
				
				int regulaid = m_MainAC.getResources().getIdentifier("xl_av_regula_show", "id", m_MainAC.getPackageName());
				Button regulabtn = (Button)m_MainAC.findViewById(regulaid);
				regulabtn.setOnClickListener(new ClickHandler());
				
				int okid = m_MainAC.getResources().getIdentifier("xl_av_ok", "id", m_MainAC.getPackageName());
				m_kOKBtn = (Button)m_MainAC.findViewById(okid);
				// OK starts disabled and half transparent until both required boxes are checked.
				m_kOKBtn.setEnabled(false);
				m_kOKBtn.setAlpha(OKBTN_ALPHA);
				m_kOKBtn.setOnClickListener(new ClickHandler());
			}
		});
	}
	public void hideAgreeView(){
		if(this.m_MainAC == null)return;
		m_MainAC.runOnUiThread(new Runnable() {
			public void run() {
				// The widget fields still point at the removed views until the next showAgreeView
				// replaces them.
				m_RootView.removeView(m_AgreeView);
				m_AgreeView = null;
			}
		});
	}
	
	ImageButton m_FloatBtn = null;
	LinearLayout m_FlaotBallLinearLayout = null; 
	TextView	m_kPushText = null;
	CheckBox	m_kAllCheckBox = null;
	CheckBox	m_kTermCheckBox = null;
	CheckBox	m_kRegulaCheckBox = null;
	Button		m_kOKBtn = null;
	class ClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Widgets are matched by object identity against the fields set in showAgreeView.
			if(view == m_kOKBtn){
				// Only the term box decides push: checked calls EnablePush, unchecked calls
				// DisablePush, whatever the regulation box says.
				if(m_kTermCheckBox.isChecked() ){
					Firebase.EnablePush();
				}else{
					Firebase.DisablePush();
				}
				
				// onClick runs on the UI thread, where runOnUiThread runs the removal at once, so
				// the overlay is gone before the listener hears the event.
				hideAgreeView();
				notifyOnEventListener(AGREEVIEW_EVENT_CLICK_OK);
			}
			else if(view == m_kAllCheckBox){
				// By the time onClick runs, a CheckBox has already toggled, so isChecked gives the
				// new state.
				if(m_kAllCheckBox.isChecked() ){
					m_kTermCheckBox.setChecked(true);
					m_kRegulaCheckBox.setChecked(true);
					m_kOKBtn.setEnabled(true);
					m_kOKBtn.setAlpha(1.0f);
					
				}else{
					m_kTermCheckBox.setChecked(false);
					m_kRegulaCheckBox.setChecked(false);
					m_kOKBtn.setEnabled(false);
					m_kOKBtn.setAlpha(OKBTN_ALPHA);

				}
			}
			else if(view == m_kTermCheckBox){
				// For example, term checked and regulation unchecked disables OK and clears the
				// all box; checking both one by one enables OK but leaves the all box unchecked.
				if(m_kTermCheckBox.isChecked() && m_kRegulaCheckBox.isChecked()){
					m_kOKBtn.setEnabled(true);
					m_kOKBtn.setAlpha(1.0f);
				}else{
					m_kOKBtn.setEnabled(false);
					m_kOKBtn.setAlpha(OKBTN_ALPHA);
					m_kAllCheckBox.setChecked(false);
				}
				
			} 
			else if(view == m_kRegulaCheckBox){
				if(m_kTermCheckBox.isChecked() && m_kRegulaCheckBox.isChecked()){
					m_kOKBtn.setEnabled(true);
					m_kOKBtn.setAlpha(1.0f);
				}else{
					m_kOKBtn.setEnabled(false);
					m_kOKBtn.setAlpha(OKBTN_ALPHA);
					m_kAllCheckBox.setChecked(false);
				}
			}
			else{
				// The two view buttons are matched by id name, looked up again on each click.
				if(view.getId() == m_MainAC.getResources().getIdentifier("xl_av_term_show", "id", m_MainAC.getPackageName())){
					XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl("license"));
				}
				else if(view.getId()==m_MainAC.getResources().getIdentifier("xl_av_regula_show", "id", m_MainAC.getPackageName())){
					XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl("agreement"));
				}
			}
		}
	}
	/**
	 * Alpha of the disabled OK button; 1.0 is used when enabled.
	 */
	float OKBTN_ALPHA = 0.5f;
}
