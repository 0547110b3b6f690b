/*
 * Ranks network kinds by priority, from WIFI at 4 down to NONE at 0.
 */
package com.teldabex.teacher.enums

/**
 * 网络类型枚举
 */
enum class NetworkType(val priority: Int) {
    WIFI(4),
    MOBILE(3),
    VPN(2),
    OTHER(1),
    NONE(0)
}
