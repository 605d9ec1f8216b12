/*
 * Shows a web page, given by the intent's "weburl" extra, in a WebView with a draggable close
 * button laid over it. onCreate inflates the layout, sets up the WebView through InitWebView and
 * loads the page. MyWebViewClient intercepts links: jsapi: URLs act as commands, either closing
 * the screen or calling back into the page through callWebPageFunction, and http(s) links are
 * loaded in the same view. The close button, the back key with no history and the close command
 * all run finish. finish tears down the WebView and then ends the hosting process when it is the
 * dedicated ":xlWebView" process.
 */
package com.dalrovel.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class XlWebViewActivity extends Activity  
{
    final String TAG = "XlWebViewActivity";
    final Handler myHandler = new Handler();
    Activity mThisActivity;
    View mView;

    WebView mWebView;

    @Override protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //螢幕永遠亮著

        Log.i(TAG, "XlWebViewActivity onCreate");

        mThisActivity = this;
        // The layout and the view ids below are looked up by name through XlUtil, not through
        // compiled R constants.
        int layout_id = XlUtil.GetResourseIdByName(this,"layout", "x_webview");
        mView = this.getLayoutInflater().inflate(layout_id, null);
        setContentView(mView);
        XlUtil.configRequestedOrientation(this);

        int web_id = XlUtil.GetResourseIdByName(this.mThisActivity,"id", "x_WebView");

        mWebView = (WebView)mView.findViewById(web_id);
        // If the layout has no view with that id, the screen keeps the bare layout: no button is
        // added and no page is loaded.
        if(mWebView != null)
        {
            InitWebView(mWebView);

            final ImageButton closebtn = new ImageButton(this);
            int imgID = XlUtil.GetResourseIdByName(this.mThisActivity,"drawable","btn_close00");
            closebtn.setBackgroundResource(imgID);
            // One listener handles both dragging and tapping. fdX and fdY keep the offset between
            // the button's corner and the finger, so the button does not jump to the touch point.
            // nMoveCount separates a tap from a drag.
            closebtn.setOnTouchListener(new View.OnTouchListener()
            {
                float fdX = 0, fdY = 0;
                int nMoveCount = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event){
                    switch(event.getAction()){

                        case MotionEvent.ACTION_DOWN:
                            Log.i(TAG, "ACTION_DOWN");
                            nMoveCount = 0;
                            // Example: with the button at x=300 and the finger at raw x=320, fdX
                            // is -20, so a finger later at 420 places the button at 400.
                            fdX = v.getX() - event.getRawX();
                            fdY = v.getY() - event.getRawY();
                            v.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float finX = event.getRawX()+fdX;
                            float finY = event.getRawY()+fdY;
                            // The button is clamped inside the WebView's measured box. For
                            // example, a web width of 1080 and a button width of 100 cap finX at
                            // 980, and a negative value becomes 0.
                            if(finX < 0)
                                finX = 0;
                            if(finX > mWebView.getMeasuredWidth()-v.getMeasuredWidth())
                                finX = mWebView.getMeasuredWidth()-v.getMeasuredWidth();

                            if(finY < 0)
                                finY = 0;
                            if(finY > mWebView.getMeasuredHeight()-v.getMeasuredHeight())
                                finY = mWebView.getMeasuredHeight()-v.getMeasuredHeight();

                            // A zero duration moves the button at once instead of animating it.
                            v.animate()
                                    .x(finX)
                                    .y(finY)
                                    .setDuration(0)
                                    .start();

                            nMoveCount++;
                            break;
                        case MotionEvent.ACTION_UP:
                            v.setAlpha(1.0f);
                            // Fewer than BUTTON_CLICK_OUTSIDE_RANGE move events counts as a tap
                            // and closes the page; a longer drag only moves the button.
                            if(nMoveCount < BUTTON_CLICK_OUTSIDE_RANGE)
                                finish();
                            break;
                    }
                    return false;
                }
            });

            int relativeLayout_id = XlUtil.GetResourseIdByName(this.mThisActivity,"id", "x_RelativeLayout");
            RelativeLayout rlayout = (RelativeLayout)mView.findViewById(relativeLayout_id);
            // The button is added with no layout rules, so it starts at the layout's top-left
            // corner.
            rlayout.addView(closebtn);

            final String Url = getIntent().getStringExtra("weburl");
            Log.i(TAG, Url);

            mWebView.loadUrl(Url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void InitWebView(WebView web) 
     {  
        // A wide viewport plus overview mode fit the page to the screen width. Pinch zoom works,
        // but the on-screen zoom buttons stay hidden.
        WebSettings webseting = web.getSettings();  
        webseting.setUseWideViewPort(true);  
        webseting.setLoadWithOverviewMode(true);  
        webseting.setJavaScriptEnabled(true);  
        webseting.setLoadsImagesAutomatically(true);
        webseting.setDatabaseEnabled(true);
        webseting.setSupportZoom(true);
        webseting.setBuiltInZoomControls(true);
        webseting.setDisplayZoomControls(false);
        
        Log.i(TAG, "getDefaultTextEncodingName :" + webseting.getDefaultTextEncodingName());
        // Forces UTF-8 for pages that don't declare an encoding; the logs around it show the value
        // before and after.
        webseting.setDefaultTextEncodingName("UTF-8");
        Log.i(TAG, "getDefaultTextEncodingName :" + webseting.getDefaultTextEncodingName());

        web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  
        web.requestFocusFromTouch();
        // MyWebViewClient routes jsapi: commands and links, and MyWebChromeClient answers alert
        // and confirm dialogs.
        web.setWebViewClient(new MyWebViewClient());
        web.setWebChromeClient(new MyWebChromeClient()); 
     }  

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back walks the page history first. Only when there is none does it set RESULT_CANCELED
        // and close, and the key still falls through to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack())
        {
            mWebView.goBack();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish()
    {
        Log.i(TAG, "finish");
        // Clients and JavaScript are detached first, so the page can't fire further callbacks or
        // scripts while the screen closes.
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.clearCache(true);

        ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
        // Removing the decor view's children takes the WebView out of the window before the
        // activity finishes.
        view.removeAllViews();
        super.finish();

        // Runs after super.finish, so the finish request has already been made before the process
        // may be killed.
        finishProcess();
    }

    public void finishProcess() //調用此方法，才能夠真正的結束XlWebViewActivity Process，釋放資源
    {
        // Kills the current process only when its name equals the package name plus ":xlWebView",
        // for example com.example.game:xlWebView. In any other process, such as the app's main
        // one, no entry matches and nothing happens.
        String kPackageName = getPackageName();
        String kProcName = kPackageName+":xlWebView";
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                String processName = appProcess.processName;
                if (!TextUtils.isEmpty(processName) && processName.contentEquals(kProcName)) {
                    Log.d(TAG, "finish process: " + kProcName + " pid:" + pid);
                    android.os.Process.killProcess(pid);
                    break;
                }
            }
        }
    }

    /**
     * Each piece gets a trailing slash, so the pieces x and y become "x/y/".
     */
    private String appendArgs(String args,String append){
        args += append;
        args += "/";
        return args;
    }

    /**
     * Builds and runs a URL of the form
     * javascript:try{fn('a',2)}catch(error){console.error(error.message);}, so a failing page
     * function only logs to the console. String params are single-quoted; other params are
     * appended by their toString.
     */
    private void callWebPageFunction(final WebView view, String methodName, Object... params) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("javascript:");
        stringBuilder.append("try{");
        // 函数名只留字母、数字、_、$ 与 .
        stringBuilder.append(methodName.replaceAll("[^\\w$.]", ""));
        stringBuilder.append("(");
        String separator = "";
        for (Object param : params) {
            stringBuilder.append(separator);
            separator = ",";
            // 参数为string类型，需要单引号
            if (param instanceof String) {
                stringBuilder.append("'");
                // javascript: 网址执行前会先解码 %xx，所以先解码，再转义 \ 与 '，% 写成 %25
                param = Uri.decode((String) param).replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
            }
            stringBuilder.append(param);
            if (param instanceof String) {
                stringBuilder.append("'");
            }
        }
        stringBuilder.append(")}catch(error){console.error(error.message);}");
        final String call = stringBuilder.toString();
        Log.i(TAG,"callWebPageFunction: " + call);
        view.loadUrl(call);
    }

    public class MyWebViewClient extends WebViewClient
    {
        /**
         * Always returns true, so the WebView never follows a link on its own. jsapi: URLs run as
         * commands, URLs containing http are reloaded through loadUrl, and anything else is
         * dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.i(TAG, "shouldOverrideUrlLoading: " + url);
            if (url.startsWith("jsapi:")){
                int cmd_pos = url.indexOf(":");
                if(cmd_pos == -1)
                    return true;

                String cmd = url.substring(cmd_pos + 3);
                Log.i(TAG,"http cmd: " + cmd);
                String[] list = cmd.split("/");
                int nCount = list.length;
                if(nCount > 0){
                    if(list[0].contentEquals("close")){
                        XlWebViewActivity.this.finish();
                    }else if(list[0].contentEquals("abc")){
                        String args = "";
                        for(int i = 2;i<nCount;i++){
                            args = appendArgs(args,list[i]);
                        }
                        callWebPageFunction(view,list[1],args);
                        return true;
                    }
                }
            }else if(url.contains("http") || url.contains("https")){
                view.loadUrl(url);  //把网址交由webview去处理！
            }
            return true;
        }

        String errorHtml = "<html><body><h1>Page not find!</h1></body></html>";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.i(TAG, "onPageStarted url:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.i(TAG, "onPageFinished url:" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Log.i(TAG, "-MyWebViewClient->onReceivedError()--\n" +
                    " errorCode=" + errorCode +
                    " \ndescription=" + description +
                    " \nfailingUrl=" + failingUrl);
            // After a load error the view steps back to the previous history entry.
            mWebView.goBack();
        }
    }

    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.i(TAG, "onReceivedTitle:" + title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.i(TAG, "onJsAlert:" + message);
            // Confirming at once closes the dialog without showing it, and returning true tells
            // the WebView the dialog was handled.
            result.confirm();//這裏是說點下確認就把對話框给关闭掉
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            Log.i(TAG, "onJsConfirm:" + message);
            // The page's confirm() call therefore always receives true.
            result.confirm();//這裏是說點下確認就把對話框给关闭掉
            return true;
        }
    }

    void cleanCookies(){
        // Removes every cookie asynchronously; the callback ignores the result.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override public void onReceiveValue(Boolean value) {

            }
        });
    }

    /**
     * Number of ACTION_MOVE events that separates a tap on the close button from a drag.
     */
    final int BUTTON_CLICK_OUTSIDE_RANGE = 10;
    
    boolean checkReachBottom(){
        // Compares the scaled content height with the bottom edge of the visible area. Example:
        // content 1000 at scale 2 gives 2000; a height of 800 plus a scrollY of 1200 also gives
        // 2000, so this returns true.
        return (int) (mWebView.getContentHeight()*mWebView.getScale()) <= mWebView.getHeight() + mWebView.getScrollY();
    }

    boolean checkReachTop(){
        // True only at the very top; any scroll offset counts as not at the top.
        return mWebView.getScrollY() == 0;
    }
}
