/*
 * Shows a web page in a fragment, with one of two navigation bars over or under it, all set up
 * from the fragment's argument bundle. onCreateView inflates a layout found by name through XlUtil
 * and wraps its parts in both bar classes over the same inflated view. It then configures the
 * WebView, reads the bundle to pick the visible bar, its position and whether close and skip
 * controls appear, and only then loads the url. Every close or skip action ends in
 * XlFirstViewAPI.RemoveFirstView with the group and reopen values copied from the arguments. The
 * web clients update the bars as pages load, and onDestroyView destroys the WebView and nulls the
 * field, which the null checks below rely on.
 */
package com.dalrovel.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The lint suppression covers the constructor that takes an Activity; a fragment rebuilt by the
 * system comes through the no-argument constructor instead, leaving m_MainAc null, which
 * onCreateView handles by asking for removal.
 */
@SuppressLint("ValidFragment")
public class XlFirstViewFragment extends Fragment {

    /**
     * Wraps the bar whose widget ids end in "2", with a title text view; its return button drives
     * the enclosing fragment's WebView.
     */
    public class SHttpView {

        public SHttpView(View view) {

            // Ids are resolved by name at run time against m_MainAc, so this constructor may only
            // run once m_MainAc is set, as it does in onCreateView's non-null branch.
            int id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_relative_layout2");
            m_MenuBar = (RelativeLayout) view.findViewById(id);

            id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_closebtn2");
            m_CloseBtn = (Button) view.findViewById(id);
            // The listener reads m_kGroup and m_nReOpen when clicked, not now, so values given
            // later by setReOpen still reach RemoveFirstView.
            InitCloseBtn(m_CloseBtn);

            id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_returnbtn2");
            m_ReturnBtn = (Button) view.findViewById(id);
            InitReturnBtn(m_ReturnBtn);

            id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_textview2");
            m_TextView = (TextView) view.findViewById(id);
        }

        /**
         * Until this is called the close action forwards a null group and a reopen value of 0.
         */
        void setReOpen(String _kGroup, int _nValue) {
            m_kGroup = _kGroup;
            m_nReOpen = _nValue;
        }

        void show() {
            m_MenuBar.setVisibility(View.VISIBLE);
        }

        /**
         * INVISIBLE rather than GONE, so the bar keeps its space in the layout.
         */
        void hide() {
            m_MenuBar.setVisibility(View.INVISIBLE);
        }

        /**
         * isShown is true only when the bar and each of its ancestors are visible and it is
         * attached to a window.
         */
        boolean isShow() {
            return m_MenuBar.isShown();
        }

        /**
         * Gravity here places the bar's children inside the RelativeLayout.
         */
        void setMenuBarTOP() {
            m_MenuBar.setGravity(Gravity.TOP);
        }

        void setMenuBarBottom() {
            m_MenuBar.setGravity(Gravity.BOTTOM);
        }

        void setTextView(String _title) {
            m_TextView.setText(_title);
        }

        void show_closebtn() {
            m_CloseBtn.setVisibility(View.VISIBLE);
        }

        void hide_closebtn() {
            m_CloseBtn.setVisibility(View.INVISIBLE);
        }

        void show_returnbtn() {
            m_ReturnBtn.setVisibility(View.VISIBLE);
        }

        void hide_returnbtn() {
            m_ReturnBtn.setVisibility(View.INVISIBLE);
        }

        private void InitReturnBtn(Button _btn) {
            _btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The WebView field is nulled by webviewFinish, so a click after teardown does
                    // nothing.
                    if(m_Webview != null) {
                        m_Webview.goBack();
                    }
                }
            });
        }

        private void InitCloseBtn(Button _btn) {

            _btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    XlFirstViewAPI.RemoveFirstView(m_kGroup, m_nReOpen);
                }
            });
        }

        String m_kGroup;
        int m_nReOpen;

        private RelativeLayout m_MenuBar;
        private Button m_CloseBtn;
        private Button m_ReturnBtn;
        private TextView m_TextView;
    }

    /**
     * Same bar shape as SHttpView over the ids without the "2" suffix, plus a checkable skip
     * control instead of a title.
     */
    public class SImageView {

        public SImageView(View view) {

            int id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_relative_layout");
            m_MenuBar = (RelativeLayout) view.findViewById(id);

            id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_closebtn");
            m_CloseBtn = (Button) view.findViewById(id);
            InitCloseBtn(m_CloseBtn);

            id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_returnbtn");
            m_ReturnBtn = (Button) view.findViewById(id);
            InitReturnBtn(m_ReturnBtn);

            id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_checkedtextview");
            m_CheckTextView = (CheckedTextView) view.findViewById(id);
            InitCheckTextView(m_CheckTextView);
        }

        void setReOpen(String _kGroup, int _nValue) {
            m_kGroup = _kGroup;
            m_nReOpen = _nValue;
        }

        void show() {
            m_MenuBar.setVisibility(View.VISIBLE);
        }

        void hide() {
            m_MenuBar.setVisibility(View.INVISIBLE);
        }

        boolean isShow() {
            return m_MenuBar.isShown();
        }

        void setMenuBarTOP() {
            m_MenuBar.setGravity(Gravity.TOP);
        }

        void setMenuBarBottom() {
            m_MenuBar.setGravity(Gravity.BOTTOM);
        }

        boolean isChecked() {
            return m_CheckTextView.isChecked();
        }

        void show_skip() {
            m_CheckTextView.setVisibility(View.VISIBLE);
        }

        void hide_skip() {
            m_CheckTextView.setVisibility(View.INVISIBLE);
        }

        void show_closebtn() {
            m_CloseBtn.setVisibility(View.VISIBLE);
        }

        void hide_closebtn() {
            m_CloseBtn.setVisibility(View.INVISIBLE);
        }

        void show_returnbtn() {
            m_ReturnBtn.setVisibility(View.VISIBLE);
        }

        void hide_returnbtn() {
            m_ReturnBtn.setVisibility(View.INVISIBLE);
        }

        private void InitCheckTextView(CheckedTextView _ctv) {
            final CheckedTextView ctv = _ctv;
            ctv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener flips the check state itself before reading it, so isChecked
                    // sees the new value; checking saves the skip choice and removes the view at
                    // once, while unchecking does nothing more.
                    ctv.toggle();
                    if (isChecked()) {
                        XlFirstViewAPI.OnSaveSkipPage();
                        XlFirstViewAPI.RemoveFirstView(m_kGroup, m_nReOpen);
                    }
                }
            });
        }

        private void InitReturnBtn(Button _btn) {
            _btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(m_Webview != null) {
                        m_Webview.goBack();
                    }
                }
            });
        }

        private void InitCloseBtn(Button _btn) {

            _btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The skip choice is saved before removal, so closing with the box ticked has
                    // the same effect as ticking it.
                    if (isChecked()) {
                        XlFirstViewAPI.OnSaveSkipPage();
                    }
                    XlFirstViewAPI.RemoveFirstView(m_kGroup, m_nReOpen);
                }
            });
        }

        String m_kGroup;
        int m_nReOpen;
        private RelativeLayout m_MenuBar;
        private Button m_CloseBtn;
        private Button m_ReturnBtn;
        private CheckedTextView m_CheckTextView;
    };

    final String TAG = "XlFirstViewFragment";

    /**
     * Used for resource lookup and its layout inflater; set only by the constructor that takes an
     * Activity.
     */
    Activity m_MainAc;
    SImageView m_ImageViewBar;
    SHttpView m_HttpViewBar;
    WebView m_Webview;

    public XlFirstViewFragment() {
        super();
    }

    public XlFirstViewFragment(Activity _ac) {
        super();
        m_MainAc = _ac;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = null;
        // Without an activity the layout can't be found, so the fragment asks for its own removal
        // using its arguments and returns a null view.
        if (this.m_MainAc == null) {
            Log.e(TAG,  "onCreateView error, MainAc == null");
            XlFirstViewAPI.RemoveFirstView(getArguments().getString("group"), getArguments().getInt("reopen"));
        } else {

            int layout_id = XlUtil.GetResourseIdByName(this.m_MainAc, "layout", "x_firstview");
            // attachToRoot is false; the returned view is handed back for the fragment framework
            // to add to the container.
            view = this.m_MainAc.getLayoutInflater().inflate(layout_id, container, false);
            // Both bars read from the same inflated view, so the layout must contain every id each
            // of them looks up.
            m_ImageViewBar = new SImageView(view);
            m_HttpViewBar = new SHttpView(view);

            int id = XlUtil.GetResourseIdByName(m_MainAc, "id", "xl_fv_webview");
            m_Webview = (WebView) view.findViewById(id);
            this.InitWebView(m_Webview);

            Bundle bundle = getArguments();
            // With no bundle the WebView is set up but no page is loaded, and the bars keep their
            // layout defaults.
            if (bundle != null) {
                String url = bundle.getString("url");
                String group = bundle.getString("group");
                // Bundle.getInt gives 0 for a missing key, so a bundle without "nav_style" shows
                // the HTTP bar and one without "close" hides the close buttons.
                int close = bundle.getInt("close");
                int skip = bundle.getInt("skip");
                int nav_pos = bundle.getInt("nav_pos");
                int nav_style = bundle.getInt("nav_style");
                int reopen = bundle.getInt("reopen");

                m_ImageViewBar.setReOpen(group, reopen);
                m_HttpViewBar.setReOpen(group, reopen);

                // Return buttons stay hidden until onPageFinished finds history to go back to.
                m_ImageViewBar.hide_returnbtn();
                m_HttpViewBar.hide_returnbtn();


                //    0 :     Sys_Http
                //    1 :     Sys_Img
                if (nav_style == 0) {
                    m_HttpViewBar.show();
                    m_ImageViewBar.hide();
                } else if (nav_style == 1) {
                    m_HttpViewBar.hide();
                    m_ImageViewBar.show();
                }

                //    0 :     Sys_ActionBar_Top
                //    1 :     Sys_ActionBar_Bottom
                if (nav_pos == 0) {
                    m_HttpViewBar.setMenuBarTOP();
                    m_ImageViewBar.setMenuBarTOP();
                } else if (nav_pos == 1) {
                    m_HttpViewBar.setMenuBarBottom();
                    m_ImageViewBar.setMenuBarBottom();
                }

                if (close == 0) {
                    m_HttpViewBar.hide_closebtn();
                    m_ImageViewBar.hide_closebtn();
                } else if (close == 1) {
                    m_HttpViewBar.show_closebtn();
                    m_ImageViewBar.show_closebtn();
                }

                // Only the image bar has a skip control, so this setting does not touch the HTTP
                // bar.
                if (skip == 0) {
                    m_ImageViewBar.hide_skip();
                } else if (skip == 1) {
                    m_ImageViewBar.show_skip();
                }
                // Loading happens last, after both bars are configured.
                this.webviewLoadUrl(url);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown runs with the view, so m_Webview is null from here on and the guarded methods
        // become no-ops.
        this.webviewFinish();
    }

    /**
     * Public entry for loading another page; does nothing once the WebView has been destroyed.
     */
    public void webviewLoadUrl(String _url) {
        Log.i(TAG, _url);
        if (m_Webview != null) {
            m_Webview.loadUrl(_url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    void InitWebView(WebView web) {

        WebSettings webseting = web.getSettings();
        // Wide viewport with overview mode fits the page width to the view; pinch zoom is on but
        // the on-screen zoom buttons are hidden.
        webseting.setUseWideViewPort(true);
        webseting.setLoadWithOverviewMode(true);
        webseting.setJavaScriptEnabled(true);
        webseting.setLoadsImagesAutomatically(true);
        webseting.setDatabaseEnabled(true);
        webseting.setSupportZoom(true);
        webseting.setBuiltInZoomControls(true);
        webseting.setDisplayZoomControls(false);

        // The encoding is logged before and after being set to UTF-8, showing the default the
        // WebView had.
        Log.i(TAG, "get DefaultTextEncodingName :" + webseting.getDefaultTextEncodingName());
        webseting.setDefaultTextEncodingName("UTF-8");
        Log.i(TAG, "set DefaultTextEncodingName :" + webseting.getDefaultTextEncodingName());

        web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Takes focus through a touch request so the page can receive input.
        web.requestFocusFromTouch();

        web.setWebViewClient(new MyWebViewClient());
        web.setWebChromeClient(new MyWebChromeClient());
    }

    /**
     * Steps run in order: detach from the parent, drop child views, unhook both clients so no
     * callback reaches the fragment, turn off JavaScript, clear the cache including disk files,
     * destroy, then null the field.
     */
    void webviewFinish()
    {
        Log.i(TAG, "WebviewFinish");
        if (null != m_Webview) {
            // The parent is cast to FrameLayout, so the layout must place the WebView directly
            // inside one.
            FrameLayout fl = (FrameLayout)m_Webview.getParent();
            if(fl != null){
                fl.removeView(m_Webview);
            }
            m_Webview.removeAllViews();
            m_Webview.setWebChromeClient(null);
            m_Webview.setWebViewClient(null);
            m_Webview.getSettings().setJavaScriptEnabled(false);
            m_Webview.clearCache(true);
            m_Webview.destroy();
            m_Webview=null;
        }
    }

    void cleanCookies() {
        CookieManager cm = CookieManager.getInstance();
        // Removal from the app-wide cookie store is asynchronous; the callback gets whether any
        // cookie was removed and does nothing with it.
        cm.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {

            }
        });
    }

    /**
     * True when the visible bottom edge reaches the scaled content end; e.g. content height 1000
     * at scale 2.0 gives 2000, and a view 800 high scrolled to 1200 gives 2000, so it returns
     * true. False once the WebView is gone.
     */
    boolean checkReachBottom() {
        // getContentHeight is in CSS pixels; getScale (density times zoom) turns it into view
        // pixels, cut to whole pixels as the scroll offset is.
        return m_Webview != null && ((int) (m_Webview.getContentHeight() * m_Webview.getScale()) <= (m_Webview.getHeight() + m_Webview.getScrollY()));
    }

    boolean checkReachTop() {
        // Top means no vertical scroll at all; false once the WebView has been destroyed.
        return m_Webview != null && (m_Webview.getScrollY() == 0);
    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading: " + url);
            // Urls containing "http" load in this same WebView; returning true tells the WebView
            // not to load the url itself, so any other url is not loaded.
            if (url.contains("http") || url.contains("https")) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "onPageStarted url:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished url:" + url);
            if(m_Webview != null){

                // Return button visibility follows the WebView's history after each finished page,
                // on both bars together.
                if(m_Webview.canGoBack() == true){
                    m_ImageViewBar.show_returnbtn();
                    m_HttpViewBar.show_returnbtn();
                }else{
                    m_ImageViewBar.hide_returnbtn();
                    m_HttpViewBar.hide_returnbtn();
                }

            }
        }

        String errorHtml = "<html><body><h1>Page not find!</h1></body></html>";
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
            Log.i(TAG,"-MyWebViewClient->onReceivedError()--\n errorCode="+errorCode+" \ndescription="+description+" \nfailingUrl="+failingUrl);
            // Steps back in history on a load error instead of showing the failed page.
            if(m_Webview != null){
                m_Webview.goBack();
            }
        }
    }

    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
            Log.i(TAG, "onJsAlert:" + message);
            // Alerts are confirmed at once with no dialog; returning true tells the WebView the
            // alert was handled.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,JsResult result){
            Log.i(TAG, "onJsConfirm:" + message);
            // Confirming without asking makes every script confirm() call return true.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.i(TAG,"onReceivedTitle:" + title);
            // The page title goes on the HTTP bar's text view.
            m_HttpViewBar.setTextView(title);
        }
    }
}
