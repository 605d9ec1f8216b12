/*
 * A dialog that shows a WebView loading one URL inside a padded container with a border drawable,
 * and places a close image on top of it. resize sets the window size on create and on every start:
 * either the whole display, or dimensions shrunk by a density-based factor. Links open inside the
 * same WebView, and a page with an SSL error is cancelled. The back key and the close image both
 * go through finish to dismiss, which stops loading first. m_bisDetached tracks window attachment,
 * so progress-dialog calls are skipped while the dialog is detached.
 */
package com.dalrovel.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class XlWebDialog extends Dialog 
{
	private static final String TAG = "XlWebDialog";
	/**
	 * Used whenever the theme argument passed to the main constructor is 0.
	 */
	public static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
	private static final String BOARDER_IMG = "img_bg_cover";
	private static final String CLOSE_BTN = "btn_close01";
	private static final int BACKGROUND_GRAY = 0xCC000000;
	/**
	 * Thresholds in dp for getScaledSize: a side of 800 dp or less is not shrunk, and a side of
	 * 1280 dp or more is halved.
	 */
	private static final int NO_PADDING_SCREEN_WIDTH = 800;
	private static final int NO_PADDING_SCREEN_HEIGHT = 800;
	private static final int MAX_PADDING_SCREEN_WIDTH = 1280;
	private static final int MAX_PADDING_SCREEN_HEIGHT = 1280;
	private static final double MIN_SCALE_FACTOR = 0.5;
	private ImageView m_CrossImageView;
	private XlProgressDialog m_ProgressDialog;
	private WebView m_WebView;
	private FrameLayout m_ContentFrameLayout;
	private String m_Url = null;
	private boolean m_bisFullScreen;
	/**
	 * Set in onDetachedFromWindow and cleared in onAttachedToWindow; it guards each show and
	 * dismiss of m_ProgressDialog.
	 */
	private boolean m_bisDetached = false;

	public XlWebDialog(final Context context, final String url, final boolean fullscreen, final int theme) 
	{
		super(context, theme == 0 ? DEFAULT_THEME : theme);
		this.m_Url = url;
		this.m_bisFullScreen = fullscreen;
	}

	public XlWebDialog(final Context context, final String url) 
	{
		this(context, url, true, DEFAULT_THEME);
	}

	public XlWebDialog(final Context context, final String url, final boolean fullscreen)
	{
		this(context, url, fullscreen, DEFAULT_THEME);
	}

	@Override
    public boolean onKeyDown(int _KeyCode, KeyEvent _keyEvent) 
    {
        // The back key closes the dialog and still passes the event on to the superclass.
        if(_KeyCode== KeyEvent.KEYCODE_BACK) 
        {
            finish();
        }
        return super.onKeyDown( _KeyCode, _keyEvent);
    }
    
    
	@Override
	public void dismiss() 
	{
		if (m_WebView != null) 
		{
			m_WebView.stopLoading();
		}
		// A progress dialog is dismissed only while attached, and an IllegalArgumentException from
		// that call is only logged.
		if (!m_bisDetached && m_ProgressDialog != null && m_ProgressDialog.isShowing()) 
		{
			try
			{
				m_ProgressDialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(TAG, e.toString());
			}			
		}
		super.dismiss();
	}
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        // Recomputes the size on each start, so a change in display metrics between showings is
        // picked up.
        resize();
    }
    
	@Override
	public void onDetachedFromWindow() 
	{
		m_bisDetached = true;
		super.onDetachedFromWindow();
	}

	@Override
	public void onAttachedToWindow() 
	{
		m_bisDetached = false;
		super.onAttachedToWindow();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Before Jelly Bean the status bar is hidden with a window flag; from Jelly Bean on, a
		// system UI visibility flag hides it and any action bar is hidden too.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else 
		{
			View decorView = getWindow().getDecorView();
			// Hide the status bar.
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
			// Remember that you should never show the action bar if the
			// status bar is hidden, so hide that too if necessary.
			ActionBar actionBar = getActionBar();
			if (null != actionBar) {
				actionBar.hide();
			}
		}

		m_ContentFrameLayout = new FrameLayout(getContext());
		resize();
		getWindow().setGravity(Gravity.CENTER);
		// Must run before setUpWebView, because the container padding is derived from the width of
		// the close image.
		createCrossImage();
		// A close drawable 40 px wide gives a margin of 21, which keeps the web content clear of
		// about half of the image.
		int crossWidth = m_CrossImageView.getDrawable().getIntrinsicWidth();
		setUpWebView(crossWidth/2 + 1);
		// Added after the web container, so it draws above it at the FrameLayout's default
		// top-left position.
		m_ContentFrameLayout.addView(m_CrossImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		setContentView(m_ContentFrameLayout);
		
	}
	
	protected WebView getWebView()
	{
		return m_WebView;
	}
	
	public void resize() 
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displaymetrics);

		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		if (m_bisFullScreen) {
			width = displaymetrics.widthPixels;
			height = displaymetrics.heightPixels;
		} else {
			// Width is scaled from the shorter side and height from the longer side, then each is
			// capped at the real pixel size. For example, 1920x1080 at density 2 gives 1080 and
			// 1600, capped to 1080x1080.
			int smallerDimension = width < height ? width : height;
			int largerDimension = width < height ? height : width;

			int resizedWidth = getScaledSize(smallerDimension, displaymetrics.density,
					NO_PADDING_SCREEN_WIDTH, MAX_PADDING_SCREEN_WIDTH);
			int resizedHeight = getScaledSize(largerDimension, displaymetrics.density,
					NO_PADDING_SCREEN_HEIGHT, MAX_PADDING_SCREEN_HEIGHT);

			width = Math.min(resizedWidth, displaymetrics.widthPixels);
			height = Math.min(resizedHeight, displaymetrics.heightPixels);
		}
		getWindow().setLayout(width, height);
	}


	private int getScaledSize(int screenSize, float density, int noPaddingSize,
			int maxPaddingSize) {
		// Converts pixels to dp by dividing by density, and the cast truncates the result.
		int scaledSize = (int) ((float) screenSize / density);
		double scaleFactor;
		if (scaledSize <= noPaddingSize) {
			scaleFactor = 1.0;
		} else if (scaledSize >= maxPaddingSize) {
			scaleFactor = MIN_SCALE_FACTOR;
		} else {
			// between the noPadding and max sizes, the scaleFactor changes
			// linearly
			double scaleRange = MIN_SCALE_FACTOR - 1.0;
			double sizeRange = maxPaddingSize - noPaddingSize;
			double scaleFactorMultiplier = scaleRange / sizeRange;

			// The factor falls linearly from 1.0 at noPaddingSize to 0.5 at maxPaddingSize; 960 dp
			// gives 1 - 160/960 ≈ 0.833, so 1920 px becomes 1600.
			scaleFactor = 1.0 + scaleFactorMultiplier * (scaledSize - noPaddingSize);
		}
		return (int) (scaleFactor * screenSize);
	}

	/**
	 * The single close path, shared by the back key and the close image.
	 */
	public void finish() 
	{
		dismiss();
	}
	
	
	private void createCrossImage() 
	{
		// We need to be able to dismiss the dialog
		m_CrossImageView = new ImageView(getContext());
		m_CrossImageView.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						finish();
					}
				});
		// The drawable is resolved by name in the app's package and must exist there, because
		// onCreate reads its intrinsic width.
		int crossId = getContext().getResources().getIdentifier(CLOSE_BTN, "drawable", 
				getContext().getPackageName());
		Drawable crossDrawable = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			crossDrawable = getContext().getResources().getDrawable(crossId, null);
		}else
		{
			crossDrawable = getContext().getResources().getDrawable(crossId);
		}
		m_CrossImageView.setImageDrawable(crossDrawable);
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	private void setUpWebView(int _margin) 
	{
		//set up container
		LinearLayout webViewContainer = new LinearLayout(getContext());;
		
		// This anonymous subclass swallows a NullPointerException thrown by the superclass focus
		// handler.
		m_WebView = new WebView(getContext()) 
		{
			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) 
			{
				try 
				{
					super.onWindowFocusChanged(hasWindowFocus);
				} 
				catch (NullPointerException e) 
				{
				}
			}
		};
		m_WebView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		m_WebView.setVerticalScrollBarEnabled(false);
		m_WebView.setHorizontalScrollBarEnabled(false);
		m_WebView.setFocusable(true);
		m_WebView.setFocusableInTouchMode(true);
		m_WebView.setWebViewClient(new DialogWebViewClient());
		
		
		m_WebView.loadUrl(m_Url);
		WebSettings webseting = m_WebView.getSettings(); 
		webseting.setUseWideViewPort(true);
		webseting.setLoadWithOverviewMode(true);
		// JavaScript is on; pinch zoom works through the built-in controls while the on-screen
		// zoom buttons stay hidden.
		webseting.setJavaScriptEnabled(true);  
		webseting.setLoadsImagesAutomatically(true);
		webseting.setDatabaseEnabled(true);
		// Passwords and form data entered in the page are not saved.
		webseting.setSavePassword(false);
		webseting.setSaveFormData(false);  
		webseting.setSupportZoom(true);
		webseting.setBuiltInZoomControls(true);
	    webseting.setDisplayZoomControls(false);

		// The same margin on all four sides keeps the page inside the border drawable.
		webViewContainer.setPadding(_margin, _margin, _margin, _margin);
		
		webViewContainer.addView(m_WebView);
		Drawable radiusDrawable = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			radiusDrawable = getContext().getResources().getDrawable(getContext().getResources().getIdentifier(BOARDER_IMG, "drawable", getContext().getPackageName()));
		}else
		{
			radiusDrawable = getContext().getResources().getDrawable(getContext().getResources().getIdentifier(BOARDER_IMG, "drawable", getContext().getPackageName()));
		}
		webViewContainer.setBackground(radiusDrawable);
		
		m_ContentFrameLayout.addView(webViewContainer);
	}
	
	private class DialogWebViewClient extends WebViewClient 
	{
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
			// Every navigation is loaded in this same WebView, and returning true keeps the system
			// from handling the URL elsewhere.
			Log.i(TAG, "shouldOverrideUrlLoading url: " + url);
			view.loadUrl(url);
			return true;
	    }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			Log.i(TAG, "Webview loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			// The progress dialog is shown only while this dialog is attached to its window.
			if (!m_bisDetached && m_ProgressDialog != null) 
			{
				m_ProgressDialog.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			if (!m_bisDetached && m_ProgressDialog != null) 
			{
				try
				{
					m_ProgressDialog.dismiss();
				} 
				catch (IllegalArgumentException e)
				{
					Log.e(TAG, e.toString());
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			// Cancelling after the superclass call stops the load for any certificate error.
			handler.cancel();

		}
	}
}
