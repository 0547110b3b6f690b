/*
 * Provides a white alert dialog in two overloads: one shows a plain string body and the other
 * takes any composable body. Both cap the width from the screen width and put a cancel/confirm
 * pair into the dialog's dismiss slot through the shared private DialogButtonsRow. The cancelable
 * flag controls whether back press and outside taps dismiss the dialog.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * String-body overload: the text is wrapped in a vertically scrolling column, so a long message
 * scrolls inside the dialog instead of pushing the buttons off screen.
 */
@Composable
fun TeacherAlertDialog(
    title: String = "",
    text: String = "",
    okText: String = "确认",
    cancelText: String = "取消",
    cancelable: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {

    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // Keying remember on screenWidth rebuilds the derived width whenever the configuration reports
    // a new width, for example after rotation.
    val dialogWidth by remember(screenWidth) {
        derivedStateOf {
            // A 300dp screen gives 270dp (90%), a 360dp phone gives 280dp and an 800dp tablet
            // gives 400dp.
            when {
                screenWidth < 320.dp -> screenWidth * 0.9f
                screenWidth < 600.dp -> 280.dp
                else -> 400.dp
            }
        }
    }

    // confirmButton is left empty and both buttons go into dismissButton as one row, so this row
    // controls their order and spacing.
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {},
        modifier = Modifier.widthIn(
            min = 240.dp,
            max = dialogWidth
        ), dismissButton = {
            DialogButtonsRow(
                okText = okText,
                cancelText = cancelText,
                onDismiss = onDismiss,
                onConfirm = onConfirm
            )
        },
        title = {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                fontWeight = FontWeight.W500,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(
                        state = rememberScrollState()
                    )
                    .padding(horizontal = 0.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The title defaults to an empty string, so the title slot still holds an empty
                // centered Text.
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        containerColor = Color.White,
        properties = DialogProperties(cancelable, cancelable, false)
    )
}

/**
 * Composable-body overload: content is passed as the text slot unchanged, so any scrolling or
 * padding must come from the caller. Sizing and buttons are the same as in the string overload.
 */
@Composable
fun TeacherAlertDialog(
    title: String = "",
    content: @Composable () -> Unit,
    cancelable: Boolean = true,
    okText: String = "确认",
    cancelText: String = "取消",
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // Uses the same width steps as the other overload (90% below 320dp, then 280dp, then 400dp at
    // 600dp and up).
    val dialogWidth by remember(screenWidth) {
        derivedStateOf {
            when {
                screenWidth < 320.dp -> screenWidth * 0.9f
                screenWidth < 600.dp -> 280.dp
                else -> 400.dp
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {},
        modifier = Modifier.widthIn(
            min = 240.dp,
            max = dialogWidth
        ), dismissButton = {
            DialogButtonsRow(
                okText = okText,
                cancelText = cancelText,
                onDismiss = onDismiss,
                onConfirm = onConfirm
            )
        },
        title = {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                fontWeight = FontWeight.W500,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = content,
        containerColor = Color.White,
        properties = DialogProperties(cancelable, cancelable, false)
    )
}

/**
 * Shared by both overloads, this lays out the cancel and confirm buttons with cancel first, and
 * the caller's modifier is applied before the full-width fill.
 */
@Composable
private fun DialogButtonsRow(
    okText: String,
    cancelText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both buttons use weight 1f, so each takes half of the row minus the 12dp gap, and both are
    // fixed at 40dp high.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 取消按钮 - 浅色背景，蓝色文字
        OutlinedButton(
            modifier = Modifier
                .height(40.dp)
                .weight(1f),
            onClick = onDismiss,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF0F3F9),
                contentColor = Color(0xFF0D5EFE)
            ),
            border = ButtonDefaults.outlinedButtonBorder(enabled = false),
            contentPadding = ButtonDefaults.ContentPadding
        ) {
            // The label comes from cancelText, which both overloads default to their cancel label.
            Text(text = cancelText)
        }
        // 确认按钮 - 主题色背景
        Button(
            modifier = Modifier
                .height(40.dp)
                .weight(1f), // 等权分配空间
            onClick = onConfirm,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ),
            contentPadding = ButtonDefaults.ContentPadding
        ) {
            // The label comes from okText, shown on the primary-colored button that calls
            // onConfirm.
            Text(text = okText)
        }
    }
}

// 空的可组合内容
internal val emptyContent: @Composable
() -> Unit = {}

/**
 * Like emptyContent, this draws nothing when invoked.
 */
internal val emptyContentAlt: @Composable
() -> Unit = {}
