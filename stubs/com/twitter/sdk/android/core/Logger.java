// Stand-in for Twitter Kit's Logger: only the type the config takes.
package com.twitter.sdk.android.core;

public interface Logger {
}
