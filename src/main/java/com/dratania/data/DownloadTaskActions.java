/*
 * Callbacks that DownloadTask invokes on its delegate once a download ends.
 */
package com.dratania.data;

public interface DownloadTaskActions {
    void onSuccess();
    void onError();
}
