/*
 * Shows an app-upgrade dialog, downloads the APK it points to, reports progress in a notification
 * and hands the file to the system installer. Callers enter through showUpgrade, which filters by
 * version code, channel and staff flag, then scans the APK directory for an already downloaded
 * newer package before creating the dialog. Inside the dialog the confirm button starts a
 * download, or installs the file at url directly when url is not http(s); a finished download
 * overwrites versionInfo.url with the local path, so both cases end in installApk. The companion
 * flag isApkDownloading is shared by all instances to block a second download, and tapping the
 * notification sends BROADCAST_ACTION to the registered receiver, which retries or installs
 * depending on the last DownloadStatus.
 */
package com.fennoza.library.upgrade

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.util.XPopupUtils
import com.fennoza.library.file.FileUtils
import com.fennoza.library.upgrade.view.ConfirmPopView
import com.fennoza.library.utils.ContextUtils
import com.fennoza.library.utils.ToastUtils
import com.fennoza.mall.lib.ud.DownloadBuilder
import com.fennoza.mall.lib.ud.download.DownloadStatus
import com.hjq.permissions.XXPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

class AppUpgradeDialog(private var versionInfo: VersionUpgradeInfo) : DialogFragment(),
    DefaultLifecycleObserver {

    init {
        //dialog生命周期监听
        activity?.lifecycle?.addObserver(this)
    }

    /**
     * The receiver is registered through context, so this has to run once the fragment is
     * attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerReceiver()
    }

    /**
     * Unregisters the receiver registered in onAttach.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onDestroy(owner)

        context?.unregisterReceiver(broadcastReceiver)
    }

    //内部依赖
    companion object {
        /**
         * The same id names the NotificationChannel created on Android O and later and the channel
         * of the notification builder.
         */
        const val UPGRADE_VERSION_CHANNEL = "upgrade_version_channel"
        /**
         * One fixed id, so each progress update replaces the same notification and cancel removes
         * it.
         */
        const val NOTIFICATION_ID = 8899
        /**
         * Prefixed with the package name; the notification's PendingIntent and the receiver's
         * filter both use it.
         */
        internal val BROADCAST_ACTION = ContextUtils.getApp().packageName + "_ydj_version_upgrade"

        /**
         * Set when a download starts and cleared on error or on a completion that returns a file;
         * while true, showUpgrade refuses to open another dialog.
         */
        internal var isApkDownloading = false
        /**
         * Resolved once on first use; the download writes into this directory, and the scan and
         * cache clearing pass it through FileUtils.getAppInternalPrivateFilesDir.
         */
        internal val apkDir by lazy {
            File(
                ContextUtils.getApp().getExternalFilesDir(""),
                DOWNLOAD_APK_DIR
            ).absolutePath
        }
        /**
         * Read from AppUpgradeMgr.config on every access, so later changes to the config take
         * effect.
         */
        private val channel get() = AppUpgradeMgr.config.channel

        fun newInstance(bean: VersionUpgradeInfo) = AppUpgradeDialog(bean)

        /**
         * 直接手动删除对应的缓存文件
         */
        internal fun clearApkCache() {
            // Deletes the whole APK directory, not only individual files.
            FileUtils.deleteFile(FileUtils.getAppInternalPrivateFilesDir(apkDir))
        }

        /**
         * [showUpgrade]
         * 这个函数是检查local是否有新安装包，有的话提示安装。没有则走更新流程
         */
        private fun tryFindLocalApk(
            upgradeVersion: VersionUpgradeInfo,
            call: ((FragmentActivity?, String?) -> Unit)? = null
        ) {
            // If the top activity is null or not a FragmentActivity the cast throws, and onFailure
            // still calls call(null, null) so the upgrade flow goes on; errors thrown later inside
            // the coroutine are not caught here.
            runCatching {
                val activity = AppUpgradeMgr.getActivityByStackTop() as FragmentActivity
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    var foundFilePath = ""
                    // When local reuse is not allowed the directory is cleared first, so the scan
                    // below finds no file to offer.
                    if (!upgradeVersion.canInstallLocalApk()) clearApkCache()
                    var maxVerCode = 0
                    // A file becomes the candidate when its versionCode beats both the configured
                    // current code and the best so far and its package matches this app; any file
                    // failing a test is deleted. E.g. with current 100 and files listed as 103,
                    // 101, 99: 103 is chosen, and 101 and 99 are deleted.
                    FileUtils.getAppInternalPrivateFilesDir(apkDir).listFiles()
                        ?.forEach { file ->
                            val apkInfo = AppUtils.getApkInfo(file)
                            // An APK whose info cannot be read counts as code 0, fails the first
                            // test and is deleted.
                            val apkVersionCode: Int = apkInfo?.versionCode ?: 0
                            if (apkVersionCode > AppUpgradeMgr.config.currentVersionCode && activity.packageName == apkInfo?.packageName && apkVersionCode > maxVerCode) {
                                foundFilePath = file.absolutePath
                                maxVerCode = apkVersionCode
                            } else {
                                FileUtils.deleteFile(file)
                            }
                        }
                    // The popup and the callback touch UI, so they run on the main thread.
                    withContext(Dispatchers.Main) {
                        // Also checks against the installed version code read from the package
                        // itself, not only against the config value.
                        if (maxVerCode > VersionUtils.getVerCode(ContextUtils.getApp()) && foundFilePath.isNotEmpty()) {
                            showLocalApkInstallPopup(activity, foundFilePath)
                        } else {
                            // No usable local file was found, so control returns to the caller,
                            // with an empty path.
                            call?.invoke(activity, foundFilePath)
                        }
                    }
                }
            }.onFailure {
                call?.invoke(null, null)
            }
        }

        //版本正常，显示已经下好了安装包，是否更新
        private fun showLocalApkInstallPopup(activity: FragmentActivity, foundFilePath: String) {
            // Installs only after the install permission is granted; a refusal does nothing.
            ConfirmPopView.showPopup(
                activity, content = "有新版本无需下载，是否安装",
                onConfirm = {
                    activity.checkInstallPermission { granted ->
                        if (granted) AppUtils.installApk(activity, foundFilePath)
                    }
                })
        }

        private fun tryInstallLocalApk(
            upgradeVersion: VersionUpgradeInfo,
            install: (Boolean) -> Unit
        ) {
            // Both callback outcomes, including the failure path, pass true, so the dialog opens
            // whenever no local-install popup was shown.
            tryFindLocalApk(upgradeVersion) { _, _ -> install.invoke(true) }
        }

        //对比是否需要升级
        fun showUpgrade(fm: FragmentManager, bean: VersionUpgradeInfo, showLatestVerTip: Boolean = false) {
            // An equal version code counts as up to date.
            if (bean.versionCode <= AppUpgradeMgr.config.currentVersionCode) {
                if (showLatestVerTip)
                    ToastUtils.show("当前已是最新版本")
                return
            } else {
                // Without an android extra the dialog is shown. The channel check passes when the
                // server list is null or empty, the local channel is empty, or the list contains
                // it; a staff release also needs extraInfo.isStaff. E.g. local channel "a" with
                // list ["b"] hides the dialog.
                val isShow = bean.extraInfo?.android?.let {
                    val channelEmpty = it.channel?.isEmpty() ?: true
                    val hasMainChannel = channelEmpty || channel.isEmpty() || it.channel?.contains(channel) == true
                    if (it.staff) bean.extraInfo?.isStaff == true && hasMainChannel else hasMainChannel
                } ?: true
                if (isShow) {
                    // Keeps a second download from starting while one is running.
                    if (isApkDownloading) {
                        ToastUtils.show("已经有任务正在下载最新安装包..")
                        return
                    }
                    // The dialog appears only after the asynchronous directory scan has finished.
                    tryInstallLocalApk(bean) { show ->
                        if (show) newInstance(bean).show(fm, "appUpgradeDialog")
                    }
                } else if (showLatestVerTip)
                    ToastUtils.show("当前已是最新版本")
            }
        }
    }

    /**
     * Inflated in onCreateDialog; the fields below are looked up from it in initView.
     */
    private var contentView: View? = null

    /**
     * 更新进度view
     * */
    private var ivCancel: ImageView? = null
    private var tvCheck: TextView? = null
    private var pbDownload: ProgressBar? = null
    private var tvProgress: TextView? = null

    /**
     * 进度通知
     * */
    private val notificationManager: NotificationManager by lazy {
        ContextUtils.getApp().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Stays null until showNotification runs; updateNotification does nothing while it is null.
     */
    private var builder: NotificationCompat.Builder? = null

    /**
     * Later clicks and downloads read the replaced info.
     */
    internal fun updateVersionInfo(newBean: VersionUpgradeInfo) {
        versionInfo = newBean
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context the default dialog is returned and no content view is set up.
        val builder = context?.let { AlertDialog.Builder(requireContext(), R.style.CenterDialogStyle) }
            ?: return super.onCreateDialog(savedInstanceState)
        contentView = View.inflate(context, R.layout.upgrage_layout_dialog_update_info, null)
            ?: return super.onCreateDialog(savedInstanceState)
        initView()
        builder.setView(contentView)
        val result = builder.create()
        // A forced update cannot be dismissed by an outside touch or by back.
        val isForce = versionInfo.isForce()
        result.setCanceledOnTouchOutside(!isForce)
        this.setCancelable(!isForce)
        return result
    }

    /**
     * 检查是否正在下载中的进度
     * 判断dialog显示的任务不一样
     * */
    private var downloadStatus: DownloadStatus? = null

    private fun initView() {
        contentView?.apply {
            findViewById<TextView>(R.id.tv_title)?.text = "新版本：v${versionInfo.versionName}"
            //版本更新内容
            findViewById<TextView>(R.id.tv_content)?.apply {
                //滑动展示
                movementMethod = ScrollingMovementMethod.getInstance()
                // Scrolling movement lets long release notes scroll inside the TextView.
                text = versionInfo.updateContent
            }

            //控制更新操作变量
            ivCancel = findViewById(R.id.iv_cancel)
            tvCheck = findViewById(R.id.tv_check)

            //下载展示
            pbDownload = findViewById(R.id.pb_download)
            tvProgress = findViewById(R.id.tv_progress)
        }

        //强制更新时隐藏取消按钮
        if (versionInfo.isForce()) ivCancel?.visibility = View.GONE
        ivCancel?.setOnClickListener { dismiss() }
        tvCheck?.setOnClickListener {
            val downloadUrl = versionInfo.url
            // After a finished download url holds a local path, so the same button then installs
            // instead of downloading again.
            if (URLUtil.isHttpUrl(downloadUrl) || URLUtil.isHttpsUrl(downloadUrl)) {
                download()
            } else {
                installApk()
            }
        }
    }

    /**
     * The dialog may be dismissed during downloadApk; progress then continues in the notification.
     */
    private fun download() {
        downloadApk()
        showNotification()
    }

    private var installPopView: BasePopupView? = null

    /**
     * Without a top activity there is nothing to show the popup on, so the APK is installed
     * directly.
     */
    private fun showInstallPopView() {
        val activity = AppUpgradeMgr.getActivityByStackTop()
        if (activity == null) {
            installApk()
        } else {
            // A forced update closes the dialog and shows the popup with an empty cancel label.
            if (versionInfo.isForce()) dismiss()
            installPopView = ConfirmPopView.showPopup(
                activity, content = "新版本已准备好，是否安装",
                cancel = if (versionInfo.isForce()) "" else "取消",
                onConfirm = {
                    checkPermissionAndInstall(activity)
                }
            )
        }
    }

    private fun checkPermissionAndInstall(activity: Activity) {
        // The install-permission check runs only when the config enables it.
        if (AppUpgradeMgr.config.enableInstallPermissionCheck) {
            activity.checkInstallPermission { result ->
                if (result) {
                    if (installPopView?.isShow == true) {
                        installPopView?.dismiss()
                    }
                    installApk()
                }
            }
        } else {
            if (installPopView?.isShow == true) {
                installPopView?.dismiss()
            }
            installApk()
        }
    }

    private fun downloadApk() {
        // Progress appears in the dialog only for a forced update with closeDialogDuringDownload
        // false; every other case dismisses it.
        if (AppUpgradeMgr.config.closeDialogDuringDownload) {
            dismiss()
        } else {
            tvProgress?.visibility = if (versionInfo.isForce()) View.VISIBLE else View.GONE
            pbDownload?.visibility = if (versionInfo.isForce()) View.VISIBLE else View.GONE
            //如果不是强制更新,下载时关闭dialog
            if (!versionInfo.isForce()) dismiss()
        }

        // Passed to DownloadBuilder as the progress interval.
        val downloadProgressInterval = AppUpgradeMgr.config.downloadProgressInterval

        DownloadBuilder(activity).apply {
            setUrl(versionInfo.url?.trim().orEmpty())
            fileRenameMd5(false)
            setAsync(true)
            useCache(false)
            setFileTargetDir(apkDir)
            setIntervalProgress(downloadProgressInterval)
            onStart {
                isApkDownloading = true
            }
            // Brings the buttons back so the user can retry; a forced update keeps the cancel icon
            // hidden.
            onError {
                ToastUtils.show("下载失败，请检查网络后重试")
                isApkDownloading = false
                //还原进度展示、取消按钮
                pbDownload?.visibility = View.GONE
                tvProgress?.visibility = View.GONE
                if (versionInfo.isForce()) {
                    tvCheck?.visibility = View.VISIBLE
                } else {
                    ivCancel?.visibility = View.VISIBLE
                    tvCheck?.visibility = View.VISIBLE
                }
            }
            onComplete { result ->
                if (result.isEmpty()) return@onComplete // a failed download also completes, with no file
                isApkDownloading = false
                // From here on url is the downloaded file's path, which installApk and the
                // receiver use.
                versionInfo.url = result.firstOrNull()
                showInstallPopView()
                //还原进度展示、取消按钮
                pbDownload?.visibility = View.GONE
                tvProgress?.visibility = View.GONE
                tvCheck?.visibility = View.VISIBLE
                //更改按钮文字显示
                tvCheck?.text = "立即安装"
            }
            // The last status is kept for the broadcast receiver; the dialog bar updates only
            // while visible, but the notification always does.
            onProgress { status ->
                downloadStatus = status
                val percent = status.percentInt
                if (pbDownload?.visibility == View.VISIBLE) {
                    pbDownload?.progress = percent
                    tvProgress?.text = "$percent%"
                }
                updateNotification(progress = percent, currentStatus = status)
            }
        }.download()
    }

    //立即安装已下载的安装包
    private fun installApk() {
        if (installPopView?.isShow == true) {
            installPopView?.dismiss()
        }

        // At this point url is expected to be a local file path.
        AppUtils.installApk(ContextUtils.getApp(), versionInfo.url)

        // Removes the progress notification once installation starts.
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * Inner, so it can read downloadStatus and call download and installApk on this dialog.
     */
    inner class UpgradeBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("UpgradeVersionBroadcast： ${intent?.action}")
            when (intent?.action) {
                BROADCAST_ACTION -> {
                    // With no status yet the tap is ignored; an error restarts the download and
                    // cancels the old notification, a completed download installs, and anything
                    // else does nothing.
                    downloadStatus?.let {
                        when {
                            it.isError -> {
                                download()
                                notificationManager.cancel(NOTIFICATION_ID)
                            }
                            it.isComplete -> {
                                installApk()
                            }
                            else -> {}
                        }
                    } ?: return
                }
            }
        }
    }

    private val broadcastReceiver = UpgradeBroadcastReceiver()

    private fun showNotification() {
        // Without a context no notification is posted and builder stays null, so later updates are
        // skipped.
        val ctx = context ?: return
        builder = NotificationCompat.Builder(ctx, UPGRADE_VERSION_CHANNEL)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(createIntent())
            .setContentTitle("新版本v${versionInfo.versionName}")
            .setContentText("下载中")
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)

        val notificationIconId = AppUpgradeMgr.config.notificationIconId
        // A small icon is set only for an id greater than 0.
        if (notificationIconId > 0)
            builder!!.setSmallIcon(notificationIconId)

        // Clears vibration, sound and lights so progress updates stay silent.
        builder!!
            .setVibrate(longArrayOf(0))
            .setSound(null)
            .setLights(0, 0, 0)
        // Android O and later require a channel; creating one with an id that already exists is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                UPGRADE_VERSION_CHANNEL,
                ctx.packageName,
                NotificationManager.IMPORTANCE_LOW
            )
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setSound(null, null)
            channel.vibrationPattern = longArrayOf(0)
            channel.enableVibration(false)
            channel.enableLights(false)
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(
            NOTIFICATION_ID,
            builder!!.build()
        )
    }

    private fun updateNotification(progress: Int, currentStatus: DownloadStatus) {
        if (builder == null) return
        // An error swaps in the retry text, and a tap then reaches the receiver's error branch.
        if (currentStatus.isError) {
            builder!!.setContentText("下载失败 点击重试")
            notificationManager.notify(
                NOTIFICATION_ID,
                builder!!.build()
            )
            return
        }
        // Progress 0 posts nothing; 42 shows "已下载(42%)" and 100 shows the install prompt, with the
        // bar set to progress out of 100.
        if (progress > 0) {
            Timber.d("updateNotification: $progress")
            //download progress
            val content: String =
                if (progress < 100) "已下载(" + progress + "%)" else {
                    "下载完成 点击安装"
                }
            builder!!.setContentText(content)
            builder!!.setProgress(100, progress, false)
            notificationManager.notify(
                NOTIFICATION_ID,
                builder!!.build()
            )
        }
    }

    private fun createIntent(): PendingIntent {
        val intent = Intent(BROADCAST_ACTION)
        // Setting the package limits the broadcast to this app's receiver.
        intent.setPackage(context?.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onStart() {
        super<DialogFragment>.onStart()
        val dialog = dialog
        if (dialog != null) {
            // The dialog is 80% of the screen width; e.g. 1080 px gives 864.
            val width = XPopupUtils.getScreenWidth(context) * 0.8
            dialog.window?.setLayout(width.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun registerReceiver() {
        // Filters only BROADCAST_ACTION, the action the notification's PendingIntent sends.
        val filter = IntentFilter().apply {
            addAction(BROADCAST_ACTION)
        }
        context?.registerReceiver(
            broadcastReceiver, filter
        )
    }
}

/**
 * Asks XXPermissions for REQUEST_INSTALL_PACKAGES and passes its allGranted result to granted.
 */
fun Activity.checkInstallPermission(granted: (Boolean) -> Unit) {
    XXPermissions.with(this)
        .permission("android.permission.REQUEST_INSTALL_PACKAGES")
        .interceptor(PermissionInterceptor())
        .request { _, allGranted ->
            granted(allGranted)
        }
}
