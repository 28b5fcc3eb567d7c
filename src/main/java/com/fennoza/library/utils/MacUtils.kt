/*
 * Looks up the device's Wi-Fi MAC address. getMac, the only public entry, scans the network
 * interfaces for wlan0 and substitutes "unknown_mac" when that yields nothing. Two private
 * alternatives read the address either through WifiManager or by running a shell command and
 * reading its output.
 */
package com.fennoza.library.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.text.TextUtils

import java.io.InputStreamReader
import java.io.LineNumberReader
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * 获取MAC地址信息的工具类
 */
object MacUtils {

    /**
     * 通过 WifiManager 获取Mac地址信息
     * @param context
     * @return Mac地址信息
     */
    @Suppress("DEPRECATION", "MISSING_PERMISSION_REQUEST")
    private fun getMacDefault(context: Context?): String? {
        // A null context returns an empty string and a null connection info returns null; if an
        // exception is thrown, the method returns whatever mac held at that point.
        var mac = ""
        if (context == null) {
            return mac
        }
        try {
            val wifi = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifi.connectionInfo
            if (info == null) {
                return null
            }
            mac = info.macAddress ?: ""
            if (!TextUtils.isEmpty(mac)) {
                // Uppercasing with an English locale keeps the hex letters the same whatever the
                // device language is.
                mac = mac.uppercase(Locale.ENGLISH)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return mac
    }


    /**
     * 读取 wlan0 的地址文件获取Mac地址信息
     * @return Mac地址信息
     */
    private val macAddress: String?
        get() {
            var macSerial: String? = null
            var input: InputStreamReader? = null
            var br: LineNumberReader? = null
            try {
                val process = Runtime.getRuntime().exec("cat/sys/class/net/wlan0/address")
                input = InputStreamReader(process.inputStream)
                br = LineNumberReader(input)
                // 读到最后一行为止，保留最后一行的内容
                var line: String? = ""
                while (line != null) {
                    line = br.readLine()
                    if (line != null) {
                        // The trim drops whitespace and control characters at both ends, such as a
                        // trailing newline or carriage return.
                        macSerial = line.trim { it <= ' ' }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // Each close is guarded separately, so a failure closing the line reader still
                // lets the stream reader be closed.
                try {
                    br?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    input?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return macSerial
        }

    /**
     * 遍历循环所有的网络接口，找到接口是 wlan0
     * @return 得到Mac地址
     */
    @Suppress("MISSING_PERMISSION_REQUEST")
    private fun getMacFromHardware(): String {
        try {
            val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                if (networkInterface.name.equals("wlan0", ignoreCase = true)) {
                    // Only the first interface named wlan0 is examined; if it has no hardware
                    // address, the search ends with an empty string.
                    val macBytes = networkInterface.hardwareAddress ?: return ""
                    val macBuilder = StringBuilder()
                    for (b in macBytes) {
                        // %02X prints a byte's unsigned value as two uppercase digits, so a byte
                        // of -1 becomes "FF:"; six bytes build "AA:BB:CC:DD:EE:FF:" before the
                        // last colon is deleted.
                        macBuilder.append(String.format("%02X:", b))
                    }
                    if (!TextUtils.isEmpty(macBuilder)) {
                        macBuilder.deleteCharAt(macBuilder.length - 1)
                    }
                    return macBuilder.toString()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This return is reached when no interface is named wlan0 or when enumerating the
        // interfaces throws.
        return ""
    }


    /**
     * 从网络接口获取Mac地址信息
     * @param context 上下文
     * @return Mac地址信息，返回字符串，带冒号
     */
    fun getMac(context: Context = ContextUtils.getApp()): String {
        val unknown = "unknown_mac"
        val mac = getMacFromHardware()
        return if (TextUtils.isEmpty(mac)) unknown else mac
    }
}
