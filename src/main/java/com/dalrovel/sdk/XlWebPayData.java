/*
 * Holds the fields of the last parsed purchase receipt in one shared instance, which getInst
 * creates lazily on first use. getReceiptData stores the raw JSON and copies five string keys into
 * public fields.
 */
package com.dalrovel.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class XlWebPayData  
{
	final String TAG = "XlWebPayData";
	static XlWebPayData m_Inst = null;

	public XlWebPayData()
	{

	}

	public static XlWebPayData getInst()
	{
		if(m_Inst == null)
			m_Inst = new XlWebPayData();

		return m_Inst;
	}

	public String m_xlReceiptJson =""; 
	public String m_xlProductId = "";
	public String m_xlOrderId = "";
	public String m_xlOrderKey = "";
	public String m_xlPayload = "";
	public String m_xlReceipt = "";	
	public String m_xlPayment = "";		
	public String m_xlChLevel = "";

	public void getReceiptData(String _kReceipt)
	{
		try
		{
			m_xlReceiptJson = _kReceipt;
			// Keys are read in order, and a missing key throws JSONException. Fields before it
			// keep their new values, later ones keep their old values, and m_xlPayment is set only
			// when all five keys are present.
			JSONObject jsonObj = new JSONObject(m_xlReceiptJson);				
			m_xlProductId = jsonObj.getString("productid");
			m_xlOrderId = jsonObj.getString("xlpay_orderid");
			m_xlOrderKey = jsonObj.getString("order_key");
			m_xlPayload = jsonObj.getString("payload");
			m_xlReceipt = jsonObj.getString("receipt");
			m_xlPayment = "xlstore";

		} 	
		catch (JSONException e) 
		{
			Log.d(TAG, e.getLocalizedMessage());
		}
	}
}
