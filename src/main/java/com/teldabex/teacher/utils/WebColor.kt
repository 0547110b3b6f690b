package com.teldabex.teacher.utils

/**
 * Turns a web colour ("#RGB", "#RGBA", "#RRGGBB", "#RRGGBBAA") into the "#RRGGBB" / "#AARRGGBB"
 * form that toColorInt() reads: CSS puts alpha last, Android first.
 */
fun String.formatWebColorStr(): String {
    val hex = trim().removePrefix("#")
    val full = if (hex.length == 3 || hex.length == 4) hex.map { "$it$it" }.joinToString("") else hex
    return if (full.length == 8) "#" + full.substring(6) + full.substring(0, 6) else "#$full"
}
