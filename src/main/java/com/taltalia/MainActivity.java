/*
 * Hosts the React root view and runs the in-app update flow that JavaScript starts through
 * CustomModule.startUpdate. On API 26+ the flow first makes sure installs from unknown sources are
 * allowed, then builds a progress notification and asks for storage permission. Once that
 * permission is granted, EasyPermissions calls afterFilePermission, which downloads the package on
 * a new thread while DownloadListener writes progress and the finished file back into this
 * activity's package-private fields. afterInstallPermission then opens the system installer for
 * downloadFile, either from JavaScript or from a tap on the notification.
 */
package com.taltalia;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.taltalia.reactnative.CustomModule;
import com.fenbetor.util.DownloadUtil;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.io.File;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class MainActivity extends ReactActivity {


    /**
     * Matched in onActivityResult when the user comes back from the unknown-sources settings
     * screen.
     */
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 10086;
    private final int REQUEST_FILE_CODE = 101;
    /**
     * DownloadListener posts and cancels with a literal 1, so this id must stay equal to it.
     */
    private final int mNotifyId = 1;
    /**
     * Set in startUpdate and null before the first update starts.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Cleared when each download starts and set by DownloadListener on success.
     */
    boolean hasDownloadedSucceed = false;
    private static final String TAG
            = "MainActivity";
    private String downloadUrl;
    File downloadFile;
    /**
     * Last percent shown; reset to 0 by each startUpdate so the first progress value is always
     * reported.
     */
    int mProgress;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebroadcasts each configuration change as an intent so receivers elsewhere in the app
        // can react to it.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);


    }

    /**
     * 接收点击通知栏信息广播的类
     */
    private NotifyClickReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter mFilter = new IntentFilter();
        // Same action as the notification's PendingIntent, so taps on the update notification
        // reach mReceiver.
        mFilter.addAction("com.utcook.recipe.notification");
        //注册信息接收广播
        mReceiver = new NotifyClickReceiver();
        registerReceiver(mReceiver, mFilter);
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(mReceiver);
    }

    /**
     * Inner class that reads the outer activity's flag, so taps during a download do nothing and
     * only a finished download opens the installer.
     */
    public class NotifyClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (hasDownloadedSucceed) {
                afterInstallPermission();
            }
        }
    }

    @Override
    protected String getMainComponentName() {
        // Must match the component name registered on the JavaScript side.
        return "recipe_app";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                // Gesture-handler root view so gesture handling works across the whole React tree.
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues only if permission was granted on the settings screen; otherwise the update
        // stops with no notification.
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            if (getPackageManager().canRequestPackageInstalls()) {
                alreadyHasInstallPermission();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so EasyPermissions can call the annotated afterFilePermission once storage
        // access is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public void startUpdate(String url) {
        mProgress = 0;
        downloadUrl = url;
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // API 26+ needs a notification channel and the unknown-sources permission, handled in
        // alreadyHasInstallPermission; older versions build the notification here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //判断是否获取允许安装未知来源应用的权限
            boolean installAllowed = getPackageManager().canRequestPackageInstalls();
            if (!installAllowed) {
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
            } else {
                alreadyHasInstallPermission();
            }

        } else {
            notificationBuilder = new NotificationCompat.Builder(this, "update_app")
                    //设置通知标题
                    .setContentTitle("应用更新")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentText("下载进度:0%")
                    .setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true);
            Notification notification = notificationBuilder.build();
            // From API 23 storage is a runtime permission; EasyPermissions calls
            // afterFilePermission directly if it is already held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, REQUEST_FILE_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setRationale("更新应用需要文件权限")
                        .setPositiveButtonText("允许")
                        .setNegativeButtonText("取消")
                        .build());
            } else {
                // Below API 23 the permission is granted at install time, so the download starts
                // at once.
                afterFilePermission();
            }
            Intent intent = new Intent();
            intent.setAction("com.utcook.recipe.notification");
            PendingIntent pendingIntent;
            // API 31+ requires an explicit mutability flag; older versions use FLAG_ONE_SHOT so
            // the broadcast fires at most once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            }
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(mNotifyId, notification);
        }
    }

    /**
     * Creates the silent, low-importance "update_app" channel, builds a notification with a
     * 0-of-100 progress bar, asks for storage permission, and posts the notification.
     */
    private void alreadyHasInstallPermission() {
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel("update_app", "应用更新", importance);
        mChannel.setSound(null, null);
        notificationManager.createNotificationChannel(mChannel);

        notificationBuilder = new NotificationCompat.Builder(this, "update_app")
                //设置通知标题
                .setContentTitle("应用更新")
                .setAutoCancel(true)
                .setContentText("下载进度:0%")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setPriority(Notification.PRIORITY_MAX)
                //设置通知小ICON
                .setSmallIcon(R.mipmap.ic_launcher)
        ;
        notificationBuilder.setProgress(100, 0, false);
        Notification notification = notificationBuilder.build();
        EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, REQUEST_FILE_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setRationale("更新应用需要文件权限")
                .setPositiveButtonText("允许")
                .setNegativeButtonText("取消")
                .build());
        Intent intent = new Intent();
        intent.setAction("com.utcook.recipe.notification");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(mNotifyId, notification);
    }

    /**
     * Uses the external cache directory when external storage is mounted or not removable, and the
     * internal cache directory otherwise.
     */
    public String getDiskCacheDir(Context context) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    /**
     * Resets the success flag so a tap during the new download cannot reopen an older file, then
     * downloads into <cache>/utcook/recipe-app.apk off the main thread with a new
     * DownloadListener.
     */
    @AfterPermissionGranted(REQUEST_FILE_CODE)
    public void afterFilePermission() {
        Toast.makeText(this, "下载更新包中...", Toast.LENGTH_SHORT).show();
        hasDownloadedSucceed = false;
        Thread thread = new Thread(() -> {
            DownloadUtil.Companion.get().download(downloadUrl, getDiskCacheDir(this) + "/utcook", "recipe-app.apk", new DownloadListener(this));
        });
        thread.start();
    }

    /**
     * Requires downloadFile to be set; it is called after a successful download, from a
     * notification tap, or from JavaScript.
     */
    public void afterInstallPermission() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //兼容android 7
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", downloadFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(photoURI, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
        }

        Log.d(TAG, "afterInstallPermission() called" + intent);
        startActivity(intent);
    }

    /**
     * Emits through the context that CustomModule stores statically, so it only works after that
     * module has been constructed.
     */
    final void sendEvent(String eventName, WritableMap params) {
        CustomModule.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

}
