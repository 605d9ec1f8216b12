/*
 * Declares an Activity subclass that adds no members to the platform Activity.
 */
package com.torbenix.save2galleryutil;

import android.app.Activity;

public class GetImgActivity extends Activity
{

}
