/*
 * Builds a single fixed light Material 3 theme for the app. Five public palette colors feed both
 * the color scheme and the text styles. CalsaRioTheme passes that scheme, the typography and the
 * corner shapes to MaterialTheme, and composables inside it read them from there. No dark variant
 * exists, so the same values apply whatever the system setting.
 */
package app.calsario.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Ink = Color(0xFF18232E)
val Muted = Color(0xFF5B6877)
val Paper = Color(0xFFF4F6F8)
val Green = Color(0xFF136B52)
val Line = Color(0xFFE3E8EE)

/**
 * Only the listed roles are set, and every other role keeps lightColorScheme's default. Green is
 * both the primary color and the text color on secondaryContainer, so changing it recolors both.
 */
private val colors = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    secondary = Muted,
    secondaryContainer = Color(0xFFD9EDE6),
    onSecondaryContainer = Green,
    background = Paper,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    onSurfaceVariant = Muted,
    outline = Line
)

/**
 * labelLarge and bodyLarge set no color, so button text takes the container's content color and
 * plain text the screen's (Ink). bodyMedium defaults to Muted rather than Ink.
 */
private val type = Typography(
    headlineMedium = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp, color = Ink),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp, color = Ink),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, color = Ink),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, color = Muted),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
)

/**
 * Size roles not given here, such as extraSmall and extraLarge, keep Material 3's defaults.
 */
private val shapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp)
)

/**
 * Content runs inside MaterialTheme with all three values in scope.
 */
@Composable
fun CalsaRioTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = colors,
    typography = type,
    shapes = shapes,
    content = content
)
