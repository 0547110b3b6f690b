/*
 * Provides the shared building blocks of the V2 photo screens. These are a bar with three slots
 * and two round buttons, one with an icon and a label and one wrapping any content. Both buttons
 * are stateless, taking enabled and selected from the caller. Both show disabled the same way, at
 * half opacity with clicks turned off.
 */
package com.teldabex.teacher.ui.compositions

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom bar of the V2 camera and result screens: three slots spread across the width.
 */
@Composable
fun PhotoUploadV2BottomBar(
    modifier: Modifier = Modifier,
    bottomPadding: Dp = 48.dp,
    horizontalPadding: Dp = 24.dp,
    leftContent: @Composable () -> Unit,
    centerContent: @Composable () -> Unit,
    rightContent: @Composable () -> Unit
) {
    // SpaceBetween pins the first slot to the left edge and the last to the right. The middle slot
    // is centred only when the outer two are equally wide.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding, end = horizontalPadding, bottom = bottomPadding),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The slots are emitted left, centre, right. A slot that emits nothing leaves two
        // children, which SpaceBetween then pushes out to the two edges.
        leftContent()
        centerContent()
        rightContent()
    }
}

/**
 * A round icon button with its label below; selected fills the circle with selectedColor.
 */
@Composable
fun PhotoUploadV2IconCircleButton(
    @DrawableRes iconRes: Int,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    selected: Boolean = false,
    containerColor: Color = Color.White.copy(alpha = 0.14f),
    selectedColor: Color = containerColor,
    iconTint: Color = Color.White
) {
    // Alpha and clickable sit on the whole column, so the label is part of the tap target and
    // fades along with the icon.
    Column(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (selected) selectedColor else containerColor),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no description of its own; the label Text inside the same clickable
            // column carries the meaning.
            Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
        }
        Text(label, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * A round action button (shutter, confirm) of the given size around its content.
 */
@Composable
fun PhotoUploadV2ActionCircleButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    size: Dp = 64.dp,
    content: @Composable () -> Unit
) {
    // Modifier order decides what is dimmed. The clip bounds the background and ripple to the
    // circle, and the background comes before alpha, so the translucent ring stays at full
    // strength and only the content and ripple fade when disabled.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.3f))
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}
