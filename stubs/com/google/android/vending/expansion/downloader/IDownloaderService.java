// Stand-in for the expansion-file downloader's service interface: the two calls the pause button makes.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderService {
    void requestPauseDownload();

    void requestContinueDownload();
}
