/*
 * Shows the head of SnackbarState's queue as a bottom snackbar and removes it after a delay, so
 * messages appear one after another in queue order.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldabex.teacher.viewmodel.SnackbarState
import kotlinx.coroutines.delay

/**
 * Shows the queued messages one at a time, each for two seconds, then removes it from the queue.
 */
@Composable
fun CustomSnackbar(state: SnackbarState) {
    // An empty queue draws nothing, and the early return also means no timer is started.
    val message = state.messages.firstOrNull() ?: return
    // The effect is keyed on the message list, so the two-second timer restarts only when the list
    // differs from the one seen in the last composition.
    LaunchedEffect(state.messages) {
        delay(2000)
        state.removeMessage()
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Snackbar(modifier = Modifier.padding(16.dp)) {
            Text(message)
        }
    }
}
