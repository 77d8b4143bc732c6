package food.togo.mecora.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic palette of the app. */
data class MecoraColors(
    val bg: Color,
    val card: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val line: Color,
    val purple: Color,
    val purpleSoft: Color,
    val red: Color,
)
