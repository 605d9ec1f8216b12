/*
 * Lets Unity code get an image path from the gallery or camera, optionally cropped square, through
 * a helper activity. Unity calls the static getImagePath, which starts a new saveActivity carrying
 * the mode extras; onCreate reads them and ShowFileChoose launches the picker or camera for a
 * result. onActivityResult either chains into startActionPickCrop, which starts the crop for
 * PHOTOCROP_RESULTCODE, or resolves the file path through Save2GalleryUtil and sends it to Unity
 * as onGetImagePath. The static fields carry the crop flag and the camera and crop output URIs
 * between these calls, so each must be set before its result arrives.
 */
package com.torbenix.save2galleryutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class saveActivity extends Activity
{

    /**
     * The three request codes route each returned result to its branch in onActivityResult.
     */
    public static final int IMAGECHOOSER_RESULTCODE    = 1500; // 选择图片返回值ImageChooser
    public static final int PHOTOCROP_RESULTCODE       = 1501; // 裁剪返回值
    public static final int CAMERACHOOSER_RESULTCODE   = 1502; // 拍照返回值CameraChooser
    /**
     * Output URI for the crop step, set in startActionPickCrop and read when the
     * PHOTOCROP_RESULTCODE result returns.
     */
    private static Uri  uritempFile   = null;
    /**
     * Camera output URI, set in ShowFileChoose before the capture starts and read by both the crop
     * step and the camera result branch.
     */
    private static Uri  uritempCameraFile   = null;
    /**
     * Set from nType in ShowFileChoose and checked when a gallery or camera result arrives.
     */
    private static boolean  needCrop  = false; // 是否需要裁剪

    /**
     * nType of 1 turns on cropping; nFromType 0 is the gallery, 1 the camera. The launch goes
     * through a new saveActivity because only an activity can receive the results.
     */
    public static void getImagePath(int nType,int nFromType)
    {
        Log.v("1","Get Image Path Start");

        Intent ostartIntent = new Intent(UnityPlayer.currentActivity.getBaseContext(), saveActivity.class);
        ostartIntent.putExtra("type", nType);
        ostartIntent.putExtra("fromType", nFromType);
        // startActivity returns at once, so the path reaches Unity later through the
        // onGetImagePath message rather than from this call.
        UnityPlayer.currentActivity.startActivity(ostartIntent);

        Log.v("1","Get Image Path End");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Missing extras default to 0, which means no crop and the gallery as source.
        int nType = getIntent().getIntExtra("type", 0);
        int nFromType = getIntent().getIntExtra("fromType", 0);
        ShowFileChoose(nType,nFromType);


    }





    /**
     * Records the crop flag, then launches the gallery picker for nFromType 0 or the camera for
     * nFromType 1; any other value starts nothing.
     */
    public void ShowFileChoose(int nType,int nFromType)
    {
        // Only nType 1 requests a crop; the else branch clears a flag left set by an earlier call,
        // since the field is static.
        if(nType == 1) {
            needCrop = true;
        }
        else {
            needCrop = false;
        }

        if(nFromType == 0)
        {
            Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK);
            contentSelectionIntent.setType("image/*");
            startActivityForResult(contentSelectionIntent, IMAGECHOOSER_RESULTCODE);
        }
        else if(nFromType == 1 )
        {
            // 拍照实现
            Intent contentSelectionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 设置图片路径
            String DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
            // The name uses whole seconds, so a clock of 1234567 ms gives pd_Camera_1234.jpg.
            String ImagePath = DIRECTORY + "/pd_Camera_" + System.currentTimeMillis() / 1000 + ".jpg" ;
            File appDirs = new File(DIRECTORY);
            // mkdir creates only the Camera folder itself, so its parent DCIM directory must
            // already exist.
            if (!appDirs.exists())
            {
                appDirs.mkdir();
            }
            // Android 7.0+ 使用 FileProvider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // The authority must match a FileProvider declared by the app, or getUriForFile
                // fails.
                uritempCameraFile = FileProvider.getUriForFile(this, "com.torbenix.save2galleryutil.hk.fileprovider", new File(ImagePath));
                contentSelectionIntent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
                contentSelectionIntent.putExtra(MediaStore.EXTRA_OUTPUT, uritempCameraFile);
                contentSelectionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(contentSelectionIntent, CAMERACHOOSER_RESULTCODE);
            }
            else
            {
                // Below Android 7.0 a plain file URI is passed to the camera directly.
                uritempCameraFile = Uri.fromFile(new File(ImagePath));
                contentSelectionIntent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
                contentSelectionIntent.putExtra(MediaStore.EXTRA_OUTPUT, uritempCameraFile);
                startActivityForResult(contentSelectionIntent, CAMERACHOOSER_RESULTCODE);
            }
        }


    }

    /**
     * Dispatches on requestCode: gallery and camera results either hand off to cropping or resolve
     * and report the path, and a crop result reports the file at uritempFile. Only the crop
     * hand-offs return early; every other path, including a cancelled camera and a caught
     * exception, reaches finish().
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri;
        String sImagePath;

        if(requestCode == IMAGECHOOSER_RESULTCODE) {

            if (resultCode == RESULT_OK || data != null) {
                try {

                    // When cropping, the picked image's data is passed on and the activity stays
                    // open to receive the crop result.
                    if(needCrop)
                    {
                        startActionPickCrop(data, IMAGECHOOSER_RESULTCODE);
                        return;
                    }


                    uri = data.getData();

                    if (uri != null) {

                        // getPath turns the picked URI into a file path; if it comes back empty,
                        // nothing is sent to Unity.
                        sImagePath = Save2GalleryUtil.getPath(UnityPlayer.currentActivity.getBaseContext(), uri);
                        Log.v("result path ", sImagePath);
                        // 获取到正确的图片路径
                        if (!TextUtils.isEmpty(sImagePath)) {
                            Save2GalleryUtil.SendUnityMessage("onGetImagePath", sImagePath);
                        }
                    }


                } catch (Exception e) {
                    // Any failure, such as null data, is reported to Unity as an empty path so the
                    // caller still gets a reply.
                    e.printStackTrace();
                    Log.e("error", "ImagePath " + "onActivityResult is error");
                    Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                }
            }
        }
        else if(requestCode == PHOTOCROP_RESULTCODE)
        {
            // 裁剪后处理结果
            if (data != null)
            {
                // The cropped file is found through the URI chosen in startActionPickCrop, not
                // through the returned data, which only has to be non-null.
                sImagePath = Save2GalleryUtil.getPath(UnityPlayer.currentActivity.getBaseContext(), uritempFile);
                if (!TextUtils.isEmpty(sImagePath))
                {
                    // The media-scanner broadcast asks the system to index the new file so it
                    // shows up in the gallery.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uritempFile));
                    Save2GalleryUtil.SendUnityMessage("onGetImagePath", sImagePath);
                }
            }
        }
        else if(requestCode == CAMERACHOOSER_RESULTCODE && resultCode == RESULT_OK)
        {

            if (needCrop)
            {
                // The crop step ignores the camera's result data and reads uritempCameraFile
                // instead.
                startActionPickCrop(data, CAMERACHOOSER_RESULTCODE);
                return;
            }
            else
            {
                // EXTRA_OUTPUT made the camera write to uritempCameraFile, so the path is resolved
                // from that URI.
                sImagePath = Save2GalleryUtil.getPath(UnityPlayer.currentActivity.getBaseContext(), uritempCameraFile);
                // 获取到正确的图片路径
                if (!TextUtils.isEmpty(sImagePath))
                {
                    // The scanner gets a file URI built from the resolved path, since
                    // uritempCameraFile is a content URI on Android 7.0 and later.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(sImagePath))));
                    Save2GalleryUtil.SendUnityMessage("onGetImagePath", sImagePath);
                }


            }


        }

        // Reached after every result except a crop hand-off, closing the helper activity so
        // control returns to Unity.
        finish();
    }

    /**
    * @method 裁剪图片方法实现
    * @param intent
    * @param requestCode
    */
    private void startActionPickCrop(Intent intent, int requestCode)
    {
        // An empty VmPolicy replaces the current one and clears StrictMode's VM checks for the
        // process, so the file URI below can be handed to the crop activity.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Asks an app that handles the crop action for a square 1:1 crop of the chosen image,
        // scaled to fit.
        Intent CropIntent = new Intent("com.android.camera.action.CROP");
        CropIntent.putExtra("crop", "true");
        CropIntent.putExtra("aspectX", 1); // 输出是X方向的比例
        CropIntent.putExtra("aspectY", 1);
        CropIntent.putExtra("circleCrop ", "false");
        CropIntent.putExtra("scale", true);

        // The source is the picked URI for gallery results and the camera output URI for camera
        // results.
        if(requestCode == IMAGECHOOSER_RESULTCODE)
        {
            CropIntent.setDataAndType(intent.getData(), "image/*");
        }
        else if(requestCode ==CAMERACHOOSER_RESULTCODE)
        {
            CropIntent.setDataAndType(uritempCameraFile, "image/*");
        }

        // 裁剪后输出路径
        String DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
        // Named like the camera file but with a pd_crop_ prefix, using the time in whole seconds.
        String ImagePath = DIRECTORY + "/pd_crop_" + System.currentTimeMillis() / 1000 + ".jpg" ;
        File appDirs = new File(DIRECTORY);
        if (!appDirs.exists())
        {
           appDirs.mkdir();
        }
        // Kept in a static field so onActivityResult can find the cropped file when
        // PHOTOCROP_RESULTCODE returns.
        uritempFile = Uri.fromFile(new File(ImagePath));
        CropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        CropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        CropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(CropIntent, PHOTOCROP_RESULTCODE);
    }
}
