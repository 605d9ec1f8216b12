package com.torbenix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class LssWebViewMgrTest {
    UnityPlayerActivity unity;
    DialogFragment dialog;
    ViewGroup content;

    @Before
    public void open() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        LssWebViewMgr.Initialize("Web");
        LssWebViewMgr.openWebView("https://survey.example/q?id=3");
        // Idle so the dialog fragment is committed and shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) unity.getFragmentManager().findFragmentByTag("LssWebViewFragment");
        assertTrue(dialog.getDialog().isShowing());
        content = (ViewGroup) dialog.getView();
    }

    @Test
    public void finishedQuestionnaireClosesAndTellsUnity() {
        // Child 0 is the navigation bar and child 1 the web view.
        LssWebView web = (LssWebView) content.getChildAt(1);
        assertEquals("https://survey.example/q?id=3", shadowOf(web).getLastLoadedUrl());
        // True means the finish url is handled by the app, which closes the dialog and sends
        // "done" to Unity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://survey.example/finishquestionnaire"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unity.getFragmentManager().findFragmentByTag("LssWebViewFragment"));
        assertEquals(Arrays.asList("Web.OnFinishQuestionnaire(done)"), UnityMessages.sent());
    }

    @Test
    public void closeButtonDismissesAndTextIsSizedInPixelsOnce() {
        ViewGroup navbar = (ViewGroup) content.getChildAt(0);
        TextView close = (TextView) navbar.getChildAt(1);
        // Compared with 14 sp converted once. Converting it twice would give another size.
        assertEquals(LssWebViewUtil.sp2px(unity, 14f), close.getTextSize(), 0.01f);
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unity.getFragmentManager().findFragmentByTag("LssWebViewFragment"));
        // Closing by the button sends nothing to Unity.
        assertTrue(UnityMessages.sent().isEmpty());
    }
}
