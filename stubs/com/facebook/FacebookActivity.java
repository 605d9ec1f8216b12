// Stand-in for the Facebook SDK's FacebookActivity: the plain screen that login, share, game-request
// and app-link calls start for a result. It shows nothing; whoever drives it finishes it with setResult.
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity {
}
