/*
 * Draws the filled back-arrow icon, with a fixed content description for screen readers.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun BackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "返回"
    )
}
