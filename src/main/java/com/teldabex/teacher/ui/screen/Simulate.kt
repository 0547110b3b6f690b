/*
 * Shows caller content in a dialog that ignores back presses and outside taps, hosted inside a box
 * padded for the navigation bar.
 */
package com.teldabex.teacher.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun Simulate(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier.navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Turning off usePlatformDefaultWidth lets the content pick its own width, and turning off
        // decorFitsSystemWindows lets it draw behind the system bars.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            content()
        }
    }
}
