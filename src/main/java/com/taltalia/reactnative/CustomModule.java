/*
 * Native module, exposed to JavaScript as "CustomModule", that forwards the update and install
 * calls to the current MainActivity. It answers device queries through callbacks and opens the
 * Wi-Fi and location settings screens. It also reads the distribution channel and turns on crash
 * reporting. The constructor keeps the React context in a static field, which
 * MainActivity.sendEvent uses to emit events.
 */
package com.taltalia.reactnative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.taltalia.MainActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.tendcloud.tenddata.TalkingDataSDK;

public class CustomModule extends ReactContextBaseJavaModule {
    private static final String TAG = "CustomModule";

    public CustomModule(ReactApplicationContext reactContext) {

        super(reactContext);
        mReactApplicationContext = reactContext;
    }

    @Override
    public String getName() {
        return "CustomModule";
    }


    /**
     * Static and overwritten by each new instance, so the most recently created module's context
     * is the one returned.
     */
    private static ReactApplicationContext mReactApplicationContext;

    public static ReactApplicationContext getReactContext() {
        return mReactApplicationContext;
    }

    @ReactMethod
    public void startDownloadApk(String downloadUrl) {
        Activity activity = getCurrentActivity();
        // Does nothing when the current activity is not MainActivity, including when there is
        // none.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).startUpdate(downloadUrl);
        }
    }

    @ReactMethod
    public void installApk() {
        Activity activity = getCurrentActivity();
        // Same guard as startDownloadApk.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).afterInstallPermission();
        }
    }

    @ReactMethod
    public void isAndroid10(Callback callback) {
        // Tests for API 29+: 29 gives true, 28 gives false.
        if (Build.VERSION.SDK_INT > 28) {
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void onProfileSignIn(String userId) {
    }

    @ReactMethod
    public void onProfileSignOff() {
    }

    @ReactMethod
    public void uploadException(String exceptionMessage, String exceptionType) {
        // Only logs the report; nothing is sent anywhere.
        Log.d(TAG, "uploadException() called with: exception = [" + exceptionMessage + "], type = [" + exceptionType + "]");
    }

    @ReactMethod
    public void isGpsEnable(Callback callback) {
        LocationManager locationManager
                = (LocationManager) getReactContext().getSystemService(Context.LOCATION_SERVICE);
        // Reports only whether the GPS provider is enabled, not whether a fix is available.
        boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        callback.invoke(gpsEnable);
    }

    @ReactMethod
    public void navigateConnectWifi() {
        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
        getCurrentActivity().startActivity(wifiSettingsIntent);
    }

    @ReactMethod
    public void navigateLocationSetting() {
        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        getCurrentActivity().startActivity(locationSettingsIntent);
    }

    @ReactMethod
    public void getChannelId(Callback callback) {
        // Reads the channel from the application context and passes it to JavaScript as read.
        String channelId = ChannelReaderUtil.getChannel(mReactApplicationContext.getApplicationContext());
        callback.invoke(channelId);
    }

    @ReactMethod
    public void enableTDReportUncaughtExceptions() {
        // Turns on TalkingData's reporting of uncaught exceptions; this module has no call that
        // turns it off.
        TalkingDataSDK.setReportUncaughtExceptions(true);
    }
}
