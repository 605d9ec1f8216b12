// Stand-in for Twitter Kit's DefaultLogger: holds the log level it is given.
package com.twitter.sdk.android.core;

public class DefaultLogger implements Logger {
    final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
