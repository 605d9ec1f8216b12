/*
 * Builds a white horizontal navigation bar holding a title label and a × close button, sized
 * through LssWebViewUtil's unit conversions. The constructor adds the title before the button, so
 * the button sits at the right end. The title takes all leftover width through its layout weight
 * and is right-aligned beside the button. Callers set the text with setTitle and the close action
 * with setOnCloseButtonClickListener.
 */
package com.torbenix.webview;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LssWebViewNavbar extends LinearLayout {
    private TextView closeButton;
    private TextView titleLabel;

    public LssWebViewNavbar(Activity context) {
        super(context);

        initSelf();
        initTitleTextView();
        initCloseButton();
    }

    private void initSelf() {
        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // Vertical padding is 4 dp and horizontal padding is twice that, so if 4 dp converts to 8
        // px the sides get 16 px.
        int vPadding = LssWebViewUtil.dp2px(getContext(), 4f);
        int hPadding = vPadding * 2;
        this.setPadding(hPadding, vPadding, hPadding, vPadding);
    }

    private void initTitleTextView() {
        // The size is already converted to pixels, so it is set in pixels.
        int size = LssWebViewUtil.sp2px(getContext(), 8f);
        titleLabel = new TextView(getContext());
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Weight 1 lets the title take the width left over after the close button, which has
        // weight 0.
        titleLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        // Long titles are shortened with a trailing ellipsis.
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        titleLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        titleLabel.setText("");

        addView(titleLabel);
    }

    private void initCloseButton() {
        // The × glyph is drawn at 14 sp, larger than the 8 sp title, and is set in pixels like the
        // title.
        int size = LssWebViewUtil.sp2px(getContext(), 14f);

        closeButton = new TextView(getContext());
        closeButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        closeButton.setText("×");
        closeButton.setGravity(Gravity.CENTER);

        addView(closeButton);
    }

    /**
     * Safe to call any time after construction, because the constructor creates the label.
     */
    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Replaces any earlier listener; a tap on the close button does nothing until one is set.
     */
    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }
}
