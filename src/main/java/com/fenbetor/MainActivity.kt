/*
 * Runs an in-app update inside the React Native host activity. startUpdate first obtains the
 * install-unknown-apps permission (Android O and up) or storage permission (older versions) and
 * posts a progress notification. afterFilePermission then downloads the package on a background
 * thread through DownloadUtil. Progress, success and failure go both to the notification under
 * mNotifyId and to JavaScript through sendEvent. A downloaded file is kept only if its package
 * name and signer set match this app, and it is checked again before afterInstallPermission opens
 * the installer, whether right after download or from a notification click reaching
 * NotifyClickReceiver.
 */
package com.fenbetor

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PersistableBundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import com.fenbetor.custom.NativeAndroidModule
import com.fenbetor.util.DownloadUtil
import java.io.File
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

const val REQUEST_FILE_CODE = 101

class MainActivity : ReactActivity() {
    private val mNotifyId = 1
    private var downloadUtil: DownloadUtil? = null
    private var downloadUrl: String? = null
    /**
     * Assigned only after a download passes isSignedLikeThisApp; afterInstallPermission reads it
     * and checks it again.
     */
    var downloadFile: File? = null
    var notificationManager: NotificationManager? = null
    var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Last percentage pushed to the notification and JS; startUpdate resets it to 0 so repeated
     * values can be skipped.
     */
    var mProgress = 0
   private var mReceiver: NotifyClickReceiver? = null
    /**
     * Gates the notification-click receiver; true only after a verified download, and cleared when
     * a file is rejected at install time.
     */
    var hasDownloadedSucceed = false


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebroadcasts every configuration change under the action "onConfigurationChanged" with
        // the new Configuration as the "newConfig" extra.
        val intent = Intent("onConfigurationChanged")
        intent.putExtra("newConfig",newConfig)
        sendBroadcast(intent)
    }
    override fun getMainComponentName(): String {
        return "fenbetor"
    }
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        // Passing null instead of the saved state means nothing is restored by the framework, so
        // the activity and its React view start fresh.
        super.onCreate(null, persistentState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Same as the other onCreate: saved instance state is dropped, only logged below.
        super.onCreate(null)
        Log.d(
            TAG,
            "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]"
        )
        downloadUtil = DownloadUtil.get()
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so notification clicks only trigger an
        // install while the activity is visible; the action matches the one put on the
        // PendingIntent in startUpdate and alreadyHasInstallPermission.
        val filter = IntentFilter("com.utcook.recipe.notification")
        mReceiver =  NotifyClickReceiver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            registerReceiver(mReceiver, filter,Context.RECEIVER_NOT_EXPORTED)
        } else{
            registerReceiver(mReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering a receiver that is not registered throws; the exception is swallowed so
        // onStop always completes.
        try {
            unregisterReceiver(mReceiver);

        } catch (e: Exception){
        }
    }


    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return object : ReactActivityDelegate(this, mainComponentName) {
            override fun createRootView(): ReactRootView {
                // The gesture-handler root view is required for react-native-gesture-handler to
                // receive touches in the React tree.
                return RNGestureHandlerEnabledRootView(this@MainActivity)
            }

        }
    }

    /**
     * The settings screen answers RESULT_CANCELED when left with back, granted or not, so the
     * permission itself decides; a denied install permission is reported to JS as a download failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE && packageManager.canRequestPackageInstalls()) {
            alreadyHasInstallPermission()
        } else if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            val params = Arguments.createMap()
            params.putString("onDownloadFailed", "无权限")
            sendEvent(params)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions uses this to call the method annotated for the matching code, here
        // afterFilePermission for REQUEST_FILE_CODE.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Must run before afterFilePermission, which dereferences downloadUrl and notificationManager
     * with !!.
     */
    fun startUpdate(downloadUrl: String?) {
        mProgress = 0
        this.downloadUrl = downloadUrl
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the permission, the system settings page for this package is opened; its
            // result comes back through onActivityResult under INSTALL_PERMISSION_REQUEST_CODE.
            if (!packageManager.canRequestPackageInstalls()) {
                val intent =  Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + packageName)
                )
                startActivityForResult(
                    intent,
                    INSTALL_PERMISSION_REQUEST_CODE
                )
            }else{
                alreadyHasInstallPermission()
            }
        } else {

            // Pre-O path: no channel is needed, and the ongoing notification starts at 0%.
            notificationBuilder =
                NotificationCompat.Builder(this, "update_app")
                    .setContentTitle("应用更新")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentText("下载进度:0%")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)
            val notification =
                notificationBuilder!!.build()
            // If the permission is already held, EasyPermissions runs afterFilePermission at once;
            // otherwise it runs after the grant arrives through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(
                PermissionRequest.Builder(
                    this,
                    REQUEST_FILE_CODE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                    .setRationale("更新应用需要文件权限")
                    .setPositiveButtonText("允许")
                    .setNegativeButtonText("取消")
                    .build()
            )

            val clickIntent =   Intent()
            clickIntent.action = "com.utcook.recipe.notification";
            // On S and up only FLAG_IMMUTABLE is set; below that FLAG_ONE_SHOT is added, so the
            // intent fires once. The same action and request code 0 are used in both builders.
            val contentPIntent: PendingIntent =   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE)
            }else{
                PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            }
            notificationBuilder!!.setContentIntent(contentPIntent)
            notificationManager!!.notify(mNotifyId, notification)
        }
    }

    /**
     * Reached only on O and up, which NotificationChannel requires. The low-importance
     * "update_app" channel has no sound, so per-percent updates do not alert the user. This path
     * starts the download directly without requesting storage permission.
     */
    private fun alreadyHasInstallPermission() {

        val importance: Int = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel("update_app", "应用更新", importance)
        mChannel.setSound(null, null)
        notificationManager!!.createNotificationChannel(mChannel)
        notificationBuilder = NotificationCompat.Builder(this, "update_app")
            .setContentTitle("应用更新")
            .setAutoCancel(true)
            .setContentText("下载进度:0%")
            .setLargeIcon(BitmapFactory.decodeResource(resources,R.mipmap.ic_launcher))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSmallIcon(R.mipmap.ic_launcher)
        // Determinate bar with maximum 100, matching the percent values received in onDownloading.
        notificationBuilder!!.setProgress(100, 0, false)
        val notification =
            notificationBuilder!!.build()
        val clickIntent =   Intent()
        clickIntent.action = "com.utcook.recipe.notification";
        val contentPIntent: PendingIntent =   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE)
        }else{
            PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        }
        notificationBuilder!!.setContentIntent(contentPIntent)
        notificationManager!!.notify(mNotifyId, notification)
        afterFilePermission()
    }

    /**
     * Uses the external cache when storage is mounted or built in, otherwise internal cache;
     * externalCacheDir!! throws if that directory is unavailable.
     */
    fun getDiskCacheDir(context: Context): String {
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
            || !Environment.isExternalStorageRemovable()
        ) {
            context.externalCacheDir!!.path
        } else {
            context.cacheDir.path
        }
    }

    @AfterPermissionGranted(REQUEST_FILE_CODE)
    fun afterFilePermission() {

        Toast.makeText(this, "下载更新包中...", Toast.LENGTH_SHORT).show()
        // Cleared so a notification click during a new download cannot install the previous file.
        hasDownloadedSucceed = false
        val activity = this
        val thread = Thread(Runnable {
            // Always saves to <cache>/utcook/recipe-app.apk, so each download reuses the same
            // path.
            DownloadUtil.get().download(downloadUrl!!, getDiskCacheDir(activity) + "/utcook", "recipe-app.apk", object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess(file: File?) {
                    // A null or mismatching file is deleted and routed into onDownloadFailed, so
                    // JS gets a failure event and the notification is cancelled.
                    if (file == null || !isSignedLikeThisApp(file)) {
                        file?.delete()
                        onDownloadFailed(Exception("signature mismatch"))
                        return
                    }
                    downloadFile = file

                    Log.d(TAG, "onDownloadSuccess() called with: file = [$file]")
                    // Opens the installer immediately; the flag is set afterwards so later
                    // notification clicks can reopen it.
                    afterInstallPermission()
                    hasDownloadedSucceed = true
                    val params = Arguments.createMap()
                    params.putString("onDownloadSuccess", "success")
                    sendEvent(params)
                }

                override fun onDownloading(progress: Int) {
                    Log.d(
                        TAG,
                        "onDownloading() called with: progress = [$progress]"
                    )
                    // Skips repeated percentages and the case with no builder; for example, 42
                    // arriving after 42 posts nothing and sends no event.
                    if (progress != mProgress && notificationBuilder != null) {
                        notificationBuilder!!.setProgress(100, progress, false)
                        notificationBuilder!!.setContentText("下载进度:$progress%")
                        val notification =
                            notificationBuilder!!.build()
                        notificationManager!!.notify(mNotifyId, notification)
                        val params = Arguments.createMap()
                        params.putInt("progress", progress)
                        sendEvent(params)

                        mProgress = progress
                    }
                }

                override fun onDownloadFailed(e: Exception?) {
                    Log.d(TAG, "onDownloadFailed() called with: $e")
                    runOnUiThread {
                        // A message of exactly "timeout" selects the network-error text; any other
                        // failure shows the generic text. The toast and cancel run on the UI
                        // thread, while the JS event is sent from the calling thread.
                        val errorMsg =
                            if (e!!.message == "timeout") "网络异常，请重试" else "更新失败"
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
                        notificationManager!!.cancel(mNotifyId)
                    }
                    val params = Arguments.createMap()
                    params.putString("onDownloadFailed", "error")
                    sendEvent(params)
                }
            })
        })
        thread.start()
    }

    inner class NotifyClickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context,intent: Intent) {
                // Clicks are ignored until a verified download exists.
                if (hasDownloadedSucceed) {
                    afterInstallPermission()
                }
        }
    }

    /**
     * Uses signingInfo.apkContentsSigners from API P and the deprecated signatures field before
     * it; returns null for null info or no signers. The set form makes comparison ignore order and
     * duplicates.
     */
    private fun apkSigners(info: android.content.pm.PackageInfo?): Set<Signature>? {
        if (info == null) return null
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        return signers?.toSet()
    }

    /**
     * Requires the archive to declare this package name and the exact signer set of the installed
     * app; any exception yields false.
     */
    private fun isSignedLikeThisApp(file: File): Boolean {
        return try {
            @Suppress("DEPRECATION")
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            val archive = packageManager.getPackageArchiveInfo(file.path, flags) ?: return false
            if (archive.packageName != packageName) return false
            val archiveSigners = apkSigners(archive)
            val installedSigners = apkSigners(packageManager.getPackageInfo(packageName, flags))
            // A null or empty archive signer set is rejected outright, so an unsigned archive
            // cannot match a null installed set.
            !archiveSigners.isNullOrEmpty() && archiveSigners == installedSigners
        } catch (e: Exception) {
            false
        }
    }

    fun afterInstallPermission() {
        val apk = downloadFile
        // Re-verified because the file on disk may change between download and a later
        // notification click.
        if (apk == null || !isSignedLikeThisApp(apk)) {
            Log.d(TAG, "afterInstallPermission() package signature does not match")
            apk?.delete()
            hasDownloadedSucceed = false
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // getUriForFile throws unless a FileProvider with authority "<packageName>.provider"
        // covers this path; the read grant lets the installer open the content URI.
        val uri:Uri = FileProvider.getUriForFile(this, "$packageName.provider", apk)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        Log.d(TAG, "afterInstallPermission() called$intent")
        startActivity(intent)
    }


    /**
     * Every map sent from this class carries one key: progress, onDownloadSuccess or
     * onDownloadFailed. It is forwarded through the "NativeAndroid" module taken from
     * NativeAndroidModule's static context.
     */
    fun sendEvent(params: WritableMap?) {
        val reactContext = NativeAndroidModule.mReactApplicationContext
        val mod = reactContext.getNativeModule("NativeAndroid")
        (mod as NativeAndroidModule).sendEventReminder(params)
    }

    override fun onPause() {
        super.onPause()
        // Asks DownloadUtil to cancel whenever the activity pauses, including when the settings
        // screen or installer covers it.
        downloadUtil?.cancelDownload()
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Identifies the unknown-sources settings result in onActivityResult.
         */
        private const val INSTALL_PERMISSION_REQUEST_CODE = 10086
    }
}
