/*
 * Reads values about the app's own package through PackageManager: one meta-data entry from the
 * manifest as text, and the version name. Both return null when the package lookup throws
 * NameNotFoundException.
 */
package com.app.vc.dcsl;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 获取application的meta-data值
     *
     * @param name meta-data名称
     */
    public static String getMetaData(Context context, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            // String.valueOf turns an absent key's null into the four-letter text "null", so
            // callers get that string rather than a null reference.
            return String.valueOf(pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取版本名称
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
