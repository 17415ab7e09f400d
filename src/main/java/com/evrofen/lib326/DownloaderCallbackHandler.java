/*
 * Unpacks the Bundle posted by Downloader and calls onDone or onFail on this handler's thread,
 * then onFinally.
 */
package com.evrofen.lib326;

import android.os.Handler;
import android.os.Message;

public abstract class DownloaderCallbackHandler extends Handler {
    public abstract void onDone(int statusCd);

    public abstract void onFail(int statusCd, String response);

    @Override
    public void handleMessage(Message msg) {
        boolean isPostSuccess = msg.getData().getBoolean("SUCCESS");
        int statusCd = msg.getData().getInt("STATUS");
        if (isPostSuccess) {
            onDone(statusCd);
        } else {
            // A message with SUCCESS false but no RESPONSE would throw here, because get returns
            // null.
            String httpResponse = msg.getData().get("RESPONSE").toString();
            onFail(statusCd, httpResponse);
        }
        onFinally();
    }

    /**
     * Empty hook run after either outcome; override for shared cleanup.
     */
    public void onFinally() {
    }
}
