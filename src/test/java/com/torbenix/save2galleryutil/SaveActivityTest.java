package com.torbenix.save2galleryutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    /** The gallery's media provider: one picture per id, under /sdcard/Pictures. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor rows must match the column count, so a query must ask for exactly one
            // column, the path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/Pictures/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    UnityPlayerActivity unity;
    final String camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/";

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Robolectric.setupContentProvider(Gallery.class, "media");
        Save2GalleryUtil.Initialize("Gallery");
    }

    private saveActivity start(int isPhoto, int fromType) {
        saveActivity.getImagePath(isPhoto, fromType);
        // getImagePath starts saveActivity from the Unity activity, and the test builds it from
        // that intent.
        return Robolectric.buildActivity(saveActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    private static Intent answer(Activity activity, String action, Intent data) {
        return answer(activity, action, Activity.RESULT_OK, data);
    }

    private static Intent answer(Activity activity, String action, int result, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, result, data);
        return request.intent;
    }

    @Test
    public void galleryPickSendsTheMediaPath() {
        saveActivity save = start(0, 0);
        answer(save, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        // Id 5 maps to /sdcard/Pictures/5.jpg through Gallery.query.
        assertEquals(Arrays.asList("Gallery.onGetImagePath(/sdcard/Pictures/5.jpg)"), UnityMessages.sent());
    }

    @Test
    public void cameraShotIsWrittenThroughTheProviderSentAndScanned() throws Exception {
        saveActivity save = start(0, 1);
        // Peeked, not taken, so answer below can still consume it.
        ShadowActivity.IntentForResult request = shadowOf(save).peekNextStartedActivityForResult();
        Uri target = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo through the uri it was given.
        try (OutputStream out = save.getContentResolver().openOutputStream(target)) {
            // Two bytes are written, which is the length checked below.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        }
        answer(save, MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The saved file is named by the uri's last path segment, under DCIM/Camera.
        File photo = new File(camera + target.getLastPathSegment());
        assertEquals(2, photo.length());
        assertEquals(Arrays.asList("Gallery.onGetImagePath(" + photo.getPath() + ")"), UnityMessages.sent());
        // The first broadcast is the media scan for the saved file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Uri.fromFile(photo), scan.getData());

        save = start(1, 1);
        answer(save, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null);
        // A cancelled shot finishes the activity and sends nothing new, so the count stays at one.
        assertTrue(save.isFinishing());
        assertEquals(1, UnityMessages.sent().size());
    }

    @Test
    public void croppedPickSendsTheCropOutput() {
        saveActivity save = start(1, 0);
        answer(save, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        // The crop is asked for after the pick. Its result holds no data, so the path must come
        // from the output given to the crop.
        Intent crop = answer(save, "com.android.camera.action.CROP", new Intent());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Arrays.asList("Gallery.onGetImagePath(" + new File(output.getPath()).getPath() + ")"), UnityMessages.sent());
        // The crop output must lie under DCIM/Camera.
        assertEquals(camera, output.getPath().substring(0, camera.length()));
    }
}
