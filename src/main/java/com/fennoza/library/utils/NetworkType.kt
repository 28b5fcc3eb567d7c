/*
 * Lists the connection kinds: wired, Wi-Fi, cellular generations, unknown, and no network.
 */
package com.fennoza.library.utils

enum class NetworkType {
    NETWORK_ETHERNET,
    NETWORK_WIFI,
    NETWORK_5G,
    NETWORK_4G,
    NETWORK_3G,
    NETWORK_2G,
    NETWORK_UNKNOWN,
    NETWORK_NO
}
