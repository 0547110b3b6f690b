/*
 * Holds Compose and Flow state for a web page screen: loading flag, error text, network state,
 * back-navigation flag and status bar color. startLoading sets loading, clears the error and arms
 * a 15-second timer. finishLoading clears loading, keeps any earlier error and cancels the timer.
 * If the timer fires while still loading, it finishes with a timeout message.
 */
package com.teldabex.teacher.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WebViewViewModel : ViewModel() {

    /**
     * 网络加载超时定时器
     */
    private var timeoutJob: Job? = null

    companion object {
        private const val TAG = "WebViewViewModel"
    }

    // 状态栏颜色
    private val defaultColor = Color(android.graphics.Color.parseColor("#FFF6F7Fb"))

    var statusBarColor by mutableStateOf(defaultColor)
        private set

    // 页面加载状态
    private val _isLoading = mutableStateOf(true)
    val isLoading: Boolean get() = _isLoading.value

    // 错误信息
    private val _errorMessage = mutableStateOf<String?>(null)
    val errorMessage: String? get() = _errorMessage.value

    // 网络状态
    private val _networkState = MutableStateFlow<NetworkState>(NetworkState.Connected.Wifi)
    val networkState: StateFlow<NetworkState> = _networkState.asStateFlow()

    // canGoBack状态
    private val _canGoBack = mutableStateOf(false)
    val canGoBack: Boolean get() = _canGoBack.value

    /**
     * 开始加载
     */
    fun startLoading() {
        Log.i(TAG, "startLoading")
        _isLoading.value = true
        _errorMessage.value = null
        startTimeoutTimer()
    }

    /**
     * 结束加载
     */
    fun finishLoading(error: String? = null) {
        Log.i(TAG, "finishLoading")
        _isLoading.value = false
        // The first error since startLoading wins, so a later finish can neither replace nor clear
        // it.
        _errorMessage.value = _errorMessage.value ?: error
        timeoutJob?.cancel()
    }

    /**
     * 启动加载超时定时器
     */
    private fun startTimeoutTimer() {
        // Cancelling the old timer gives a restarted load a fresh 15 seconds, so an earlier timer
        // cannot fire early.
        timeoutJob?.cancel()
        timeoutJob = viewModelScope.launch {
            delay(15_000L) // 15秒后超时
            // Skips the timeout if the load already finished before the delay ended.
            if (_isLoading.value) {
                finishLoading("加载超时，请检查网络")
            }
        }
    }

    /**
     * 更新网络状态
     */
    fun updateNetworkState(state: NetworkState) {
        _networkState.value = state
    }

    /**
     * 更新状态栏颜色
     */
    fun updateStatusBarColor(color: Color) {
        statusBarColor = color
    }

    /**
     * 更新canGoBack状态
     */
    fun updateCanGoBack(canGoBack: Boolean) {
        _canGoBack.value = canGoBack
    }
}
