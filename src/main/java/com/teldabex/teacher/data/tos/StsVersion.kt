/*
 * Parses the wire STS version without regard to case; V1 sends no value, and null or unknown input
 * falls back to V1.
 */
package com.teldabex.teacher.data.tos

enum class StsVersion(val wireValue: String?) {
    V1(null),
    V2("v2");

    companion object {
        fun fromWireValue(raw: String?): StsVersion {
            return when (raw?.lowercase()) {
                "v2" -> V2
                "v1" -> V1
                else -> V1
            }
        }
    }
}
