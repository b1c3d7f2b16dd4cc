/*
 * Relays DownloadUtil's callbacks for the update package download onto the MainActivity it holds.
 * It writes that activity's shared fields (downloadFile, hasDownloadedSucceed, mProgress), updates
 * the progress notification with id 1, and emits "EventReminder" events to JavaScript through
 * sendEvent.
 */
package com.taltalia;

import android.app.Notification;
import android.util.Log;
import android.widget.Toast;

import com.fenbetor.util.DownloadUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

class DownloadListener implements DownloadUtil.OnDownloadListener {
    final MainActivity activity;

    DownloadListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadSuccess(File file) {
        // Stored before afterInstallPermission runs, because that method builds the install intent
        // from downloadFile.
        activity.downloadFile = file;
        Log.d("MainActivity", "onDownloadSuccess() called with: file = [" + file + "]");
        activity.afterInstallPermission();
        // Once this is true, NotifyClickReceiver reopens the installer when the notification is
        // tapped.
        activity.hasDownloadedSucceed = true;
        WritableMap params = Arguments.createMap();
        params.putString("onDownloadSuccess", "success");
        activity.sendEvent("EventReminder", params);
    }

    @Override
    public void onDownloading(int progress) {
        Log.d("MainActivity", "onDownloading() called with: progress = [" + progress + "]");
        // Repeated callbacks with the same percent, say 42 then 42, give one notification update
        // and one event; nothing is reported until a builder exists.
        if (progress != activity.mProgress && activity.notificationBuilder != null) {
            activity.notificationBuilder.setProgress(100, progress, false);
            activity.notificationBuilder.setContentText("下载进度:" + progress + "%");
            Notification notification = activity.notificationBuilder.build();
            activity.notificationManager.notify(1, notification);
            WritableMap params = Arguments.createMap();
            params.putInt("progress", progress);
            activity.sendEvent("EventReminder", params);
            activity.mProgress = progress;
        }
    }

    @Override
    public void onDownloadFailed(Exception e) {
        Log.d("MainActivity", "onDownloadFailed() called with: " + e);
        // The download is started from a background thread in afterFilePermission, so the toast
        // and the cancel are posted to the UI thread.
        activity.runOnUiThread(() -> {
            // Only the exact message "timeout" picks the retry text; any other message, including
            // null, picks the generic failure text.
            String text = "timeout".equals(e.getMessage())
                    ? "网络异常，请重试" : "更新失败";
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            activity.notificationManager.cancel(1);
        });
        WritableMap params = Arguments.createMap();
        params.putString("onDownloadFailed", "error");
        activity.sendEvent("EventReminder", params);
    }
}
