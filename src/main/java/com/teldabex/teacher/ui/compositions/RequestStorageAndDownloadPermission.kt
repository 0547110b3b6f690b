/*
 * Holds two settings-gear icon lambdas that differ only in size and tint: a 36dp one in the
 * primary color at 80% alpha and a 24dp one in the surface tint.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * copy(0.8f) changes only the alpha, and the null description marks the icon as decorative.
 */
internal val settingsIconLarge: @Composable
() -> Unit =
    {
        Icon(
            Icons.Outlined.Settings,
            null,
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.primary.copy(0.8f)
        )
    }

internal val settingsIconSmall: @Composable
() -> Unit =
    {
        Icon(
            Icons.Outlined.Settings,
            null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.surfaceTint
        )
    }
