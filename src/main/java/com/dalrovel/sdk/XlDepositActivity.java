/*
 * Shows a payment web page in a WebView and relays the page's outcome to XlAccountAPI.m_Inst.
 * onCreate loads the URL from the "weburl" intent extra and remembers its host. MyWebViewClient
 * keeps navigation inside the WebView and turns "jsapi" URLs holding an xpayment command into an
 * event, while the "xgame" JavaScript object lets the page report order success or failure. Those
 * bridge calls are posted to the main thread and honoured only while the WebView is still on the
 * starting host; each one accepted ends the activity with RESULT_OK. finish tears the WebView down
 * before the activity closes.
 */
package com.dalrovel.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XlDepositActivity extends Activity 
{
	final String 	TAG  ="XlDeposit";
	/**
	 * Created with the activity on the main thread, so posting to it moves bridge calls off the
	 * WebView's JavaScript thread.
	 */
	final Handler 	myHandler = new Handler();
	
	Activity 		mThisActivity;
	View	 		mView;

	WebView 		mWebView;
	/**
	 * Host of the first loaded URL, which isDepositPage compares with the current page.
	 */
	String 			mDepositHost;

	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Log.i(TAG, "XlDepositActivity onCreate");

		mThisActivity = this;
		
		/*
		 *	convert xml layout 
		 */
		int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_deposit");
		mView = getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);
		
		/*
		 *	initial Webview
		 */
		int web_id = XlUtil.GetResourseIdByName(mThisActivity, "id", "x_DepositWeb");
		mWebView = (WebView) mView.findViewById(web_id);
		if(mWebView != null)
		{
			// Registered before the first load, so the page can call xgame.getOrderData and
			// xgame.getOrderError as soon as its scripts run.
			mWebView.addJavascriptInterface(new xgameJavaScriptInterface(), "xgame");
			InitWebView(mWebView);		
		
			String Url = getIntent().getStringExtra("weburl");
			Log.i(TAG, Url);
			// Uri.getHost is null for a URL without a host, and isDepositPage then answers false
			// for every page.
			mDepositHost = Uri.parse(Url).getHost();
			mWebView.loadUrl(Url);
		}
	}
	
	/**
	 * Hosts are compared case-insensitively. With a start URL on pay.example.com, a page at
	 * PAY.example.com/result matches, but after a redirect to another host the bridge calls are
	 * dropped.
	 */
	private boolean isDepositPage()
	{
		if (mWebView == null || mDepositHost == null)
			return false;
		String current = mWebView.getUrl();
		if (current == null)
			return false;
		return mDepositHost.equalsIgnoreCase(Uri.parse(current).getHost());
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void InitWebView(WebView web) 
	{
		WebSettings webseting = web.getSettings();
		
		// Wide viewport with overview mode fits the page to the screen width; pinch zoom is
		// allowed while the on-screen zoom buttons stay hidden.
		webseting.setUseWideViewPort(true);
		webseting.setLoadWithOverviewMode(true);
		webseting.setJavaScriptEnabled(true);
		// 設置自動加載圖片
		webseting.setLoadsImagesAutomatically(true);
		webseting.setDatabaseEnabled(true);
		
		webseting.setBuiltInZoomControls(true);
		webseting.setSupportZoom(true);
		webseting.setDisplayZoomControls(false);

		Log.i(TAG,"getDefaultTextEncodingName :" + webseting.getDefaultTextEncodingName());
		webseting.setDefaultTextEncodingName("UTF-8");
		Log.i(TAG,"getDefaultTextEncodingName :" + webseting.getDefaultTextEncodingName());
		
		web.setWebViewClient(new MyWebViewClient());
		web.setWebChromeClient(new MyWebChromeClient());
		
	}
	
	@Override
	public boolean onKeyDown(int _code, KeyEvent _event)
	{
		boolean result = false;
		// Back first walks the WebView history, and only when there is no earlier page does the
		// activity close with RESULT_CANCELED.
		if (_code == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) 
		{
			/*
			 * 在這裡處理Back keyEvent
			 */
			mWebView.goBack();
			result = true;
		}
		else if(_code == KeyEvent.KEYCODE_BACK)
		{
			this.setResult(RESULT_CANCELED);
        	finish();
		}
		
		result = result? result:super.onKeyDown(_code, _event);
		return result;
	}

	@Override
	public void finish() 
	{
		Log.i(TAG, "finish");
		// Detaching the clients first stops page callbacks, including the goBack in
		// onReceivedError, from reaching a closing activity; this assumes mWebView was found in
		// onCreate.
		mWebView.setWebChromeClient(null);
    	mWebView.setWebViewClient(null);
    	
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.clearCache(true); 
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		// Emptying the decor view removes the WebView from the window before super.finish.
		view.removeAllViews();
		super.finish();
	}

	/*
	 * 自定義WebChromeClient
	 */
	public class MyWebChromeClient extends WebChromeClient
	{

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
		{
			Log.i(TAG,"onJsAlert:" + message);
			result.confirm();
	        return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) 
		{
			Log.i(TAG,"onJsConfirm:" + message);
			result.confirm();
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) 
		{
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) 
		{
			Log.i(TAG,"onReceivedTitle:" + title);
		}
		
	}
	
	/*
	 * 自定義WebViewClient
	 */
	public class MyWebViewClient extends WebViewClient 
	{
		String errorHtml = "<html><body><h1>Page not find!</h1></body></html>";
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			Log.i(TAG,"shouldOverrideUrlLoading url:"+url);
			if ( url.contains("jsapi")) 
			{
				// cmd: xpayment/<pay_type>/<price>/<pay_gem>/<free_gem>
				// shouldOverrideUrlLoading url:checkout://jsapi/xpayment/google/30.00/300/60
				int start = url.indexOf(":");
				if (start != -1) 
				{
					String cmd = url.substring(start+3);
					Log.i(TAG, "http cmd: " + cmd);
					String[] list = cmd.split("/");
					if(list.length > 0 )
					{
						if(list[0].contentEquals("xpayment") && list.length == 5)
						{
							String pay_type	 		= list[1];
							String price 			= list[2];
							String pay_gem			= list[3];
							String free_gem			= list[4];
							
							if (XlAccountAPI.m_Inst != null) 
							{
								XlAccountAPI.m_Inst.notifyOnEventListener(
										"xpay_ga_event", 
										pay_type,price,pay_gem,free_gem);
							}
						}
					}
				}
			}
			else if (url.contains("http") || url.contains("https")) 
			{
				view.loadUrl(url);
			}

			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Log.i(TAG,"onPageStarted url:" + url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.i(TAG,"onPageFinished url:" + url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			Log.i(TAG,"-MyWebViewClient->onReceivedError()--\n errorCode="+errorCode+" \ndescription="+description+" \nfailingUrl="+failingUrl);
			// Steps back one page in the history whenever a load fails.
			mWebView.goBack();
		}
	}
	
	/*
	 * 自定義JavaScriptInterface
	 */
	final class xgameJavaScriptInterface 
	{
		
		@JavascriptInterface
		public void getOrderData(final String _kReceipt)
		{
			myHandler.post(new Runnable() {
		        public void run() {

		        		if (!isDepositPage())
		        		{
		        			Log.i(TAG, "getOrderData ignored");
		        			return;
		        		}
		        		Log.i(TAG, "getOrderData: " + _kReceipt);    		
		        		XlWebPayData.getInst().getReceiptData(_kReceipt);
		        		
		        		if (XlAccountAPI.m_Inst != null) 
						{
		        			XlAccountAPI.m_Inst.notifyOnEventListener(
									"webpay_success", 
									_kReceipt);
						}
		        		
		        		setResult(Activity.RESULT_OK);
		        		finish();
		        }
		    });
		}
		
		@JavascriptInterface
		public void getOrderError(final String _kJsonData)
		{
			// _kJsonData:  server api response Json String
			myHandler.post(new Runnable() {
		        public void run() {

		        	if (!isDepositPage())
		        	{
		        		Log.i(TAG, "getOrderError ignored");
		        		return;
		        	}
		        	Log.i(TAG, "getOrderError: " + _kJsonData);
		        	
		        	if (XlAccountAPI.m_Inst != null) 
					{
						XlAccountAPI.m_Inst.notifyOnEventListener(
								"webpay_fail", 
								_kJsonData );
					}
		        	
		        	setResult(Activity.RESULT_OK);
		        	finish();
		        }
		    });
		}
		
	}

}
