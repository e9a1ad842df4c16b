/*
 * Builds a plain-text description of the device and the running app. buildReport gathers the
 * device name, the OS release, the app's version name and code, and the mobile network operator.
 * Each lookup handles its own failure and returns an empty value or null, so a report is still
 * produced.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceInfo {
    /**
     * Joins manufacturer and model with a space, for example "Acme" and "X1" give "Acme X1". If
     * one is empty it returns the other; if both are empty it returns the manufacturer value as it
     * is.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            return manufacturer;
        }
        if (TextUtils.isEmpty(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String buildReport(Context context) {
        StringBuilder report = new StringBuilder();
        report.append(String.format("Device: %s\n", getDeviceName()));
        report.append(String.format("OS: %s\n", Build.VERSION.RELEASE));
        // If the package lookup fails, the name is "" and the code is null, which String.format
        // prints as "null".
        report.append(String.format("AppVersion: %1$s / App Version Code: %2$s\n", getAppVersionName(context), getAppVersionCode(context)));
        // getNetworkOperator is called twice, once for this test and once for printing. The line
        // is left out when the name is empty.
        if (!(TextUtils.isEmpty(getNetworkOperator(context)))) {
            report.append(String.format("Network Provider: %1$s\n", getNetworkOperator(context)));
        }
        report.append(String.format("==============================\n"));
        return report.toString();
    }

    public static String getNetworkOperator(Context context) {
        String networkOperator = "";
        try {
            // Any exception, including a null TelephonyManager on a device without telephony,
            // leaves the empty string as the result.
            networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName();
        } catch (Exception e) {
            // no operator name available
        }
        return networkOperator;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns a boxed Integer so that a failed lookup can be reported as null rather than as a
     * number.
     */
    public static Integer getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
