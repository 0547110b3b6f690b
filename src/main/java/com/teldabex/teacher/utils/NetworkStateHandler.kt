/*
 * Turns a list of NetworkType values into a NetworkState and decides whether a WebView should
 * reload after a state change. processNetworkState first requires WiFi or mobile in the list (plus
 * a VPN in debug mode), then maps the highest-priority type to a Connected state.
 * shouldReloadWebView compares the previous and current states and inspects the page, and
 * safeReload then reloads only while the view model reports no load in progress.
 */
package com.teldabex.teacher.utils

import android.webkit.WebView
import com.teldabex.teacher.enums.NetworkType
import com.teldabex.teacher.viewmodel.NetworkState
import com.teldabex.teacher.viewmodel.WebViewViewModel

/**
 * 网络状态处理工具类
 * 负责处理网络状态变化的业务逻辑
 */
object NetworkStateHandler {

    /**
     * 处理网络状态变化
     * @param types 当前可用的网络类型列表
     * @param isDebug 是否为调试模式
     * @return 处理后的网络状态
     */
    fun processNetworkState(
        types: List<NetworkType>,
        isDebug: Boolean = false
    ): NetworkState {
        return when {
            // Validity is checked before priority, so a list holding only VPN or OTHER yields
            // Disconnected even though those types map to Connected states.
            !isConnectionValid(types, isDebug) -> NetworkState.Disconnected
            // 多网络处理：选择优先级最高的网络
            else -> getHighestPriorityState(types)

        }
    }

    /**
     * 检查连接是否有效
     */
    private fun isConnectionValid(networkTypes: List<NetworkType>, isDebug: Boolean): Boolean {
        // In debug mode WiFi or mobile alone is not enough: [WIFI] gives false, while [WIFI, VPN]
        // gives true.
        return if (isDebug) {
            hasVpnWithWifiOrMobile(networkTypes)
        } else {
            hasWifiOrMobile(networkTypes)
        }
    }

    /**
     * 获取优先级最高的网络状态
     */
    private fun getHighestPriorityState(networkTypes: List<NetworkType>): NetworkState {
        // The type with the largest priority value wins; maxByOrNull keeps the first of equal
        // priorities, and an empty list falls back to Disconnected.
        val highestPriority = networkTypes.maxByOrNull { it.priority }
        return highestPriority?.toConnectedState() ?: NetworkState.Disconnected
    }

    /**
     * 检查是否同时有 VPN 和 WiFi/Mobile
     */
    private fun hasVpnWithWifiOrMobile(networkTypes: List<NetworkType>): Boolean {
        return networkTypes.contains(NetworkType.VPN) &&
               networkTypes.any { it == NetworkType.WIFI || it == NetworkType.MOBILE }
    }

    /**
     * 检查是否有 WiFi 或 Mobile
     */
    private fun hasWifiOrMobile(networkTypes: List<NetworkType>): Boolean {
        return networkTypes.any { it == NetworkType.WIFI || it == NetworkType.MOBILE }
    }

    /**
     * 将网络类型转换为对应的已连接状态
     */
    private fun NetworkType.toConnectedState(): NetworkState.Connected {
        return when (this) {
            NetworkType.WIFI -> NetworkState.Connected.Wifi
            NetworkType.MOBILE -> NetworkState.Connected.Mobile
            NetworkType.VPN -> NetworkState.Connected.Vpn
            else -> NetworkState.Connected.Other
        }
    }

    /**
     * 判断 WebView 是否需要重新加载
     * @param webView WebView 实例
     * @param currentNetworkState 当前网络状态
     * @param lastNetworkState 上一次网络状态
     * @return 是否需要重新加载
     */
    fun shouldReloadWebView(
        webViewViewModel: WebViewViewModel,
        webView: WebView?,
        currentNetworkState: NetworkState,
        lastNetworkState: NetworkState?
    ): Boolean {
        // Without a WebView or a loaded URL there is nothing to reload.
        if (webView == null || webView.url.isNullOrEmpty()) return false

        // Coming back from Disconnected to any Connected state always reloads. A switch between
        // two different Connected states reloads only when no load is running and the page has
        // zero content height. Every other pairing, including a null last state or an unchanged
        // state, reloads only when the page looks like an error page.
        return (lastNetworkState is NetworkState.Disconnected && currentNetworkState is NetworkState.Connected) ||
                if (lastNetworkState is NetworkState.Connected &&
                    currentNetworkState is NetworkState.Connected &&
                    lastNetworkState != currentNetworkState
                ) {
                    !webViewViewModel.isLoading && webView.contentHeight == 0
                } else {
                    isWebViewShowingError(webView)
                }
    }



    /**
     * 检查 WebView 是否显示错误页面
     */
    private fun isWebViewShowingError(webView: WebView): Boolean {
        return try {
            val title = webView.title
            val url = webView.url

            // A title matching any listed phrase, or a URL starting with data:text/html, counts as
            // an error; a null title or URL counts as no match.
            title?.contains(Regex("无法连接|网页无法打开|404|error")) == true ||
                    url?.startsWith("data:text/html") == true
        } catch (e: Exception) {
            // An exception while reading the title or URL counts as no error, so this branch then
            // asks for no reload.
            false
        }
    }

    /**
     * 安全地重新加载 WebView
     */
    fun WebView.safeReload(webViewViewModel: WebViewViewModel) {

        try {
            // While a load is in progress nothing happens, so repeated network callbacks do not
            // restart it.
            if(!webViewViewModel.isLoading){
                reload()
            }
        } catch (_: Exception) {
            // Runs only if reload throws; the current URL is loaded directly, and this call is not
            // guarded.
            loadUrl(url ?: "")
        }
    }
}
