/*
 * Permission status: initial, granted, or denied either temporarily or permanently.
 */
package com.teldabex.teacher.ui.screen

sealed class PermissionState {
    object Initial : PermissionState()
    object Granted : PermissionState()
    object TemporaryDenied : PermissionState()  // 临时拒绝
    object PermanentDenied : PermissionState()  // 永久拒绝
}
