/*
 * Wraps an AlertDialog around a horizontal row holding an indeterminate spinner and a message, all
 * built in the constructor, and offers show, dismiss and setters that change those views in place.
 * The dialog is not cancelable by default and its window is drawn at 95% opacity.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class XlProgressDialog
{
	private static final String TAG = "XlProgressDialog";
	Activity m_Activity = null;
	ProgressBar m_ProgressBar = null;
	TextView m_TextView = null;
	AlertDialog.Builder m_DialogBulder = null;
	AlertDialog m_Dialog = null;
	/**
	 * Padding and spinner size are raw pixels, while the message size is in scaled pixels, the
	 * unit setTextSize(float) uses.
	 */
	int m_nPadding = 30;
	int m_nCircleSize = 200;
	int m_nMessageSize = 20;
	/**
	 * Colours go through Color.parseColor, which throws IllegalArgumentException for a string it
	 * cannot parse; the two colour setters share this rule.
	 */
	String m_kMessageColor = "#FAFAFA";
	String m_kBarColor = "#FAFAFA";
	float m_fAlpha = 0.95f;
	
	public XlProgressDialog(Activity _ac, int _nTheme)
	{
		m_Activity = _ac;
		
        LinearLayout ll = new LinearLayout(_ac);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(m_nPadding, m_nPadding, m_nPadding, m_nPadding);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(m_nCircleSize, m_nCircleSize);
        llParam.gravity = Gravity.CENTER;
 
        m_ProgressBar = new ProgressBar(_ac);
        m_ProgressBar.setIndeterminate(true);
        // Right padding separates the spinner from the message text.
        m_ProgressBar.setPadding(0, 0, m_nPadding, 0);
        // MULTIPLY tints the spinner drawable with the bar colour.
        m_ProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(m_kBarColor), PorterDuff.Mode.MULTIPLY);
        m_ProgressBar.setLayoutParams(llParam);
 
        llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
 
        m_TextView = new TextView(_ac);
        m_TextView.setText("Loading ...");
        m_TextView.setTextColor(Color.parseColor(m_kMessageColor));
        m_TextView.setTextSize(m_nMessageSize);
        m_TextView.setLayoutParams(llParam);
 
        ll.addView(m_ProgressBar);
        ll.addView(m_TextView);
 
        // A theme of 0 uses the Activity's default dialog theme.
        if(_nTheme != 0)
        	m_DialogBulder = new AlertDialog.Builder(_ac, _nTheme);
        else
        	m_DialogBulder = new AlertDialog.Builder(_ac);
        m_DialogBulder.setCancelable(false);
        m_DialogBulder.setView(ll);

        m_Dialog = m_DialogBulder.create();
        Window wd = m_Dialog.getWindow();
        WindowManager.LayoutParams lp = wd.getAttributes();
        // Alpha is set on the window attributes after create, so it applies to the whole dialog
        // window.
        lp.alpha = m_fAlpha;
        wd.setAttributes(lp);

        Log.d(TAG, "XlProgressDialog create");
	}
	
	public void show()
	{
		if(m_Dialog!=null)
			m_Dialog.show();
	}
	public void dismiss()
	{
		if(m_Dialog!=null)
			m_Dialog.dismiss();
	}
	
	public boolean isShowing()
	{
		// Reports false when no dialog was built.
		return m_Dialog==null? false:m_Dialog.isShowing();
	}
	
	public void setCancelable(boolean _bFlag)
	{
		if(m_DialogBulder!=null)
			m_DialogBulder.setCancelable(_bFlag);
		// the dialog is already built, so it has to be updated directly
		if(m_Dialog!=null)
			m_Dialog.setCancelable(_bFlag);
	}
	
	public void setMessage(String _kMsg)
	{
		if(m_TextView!=null)
			m_TextView.setText(_kMsg);
	}
	
	public void setMessageColor(String _kColor)
	{
		if(m_TextView!=null)
			m_TextView.setTextColor(Color.parseColor(_kColor));
	}
	
	public void setMessageSize(int _nSize)
	{
		if(m_TextView!=null)
			m_TextView.setTextSize(_nSize);
	}
	
	public void setBarColor(String _kColor)
	{
		if(m_ProgressBar!=null)
			m_ProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(_kColor), PorterDuff.Mode.MULTIPLY);
	}
}
