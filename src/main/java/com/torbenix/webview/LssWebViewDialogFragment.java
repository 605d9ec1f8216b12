package com.torbenix.webview;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Dialog with a navbar whose close button dismisses it, over an LssWebView showing the "url"
 * argument; LssWebView keeps its own client, which closes the dialog on "finishquestionnaire".
 */
public class LssWebViewDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code as a vertical stack: navbar on top, web view below.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        LssWebViewNavbar navbar = new LssWebViewNavbar(getActivity());
        navbar.setOnCloseButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(navbar);

        LssWebView webView = new LssWebView(this);
        // Height 0 with weight 1 gives the web view all the height the navbar leaves.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The fragment must be created with arguments holding "url"; getArguments() is null
        // otherwise.
        webView.loadUrl(getArguments().getString("url"));
        layout.addView(webView);
        return layout;
    }
}
