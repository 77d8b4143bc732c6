/*
 * Defines light and dark MecoraColors palettes and installs one for a composable tree.
 * MecoraAppTheme picks a palette from darkTheme, copies its purple, bg and card into a Material 3
 * color scheme, and provides the palette through LocalMecora, which MecoraTheme.current reads.
 */
package food.togo.mecora.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

const val CARD_RADIUS = 18

private val LightPalette = MecoraColors(
    bg = hex("F4F4F8"),
    card = Color.White,
    ink = hex("12121A"),
    ink2 = hex("4A4A57"),
    ink3 = hex("9A9AA6"),
    line = Color.Black.copy(alpha = 0.08f),
    purple = hex("6C5CE7"),
    purpleSoft = hex("EEEBFF"),
    red = hex("E5484D"),
)

private val DarkPalette = MecoraColors(
    bg = hex("0E0E13"),
    card = hex("1B1B23"),
    ink = hex("F2F2F7"),
    ink2 = hex("BDBDC8"),
    ink3 = hex("83838F"),
    line = Color.White.copy(alpha = 0.14f),
    purple = hex("6C5CE7"),
    purpleSoft = hex("2B2545"),
    red = hex("FF6B6B"),
)

/**
 * Outside any MecoraAppTheme, LocalMecora reads fall back to the light palette.
 */
internal val LocalMecora = staticCompositionLocalOf { LightPalette }

fun hex(s: String): Color {
    // A leading '#' is optional, and non-hex text throws NumberFormatException; for example
    // "6C5CE7" gives red 0x6C = 108, so 108/255 ≈ 0.42, and the top byte of eight-digit input is
    // masked away, leaving alpha always 1.
    val v = s.removePrefix("#").toLong(16)
    return Color(
        ((v shr 16) and 0xFF) / 255f,
        ((v shr 8) and 0xFF) / 255f,
        (v and 0xFF) / 255f,
        1f,
    )
}

@Composable
fun MecoraAppTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val c = if (darkTheme) DarkPalette else LightPalette
    val scheme = if (darkTheme) {
        darkColorScheme(primary = c.purple, background = c.bg, surface = c.card)
    } else {
        lightColorScheme(primary = c.purple, background = c.bg, surface = c.card)
    }
    CompositionLocalProvider(LocalMecora provides c) {
        MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
    }
}
