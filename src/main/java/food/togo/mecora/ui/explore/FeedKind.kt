package food.togo.mecora.ui.explore

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at top level, so these display attributes are visible only within this file.
 */
private data class FeedKind(
    val label: String,
    val color: Color,
    val icon:  ImageVector,
)
