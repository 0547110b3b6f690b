package com.teldabex.teacher.ui.compositions

import androidx.compose.runtime.Composable

// 空的可组合内容
internal val emptyContent: @Composable
() -> Unit = {}

/**
 * Same no-op content as emptyContent; either fits a composable slot.
 */
internal val emptyContentAlt: @Composable
() -> Unit = {}
