package com.torbenix.lss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.torbenix.grant.GrantPluginTest;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class EJVoiceTest {
    UnityPlayerActivity unity;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        EJVoice.Initialize("Voice");
        shadowOf(Looper.getMainLooper()).idle();
        // Every test starts with recording denied.
        allowRecording(false);
    }

    /** What the package manager answers for RECORD_AUDIO, as the user set it (it grants every permission it lists). */
    private void allowRecording(boolean granted) {
        String[] listed = shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName()).requestedPermissions;
        // indexOf gives -1 when the name is not in the expected form, and the array write then
        // fails. Calls must alternate, and the manifest must list RECORD_AUDIO.
        int i = Arrays.asList(listed).indexOf(granted ? "not." + Manifest.permission.RECORD_AUDIO : Manifest.permission.RECORD_AUDIO);
        listed[i] = granted ? Manifest.permission.RECORD_AUDIO : "not." + Manifest.permission.RECORD_AUDIO;
    }

    @Test
    public void checkPermissionRequestReachesTheFragment() {
        EJVoice.Initialize("Voice"); // asked at once, before the commit has added the fragment
        // 1 is returned while recording is still denied.
        assertEquals(1, EJVoice.CheckPermission(1));
        GrantPluginTest.answerFragmentRequest(unity, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("Voice.OnPermissionChange(0)"), UnityMessages.sent());
    }

    @Test
    public void recordsOnlyWithPermission() {
        EJVoice.CheckPermission(0);
        EJVoice.StartRecording(unity.getCacheDir() + "/a.amr");
        EJVoice.StopRecording();
        // Recording without permission reports error 2 once, and StopRecording adds nothing.
        assertEquals(Arrays.asList("Voice.ErrorHandler(2)"), UnityMessages.sent());

        allowRecording(true);
        assertEquals(0, EJVoice.CheckPermission(0));
        EJVoice.StartOptRecording(unity.getCacheDir() + "/b.aac", 44100, 64000, 6, 3);
        assertEquals(0, EJVoice.GetRecordingAmplitude());
        EJVoice.StopRecording();
        // 0x8000 is 32768.
        assertEquals(0x8000, EJVoice.GetAmplitudeValueRange());
        // Only the earlier error remains, because the permitted recording sent nothing.
        assertEquals(1, UnityMessages.sent().size());
    }

    /** A recorder as on a device when no audio has arrived yet: stop throws a plain RuntimeException. */
    @Implements(MediaRecorder.class)
    public static class EarlyStopRecorder extends ShadowMediaRecorder {
        static int released;

        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }

        @Implementation
        protected void release() {
            released++;
            super.release();
        }
    }

    @Test
    @Config(shadows = EarlyStopRecorder.class)
    public void eachRecorderIsReleasedAndAnEarlyStopIsReported() {
        // The counter is static, so it is reset before each use.
        EarlyStopRecorder.released = 0;
        allowRecording(true);
        EJVoice.CheckPermission(0);
        EJVoice.StartRecording(unity.getCacheDir() + "/a.amr");
        // Starting again must release the first recorder.
        EJVoice.StartRecording(unity.getCacheDir() + "/a.amr");
        assertEquals(1, EarlyStopRecorder.released);
        EJVoice.StopRecording();
        // The failing stop still releases the second recorder and is reported as error 3.
        assertEquals(2, EarlyStopRecorder.released);
        assertEquals(Arrays.asList("Voice.ErrorHandler(3)"), UnityMessages.sent());
    }

    @Test
    public void playsToTheEndAndReportsAMissingFileOnce() {
        String clip = unity.getCacheDir() + "/clip.amr";
        // A clip of 1000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        EJVoice.StartPlaying(clip, 1f);
        EJVoice.PausePlaying();
        EJVoice.ResumePlaying();
        // Two seconds pass the 1000 ms end, so completion is reported exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("Voice.onPlayFinish()"), UnityMessages.sent());
        EJVoice.StopPlaying();
        // A second stop must send nothing.
        EJVoice.StopPlaying();

        String missing = unity.getCacheDir() + "/missing.amr";
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        EJVoice.StartPlaying(missing, 1f);
        // The missing file is reported as error 4, once.
        assertEquals(Arrays.asList("Voice.onPlayFinish()", "Voice.ErrorHandler(4)"), UnityMessages.sent());
    }
}
