/*
 * Reads identifying values for the device: a telephony device ID, ANDROID_ID, the build serial, a
 * digit string built from Build field lengths, MAC addresses and a display name. The IMEI and MAC
 * readers check runtime permissions through checkPermission and fall back to another source or an
 * empty string when a permission is denied or a call throws. getDeviceId joins the IMEI,
 * ANDROID_ID, serial and pseudo ID with "|", hashes them with getHashByString and bytesToHex, and
 * falls back to a random UUID only when hashing yields nothing or an exception escapes. The object
 * holds no state, so its methods can be called in any order.
 */
package com.fennoza.library.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.UUID

/**
 * 手机辨别工具类
 */
object IdentUtils {

    val osVersion: String
        get() {
            // Spaces in the kernel version become dashes, so "4.14 abc" on release 11 gives
            // "Android 11(4.14-abc)"; a missing property is concatenated as "(null)".
            var osVersion = System.getProperty("os.version")
            osVersion = osVersion?.replace(" ", "-")
            return  osName + " " + Build.VERSION.RELEASE + "(" + osVersion + ")"
        }

    val osName: String
        get() = "Android"

    /**
     * 获取手机型号，与App无关，与手机有关的
     */
    @Deprecated("改用getDeviceName()", replaceWith = ReplaceWith("getDeviceName(context)"))
    fun getOsModel(context: Context): String? {
        return getDeviceName(context)
    }

    /**
     * 需要读取手机信息权限READ_PHONE_STATE
     */
    @Deprecated("不可靠，需要权限READ_PHONE_STATE")
    fun getIMEI(ctx: Context, original: Boolean = false): String?  {
        // An exception (e.g. the device ID read refused from Android 10 on) counts as no IMEI:
        // original gives "", otherwise the ANDROID_ID, as without the permission.
        try {
            var imei: String? = ""
            if (checkPermission(ctx,"android.permission.READ_PHONE_STATE")) {
                val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                imei = tm.deviceId
            } else if (!original) {
                // Without the permission and with original false, ANDROID_ID stands in for the
                // device ID.
                imei = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            }
            // With original true the raw value is returned, even if null or empty; otherwise an
            // empty result becomes "debug-" plus the current milliseconds, which differs on every
            // call.
            return if (original) imei else (if (imei.isNullOrEmpty()) "debug-" + System.currentTimeMillis() else imei)
        } catch (e: Exception) {
        }
        return if (original) "" else getAndroidId(ctx)
    }

    /**
     * 获取本机设备名称，与App无关，与手机有关的
     * 优先使用bluetooth_name，为空时使用厂商与型号
     */
    fun getDeviceName(context: Context): String? {
        var name: String? = ""
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        try {
            // The Bluetooth name comes from Secure settings and is preferred over the Build
            // fields.
            name = Settings.Secure.getString(context.contentResolver, "bluetooth_name")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This runs in finally, so the manufacturer/model fallback also applies when the
            // settings read throws.
            if (name.isNullOrEmpty()) {
                // If the model already starts with the manufacturer, only the model is used:
                // "samsung" with "Samsung SM-G" gives "Samsung SM-G", while "Google" with "Pixel
                // 5" gives "Google Pixel 5".
                name = if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
                    capitalize(model)
                } else {
                    capitalize(manufacturer) + " " + model
                }
            }
        }
        return name
    }

    fun getPseudoID(): String {
        // Each of the 15 Build fields contributes one digit, its length mod 10 (BOARD "goldfish"
        // gives 8, ABIS "[arm64-v8a]" gives 1), so the result is a fixed 15-digit string for a
        // given build.
        val devIDShort: String = "" +
                Build.BOARD.length % 10 +
                Arrays.deepToString( Build.SUPPORTED_ABIS ).length % 10 +
                Build.DEVICE.length % 10 +
                Build.DISPLAY.length % 10 +
                Build.HOST.length % 10 +
                Build.ID.length % 10 +
                Build.MANUFACTURER.length % 10 +
                Build.BRAND.length % 10 +
                Build.MODEL.length % 10 +
                Build. PRODUCT .length % 10 +
                Build.BOOTLOADER.length % 10 +
                Build.HARDWARE.length % 10 +
                Build.TAGS.length % 10 +
                Build.TYPE.length % 10 +
                Build.USER.length % 10
        return devIDShort
    }

    //获取Mac
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getMac(context: Context): String? {
        var macAddress = ""
        try {
            // A null WifiManager gives null here, which the priority check below treats like
            // empty.
            val wifiMacAddress: String? = if (checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                wifiMgr?.let { it.connectionInfo?.macAddress ?: "" }
            } else {
                ""
            }

            val netMacAddress: String? = if (checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                // Every interface with a hardware address overwrites mac, so the last such
                // interface in enumeration order wins.
                val all = Collections.list(NetworkInterface.getNetworkInterfaces())
                var mac: String? = ""
                for (nif in all) {
                    val macBytes = nif.hardwareAddress ?: continue

                    val sb = StringBuilder()
                    for (b in macBytes) {
                        // Formatting a Byte with %02X gives two unsigned hex digits, so byte -1
                        // becomes "FF:"; the trailing colon is removed afterwards, giving
                        // "02:00:FF".
                        sb.append(String.format("%02X:", b))
                    }
                    if (sb.isNotEmpty()) {
                        sb.deleteCharAt(sb.length - 1)
                    }
                    mac = sb.toString()
                }
                mac
            } else {
                ""
            }

            val bluetoothMacAddress: String? = if (checkPermission(context,"android.permission.BLUETOOTH")) {
                Settings.Secure.getString(context.contentResolver, "bluetooth_address")
            } else {
                ""
            }

            // Wi-Fi takes priority, then the network interfaces, then the Bluetooth setting; an
            // exception in any read skips this and the method returns "".
            macAddress = when {
                !wifiMacAddress.isNullOrEmpty() -> wifiMacAddress
                !netMacAddress.isNullOrEmpty() -> netMacAddress
                !bluetoothMacAddress.isNullOrEmpty() -> bluetoothMacAddress
                else -> ""
            }

            Log.d("IdentUtils","wifiMacAddress: $wifiMacAddress  netMacAddress: $netMacAddress  bluetoothMacAddress: $bluetoothMacAddress")
            Log.d("IdentUtils","macAddress: $macAddress")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return macAddress
    }

    /**
     * 获取该设备的AndroidId
     */
    fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 获取该设备的Serial
     */
    fun getSerial(context: Context): String {
        // On API 26 and later a refused Build.getSerial gives ""; older versions return "unknown",
        // which matches Build.UNKNOWN and is therefore left out by getDeviceId.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Build.getSerial()
            } catch (e: Exception) {
                ""
            }
        } else "unknown"
    }

    fun getDeviceId(context: Context): String {
        val idBuilder = StringBuilder()
        try {
            // original is true so that a missing permission gives "" instead of ANDROID_ID, which
            // would otherwise appear twice in the joined string.
            val imei = getIMEI(context, true)
            val androidId = getAndroidId(context)
            val deviceSerial = getSerial(context)
            val pseudoID = getPseudoID()
            Log.d("IdentUtils","imei: $imei  androidId: $androidId  serial: $deviceSerial  uuid: $pseudoID")

            // Each present part is followed by "|" except the pseudo ID; androidId "a1b2" plus
            // pseudo ID "123456789012345" gives "a1b2|123456789012345".
            if (!imei.isNullOrEmpty()) {
                idBuilder.append(imei).append("|")
            }
            if (androidId.isNotEmpty()) {
                idBuilder.append(androidId).append("|")
            }
            if (deviceSerial.isNotEmpty() && deviceSerial != Build.UNKNOWN) {
                idBuilder.append(deviceSerial).append("|")
            }
            if (pseudoID.isNotEmpty()) {
                idBuilder.append(pseudoID)
            }

            // SHA-1 gives 20 bytes, so a successful hash is always 40 uppercase hex characters.
            val idSHA1 = getHashByString(idBuilder.toString())
            val sha1 = bytesToHex( idSHA1 )
            // An empty hex string only arises when getHashByString returned an empty array.
            if (sha1.isNotEmpty()) {
                Log.d("IdentUtils", "sha1: $sha1")
                return sha1
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The fallback is 32 hex characters and changes on every call, so it does not identify the
        // device across calls.
        val uuid = UUID.randomUUID().toString()
        return uuid.replace("-", "")
    }

    private fun getHashByString( data: String ): ByteArray
    {
        var hash = ByteArray( 0 )
        try
        {
            val digest = MessageDigest.getInstance( "SHA1" )
            digest.reset()
            hash = digest.digest( data.toByteArray( Charset.forName( "UTF-8" ) ) )
        }
        catch ( e: Exception ) {
            // An empty array signals failure to getDeviceId, which then uses a random UUID.
            hash = "".toByteArray()
        }
        return hash
    }

    private fun bytesToHex( data: ByteArray ): String {
        val builder = StringBuilder()
        for ( byte in data )
        {
            // Masking with 0xFF turns a signed byte into 0–255: byte -1 gives "ff", and 0x0A gives
            // "a", padded to "0a" below.
            val code = Integer.toHexString( 0xFF and byte.toInt() )
            if ( code.length == 1 ) builder.append( '0' )
            builder.append( code )
        }
        // A fixed locale keeps the uppercase conversion independent of the device language.
        return builder.toString().uppercase( Locale.CHINA )
    }

    private fun checkPermission(context: Context, permission: String): Boolean {
        val result = ContextCompat.checkSelfPermission(context, permission)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun capitalize(s: String?): String {
        // Null or empty input returns "".
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        // Only the first character is changed: "pixel" gives "Pixel", while "Pixel" is returned
        // unchanged.
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }
}
