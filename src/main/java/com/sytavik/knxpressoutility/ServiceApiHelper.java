/*
 * Thin static wrappers for platform calls added in API 24 or 26. Because @SuppressLint("NewApi")
 * silences lint's API-level check, each caller must test SDK_INT first, as MainActivity does
 * before startForegroundService.
 */
package com.sytavik.knxpressoutility;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

@SuppressLint("NewApi")
public final class ServiceApiHelper {

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static void stopForeground(ServiceFramework serviceFramework, int flags) {
        serviceFramework.stopForeground(flags);
    }
}
