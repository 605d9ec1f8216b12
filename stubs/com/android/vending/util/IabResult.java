// Stand-in for the in-app billing helper's IabResult: a response code (0 = success) and its message.
package com.android.vending.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        // The code number, not the sample's description.
        mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
