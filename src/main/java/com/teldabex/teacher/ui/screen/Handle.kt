/*
 * Nine handle values, MOVE among them, used only inside this module.
 */
package com.teldabex.teacher.ui.screen

internal enum class Handle { LT, RT, LB, RB, L, R, T, B, MOVE }
