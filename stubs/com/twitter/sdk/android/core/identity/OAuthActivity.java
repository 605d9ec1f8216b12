// Stand-in for Twitter Kit's OAuthActivity: the plain sign-in screen that authorize starts for a result.
// It shows nothing; whoever drives it finishes it with setResult.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

public class OAuthActivity extends Activity {
}
