package com.torbenix.save2galleryutil;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Static bridge for saveActivity: resolves a picked or captured image to a file path and sends it
 * to the game object that Initialize names.
 */
public class Save2GalleryUtil {

    private static String gameObjectName = "";

    public static void Initialize(String name) {
        gameObjectName = name;
    }

    /**
     * Returns null when the uri cannot be resolved; never throws, since some callers are outside
     * any try.
     */
    public static String getPath(Context context, Uri uri) {
        try {
            // A file uri holds the path itself.
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            // The camera target made by saveActivity's FileProvider lies in DCIM/Camera.
            if ("com.torbenix.save2galleryutil.hk.fileprovider".equals(uri.getAuthority())) {
                // Only the last segment, the file name, is kept; the file is taken to be in
                // DCIM/Camera whatever the uri's other segments say.
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera",
                        uri.getLastPathSegment()).getPath();
            }
            // Other uris are asked for the DATA column. A null cursor or an empty result gives
            // null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                // Closed in finally so the cursor is released even when reading throws.
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure, a null uri included, is printed and answered with null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Initialize must run first; the message goes to whatever name is stored then.
     */
    public static void SendUnityMessage(String method, String msg) {
        UnityPlayer.UnitySendMessage(gameObjectName, method, msg);
    }
}
