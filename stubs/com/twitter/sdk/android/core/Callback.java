// Stand-in for Twitter Kit's Callback: the answer of an authorize or email request.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
