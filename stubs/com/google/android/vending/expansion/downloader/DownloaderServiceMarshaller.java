// Stand-in for the expansion-file downloader's service proxy: a plain service object that records
// whether the download is paused and logs each request under the tag "Downloader".
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;
import android.util.Log;

public class DownloaderServiceMarshaller {
    /**
     * Messenger ignored; the real proxy messages the service.
     */
    public static IDownloaderService CreateProxy(Messenger messenger) {
        return new IDownloaderService() {
            boolean paused;

            @Override
            public void requestPauseDownload() {
                paused = true;
                Log.i("Downloader", "requestPauseDownload paused=" + paused);
            }

            @Override
            public void requestContinueDownload() {
                paused = false;
                Log.i("Downloader", "requestContinueDownload paused=" + paused);
            }
        };
    }
}
