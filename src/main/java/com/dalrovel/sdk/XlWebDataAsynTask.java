/*
 * Runs one HTTP GET or POST on a background thread and hands the response body, as a string, to a
 * registered listener. It can also show a modal progress dialog on the UI thread while the request
 * runs. The method type chosen at construction decides, in RunHttpMehod, whether the first execute
 * argument is fetched or whether the second argument is posted to it. onPreExecute stores the
 * dialog in a field, and onPostExecute dismisses it before notifying the listener.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class XlWebDataAsynTask extends AsyncTask<String, Integer, String> {

	enum eMethodType
	{
		Java_Get,
		Java_Post
	}
	/**
	 * Read on the background thread in RunHttpMehod; the constructors without a type argument set
	 * Java_Get.
	 */
	public eMethodType mHttpMethodType;

	public interface OnLoginTaskListener {
		public void onCompleted(String result);
	}
	static final String TAG = "WebDataAsynTask";
	/**
	 * Stays null until setOnLoginTaskListener is called, and while it is null the result of the
	 * request is dropped.
	 */
	OnLoginTaskListener m_OnLoginTaskListener = null;
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout of every request.
	 */
	final int nTimeOut = 10000;
	Activity mAC=null;
	boolean m_ShowLoading=true;

	public XlWebDataAsynTask(Activity _ac)
	{		
		mAC = _ac;
		mHttpMethodType = eMethodType.Java_Get;
		m_ShowLoading = true;
	}
	
	public XlWebDataAsynTask(Activity _ac, eMethodType _eType,boolean _bShowLoading)
	{
		mAC = _ac;
		mHttpMethodType = _eType;
		m_ShowLoading = _bShowLoading;
	}

	public XlWebDataAsynTask(Activity _ac, boolean _bShowLoading)
	{
		mAC = _ac;
		mHttpMethodType = eMethodType.Java_Get;
		m_ShowLoading = _bShowLoading;
	}

	public void setOnLoginTaskListener(OnLoginTaskListener _onLoginTaskListener) 
	{
		m_OnLoginTaskListener = _onLoginTaskListener;
	}
	
	void notifyOnLoginTaskListener(String _Result) 
	{
		if (m_OnLoginTaskListener != null) 
		{
			m_OnLoginTaskListener.onCompleted(_Result);
		}		
	}	
	
	@Override
	protected String doInBackground(String... _urls) 
	{     
		// Any IOException leaves this empty, so the listener gets "" both when the request fails
		// and when the body is empty.
		String result = "";  
		try
		{	       
			result = RunHttpMehod(_urls);			
		} 
		catch (IOException e)
		{			
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Assigned in onPreExecute and cleared in onPostExecute; it stays null when the activity is
	 * finishing.
	 */
	private XlProgressDialog mLoadingDialog = null;
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		if (m_ShowLoading)
		{
			mAC.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String msg = "Connecting ....";
					// Looks the string resource up by name; an id of 0 means it was not found, so
					// the default text is kept.
					int id = XlUtil.GetResourseIdByName(mAC,"string", "x_connecting_msg");
					if (0 != id) {
						msg = mAC.getResources().getString(id);
					}
					// No dialog is created for a finishing activity, so mLoadingDialog stays null
					// and onPostExecute skips the dismissal.
					if (!mAC.isFinishing()) {
						mLoadingDialog = new XlProgressDialog(mAC, XlUtil.GetResourseIdByName(mAC,"style", "xlRealTimeDialog"));
						mLoadingDialog.setCancelable(false);
						mLoadingDialog.setMessage(msg);
						mLoadingDialog.show();
					}
				}
			});
		}
	}

	@Override
	protected void onProgressUpdate(Integer... _progress) {

	}

	protected void onPostExecute(String _result) {
		super.onPostExecute(_result);
		// An IllegalArgumentException from dismiss is only logged, so the listener is still
		// notified afterwards.
		if (m_ShowLoading && mLoadingDialog != null)
		{
			try
			{
				mLoadingDialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(TAG, e.toString());
			}			
			mLoadingDialog = null;
		}
		notifyOnLoginTaskListener(_result);		
	}
	
	private String RunHttpMehod(String... url) throws IOException 
	{
		String result = "";
		// For Java_Post, execute must be given two strings: the URL and then the request body.
		switch(mHttpMethodType)
		{
		case Java_Get:
			result = downloadUrl(url[0]);	
			break;
		case Java_Post:
			result = post(url[0], url[1]);
			break;
		default:
			break;
		}		
		return result;		
	}
	
	private String downloadUrl(String _url) throws IOException 
	{
		String result = "";
		// A null or empty URL returns "" without opening a connection.
		if (null != _url && !_url.isEmpty())
		{
			InputStream inputStream = null;

			URL url = new URL(_url);
			HttpURLConnection conn = null;
			if(_url.startsWith("https")){
				conn = (HttpsURLConnection) url.openConnection();
			}
			else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setReadTimeout(nTimeOut);
			conn.setConnectTimeout(nTimeOut);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			try {
				// Starts the query
				conn.connect();

				// HttpURLConnection throws an IOException here for status codes of 400 or higher,
				// and doInBackground turns that into "".
				inputStream = conn.getInputStream();
				result = convertStreamToString(inputStream);
			} finally {
				// Runs whether or not reading threw, so the connection is released on both paths.
				conn.disconnect();
			}
		}
		return result;
	}

	
	private String post(String _url, String _contect) throws IOException 
	{
		String result = "";
		
		if (null != _url && !_url.isEmpty())
		{
			InputStream inputStream = null;

			URL url = new URL(_url);
			HttpURLConnection conn = null;
			if(_url.startsWith("https")){
				conn = (HttpsURLConnection) url.openConnection();
			}
			else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setReadTimeout(nTimeOut);
			conn.setConnectTimeout(nTimeOut);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);  
			conn.setDoOutput(true);
			conn.setUseCaches(false);      

			try {
				DataOutputStream writer;
				OutputStream os = conn.getOutputStream();
				writer = new DataOutputStream(os);

				// writeBytes sends only the low eight bits of each char, so the body goes out one
				// byte per character.
				writer.writeBytes(_contect);
				writer.flush();
				writer.close();		
				os.close();

				// The response is read only after the request body has been flushed and its stream
				// closed.
				inputStream = conn.getInputStream();
				result = convertStreamToString(inputStream);
			} finally {
				conn.disconnect();
			}
		}		

		return result;
	}
	
	public String convertStreamToString(InputStream is) throws IOException 
    {
        String result = "";
		if (null != is)
		{
			// Reads in 1024-char chunks; a 2500-char body arrives as 1024, 1024 and 452 chars,
			// then -1 ends the loop.
			final int bufferSize = 1024;
			final char[] buffer = new char[bufferSize];

			final Writer writer = new StringWriter();

			// Decodes the bytes as UTF-8, whatever charset the server declares.
			Reader reader 	= new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n=0;
			try 
			{
				while ((n=reader.read(buffer)) != -1) 
				{
					writer.write(buffer, 0, n);
				}
			}
			finally 
			{
				// Closes the source stream even when a read throws; the exception still reaches
				// the caller.
				is.close();
			}

			result = writer.toString();
		}
        return result;
    }	
}
