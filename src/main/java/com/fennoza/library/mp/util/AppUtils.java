/*
 * Uses ActivityManager and PackageManager to decide whether the calling process is the app's main
 * process, and to read the app's task list. isMainProcess gets the main process name from the
 * application info, then looks for the current pid among the running processes and compares the
 * names. Any exception along that path yields false.
 */
package com.fennoza.library.mp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * 描述：app 相关
 */

public class AppUtils {

    // 获取所有运行的App进程信息
    private static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcessInfos(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
    }

    //是否是PID对应的
    private static boolean isPidOfProcessName(Context context, int pid, String processName) {
        // A null name returns false before the process list is read.
        if (processName == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            // Only the first entry with a matching pid decides the result, and a pid missing from
            // the list gives false.
            if (appProcess.pid == pid) {
                if (appProcess.processName.equals(processName)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    //App主进程的名字
    private static String getMainProcessName(Context context) throws PackageManager.NameNotFoundException {
        // ApplicationInfo.processName comes from the manifest and defaults to the package name.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).processName;
    }

    //是否是主进程
    public static boolean isMainProcess(Context context) {
        try {
            String mainProcessName = getMainProcessName(context);
            int myPid = android.os.Process.myPid();
            return isPidOfProcessName(context, myPid, mainProcessName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 获取所有 app 任务栈
    public static List<ActivityManager.AppTask> getAppTasks (Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks();
    }

    // 获取最顶层 app 的 task
    public static ActivityManager.AppTask getAppTopTask (Context context) {
        // Takes the first element that getAppTasks returns; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return getAppTasks(context).get(0);
    }
}
