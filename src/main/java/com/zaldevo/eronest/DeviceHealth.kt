/*
 * Exposes device readiness to Flutter through the eronest/health method channel. "read" builds a
 * one-shot map from Android system services: device and app version, location, permissions,
 * notifications, power, network and crash sensor. "settings" opens a settings screen chosen by the
 * "kind" argument, and any other method is reported as not implemented. Nothing is cached, so each
 * read queries the services again.
 */
package com.zaldevo.eronest

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object DeviceHealth {
    fun configure(activity: Activity, messenger: BinaryMessenger) {
        MethodChannel(messenger, "eronest/health").setMethodCallHandler { call, result ->
            when (call.method) {
                "read" -> {
                    val location = activity.getSystemService(
                        Context.LOCATION_SERVICE
                    ) as LocationManager
                    val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val connectivity = activity.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                    ) as ConnectivityManager
                    // When getNetworkCapabilities gives null, internet_validated reports false.
                    val network = connectivity.getNetworkCapabilities(
                        connectivity.activeNetwork
                    )
                    // Flags 0 request only basic package info, which is enough for versionName.
                    val packageInfo = activity.packageManager.getPackageInfo(
                        activity.packageName,
                        0
                    )
                    // background_location is true below SDK 29 without any check, since that
                    // permission exists only from API 29. location_services is true when either
                    // the GPS or the network provider is on. crash_sensor short-circuits below
                    // Android O, so CrashMonitorService.available runs only from O up.
                    result.success(
                        mapOf(
                            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                            "android" to Build.VERSION.RELEASE,
                            "sdk" to Build.VERSION.SDK_INT,
                            "app_version" to packageInfo.versionName,
                            "location_services" to (
                                location.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                    location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                                ),
                            "precise" to permitted(activity, Manifest.permission.ACCESS_FINE_LOCATION),
                            "approximate" to permitted(
                                activity,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            "background_location" to (
                                Build.VERSION.SDK_INT < 29 ||
                                    permitted(
                                        activity,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                    )
                                ),
                            "notifications" to (
                                activity.getSystemService(
                                    Context.NOTIFICATION_SERVICE
                                ) as NotificationManager
                                ).areNotificationsEnabled(),
                            "battery_saver" to power.isPowerSaveMode,
                            "battery_unrestricted" to
                                power.isIgnoringBatteryOptimizations(activity.packageName),
                            "internet_validated" to (
                                network != null &&
                                    network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                                ),
                            "crash_sensor" to (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                    CrashMonitorService.available(activity)
                                )
                        )
                    )
                }
                "settings" -> {
                    // A missing or unrecognised kind falls back to this app's details page in
                    // system settings.
                    val intent = when (call.argument<String>("kind")) {
                        "location" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        else -> Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${activity.packageName}")
                        )
                    }
                    // If the settings activity cannot start, e.g. no screen matches, Flutter gets
                    // error code "settings" instead of the handler throwing; true is sent only
                    // after startActivity returns.
                    try {
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("settings", "Pengaturan Android tidak dapat dibuka", null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Compares checkSelfPermission with PERMISSION_GRANTED, so any permission not currently
     * granted reads as false.
     */
    private fun permitted(activity: Activity, permission: String) =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
