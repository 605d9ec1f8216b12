package com.unity3d.plugin.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * setup() takes the activity through create, start and resume, so its button is ready to click.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityDownloaderActivityTest {

    @Test
    public void pauseButtonPausesThenResumes() {
        UnityDownloaderActivity activity = Robolectric.buildActivity(UnityDownloaderActivity.class).setup().get();
        activity.pauseButton.performClick();
        assertTrue(activity.paused);
        assertEquals("Resume", activity.pauseButton.getText().toString());
        // A second click undoes the pause and the label turns back.
        activity.pauseButton.performClick();
        assertEquals("Pause", activity.pauseButton.getText().toString());
        // The Downloader log holds one entry per click, in click order: the pause request, then
        // the continue.
        assertEquals("requestPauseDownload paused=true", ShadowLog.getLogsForTag("Downloader").get(0).msg);
        assertEquals("requestContinueDownload paused=false", ShadowLog.getLogsForTag("Downloader").get(1).msg);
    }
}
