/*
 * Connectivity states, with four connected transport kinds under Connected, plus Disconnected.
 */
package com.teldabex.teacher.viewmodel

sealed class NetworkState {
    /**
     * A single `is Connected` check matches any of the four transports.
     */
    sealed class Connected : NetworkState() {
        data object Wifi : Connected()
        data object Mobile : Connected()
        data object Vpn : Connected()
        data object Other : Connected()
    }
    data object Disconnected : NetworkState()
}
