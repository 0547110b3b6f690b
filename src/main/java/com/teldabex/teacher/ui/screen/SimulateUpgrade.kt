/*
 * Shows an overlay with download progress while the view model's upgradeVisible flag is true, and
 * starts the APK download each time that flag becomes true. The flag is read once into derived
 * state, which drives both the branch and the launch effect; the overlay's callback clears the
 * flag again.
 */
package com.teldabex.teacher.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.teldabex.teacher.ui.compositions.CustomSnackbar
import com.teldabex.teacher.ui.compositions.DownloadProgress
import com.teldabex.teacher.viewmodel.DownloadViewModel

@Composable
fun SimulateUpgrade(
    downloadViewModel: DownloadViewModel,
    onError: (String) -> Unit
) {
    // The context is captured during composition because the effect below needs it for
    // downloadAPK.
    val context = LocalContext.current
    // remember keeps one derivedStateOf object across recompositions, so show always reflects the
    // latest upgradeVisible.
    val show by remember {
        derivedStateOf {
            downloadViewModel.upgradeVisible
        }
    }

    if (show)
        // The lambda sets upgradeVisible to false, so show turns false and the overlay leaves on
        // the next recomposition.
        Simulate(
            Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .windowInsetsPadding(WindowInsets.systemBars),
            { downloadViewModel.upgradeVisible = false }) {
            // The snackbar is placed here and in the else branch, so snackbarState messages appear
            // whether or not the overlay shows.
            CustomSnackbar(downloadViewModel.snackbarState)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                DownloadProgress(downloadViewModel)
            }
        }
    else CustomSnackbar(downloadViewModel.snackbarState)
    // Start the APK download whenever the upgrade dialog becomes visible
    LaunchedEffect(show) {
        // The effect restarts on every change of show; this check skips the run when show turns
        // false.
        if (show) {
            downloadViewModel.downloadAPK(context)
        }
    }
}
