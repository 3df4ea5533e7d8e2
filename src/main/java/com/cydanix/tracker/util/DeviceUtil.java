/*
 * Static device and locale lookups. Language and country are read from the default Locale on each
 * call, so a locale change shows in later events, while getAppVersion returns a fixed string.
 */
package com.cydanix.tracker.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

public class DeviceUtil {

    public static String getDeviceUuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        return "1.0";
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() { return  Locale.getDefault().getCountry(); }
}
