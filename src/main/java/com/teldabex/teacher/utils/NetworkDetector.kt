/*
 * Reads the active network's transports from ConnectivityManager and turns them into NetworkType
 * values, which the availability and WiFi checks then test. Each call queries the system afresh;
 * no result is cached between calls.
 */
package com.teldabex.teacher.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.teldabex.teacher.enums.NetworkType

/**
 * 网络检测器
 * 负责检测和识别网络类型
 */
object NetworkDetector {

    /**
     * 获取当前活跃网络的类型
     */
    fun getCurrentNetworkTypes(context: Context): List<NetworkType> {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val types = mutableListOf<NetworkType>()
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)

        // Null capabilities leave the list empty, which isNetworkAvailable reports as no network.
        capabilities?.let {
            // The when stops at its first match, so the list holds at most one type: WiFi takes
            // precedence over cellular, cellular over VPN, and any other transport becomes OTHER.
            when {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> types.add(NetworkType.WIFI)
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> types.add(NetworkType.MOBILE)
                it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> types.add(NetworkType.VPN)
                else -> types.add(NetworkType.OTHER)
            }
        }

        return types
    }

    /**
     * 旧版 API 使用 NetworkInfo 检测网络类型（已弃用）
     */
    @Suppress("DEPRECATION")
    private fun getLegacyNetworkTypes(connectivityManager: ConnectivityManager): List<NetworkType> {
        val types = mutableListOf<NetworkType>()

        val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (wifiInfo?.isConnected == true) {
            types.add(NetworkType.WIFI)
        }

        val mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (mobileInfo?.isConnected == true) {
            types.add(NetworkType.MOBILE)
        }

        return types
    }

    /**
     * 检查网络是否可用
     */
    fun isNetworkAvailable(context: Context): Boolean {
        // True for any single entry, OTHER included.
        return getCurrentNetworkTypes(context).isNotEmpty()
    }

    /**
     * 检查是否连接到 WiFi
     */
    fun isWifiConnected(context: Context): Boolean {
        return getCurrentNetworkTypes(context).contains(NetworkType.WIFI)
    }
}
