/*
 * Draws a full-width black top bar with an optional centred title and a circular back button on
 * the left. PhotoUploadTopBar stacks both in one Box, and the button is placed after the title, so
 * it draws on top wherever they overlap. The button tracks its own press state and uses it to
 * shrink itself and dim its icon, with no ripple.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldabex.teacher.R

@Composable
fun PhotoUploadBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    normalColor: Color = Color.White.copy(alpha = 0.9f),
    pressedColor: Color = Color.White.copy(alpha = 0.7f),
) {
    // remember keeps one source across recompositions, so a press in progress is not lost when the
    // composable redraws.
    val interactionSource = remember { MutableInteractionSource() }
    // Reading this state recomposes on press and release, so the scale and the tint below switch
    // together.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Scale comes before clip, so a pressed 40 dp box draws at 36.8 dp (40 × 0.92) and stays
    // circular. indication = null removes the ripple, leaving scale and tint as the only press
    // feedback.
    Box(
        modifier = modifier
            .size(40.dp)
            .scale(if (isPressed) 0.92f else 1f)
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // With the defaults, the icon's white alpha drops from 0.9 to 0.7 while pressed.
        Icon(
            painter = painterResource(id = R.drawable.ic_photo_upload_back_chevron),
            contentDescription = "返回",
            modifier = Modifier.size(20.dp),
            tint = if (isPressed) pressedColor else normalColor,
        )
    }
}

/**
 * 统一顶栏：黑底、居中标题、左侧返回按钮（按下缩放与圆形裁剪在 [PhotoUploadBackButton]）。
 * @param showTitle 为 false 时不显示中间标题。
 */
@Composable
fun PhotoUploadTopBar(
    onBack: () -> Unit,
    height: Dp = 50.dp,
    showTitle: Boolean = true,
    title: String = "拍题上传",
) {
    // TopStart has no effect on the layout here, because both children set their own align.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // When the title is hidden, the bar keeps its full height with only the button.
        if (showTitle) {
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .wrapContentSize(),
                color = Color.White,
                fontSize = 18.sp,
            )
        }
        // The button sits 16 dp from the left edge, centred vertically and then raised by 1 dp.
        PhotoUploadBackButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp)
                .offset(y = (-1).dp),
        )
    }
}
