/*
 * Helpers that find an Activity or the Application without being handed one, and check the app's
 * state. getApp fetches the Application through reflection on android.app.ActivityThread the first
 * time it is needed and caches it in a volatile field. isAppForeground depends on getApp and
 * returns false while it is null. getActivity unwraps ContextWrapper layers until it reaches an
 * Activity, and isActivityRunning checks whether that Activity is finishing or destroyed.
 */
package com.fennoza.library.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * 描述：ContextUtils
 */

public final class ContextUtils {

    public static Activity getActivity(Context context){
        // Follows the getBaseContext chain, for example from a ContextThemeWrapper to the Activity
        // it wraps; reaching a context that is not a wrapper ends the loop and returns null.
        while (context instanceof ContextWrapper){
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * 判断Activity是否存在
     * @param context
     * @return true存在 false 不存在
     */
    public static boolean isActivityRunning(Context context) {
        final Activity activity = getActivity(context);
        // A null result, such as for an Application context, counts as not running.
        return (null != activity && !activity.isFinishing() && !activity.isDestroyed());
    }

    public static boolean isAppForeground() {
        if (getApp() == null) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) getApp().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null || processes.size() == 0) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the first foreground process decides the result: the app counts as foreground
            // only when that process name equals the package name.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return process.processName.equals(getApp().getPackageName());
            }
        }

        return false;
    }

    private static volatile Application sApplication;

    public static Application getApp() {
        if (sApplication == null) {
            synchronized (ContextUtils.class) {
                try {
                    // Calls ActivityThread.currentActivityThread().getApplication() by reflection;
                    // on failure the stack trace is printed and the field stays null, so the next
                    // call tries again.
                    Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                    Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(activityThreadClass);
                    sApplication = (Application) activityThread.getClass().getMethod("getApplication").invoke(activityThread);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sApplication;
    }

    public static boolean isAvilible(Context context, String packageName){
        //获取packagemanager
        PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        //逐一比较包名（忽略大小写），有TRUE，没有FALSE
        for(int i = 0; i < packageInfos.size(); i++){
            // Package names are matched case-insensitively against every entry the PackageManager
            // returns.
            if (packageInfos.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }
}
