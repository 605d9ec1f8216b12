/*
 * Shows a web page, whose URL and "target" come from the starting intent's extras, inside a
 * WebView with a title bar, a back button, a close button and a spinner shown while pages load.
 * Page file inputs open a chooser that can also offer the camera; a photo is written to a temp
 * file in the public Pictures directory, and files over 2 MiB are re-encoded smaller once the
 * result comes back. On finish the activity records its own process id in private
 * SharedPreferences, and the static finishProcess, reached through the static onDestroy, later
 * reads that id and kills the process only if its name is the package name plus ":xlFloatWebView".
 * The pid must therefore be saved by finish before finishProcess can find anything to kill.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class XlFloatWebViewActivity extends Activity
{
	final static String TAG = "XlFloatWebViewActivity";
    /**
     * Private SharedPreferences file whose only key is "pid", written by SavePID and read by
     * GetPID.
     */
    final static String STORE_NAME = "xlSDK_FloatView_Prefs";
	
	String m_WebUrl;
	WebView m_WebView;
	TextView m_WebViewTitle;
	Button m_Prevbtn;
	View m_FloatWebView;	
	ProgressBar m_Spin;
	Activity m_MainAC;
	
	final float BUTTON_CLICK_DOWN_ALPHA = 0.6f;
	/**
	 * Number of ACTION_MOVE events after which a touch counts as a drag rather than a tap on the
	 * title buttons.
	 */
	final int BUTTON_CLICK_OUTSIDE_RANGE = 10;
	
    String[] RequirePermissionList  = {	Manifest.permission.READ_EXTERNAL_STORAGE, 
    									Manifest.permission.WRITE_EXTERNAL_STORAGE};	
    String[] RequirePermissionListWithCamera = {	Manifest.permission.READ_EXTERNAL_STORAGE, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA};

    //support file upload
    private ValueCallback<Uri> m_UploadMsg;
    /**
     * Request code shared by both chooser launches; onActivityResult ignores results with any
     * other code.
     */
    private final static int FILE_UPLOAD_REQUEST = 8001;
    private static boolean FILE_UPLOAD = true;
    private static boolean CAMERA_UPLOAD = true;
    private static String FILE_SEARCH_TYPE = "image/*";

    //for android 5.0+ file upload
    private ValueCallback<Uri[]> m_FilePathCallback;

    //for camera
    private File m_PhotoFile = null;
    /**
     * "file:" URI string of the camera target file, used when the camera returns no data of its
     * own.
     */
    private String m_PhotoPath;
    
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.i(TAG, "onCreate");

        this.m_MainAC = this;

		// The id looked up here is used as a layout resource for inflation, while the later
		// lookups are used as view ids within the inflated tree.
		int layout_id = XlUtil.GetResourseIdByName(m_MainAC, "layout", "x_floatwebview");
		m_FloatWebView = m_MainAC.getLayoutInflater().inflate(layout_id, null);

        setContentView(m_FloatWebView);

		//title;
		int titleID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_fw_title");
		m_WebViewTitle = (TextView)m_FloatWebView.findViewById(titleID);

		int webviewID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_fw_webview");
		m_WebView = (WebView)m_FloatWebView.findViewById(webviewID);
        initWebView(m_WebView);

		int spinID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_fw_spin");
		m_Spin = (ProgressBar)m_FloatWebView.findViewById(spinID);
		// Hidden until MyWebViewClient.onPageStarted calls showSpin.
		m_Spin.setVisibility(View.INVISIBLE);
		m_Spin.setBackground(new ColorDrawable(Color.TRANSPARENT));
		m_Spin.getIndeterminateDrawable().setColorFilter(Color.parseColor("#9AFEFF"), PorterDuff.Mode.MULTIPLY);

		int prevID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_fw_prev");
		m_Prevbtn = (Button)m_FloatWebView.findViewById(prevID);
		m_Prevbtn.setOnTouchListener(new View.OnTouchListener()
		{
			// Counts ACTION_MOVE events since the last ACTION_DOWN; for example, a drag producing
			// 12 move events reaches the limit of 10, so the release does not go back.
			int nMoveCount = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					nMoveCount = 0;
					v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0f);
					if((nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE) && m_WebView != null)
					{
						m_WebView.goBack();
					}									
					break;
				case MotionEvent.ACTION_MOVE:
					nMoveCount++;
					break;
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});

		int closeID = XlUtil.GetResourseIdByName(m_MainAC, "id", "x_fw_close");
		Button closebtn = (Button)m_FloatWebView.findViewById(closeID);
		closebtn.setOnTouchListener(new View.OnTouchListener()
		{
			// Same tap test as the back button, but a tap closes the activity through the
			// overridden finish.
			int nMoveCount = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					nMoveCount = 0;
					v.setAlpha(BUTTON_CLICK_DOWN_ALPHA);
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0f);
					if(nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE)
					{
						finish();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					nMoveCount++;
					break;
				}
				return false;
			}
		});


		//加载网页
		Intent intent_data = getIntent();
		String Url = intent_data.getStringExtra("weburl");
		String Target = intent_data.getStringExtra("target");
		Log.i(TAG, Url);
		m_WebView.loadUrl(Url);

		// Target "cs" adds the camera to the permissions checked.
		if (Target.contentEquals("cs"))
		{
			XlUtil.checkPermissionGranted(this, RequirePermissionListWithCamera);
		}
		else {
			XlUtil.checkPermissionGranted(this, RequirePermissionList);
		}

		Log.d(TAG, "create done");
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Permission results are forwarded unchanged to XlUtil, which made the request.
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
    
    @SuppressLint("SetJavaScriptEnabled")
	private void initWebView(WebView web)
    {
      WebSettings webseting = web.getSettings();
      // Wide viewport with overview mode makes pages lay out at their declared width and start
      // zoomed out to fit the screen.
      webseting.setUseWideViewPort(true);
      webseting.setLoadWithOverviewMode(true);
      webseting.setJavaScriptEnabled(true);
      webseting.setLoadsImagesAutomatically(true);
      webseting.setDatabaseEnabled(true);
      
      webseting.setSupportZoom(true);
	  webseting.setBuiltInZoomControls(true);
	  // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
	  webseting.setDisplayZoomControls(false);	
        
      Log.i(TAG, "getDefaultTextEncodingName :" + webseting.getDefaultTextEncodingName());
      webseting.setDefaultTextEncodingName("UTF-8");
      Log.i(TAG, "getDefaultTextEncodingName :" + webseting.getDefaultTextEncodingName());
              
      webseting.setDomStorageEnabled(true);
  
      web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
      web.requestFocusFromTouch();
  
      // Both clients are inner classes, so their callbacks reach this activity's spinner, title
      // and upload fields.
      web.setWebViewClient(new MyWebViewClient());
      web.setWebChromeClient(new MyWebChromeClient());   
    }

	@Override
	public void finish()
	{
		Log.i(TAG, "finish");
		// Clients are detached, JavaScript is turned off and the cache is cleared before the
		// window closes, so the page gets no more callbacks into this activity.
		m_WebView.setWebChromeClient(null);
		m_WebView.setWebViewClient(null);
		m_WebView.getSettings().setJavaScriptEnabled(false);
		m_WebView.clearCache(true);

		super.finish();

		// Records this process's pid after finishing so that finishProcess can later find and kill
		// it.
		SavePID(m_MainAC, android.os.Process.myPid());
	}

    /**
     * Static, not the lifecycle override; callers pass any activity of the app to end the web view
     * process, and a null activity does nothing.
     */
    public static void onDestroy(Activity _ac)
	{
		if (_ac != null)
		{
			finishProcess(_ac);
		}
	}

    static void SavePID(Activity _ac, int _nPID)
    {
        if (_ac != null)
        {
            SharedPreferences prefs = _ac.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("pid", _nPID);
            editor.commit();
        }
    }

    static int GetPID(Activity _ac)
    {
        SharedPreferences prefs = _ac.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no pid has been saved or after finishProcess has reset it.
        return prefs.getInt("pid", 0);
    }

	public static void finishProcess(Activity _ac)
	{
		int pid = GetPID(_ac);
		// The pid alone is not trusted; the running process must also carry this name, so an
		// unrelated process that reused the number is left alone.
		String processName = _ac.getPackageName() + ":xlFloatWebView";

		Log.d(TAG, "try kill process: " + processName + " pid:" + pid);

		ActivityManager manager = (ActivityManager)_ac.getSystemService(Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> allProcesses = manager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo process : allProcesses)
		{
            if (process.pid != pid) continue;

            String currentProcName = process.processName;
            if (!TextUtils.isEmpty(currentProcName) && currentProcName.contentEquals(processName))
            {
                Log.d(TAG, "finish process: " + processName + " pid:" + pid);
                // Resets the stored pid before killing so a later call does not target the same
                // number again.
                SavePID(_ac, 0);
                android.os.Process.killProcess(pid);
				break;
            }
		}
	}

	public void showSpin()
	{
		if (m_Spin != null)
		{
			m_Spin.setVisibility(View.VISIBLE);
		}
	}

	public void hideSpin()
	{
		if (m_Spin != null)
		{
			m_Spin.setVisibility(View.INVISIBLE);
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bHandle = false;
		
		// Back first walks the page history; only with no history left does it cancel and finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_WebView.canGoBack()) 
	    {
			//usual function is back
			m_WebView.goBack();
			bHandle = true;
	    }
		else 
	    {
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				setResult(RESULT_CANCELED);				
				finish(); 
			}
	    }
		
		// Keys this method did not consume, including a back press that finished the activity,
		// still go to the default handling.
		return bHandle ? true : super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(TAG, String.format("onActivityResult! requestCode:%d resultCode:%d ", requestCode, resultCode));

        if (requestCode == FILE_UPLOAD_REQUEST)
        {
            // From Lollipop on, the page waits on the array callback set in onShowFileChooser;
            // earlier versions use the single-URI callback set in openFileChooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
            {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK && m_FilePathCallback != null)
                {
                    // A camera app that writes to EXTRA_OUTPUT returns no intent or one without
                    // data, so the photo path stored when the chooser opened is used instead.
                    if(intent == null || intent.getDataString() == null)
                    {
                        //Capture Photo if no image available
                        if(m_PhotoPath != null)
                        {
                            results = new Uri[]{Uri.parse(m_PhotoPath)};
                        }
                    }
                    else
                    {
                        String dataString = intent.getDataString();
                        if (dataString != null)
                        {
                            results = new Uri[]{ Uri.parse(dataString) };
                        }
                    }
                }

                if (m_FilePathCallback != null)
                {
                    // The callback is answered even on cancel, with null, so the page's pending
                    // file request is closed before the field is cleared.
                    m_FilePathCallback.onReceiveValue(results);
                }
                m_FilePathCallback = null;
            } 
            else 
            {
                if ( m_UploadMsg != null) 
                {
                    Uri uri = null;
                    // Before Lollipop only the chooser's returned data URI is used; no camera path
                    // is offered on that route.
                    if(intent != null && resultCode == Activity.RESULT_OK)
                    {
                        uri = intent.getData();
                    }

                    m_UploadMsg.onReceiveValue(uri);
                    m_UploadMsg = null;
                }
            }
            
            // Runs after every upload result, deleting an empty camera file or shrinking a large
            // one.
            clear_image();
        }
    }
    
    private File create_image() throws IOException
    {
        // Create an image file name
        Date today = Calendar.getInstance().getTime();
        String file_name = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss").format(today);
        String new_name = "file_" + file_name + "_";
        File sd_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a generated number between prefix and suffix, giving names like
        // "file_<timestamp>_<digits>.png", and creates the file empty at once.
        File create_file = File.createTempFile(new_name, ".png", sd_directory);

        Log.d(TAG, "create photoFile: " + create_file.getName());

        return create_file;
    }

    private void clear_image()
    {
        //delete empty photo file
        if(m_PhotoFile != null && m_PhotoFile.length() <= 0)
        {
            Log.d(TAG, "delete photoFile: " + m_PhotoFile.getName());
            m_PhotoFile.delete();
        }
        else
        {
            resize_image();
        }
    }

    private void resize_image()
    {
        // 2 MiB, that is 2,097,152 bytes; smaller files are left untouched.
        final long MAX_FILE_SIZE = 2 * 1024 * 1024;

        //resize photo
        if(m_PhotoFile != null && m_PhotoFile.length() > MAX_FILE_SIZE)
        {
            Log.d(TAG, String.format("resize photoFile: %s", m_PhotoFile.getAbsolutePath()));

            float orig_size = m_PhotoFile.length() / 1024f;

            final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, a sixteenth of the pixels; a 4000x3000
            // photo becomes 1000x750.
            bmOptions.inSampleSize = 4;
            
            Bitmap b = BitmapFactory.decodeFile(m_PhotoFile.getAbsolutePath(), bmOptions);

            if (b != null) 
            {
                Bitmap out = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), false);
                try
                {
                    FileOutputStream fOut = new FileOutputStream(m_PhotoFile);
                    // The smaller bitmap overwrites the same file, so the URI already handed to
                    // the page now points to the reduced image.
                    out.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    b.recycle();
                    out.recycle();

                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }

            // Sizes are in KiB; the second value is read after the rewrite, or is unchanged if
            // decoding or writing failed.
            Log.d(TAG, String.format("resize photoFile! from: %.2f(k) to: %.2f(k))", orig_size,  m_PhotoFile.length() / 1024f) );
        }
    }

    public class MyWebChromeClient extends WebChromeClient
	{
		@Override  
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			Log.i(TAG, "onJsAlert:" + message);
			
			// Answers the alert at once without showing a dialog; returning true stops the WebView
			// from showing its own.
			result.confirm();
			
	        return true;  
        }  
		
		@Override  
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
		{
			Log.i(TAG, "onJsConfirm:" + message);
			
			// Always confirms, so JavaScript confirm() calls on the page get true without the user
			// being asked.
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
        	Log.i(TAG, "onReceivedTitle:" + title);	   
        	
        	// The page title replaces the text of the title bar on every title change.
        	m_WebViewTitle.setText(title);  	
        } 

    //Support file upload
    // For Android versions before 5.0
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) 
    {

      if (FILE_UPLOAD) 
      {
        // Saved so that onActivityResult can answer the page when the chooser returns.
        m_UploadMsg = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(FILE_SEARCH_TYPE);

        startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILE_UPLOAD_REQUEST);
      }  
    }

    // For Android 5.0+
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) 
    {

      if (FILE_UPLOAD) 
      {
        // A previous unanswered request is closed with null before its callback is replaced.
        if (m_FilePathCallback != null) 
        {
            m_FilePathCallback.onReceiveValue(null);
        }
        m_FilePathCallback = filePathCallback;

        // create content upload intent
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType(FILE_SEARCH_TYPE);

        Intent[] intentArray;

        if(CAMERA_UPLOAD) 
        {
            //create capture photo upload intent
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only if some app handles image capture and the target file
            // could be created.
            if (takePictureIntent.resolveActivity(m_MainAC.getPackageManager()) != null) 
            {
            // Create the File where the photo should go
                try 
                {
                    m_PhotoFile = create_image();
                    takePictureIntent.putExtra("PhotoPath", m_PhotoPath);
                } 
                catch (IOException ex) 
                {
                    // Error occurred while creating the File
                    Log.e(TAG, "Image file creation failed", ex);
                }

                // Continue only if the File was successfully created
                if (m_PhotoFile != null) 
                {
                    m_PhotoPath = "file:" + m_PhotoFile.getAbsolutePath();
                    // The camera app writes the full photo into this file, which clear_image later
                    // deletes or shrinks.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_PhotoFile));
                } 
                else 
                {
                takePictureIntent = null;
                }
            }
            if (takePictureIntent != null) 
            {
                intentArray = new Intent[]{takePictureIntent};
            } 
            else 
            {
                intentArray = new Intent[0];
            }
        }
        else
        {
            intentArray = new Intent[0];
        }

        //user select content or capture photo
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        // The chooser lists content pickers for FILE_SEARCH_TYPE, plus the camera intent when one
        // was built.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, FILE_UPLOAD_REQUEST);

      }

      // Returning true tells the WebView that this client will answer the callback.
      return true;
    }

	}
	
	//继承 WebViewClient 	用于显示网页
	public class MyWebViewClient extends WebViewClient
	{		
		/**
		 * Static page loaded into the view in place of any page that fails to load.
		 */
		String errorHtml = "<html><body><h1>Page not find!</h1></body></html>";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	Log.i(TAG, "shouldOverrideUrlLoading: " + url);
        	
        	//避免场景打开默认浏览器
        	if(url.contains("http")||url.contains("https")) //使用WebView加载显示url  
        	{
	            view.loadUrl(url);
        	}

            return true;
        }
		
		//重写 开始加载网页方法
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Log.i(TAG, "onPageStarted url:" + url);
			showSpin();
		}

		//重写加载网页结束时调用
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.i(TAG, "onPageFinished url:" + url);
			hideSpin();
		}
		
		//重写加载url发生错误时调用
		@Override
		public void onReceivedError(WebView view,
				int errorCode, String description, String failingUrl)
		{
			Log.i(TAG, "-MyWebViewClient->onReceivedError()--\n errorCode=" + errorCode + " \ndescription=" + description + " \nfailingUrl=" + failingUrl);
			// The error page replaces the failed content, and the spinner is hidden so it does not
			// keep running on it.
			view.loadData(errorHtml, "text/html", "UTF-8");
			hideSpin();
		}
	}
}
